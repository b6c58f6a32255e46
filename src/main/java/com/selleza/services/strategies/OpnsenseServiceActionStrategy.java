/*
 * Builds a shell command that runs an inline PHP script on the device to apply the request's
 * action to one service, turning the action enum's name into the lowercased PHP function suffix
 * and passing the service name and an optional id, both escaped for a PHP string inside a
 * single-quoted shell argument.
 */
package com.selleza.services.strategies;

import com.selleza.services.dto.ServiceControlRequest;

public class OpnsenseServiceActionStrategy implements ServiceActionStrategy {

    @Override
    public String getCommand(ServiceControlRequest request) {
        // An empty service id leaves the PHP array() with no entries.
        String extras = "";
        if(!request.getServiceId().isEmpty()) {
            extras = String.format("\"id\" => \"%s\"", quotePhpStringInShell(request.getServiceId()));
        }
        return String.format("php -r 'require \"system.inc\"; require \"config.inc\"; if (file_exists(stream_resolve_include_path(\"services.inc\"))) require \"services.inc\"; require \"util.inc\"; require \"interfaces.inc\"; require \"filter.inc\"; echo service_control_%s(\"%s\", array(%s));'",
                request.getAction().name().toLowerCase(), quotePhpStringInShell(request.getServiceName()), extras);
    }

    private static String quotePhpStringInShell(String value) {
        // Backslash is escaped first so the backslashes added for quotes and $ are not doubled; a
        // null value becomes the text "null". Each single quote then becomes '\'' to close, emit
        // and reopen the shell's single-quoted script, so a'b turns into a'\''b.
        String php = String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
        return php.replace("'", "'\\''");
    }
}
