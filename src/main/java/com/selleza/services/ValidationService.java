package com.selleza.services;

import org.jvnet.hk2.annotations.Contract;

/**
 * Allows injection of dependencies to validators and validating POJOs as well.
 */
@Contract
public interface ValidationService {
      <T> void validate(T object, Class<?>... groups);
}
