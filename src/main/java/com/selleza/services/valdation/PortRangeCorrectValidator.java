/*
 * Accepts a token request when both tunnel port bounds are absent. It also accepts one where both
 * bounds are present and the range spans at least two ports per allowed usage. Any request with
 * exactly one bound set fails.
 */
package com.selleza.services.valdation;

import com.selleza.services.dto.CreateConnectionAgentTokenRequest;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class PortRangeCorrectValidator implements ConstraintValidator<PortRangeCorrect, CreateConnectionAgentTokenRequest> {

    @Override
    public void initialize(PortRangeCorrect constraintAnnotation) {
    }

    @Override
    public boolean isValid(CreateConnectionAgentTokenRequest request, ConstraintValidatorContext context) {
        if (request.getMinTunnelPort() == null && request.getMaxTunnelPort() == null)
            return true;
        // Example: min 40000, max 40010 and 5 usages gives 10 >= 10, which passes. With 6 usages
        // it gives 10 >= 12, which fails.
        if (request.getMinTunnelPort() != null && request.getMaxTunnelPort() != null)
            return request.getMaxTunnelPort() - request.getMinTunnelPort() >= 2 * (request.getAllowedUsages());
        return false;
    }
}
