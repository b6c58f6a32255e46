/*
 * Builds the OPNsense and pfSense rules-fetch strategies by direct construction, handing each the
 * same five injected services. Every call returns a new strategy instance, while the service
 * objects are shared across all of them.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConnectionAddressService;
import com.selleza.services.DeviceContactService;
import com.selleza.services.DeviceLatestService;
import com.selleza.services.RulesService;
import com.selleza.services.SshService;

import javax.inject.Inject;

public class RulesFetchStrategyFactoryImpl implements RulesFetchStrategyFactory {
    /**
     * Held only to pass on to new strategies; this class calls none of them.
     */
    private final SshService sshService;
    private final ConnectionAddressService connectionAddressService;
    private final DeviceContactService deviceContactService;
    private final DeviceLatestService latestService;
    private final RulesService rulesService;

    @Inject
    public RulesFetchStrategyFactoryImpl(
            SshService sshService,
            ConnectionAddressService connectionAddressService,
            DeviceContactService deviceContactService,
            RulesService rulesService,
            DeviceLatestService latestService) {
        this.sshService = sshService;
        this.connectionAddressService = connectionAddressService;
        this.deviceContactService = deviceContactService;
        this.latestService = latestService;
        this.rulesService = rulesService;
    }
    @Override
    public OpnsenseRulesFetchStrategy createOpnsenseRulesFetchStrategy() {
        // Both strategies take the services in the same order: ssh, connection address, contact,
        // rules, latest.
        return new OpnsenseRulesFetchStrategy(sshService, connectionAddressService, deviceContactService, rulesService, latestService);
    }

    @Override
    public PfSenseRulesFetchStrategy createPfSenseRulesFetchStrategy() {
        return new PfSenseRulesFetchStrategy(sshService, connectionAddressService, deviceContactService, rulesService, latestService);
    }
}
