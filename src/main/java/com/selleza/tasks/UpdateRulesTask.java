package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.strategies.RulesUpdateStrategyFactory;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.RulesUpdate;

import dev.morphia.Datastore;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Pushes rule changes using a strategy chosen by the RulesUpdate.
 */
public class UpdateRulesTask extends DeviceLockingTask {

    private final RulesUpdate rulesUpdate;
    private final RulesUpdateStrategyFactory rulesUpdateStrategyFactory;

    @Inject
    UpdateRulesTask(@Assisted RulesUpdate rulesUpdate, RulesUpdateStrategyFactory rulesUpdateStrategyFactory, Datastore datastore) {
        // No contact service; the strategy does the device work.
        super(rulesUpdate.getDevice().getId(), null, datastore);
        this.rulesUpdate = rulesUpdate;
        this.rulesUpdateStrategyFactory = rulesUpdateStrategyFactory;
    }

    @Override
    public void perform() {
        rulesUpdate.getRulesUpdateStrategy(rulesUpdateStrategyFactory).updateRules();
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        // Switched off by the firewall-updates flag, like alias updates.
        return disabled.isFirewallUpdates();
    }

    /**
     * Two rules tasks for one device stay distinct if their updates differ.
     */
    @Override
    public boolean equals(Object o) {
        if (super.equals(o) && (o instanceof UpdateRulesTask)) {
            final UpdateRulesTask other = (UpdateRulesTask) o;
            return Objects.equals(rulesUpdate, other.rulesUpdate);
        }
        return false;
    }
}
