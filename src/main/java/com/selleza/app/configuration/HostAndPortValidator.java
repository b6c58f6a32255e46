/*
 * Checks a configured HostAndPort before it is used. A port must be present and between 1 and
 * 65535, and the host must be an IP literal or a valid domain name; each failure throws a
 * ValidationException that names the parameter.
 */
package com.selleza.app.configuration;

import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

/**
 * Accepts an IP address or a host name with a port from 1 to 65535.
 */
public class HostAndPortValidator implements Validator<HostAndPort> {

    @Override
    public void validate(String name, HostAndPort value) throws ValidationException {
        // A null value fails here, so the later checks can call its getters.
        if (value == null || !value.hasPort()) {
            throw new ValidationException("Parameter " + name + " needs a host and a port, e.g. 127.0.0.1:9090.");
        }
        String host = value.getHost();
        if (!InetAddresses.isInetAddress(host) && !InternetDomainName.isValid(host)) {
            throw new ValidationException("Parameter " + name + " has an incorrect host [" + host + "].");
        }
        // Guava's HostAndPort already limits ports to 0..65535, so this mainly rejects port 0.
        if (value.getPort() < 1 || value.getPort() > 65535) {
            throw new ValidationException("Parameter " + name + " has an incorrect port [" + value.getPort() + "].");
        }
    }
}
