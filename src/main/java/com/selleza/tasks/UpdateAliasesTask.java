package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.strategies.AliasesUpdateStrategyFactory;
import com.selleza.storage.entities.AliasUpdate;
import com.selleza.storage.entities.Disabled;
import com.google.inject.Inject;

import dev.morphia.Datastore;

import java.util.Objects;

/**
 * Applies alias changes to a device through a strategy chosen by the AliasUpdate record, under the
 * device lock. The firewallUpdates flag of Disabled switches it off.
 */
public class UpdateAliasesTask extends DeviceLockingTask {

    private final AliasUpdate aliasUpdate;
    private final AliasesUpdateStrategyFactory aliasesUpdateStrategyFactory;

    @Inject
    UpdateAliasesTask(@Assisted AliasUpdate aliasUpdate, AliasesUpdateStrategyFactory aliasesUpdateStrategyFactory, Datastore datastore) {
        // Passes null as contact service; the device id comes from the AliasUpdate, whose device
        // must be set.
        super(aliasUpdate.getDevice().getId(), null, datastore);
        this.aliasUpdate = aliasUpdate;
        this.aliasesUpdateStrategyFactory = aliasesUpdateStrategyFactory;
    }

    @Override
    public void perform() {
        // The AliasUpdate builds its strategy from the injected factory each time perform runs,
        // then runs updateAliases.
        aliasUpdate.getAliasesUpdateStrategy(aliasesUpdateStrategyFactory).updateAliases();
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        // Shares the firewallUpdates switch rather than having an alias-specific flag.
        return disabled.isFirewallUpdates();
    }

    @Override
    public boolean equals(Object o) {
        // Narrows base equality: same class and device id are required, and the alias updates must
        // also be equal. hashCode is inherited and covers class and device id, so equal tasks
        // still hash alike, while two updates for one device are no longer equal.
        if (super.equals(o) && (o instanceof UpdateAliasesTask)) {
            final UpdateAliasesTask other = (UpdateAliasesTask)o;
            return Objects.equals(aliasUpdate, other.aliasUpdate);
        }
        return false;
    }
}
