/*
 * Creates a rules-update strategy for OPNsense or pfSense, binding the given RulesUpdate to the
 * new instance.
 */
package com.selleza.services.strategies;

import com.selleza.storage.entities.RulesUpdate;

public interface RulesUpdateStrategyFactory {
    OpnsenseRulesUpdateStrategy createOpnsenseRulesUpdateStrategy(RulesUpdate rulesUpdate);
    PfSenseRulesUpdateStrategy createPfSenseRulesUpdateStrategy(RulesUpdate rulesUpdate);
}
