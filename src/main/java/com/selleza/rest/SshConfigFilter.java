package com.selleza.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

import org.apache.shiro.SecurityUtils;

/**
 * Jackson filter "sshConfigFilter": leaves the "sshConfig" property out of a device unless the
 * current subject may update devices ("devices:update"). Outside a request, where no subject can
 * be found, it is left out too.
 */
public class SshConfigFilter extends SimpleBeanPropertyFilter {

    public static final String SSH_CONFIG_PROPERTY = "sshConfig";
    public static final String NEEDED_PERMISSION = "devices:update";

    @Override
    public void serializeAsField(Object pojo, JsonGenerator jgen, SerializerProvider provider, PropertyWriter writer)
            throws Exception {
        if (!SSH_CONFIG_PROPERTY.equals(writer.getName()) || currentSubjectMayUpdateDevices()) {
            writer.serializeAsField(pojo, jgen, provider);
        } else if (!jgen.canOmitFields()) {
            writer.serializeAsOmittedField(pojo, jgen, provider);
        }
    }

    private static boolean currentSubjectMayUpdateDevices() {
        try {
            return SecurityUtils.getSubject().isPermitted(NEEDED_PERMISSION);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
