/*
 * Turns a service-control request into a shell command running a PHP one-liner that calls
 * service_control_<action> on the named service.
 */
package com.selleza.services.strategies;

import com.selleza.services.dto.ServiceControlRequest;

public class PfSenseServiceActionStrategy implements ServiceActionStrategy {
    @Override
    public String getCommand(ServiceControlRequest data) {
        return String.format("php -r 'require \"service-utils.inc\"; echo service_control_%s(\"%s\", array());'",
                data.getAction().name().toLowerCase(), quoteServiceName(data.getServiceName()));
    }

    private static String quoteServiceName(String serviceName) {
        // Backslash is escaped first so the backslashes added for " and $ aren't doubled again,
        // and String.valueOf turns a null name into the text null.
        String phpEscaped = String.valueOf(serviceName)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$");
        return phpEscaped.replace("'", "'\\''");
    }
}
