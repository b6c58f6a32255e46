/*
 * Builds pfSense and OPNsense status-check strategies by direct construction, passing the one
 * injected ConfigService to each. Each call yields a new instance sharing that service.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConfigService;

import javax.inject.Inject;

public class StatusCheckStrategyFactoryImpl implements StatusCheckStrategyFactory {
    private final ConfigService configService;

    @Inject
    public StatusCheckStrategyFactoryImpl(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    public PfSenseStatusCheckStrategy createPfSenseStatusCheckStrategy() {
        // Calling the package-private constructor works because this factory sits in the same
        // package.
        return new PfSenseStatusCheckStrategy(configService);
    }

    @Override
    public OpnsenseStatusCheckStrategy createOpnsenseStatusCheckStrategy() {
        return new OpnsenseStatusCheckStrategy(configService);
    }
}
