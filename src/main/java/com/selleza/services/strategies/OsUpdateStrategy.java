package com.selleza.services.strategies;

/**
 * Contract for running a device OS update and checking on it.
 */
public interface OsUpdateStrategy {
    void updateOs();
    void checkUpdate();
}
