/*
 * Lists the three control commands a service can be given.
 */
package com.selleza.services.dto;

public enum ServiceControlAction {
    START, STOP, RESTART
}
