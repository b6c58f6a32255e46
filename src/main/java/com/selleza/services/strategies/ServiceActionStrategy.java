/*
 * Contract mapping a service-control request to a command string.
 */
package com.selleza.services.strategies;

import com.selleza.services.dto.ServiceControlRequest;

public interface ServiceActionStrategy {
    String getCommand(ServiceControlRequest data);
}
