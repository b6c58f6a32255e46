/*
 * Accepts a URI only when it is a bare web origin. The scheme must be http or https in any letter
 * case, the host must be non-blank, the path must be exactly "/", the text must not end in ":-1/"
 * or ":0/", and the port must be -1 or within 0 to 65535. A null URI passes.
 */
package com.selleza.services.valdation;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class OriginHostnameValidator implements ConstraintValidator<OriginHostname, URI> {
    private static final List<String> allowedSchemes = Arrays.asList("http", "https");

    @Override
    public void initialize(OriginHostname constraintAnnotation) {
    }

    @Override
    public boolean isValid(URI uriCandidate, ConstraintValidatorContext context) {
        if (uriCandidate == null)
            return true;
        var host = uriCandidate.getHost();
        var port = uriCandidate.getPort();
        if (StringUtils.isEmpty(uriCandidate.getScheme()) || !allowedSchemes.contains(uriCandidate.getScheme().toLowerCase()))
            return false;
        if (!"/".equals(uriCandidate.getPath()))
            return false;
        if (StringUtils.isBlank(host))
            return false;
        if (uriCandidate.toString().endsWith(":-1/") || uriCandidate.toString().endsWith(":0/"))
            return false;
        // getPort returns -1 when no port is written, so -1 passes this range check.
        if (port < -1 || port > 65535)
            return false;
        return true;
    }
}
