/*
 * Serves static files from the class path and builds two responses itself: /config.js, a script
 * that hands the web client its REST location, version, commit, instance id and map key, and
 * /version, a small JSON document. Other paths go to the parent handler first. If that finds
 * nothing, the root and /index.html get a built-in placeholder page. Any remaining path is
 * redirected back under a /proxy/{uuid} prefix when the Referer shows the page came through one.
 * All values are fixed at construction from the configuration, version and instance id.
 */
package com.selleza.app;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.app.configuration.VersionConfiguration;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.grizzly.http.server.CLStaticHttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides static content plus the generated client config and version endpoints.
 */
public class CLStaticHttpHandlerWithConfig extends CLStaticHttpHandler {

    private static final Logger logger = LoggerFactory.getLogger(CLStaticHttpHandlerWithConfig.class);

    /**
     * Holds either the base URI already wrapped in double quotes, ready to drop into the JSON of
     * /config.js, or null; String.format prints null as the bare word null, so the client then
     * receives "restServerPath":null.
     */
    private final String restServerUri;
    private final MainConfiguration mainConfiguration;
    private final VersionConfiguration version;
    private final UUID instance;

    public CLStaticHttpHandlerWithConfig(ClassLoader classLoader, MainConfiguration mainConfiguration, VersionConfiguration version, UUID instance, String... docRoots) {
        super(classLoader, docRoots);

        if (!mainConfiguration.isBindToAll()) {
            this.restServerUri = "\"" + mainConfiguration.getBaseUri().toString() + "\"";
        } else {
            // REST will be accessed with the same URL as rendered content
            this.restServerUri = null;
        }
        this.mainConfiguration = mainConfiguration;
        this.version = version;
        this.instance = instance;
    }

    @Override
    protected boolean handle(String resourcePath, Request request, Response response) throws Exception {
        switch (resourcePath) {
            case "/config.js":
                // Begins with a comma so it can follow googleMapsKey directly; with debug mode off
                // it adds nothing and the object closes right after that key.
                String extraStuff = "";
                if (mainConfiguration.isUiDebugMode()) {
                    extraStuff += ",\"debugMode\":true";
                }
                // For example, with bind-to-all and debug mode on, the object starts
                // {"restServerPath":null,"version":... and ends ...,"debugMode":true}.
                writeToResponse(String.format("var _selleza_config = {\"restServerPath\":%s,\"version\":\"%s\",\"commit\":\"%s\",\"instance\":\"%s\",\"googleMapsKey\":\"%s\"%s};",
                        restServerUri, version.getVersion(), version.getCommit(), instance.toString(), mainConfiguration.getGoogleMapsApiKey(), extraStuff), response, "application/javascript");
                return true;
            case "/version":
                writeToResponse(String.format("{\"version\": \"%s\", \"commit\": \"%s\"}",
                        version.getVersion(), version.getCommit()), response, "application/json");
                return true;
            default:
                // The parent handler is tried before the fallbacks, so a packaged client's own
                // index.html takes precedence over the built-in placeholder page.
                if (super.handle(resourcePath, request, response)) {
                    return true;
                }
                if (resourcePath.equals("/") || resourcePath.equals("/index.html")) {
                    writeToResponse(getDefaultIndex(), response, "text/html");
                    return true;
                }
                // Returns false when no proxy prefix is found, which reports the path as
                // unhandled.
                return tryHandlingMissingProxyRewrites(resourcePath, request, response);
        }
    }

    /**
     * Placeholder page returned for / and /index.html when no web client file is found under the
     * doc roots.
     */
    private String getDefaultIndex() {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <title>SelleZa&reg; Manager API Server</title>\n" +
                "</head>\n" +
                "<body>\n" +
                "<h2>Welcome to SelleZa Manager<sup>&reg;</sup></h2>\n" +
                "<h4>This server has no web client embedded.</h4>\n" +
                "<p>\n" +
                "    The web client can be either embedded into the SelleZa<sup>&reg;</sup> API server (so it will be visible here, instead\n" +
                "    of this page) or run from separate server as separate app.<br>\n" +
                "    If you have expected the client to be here, please check README file on how to embed the client or consult your vendor.\n" +
                "</p>\n" +
                "\n" +
                "</body>\n" +
                "</html>\n";
    }

    /**
     * Tries to handle resource paths that lost their Direct View proxy prefix, recovering the prefix
     * ("/proxy/{uuid}") from the Referer header and redirecting there.
     *
     * @param resourcePath Requested resource path.
     * @param request HTTP request.
     * @param response HTTP response.
     * @return true if Referer header was detected, referred named "/proxy/{uuid}/" and something was redirected.
     * @throws IOException when redirection could not be performed.
     */
    private boolean tryHandlingMissingProxyRewrites(String resourcePath, Request request, Response response) throws IOException {
        String referer = request.getHeader("Referer");
        if (StringUtils.contains(referer, "/proxy")) {
            // Matches /proxy/ followed by exactly 36 characters from lowercase letters, digits and
            // hyphens, the length of a textual UUID, then a slash; the named group keeps the
            // prefix without that slash. With a Referer containing /proxy/<uuid>/page, a request
            // for /img/a.png is redirected to /proxy/<uuid>/img/a.png.
            Pattern p = Pattern.compile("(?<pp>/proxy/([a-z0-9\\-]){36})/");
            Matcher matcher = p.matcher(referer);
            if (matcher.find()) {
                // Only paths containing .php carry their query string into the redirect; for every
                // other path the query is dropped.
                if (resourcePath.contains(".php")) {
                    final String query = request.getQueryString();
                    if (StringUtils.isNotEmpty(query)) {
                        resourcePath += "?" + query;
                    }
                }
                // find() uses the first matching prefix in the Referer, even if the header holds
                // more than one.
                response.sendRedirect(matcher.group("pp") + resourcePath);
                logger.debug("Handled Direct View redirect [{}].", resourcePath);
                return true;
            }
        }
        return false;
    }

    private void writeToResponse(String content, Response response, String contentType) throws IOException {
        response.setStatus(HttpStatus.OK_200);
        response.setContentType(contentType);
        response.setContentLength(content.length());
        response.getWriter().write(content);
    }

}
