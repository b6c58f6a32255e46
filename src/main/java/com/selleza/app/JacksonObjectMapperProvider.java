/*
 * Builds one ObjectMapper for the process and hands it out through three interfaces: a JAX-RS
 * ContextResolver, a javax.inject Provider and an HK2 Factory. The first constructor call creates
 * the mapper and stores it in a static field, and every instance then returns that same mapper,
 * whatever type is asked for.
 */
package com.selleza.app;

import com.selleza.rest.SshConfigFilter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import javax.inject.Provider;
import javax.inject.Singleton;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.hk2.api.Factory;

/**
 * Provides the application's shared instance of {@link ObjectMapper}.
 */
@Singleton
public class JacksonObjectMapperProvider implements ContextResolver<ObjectMapper>, Provider<ObjectMapper>, Factory<ObjectMapper> {

    /**
     * Static, so it is shared by all instances of this provider; the constructor sets it only
     * while it is still null.
     */
    private static ObjectMapper OBJECT_MAPPER;

    @Override
    public ObjectMapper getContext(Class<?> type) { return OBJECT_MAPPER; }

    @Override
    public ObjectMapper get() { return OBJECT_MAPPER; }

    private final Object lock = new Object();

    /**
     * Creates provider instance.
     */
    public JacksonObjectMapperProvider() {
        synchronized (lock) {
            if (OBJECT_MAPPER == null) {
                OBJECT_MAPPER = createObjectMapper();
            }
        }
    }

    private static ObjectMapper createObjectMapper() {
        final ObjectMapper mapper = new ObjectMapper();
        // Dates, instants and durations are written as ISO-8601 text, not numbers, and null
        // properties are left out of the output. Input may use unquoted field names, and
        // BigDecimal values are written without exponent notation, so 1E+3 comes out as 1000.
        // Types that name the filter id sshConfigFilter in their Jackson filter annotation are
        // written through SshConfigFilter.
        mapper
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
            .disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .setFilterProvider(new SimpleFilterProvider().addFilter("sshConfigFilter", new SshConfigFilter()))
            .enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .registerModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES));

        final SimpleModule sm = new SimpleModule();

        mapper.registerModule(sm);

        return mapper;
    }

    @Override
    public ObjectMapper provide() { return OBJECT_MAPPER; }

    /**
     * The mapper is shared by all users, so disposing of one reference leaves it untouched.
     */
    @Override
    public void dispose(ObjectMapper instance) { }
}
