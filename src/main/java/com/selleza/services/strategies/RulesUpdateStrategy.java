/*
 * Contract for applying a rules update whose target is bound when the strategy is created.
 */
package com.selleza.services.strategies;

public interface RulesUpdateStrategy {
    void updateRules();
}
