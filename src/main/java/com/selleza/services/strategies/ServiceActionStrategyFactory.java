/*
 * Creates the service-action strategy for pfSense or OPNsense devices.
 */
package com.selleza.services.strategies;

public interface ServiceActionStrategyFactory {
    PfSenseServiceActionStrategy createPfSenseServiceActionStrategy();
    OpnsenseServiceActionStrategy createOpnsenseServiceActionStrategy();
}
