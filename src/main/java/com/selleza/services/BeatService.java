package com.selleza.services;

import com.google.common.util.concurrent.Service;

/**
 * Marker for the periodic task driver so it can be started as a Guava Service.
 */
public interface BeatService extends Service {
}
