/*
 * Reports rules that reference unknown aliases or interfaces. It builds a VALIDATION_FAILED error
 * with a fixed message and the conflict map as details.
 */
package com.selleza.exceptions;

import java.util.Map;

public class RuleValidationException extends RuntimeException implements ErrorEntityCreator {

    private final Map<String, String> conflicts;

    public RuleValidationException(Map<String, String> conflicts) {
        super("One or more rules reference unknown aliases or interfaces");
        this.conflicts = conflicts;
    }

    /**
     * Returns the same map that createErrorEntity uses as details.
     */
    public Map<String, String> getConflicts() {
        return conflicts;
    }

    @Override
    public ErrorEntity createErrorEntity() {
        return ErrorEntity.builder()
                .errorCode(ErrorEntity.ErrorCode.VALIDATION_FAILED)
                .userMessage(getMessage())
                .details(conflicts)
                .build();
    }
}
