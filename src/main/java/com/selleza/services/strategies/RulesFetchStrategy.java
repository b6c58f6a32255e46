/*
 * Contract for fetching the rules of one device, with no return value.
 */
package com.selleza.services.strategies;

import com.selleza.storage.entities.Device;

public interface RulesFetchStrategy {
    void fetchRules(Device device);
}
