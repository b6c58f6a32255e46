package com.selleza.services.strategies;

/**
 * A single alias update run, invoked with no arguments.
 */
public interface AliasesUpdateStrategy {
    void updateAliases();
}
