/*
 * Signals that the licensed device limit is reached. It returns a MAX_DEVICES_LIMIT_REACHED error
 * with a fixed upgrade message and the limit as details.
 */
package com.selleza.exceptions;

public class MaxDevicesLimitReached extends RuntimeException implements ErrorEntityCreator {

  private final int maxDevices;

  public MaxDevicesLimitReached(int maxDevices) {
    // No message is passed to super, so getMessage() returns null for this exception.
    this.maxDevices = maxDevices;
  }

  @Override
  public ErrorEntity createErrorEntity() {
    return ErrorEntity.builder()
        .errorCode(ErrorEntity.ErrorCode.MAX_DEVICES_LIMIT_REACHED)
        .userMessage("Reached the limit of devices attached. Please upgrade the license.")
        .details(maxDevices)
        .build();
  }
}
