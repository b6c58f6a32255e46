/*
 * Creates rules-update strategies for OPNsense and pfSense by direct construction. Each is bound
 * to the one RulesUpdate passed in plus the same five injected services. Every call returns a new
 * instance, and the service objects are shared by all instances.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConfigService;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.DeviceContactService;
import com.selleza.services.SshService;
import com.selleza.storage.entities.RulesUpdate;

import dev.morphia.Datastore;

import javax.inject.Inject;

public class RulesUpdateStrategyFactoryImpl  implements RulesUpdateStrategyFactory {
    /**
     * Held only to forward to new strategies; this class uses none of them itself.
     */
    private final SshService sshService;
    private final ConfigService configService;
    private final ConnectionAddressService connectionAddressService;
    private final Datastore datastore;
    private final DeviceContactService deviceContactService;

    @Inject
    public RulesUpdateStrategyFactoryImpl(SshService sshService,
                                          ConfigService configService,
                                          ConnectionAddressService connectionAddressService,
                                          Datastore datastore,
                                          DeviceContactService deviceContactService) {
        this.sshService = sshService;
        this.configService = configService;
        this.connectionAddressService = connectionAddressService;
        this.datastore = datastore;
        this.deviceContactService = deviceContactService;
    }

    @Override
    public OpnsenseRulesUpdateStrategy createOpnsenseRulesUpdateStrategy(RulesUpdate rulesUpdate) {
        // Both strategies take the same argument order: update, ssh, config, connection address,
        // datastore, contact. The RulesUpdate is passed on without checks.
        return new OpnsenseRulesUpdateStrategy(rulesUpdate, sshService, configService, connectionAddressService, datastore, deviceContactService);
    }

    @Override
    public PfSenseRulesUpdateStrategy createPfSenseRulesUpdateStrategy(RulesUpdate rulesUpdate) {
        return new PfSenseRulesUpdateStrategy(rulesUpdate, sshService, configService, connectionAddressService, datastore, deviceContactService);
    }
}
