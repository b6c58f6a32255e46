/*
 * Reports distribution mismatches on a device as a VALIDATION_FAILED error entity. It uses the
 * exception message as the user message and the mismatch map as details.
 */
package com.selleza.exceptions;

import java.util.Map;

public class DeviceDistroMismatchException extends RuntimeException implements ErrorEntityCreator {

    private final Map<String, String> mismatches;

    public DeviceDistroMismatchException(String userMessage, Map<String, String> mismatches) {
        super(userMessage);
        this.mismatches = mismatches;
    }

    /**
     * Returns the same map placed in the details, for callers that handle the exception
     * themselves.
     */
    public Map<String, String> getMismatches() {
        return mismatches;
    }

    @Override
    public ErrorEntity createErrorEntity() {
        return ErrorEntity.builder()
                .errorCode(ErrorEntity.ErrorCode.VALIDATION_FAILED)
                .userMessage(getMessage())
                .details(mismatches)
                .build();
    }
}
