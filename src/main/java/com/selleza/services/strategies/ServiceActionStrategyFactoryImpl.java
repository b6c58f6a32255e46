/*
 * Returns a new strategy on each call without any dependencies; the shown
 * PfSenseServiceActionStrategy holds no state.
 */
package com.selleza.services.strategies;

public class ServiceActionStrategyFactoryImpl implements ServiceActionStrategyFactory {
    @Override
    public PfSenseServiceActionStrategy createPfSenseServiceActionStrategy() {
        return new PfSenseServiceActionStrategy();
    }

    @Override
    public OpnsenseServiceActionStrategy createOpnsenseServiceActionStrategy() {
        return new OpnsenseServiceActionStrategy();
    }
}
