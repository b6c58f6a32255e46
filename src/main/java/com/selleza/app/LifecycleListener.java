/*
 * Ties the Jersey container lifecycle to a Guava ServiceManager: managed services start
 * asynchronously when the container starts, and on shutdown the listener blocks until they have
 * stopped. Startup also records a SYSTEM_STARTED entry through LogService, whether or not a
 * ServiceManager was injected.
 */
package com.selleza.app;

import com.selleza.services.LogService;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.google.common.util.concurrent.ServiceManager;

import javax.inject.Inject;

import org.glassfish.jersey.server.spi.AbstractContainerLifecycleListener;
import org.glassfish.jersey.server.spi.Container;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle listener that start up and shut down the related services.
 */
public class LifecycleListener extends AbstractContainerLifecycleListener {

    private final static Logger logger = LoggerFactory.getLogger(LifecycleListener.class);

    private @Inject LogService logService;
    private @Inject ServiceManager serviceManager;

    @Override
    public void onStartup(Container container) {
        if (serviceManager != null) {
            // startAsync returns without waiting, so the log entry below may be written before the
            // services are running.
            serviceManager.startAsync();
        }
        logService.addLogEntry(MessageCode.SYSTEM_STARTED, LogEntry.Severity.INFO);
    }

    @Override
    public void onShutdown(Container container) {
        logger.info("Going to shut down...");
        if (serviceManager != null) {
            serviceManager.stopAsync();
            // Blocks container shutdown until every managed service has reached a terminal state.
            serviceManager.awaitStopped();
            logger.info("Service manager stopped.");
        }
    }

}
