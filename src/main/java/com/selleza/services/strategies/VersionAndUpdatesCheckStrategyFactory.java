/*
 * Creates a check strategy for each device type. Every method takes the device and an
 * ignoreAntilockout flag, which the strategies pass on when resolving connection info.
 */
package com.selleza.services.strategies;

import com.selleza.storage.entities.Device;

public interface VersionAndUpdatesCheckStrategyFactory {
	public PfSenseVersionAndUpdatesCheckStrategy createPfSenseVersionAndUpdatesCheckStrategy(Device device, 
			boolean ignoreAntilockout);
	
	public OpnsenseVersionAndUpdatesCheckStrategy createOpnsenseVersionAndUpdatesCheckStrategy(Device device, 
			boolean ignoreAntilockout);

	public SelleZaVersionAndUpdatesCheckStrategy createSelleZaVersionAndUpdatesCheckStrategy(Device device, 
			boolean ignoreAntilockout);
}
