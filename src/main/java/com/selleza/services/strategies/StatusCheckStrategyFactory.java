/*
 * Creates the status-check strategy for pfSense or OPNsense devices.
 */
package com.selleza.services.strategies;

public interface StatusCheckStrategyFactory {
    PfSenseStatusCheckStrategy createPfSenseStatusCheckStrategy();
    OpnsenseStatusCheckStrategy createOpnsenseStatusCheckStrategy();
}
