package com.selleza.services.strategies;

import com.selleza.services.ConfigService;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.DeviceContactService;
import com.selleza.services.SshService;
import com.selleza.storage.entities.AliasUpdate;

import dev.morphia.Datastore;

import javax.inject.Inject;

/**
 * Implements the strategy factory by holding one set of shared services and passing them, together
 * with the per-call AliasUpdate, to whichever strategy is requested. Each of the three create
 * methods builds a new instance on every call. All three use the same constructor argument order,
 * so a change to that order or to the service set has to be made in all of them.
 */
public class AliasesUpdateStrategyFactoryImpl implements AliasesUpdateStrategyFactory {
    private final SshService sshService;
    private final ConfigService configService;
    private final ConnectionAddressService connectionAddressService;
    private final Datastore datastore;
    private final DeviceContactService deviceContactService;

    /**
     * The services are injected once here and shared by every strategy this factory creates.
     */
    @Inject
    public AliasesUpdateStrategyFactoryImpl(SshService sshService, ConfigService configService, ConnectionAddressService connectionAddressService, Datastore datastore, DeviceContactService deviceContactService) {
        this.sshService = sshService;
        this.configService = configService;
        this.connectionAddressService = connectionAddressService;
        this.datastore = datastore;
        this.deviceContactService = deviceContactService;
    }

    @Override
    public OpnsenseAliasesUpdateStrategy createOpnsenseAliasesUpdateStrategy(AliasUpdate aliasUpdate) {
        // A new strategy is created per call and nothing is cached, so each AliasUpdate gets its
        // own instance.
        return new OpnsenseAliasesUpdateStrategy(aliasUpdate, sshService, configService, connectionAddressService, datastore, deviceContactService);
    }

    @Override
    public OpnsenseLegacyAliasesUpdateStrategy createOpnsenseLegacyAliasesUpdateStrategy(AliasUpdate aliasUpdate) {
        return new OpnsenseLegacyAliasesUpdateStrategy(aliasUpdate, sshService, configService, connectionAddressService, datastore, deviceContactService);
    }

    @Override
    public PfSenseAliasesUpdateStrategy createPfSenseAliasesUpdateStrategy(AliasUpdate aliasUpdate) {
        return new PfSenseAliasesUpdateStrategy(aliasUpdate, sshService, configService, connectionAddressService, datastore, deviceContactService);
    }
}
