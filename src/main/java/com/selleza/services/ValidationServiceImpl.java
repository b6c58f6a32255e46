/*
 * Validates an object through Jersey's configured Bean Validation validator, looked up from the
 * HK2 service locator, and turns any violations into a ConstraintViolationException.
 */
package com.selleza.services;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.commons.collections4.CollectionUtils;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.server.internal.inject.ConfiguredValidator;
import org.jvnet.hk2.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
public class ValidationServiceImpl implements ValidationService {
    private static final Logger logger = LoggerFactory.getLogger(ValidationServiceImpl.class);

    private ConfiguredValidator validator;
    @Inject
    private ServiceLocator locator;

    @Override
    public <T> void validate(T object, Class<?>... groups) {
        // The validator is fetched on the first call and cached in the field; if the locator has
        // none, the call fails with IllegalStateException and the lookup is retried on the next
        // call.
        if (validator == null) {
            validator = locator.getService(ConfiguredValidator.class);
            if (validator == null) {
                throw new IllegalStateException("Validator not set!");
            }
        }

        // Null group entries are dropped first; with no groups left, Bean Validation applies its
        // default group.
        Set<ConstraintViolation<T>> constraintViolations = validator.validate(object, pruneNullGroups(groups));
        if (CollectionUtils.isNotEmpty(constraintViolations)) {
            throw new ConstraintViolationException(constraintViolations);
        }
    }

    private static Class<?>[] pruneNullGroups(Class<?>... groups) {
        return Arrays.stream(groups).filter(Objects::nonNull).toArray(Class<?>[]::new);
    }
}
