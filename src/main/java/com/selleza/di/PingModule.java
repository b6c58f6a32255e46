/*
 * Binds PingService to PingServiceImpl with no scope, so each injection gets a new instance unless
 * that class declares one.
 */
package com.selleza.di;

import com.selleza.services.PingService;
import com.selleza.services.PingServiceImpl;
import com.google.inject.Binder;

/**
 * Registers the ping service.
 */
public class PingModule implements com.google.inject.Module {

    @Override
    public void configure(final Binder binder) {
        binder.bind(PingService.class).to(PingServiceImpl.class);
    }
    
}
