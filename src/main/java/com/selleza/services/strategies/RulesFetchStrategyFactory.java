/*
 * Creates the rules-fetch strategy for OPNsense or pfSense devices.
 */
package com.selleza.services.strategies;

public interface RulesFetchStrategyFactory {
    OpnsenseRulesFetchStrategy createOpnsenseRulesFetchStrategy();
    PfSenseRulesFetchStrategy createPfSenseRulesFetchStrategy();
}
