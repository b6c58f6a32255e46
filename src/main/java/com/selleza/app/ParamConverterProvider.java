/*
 * Registers with JAX-RS a lookup that gives one shared Instant converter for resource parameters
 * and declines every other parameter type.
 */
package com.selleza.app;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.time.Instant;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.Provider;

/**
 * Supplies the application's converters of REST path and query arguments: {@link Instant} through
 * {@link InstantParamConverter}.
 */
@Provider
public class ParamConverterProvider implements javax.ws.rs.ext.ParamConverterProvider {

    /**
     * One converter instance serves every Instant parameter.
     */
    private final InstantParamConverter instantParamConverter = new InstantParamConverter();

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        if (Instant.class.equals(rawType)) {
            return (ParamConverter<T>) instantParamConverter;
        }
        // Returning null tells the JAX-RS runtime this provider has no converter for the type, so
        // other providers or built-in conversions are tried.
        return null;
    }
}
