/*
 * Read-only view of an optional minimum and maximum tunnel port.
 */
package com.selleza.storage.entities;

public interface TokenPortRange {
	Integer getMinTunnelPort();

	Integer getMaxTunnelPort();

	boolean hasPortRangeSpecified();
}
