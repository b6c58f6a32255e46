package com.selleza.services.strategies;

import com.selleza.storage.entities.DeviceUpdate;

/**
 * Creates an OS update strategy bound to one DeviceUpdate, with one method per device kind.
 */
public interface OsUpdateStrategyFactory {
    OpnsenseOsUpdateStrategy createOpnsenseOsUpdateStrategy(DeviceUpdate update);

    PfSenseOsUpdateStrategy createPfSenseOsUpdateStrategy(DeviceUpdate update);
}
