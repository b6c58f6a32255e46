/*
 * Runs a service-control command on a device over SSH and returns the command output. The
 * anti-lockout check runs first, then request validation, then the device lookup and the call
 * through DeviceContactService. An interrupted connection or an SSH or connectivity error is
 * turned into CannotPerformException, so callers see one exception type for failed actions.
 */
package com.selleza.services;

import com.selleza.exceptions.CannotPerformException;
import com.selleza.exceptions.ConnectivityException;
import com.selleza.exceptions.SshException;
import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.ServiceControlResponse;
import com.selleza.services.dto.SshCallResult;
import com.selleza.storage.entities.Device;

import java.util.UUID;

import javax.inject.Inject;

import org.jvnet.hk2.guice.bridge.api.HK2Inject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceControlServiceImpl implements ServiceControlService {
    private static final Logger logger = LoggerFactory.getLogger(ServiceControlServiceImpl.class);
    private final DeviceService deviceService;
    private final DeviceContactService deviceContactService;
    private final DeviceLatestService latestService;

    /**
     * Field-injected through the HK2 bridge rather than the constructor, so it is set only once
     * field injection has run.
     */
    @HK2Inject
    ValidationService validationService;

    @Inject
    public ServiceControlServiceImpl(DeviceService deviceService,
                                     DeviceContactService deviceContactService,
                                     DeviceLatestService latestService) {
        this.deviceService = deviceService;
        this.deviceContactService = deviceContactService;
        this.latestService = latestService;
    }

    @Override
    public ServiceControlResponse handleServiceRequest(UUID deviceId, ServiceControlRequest serviceControlRequest) {
        logger.debug("Going to perform service action on device [{}], details[{}]", deviceId, serviceControlRequest);
        // Checked before validation, so a locked-out device is refused even for an invalid
        // request.
        ensureAntiLockoutNotActive(deviceId, serviceControlRequest);
        validationService.validate(serviceControlRequest);

        final Device device = deviceService.getById(deviceId);
        try {
            final SshCallResult actionResult = deviceContactService.performServiceAction(device, serviceControlRequest);
            // An interrupted call may carry partial output; it is reported in the exception
            // message instead of being returned.
            ensureConnectionNotInterrupted(deviceId, actionResult);

            logger.debug("Successful service action on device [{}] with result [{}]", deviceId, actionResult);
            return new ServiceControlResponse(actionResult.getOutput());
        } catch (SshException | ConnectivityException e) {
            throw handleExceptionThrownBySshService(deviceId, e);
        }
    }

    private void ensureAntiLockoutNotActive(UUID deviceId, ServiceControlRequest serviceControlRequest) {
        if (!latestService.canEstablishConnection(deviceId)) {
            logger.debug("Cannot perform service actions, antilockout active. Action on device [{}], details[{}]",
                    deviceId, serviceControlRequest);
            throw new CannotPerformException("Cannot perform service actions, antilockout active.");
        }
    }

    private void ensureConnectionNotInterrupted(UUID deviceId, SshCallResult actionResult) {
        if (actionResult.isConnectionInterrupted()) {
            logger.info("Connection has been interrupted when performing service action on device {}. Output so far [{}]",
                    deviceId, actionResult.getOutput());
            throw new CannotPerformException("Connection has been interrupted. [" + actionResult.getOutput() + "]");
        }
    }

    /**
     * The cause's message is appended in parentheses when present: message timeout with cause
     * Connection refused gives Connection/execution issue: timeout (Connection refused). Passing e
     * as the last logger argument makes SLF4J log its stack trace.
     */
    private CannotPerformException handleExceptionThrownBySshService(UUID deviceId, RuntimeException e) {
        logger.info("Something went wrong when performing service action on device {}.", deviceId, e);

        String causeMessage = "";
        if (e.getCause() != null) {
            causeMessage = " (" + e.getCause().getMessage() + ")";
        }
        return new CannotPerformException("Connection/execution issue: " + e.getMessage() + causeMessage);
    }
}
