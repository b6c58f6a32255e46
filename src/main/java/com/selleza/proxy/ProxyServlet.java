package com.selleza.proxy;

import com.selleza.services.ProxyService;
import com.selleza.services.dto.DeviceProxyUiSettings;
import com.selleza.storage.entities.ProxySettings;
import com.selleza.storage.entities.User;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Direct View: forwards /proxy/{deviceId}/... to the web interface of that device.
 *
 * <p>A request is forwarded only when Direct View is enabled in the system settings, the request
 * comes from this server or an allowed origin (Origin or Referer header; without both only when
 * the settings permit it), the JWT in the authDFMDV cookie (or a Bearer header) belongs to a user
 * with "direct_view:read" who can access the device, and {@link DirectViewLimiter} has a free
 * slot. The device's cookies are kept under /proxy/{deviceId}; the authDFMDV cookie, or the Bearer
 * header the login was read from, is never sent to the device.</p>
 */
public class ProxyServlet extends org.mitre.dsmiley.httpproxy.ProxyServlet {

    private static final Logger logger = LoggerFactory.getLogger(ProxyServlet.class);

    public static final String AUTH_COOKIE = "authDFMDV";
    private static final String BEARER = "Bearer ";

    @Inject
    private ProxyService proxyService;

    /**
     * Origins (scheme://host:port) this server is reached at.
     */
    private final Set<String> serverOrigins;

    private DirectViewLimiter limiter;

    /**
     * @param serverUris the URIs this server is reached at, e.g. "http://127.0.0.1:9090/"
     */
    public ProxyServlet(List<String> serverUris) {
        this.serverOrigins = serverUris.stream()
                .map(ProxyServlet::originOf)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    @Override
    public void init() throws ServletException {
        super.init();
        limiter = new DirectViewLimiter(proxyService.getMaxConcurrentRequestsTotal(),
                proxyService.getMaxConcurrentRequestsPerDevice(), proxyService.getPermitWaitTimeoutMilliseconds());
    }

    /**
     * The outgoing connection settings come from the configuration, through {@link ProxyService}.
     */
    @Override
    protected String getConfigParam(String key) {
        switch (key) {
            case P_CONNECTTIMEOUT:
                return String.valueOf(proxyService.getConnectTimeoutMilliseconds());
            case P_READTIMEOUT:
                return String.valueOf(proxyService.getSocketTimeoutMilliseconds());
            case P_CONNECTIONREQUESTTIMEOUT:
                return String.valueOf(proxyService.getConnectionRequestTimeoutMilliseconds());
            case P_MAXCONNECTIONS:
                return String.valueOf(proxyService.getMaxOutgoingConnections());
            default:
                return super.getConfigParam(key);
        }
    }

    /**
     * Devices serve their web interface with certificates they made themselves, so those are
     * accepted as they are.
     */
    @Override
    protected HttpClient buildHttpClient(HttpClientBuilder clientBuilder) {
        try {
            final SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
            clientBuilder.setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        } catch (GeneralSecurityException e) {
            logger.warn("Cannot accept devices' own certificates, Direct View to HTTPS devices may fail.", e);
        }
        return super.buildHttpClient(clientBuilder);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final String pathInfo = StringUtils.defaultString(request.getPathInfo());
        final String deviceIdPart = deviceIdPartOf(request);
        final UUID deviceId;
        try {
            deviceId = UUID.fromString(deviceIdPart);
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No device given.");
            return;
        }

        final ProxySettings settings = proxyService.getProxySettings();
        if (settings == null || !settings.isProxyEnabled()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Direct View is disabled.");
            return;
        }
        if (!isOriginAllowed(request, settings)) {
            logger.info("Refused Direct View request for device [{}] from origin [{}], referer [{}].", deviceId,
                    request.getHeader("Origin"), request.getHeader("Referer"));
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Direct View is not allowed from this origin.");
            return;
        }

        final String jwt = getJwt(request);
        if (jwt == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not logged in.");
            return;
        }
        final User user = proxyService.getUserIfAuthorizedToUseProxy(jwt);
        if (user == null || !proxyService.currentUserCanAccessDevice(user, deviceId)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Not allowed to use Direct View of this device.");
            return;
        }

        // Relative links of the device's pages resolve only below a trailing slash.
        if (pathInfo.equals("/" + deviceIdPart) && "GET".equals(request.getMethod())) {
            final String query = request.getQueryString();
            response.sendRedirect(request.getContextPath() + request.getServletPath() + pathInfo + "/"
                    + (query == null ? "" : "?" + query));
            return;
        }

        final String targetUri;
        try {
            final DeviceProxyUiSettings deviceSettings = proxyService.getDeviceProxySettings(deviceId);
            targetUri = StringUtils.removeEnd(deviceSettings.url(), "/");
            request.setAttribute(ATTR_TARGET_URI, targetUri);
            request.setAttribute(ATTR_TARGET_HOST, URIUtils.extractHost(new URI(targetUri)));
        } catch (RuntimeException | URISyntaxException e) {
            logger.info("Cannot find the web interface of device [{}] for Direct View: {}", deviceId, e.getMessage());
            logger.debug("Direct View target of device [{}] not found.", deviceId, e);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Web interface of the device is not known.");
            return;
        }

        final DirectViewLimiter.Permit permit = limiter.tryAcquire(deviceId);
        if (permit == null) {
            response.setHeader("Retry-After", "5");
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Too many Direct View requests, try again later.");
            return;
        }
        try (permit) {
            super.service(request, response);
        } catch (IOException e) {
            logger.debug("Direct View request to [{}] of device [{}] failed.", targetUri, deviceId, e);
            proxyService.terminateConAgSessionIfNeeded(deviceId, e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "The device did not answer.");
            }
        }
    }

    /**
     * Without Origin and Referer the request passes only if the settings permit it; otherwise the
     * origin must be this server's or one of the allowed origins of the settings.
     */
    private boolean isOriginAllowed(HttpServletRequest request, ProxySettings settings) {
        String origin = request.getHeader("Origin");
        if (StringUtils.isBlank(origin) || "null".equals(origin)) {
            origin = request.getHeader("Referer");
        }
        if (StringUtils.isBlank(origin)) {
            return settings.isPermitMissingOrigin();
        }
        final String requestOrigin = originOf(origin);
        if (StringUtils.isEmpty(requestOrigin)) {
            return false;
        }
        return serverOrigins.contains(requestOrigin)
                || settings.getAllowedOrigins().stream().map(u -> originOf(u.toString())).anyMatch(requestOrigin::equals);
    }

    /**
     * "scheme://host:port" in lower case with the scheme's default port filled in, or "" for what
     * is not an absolute http(s) URI; e.g. "HTTP://Example.com/a" gives "http://example.com:80".
     */
    static String originOf(String uri) {
        try {
            final URI u = new URI(uri.trim());
            if (u.getScheme() == null || u.getHost() == null) {
                return "";
            }
            final String scheme = u.getScheme().toLowerCase(Locale.ROOT);
            int port = u.getPort();
            if (port == -1) {
                port = "https".equals(scheme) ? 443 : 80;
            }
            return scheme + "://" + u.getHost().toLowerCase(Locale.ROOT) + ":" + port;
        } catch (URISyntaxException e) {
            return "";
        }
    }

    private static String getJwt(HttpServletRequest request) {
        final Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (AUTH_COOKIE.equals(cookie.getName()) && StringUtils.isNotBlank(cookie.getValue())) {
                    return cookie.getValue();
                }
            }
        }
        final String authorization = request.getHeader("Authorization");
        if (StringUtils.startsWith(authorization, BEARER)) {
            return StringUtils.substringAfter(authorization, BEARER);
        }
        return null;
    }

    private static String deviceIdPartOf(HttpServletRequest request) {
        return StringUtils.substringBefore(StringUtils.removeStart(StringUtils.defaultString(request.getPathInfo()), "/"), "/");
    }

    private String proxyPrefix(HttpServletRequest request) {
        return request.getContextPath() + request.getServletPath() + "/" + deviceIdPartOf(request);
    }

    /**
     * The path below /proxy/{deviceId}.
     */
    @Override
    protected String rewritePathInfoFromRequest(HttpServletRequest request) {
        final String pathInfo = request.getPathInfo();
        return StringUtils.removeStart(pathInfo, "/" + deviceIdPartOf(request));
    }

    /**
     * URLs of the device (e.g. in Location) are turned into /proxy/{deviceId}/... URLs.
     */
    @Override
    protected String rewriteUrlFromResponse(HttpServletRequest request, String theUrl) {
        final String targetUri = getTargetUri(request);
        if (theUrl.startsWith(targetUri)) {
            return proxyPrefix(request) + theUrl.substring(targetUri.length());
        }
        return theUrl;
    }

    /**
     * Each device keeps its cookies under its own path, so devices don't overwrite each other's.
     */
    @Override
    protected String buildProxyCookiePath(HttpServletRequest request) {
        return proxyPrefix(request);
    }

    /**
     * A device's secure cookie stays secure only when this server is reached by HTTPS, otherwise
     * the browser would drop it.
     */
    @Override
    protected Cookie createProxyCookie(HttpServletRequest request, HttpCookie cookie) {
        final Cookie servletCookie = super.createProxyCookie(request, cookie);
        servletCookie.setSecure(cookie.getSecure() && proxyService.hostedViaHttps());
        return servletCookie;
    }

    /**
     * The authentication cookie, and a Bearer header the login was read from, stay here; Origin
     * and Referer are those of the device, as its pages would send them without the proxy.
     */
    @Override
    protected void copyRequestHeader(HttpServletRequest request, HttpRequest proxyRequest, String headerName) {
        if ("Cookie".equalsIgnoreCase(headerName)) {
            final Enumeration<String> values = request.getHeaders(headerName);
            while (values.hasMoreElements()) {
                final String cookies = withoutAuthCookie(values.nextElement());
                if (!cookies.isEmpty()) {
                    proxyRequest.addHeader(headerName, cookies);
                }
            }
        } else if ("Authorization".equalsIgnoreCase(headerName)) {
            final String authorization = request.getHeader(headerName);
            if (!authorization.equals(BEARER + getJwt(request))) {
                proxyRequest.addHeader(headerName, authorization);
            }
        } else if ("Origin".equalsIgnoreCase(headerName)) {
            proxyRequest.addHeader(headerName, getTargetUri(request));
        } else if ("Referer".equalsIgnoreCase(headerName)) {
            final String referer = request.getHeader(headerName);
            final String prefix = proxyPrefix(request);
            final int at = referer == null ? -1 : referer.indexOf(prefix + "/");
            if (at >= 0) {
                proxyRequest.addHeader(headerName, getTargetUri(request) + referer.substring(at + prefix.length()));
            }
        } else {
            super.copyRequestHeader(request, proxyRequest, headerName);
        }
    }

    /**
     * E.g. "a=1; authDFMDV=xyz; b=2" gives "a=1; b=2".
     */
    static String withoutAuthCookie(String cookieHeader) {
        final StringBuilder sb = new StringBuilder();
        for (String pair : cookieHeader.split(";")) {
            final String trimmed = pair.trim();
            if (trimmed.isEmpty() || StringUtils.substringBefore(trimmed, "=").trim().equals(AUTH_COOKIE)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(trimmed);
        }
        return sb.toString();
    }
}
