/*
 * Authenticates each JAX-RS request before resource matching by turning the Authorization header
 * into a Shiro token and logging the thread's subject in. Basic credentials become a
 * username/password token, and a Bearer JWT becomes a plain or one-time-password token depending
 * on its type. After a password login, a local LDAP user copy may be created or refreshed. A user
 * with two-factor enabled is logged out again and answered with an OTP JWT. That token is accepted
 * only on the create-token endpoint, together with a one-time password from the body.
 */
package com.selleza.security;

import com.selleza.services.JwtService;
import com.selleza.services.LogService;
import com.selleza.services.UserService;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.User;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.SignatureException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.sshd.common.util.io.IoUtils;
import org.glassfish.jersey.server.ContainerRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Priority(Priorities.AUTHENTICATION)
@PreMatching
public class AuthenticationFilter implements ContainerRequestFilter {
    private final static Logger logger = LoggerFactory.getLogger(AuthenticationFilter.class);
    /**
     * Both prefixes end in a space and are matched case-sensitively, so 'basic ...' or a bare
     * 'Bearer' counts as no credentials.
     */
    public final static String BASIC = "Basic ";
    public final static String BEARER = "Bearer ";
    /**
     * Compared by exact equality with UriInfo.getPath(), so it must match that relative form
     * character for character.
     */
    public static final String CREATE_TOKEN_ENDPOINT = "users/createToken";
    /**
     * Matched as a substring of the first realm name after login, and MongoRealm's name does not
     * contain it.
     */
    private static final String LDAP_REALM = "LdapRealm";

    private final JwtService jwtService;
    private final UserService userService;
    private final LogService logService;

    @Inject
    public AuthenticationFilter(JwtService jwtService, UserService userService, LogService logService) {
        this.jwtService = jwtService;
        this.userService = userService;
        this.logService = logService;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        String authorizationHeader = requestContext.getHeaderString("Authorization");
        AuthenticationToken authenticationToken = null;
        // StringUtils.startsWith is null-safe, so a missing header falls through to the
        // unauthenticated branch.
        if (StringUtils.startsWith(authorizationHeader, BASIC)) {
            logger.trace("Basic authentication attempt, path [{}]", ((ContainerRequest) requestContext).getPath(false));
            // Malformed Basic input throws UnauthenticatedException here, so the token is never
            // null on the next line.
            authenticationToken = getAuthenticationTokenFromBasic(StringUtils.substringAfter(authorizationHeader, BASIC));
            logger.trace("Basic username [{}]", authenticationToken.getPrincipal());
        } else if (StringUtils.startsWith(authorizationHeader, BEARER)) {
            logger.trace("Bearer authentication attempt, path [{}]",
                    ((ContainerRequest) requestContext).getPath(false));
            authenticationToken = getAuthenticationTokenFromJwt(StringUtils.substringAfter(authorizationHeader, BEARER));
        }
        if (authenticationToken != null) {
            if (authenticationToken instanceof JwtOneTimePasswordToken) {
                // An OTP token on any other path is not rejected; the request simply continues
                // with no subject, like an anonymous one.
                if (!requestContext.getUriInfo().getPath().equals(CREATE_TOKEN_ENDPOINT)) {
                    logger.trace("Not authenticated request.");
                    ThreadContext.unbindSubject();
                    return;
                }
                logger.trace("Two-factor authentication attempt, finish 2nd step - get otp from request and verify, path [{}] ", ((ContainerRequest) requestContext).getPath(false));
                // Reads the whole body, which must be a JSON object with a base64
                // 'oneTimePassword'. A missing key or bad base64 makes decoding throw.
                final byte[] bodyBytes = IoUtils.toByteArray(requestContext.getEntityStream());
                Map<String, String> jsonRequest = new ObjectMapper().readValue(bodyBytes, Map.class);
                byte[] otpDecoded = Base64.getDecoder().decode(jsonRequest.get("oneTimePassword"));
                ((JwtOneTimePasswordToken) authenticationToken).setOneTimePassword(new String(otpDecoded, StandardCharsets.UTF_8));
            }
            final Subject subject = SecurityUtils.getSubject();
            // Runs the realms, and a failed login throws AuthenticationException out of the
            // filter. For an OTP token, this is where BcryptCredentialsMatcher checks the code.
            subject.login(authenticationToken);
            //when using username/password, create or update the local copy of an LDAP user
            if (authenticationToken instanceof UsernamePasswordToken) {
                final Set<String> realmNames = subject.getPrincipals().getRealmNames();
                User currentUser = userService.getCurrentUser();
                // Creates a local LDAP user when no local user exists, or when a non-LDAP account
                // was authenticated by an LDAP realm. An existing LDAP account authenticated by
                // LDAP is refreshed, and any other case keeps the user unchanged. Only the first
                // realm name is inspected.
                if (currentUser == null || (!User.AccountType.LDAP.equals(currentUser.getAccountType()) && realmNames.iterator().next().contains(LDAP_REALM))) {
                    currentUser = createLdapUser(subject, (UsernamePasswordToken) authenticationToken);
                } else if (User.AccountType.LDAP.equals(currentUser.getAccountType()) && realmNames.iterator().next().contains(LDAP_REALM)) {
                    currentUser = updateLdapUser(subject, currentUser);
                }
                // A null user from a failed create or update skips this step, since those helpers
                // have already logged the subject out.
                if (currentUser != null && User.TwoFactorAuthStatus.ENABLED.equals(currentUser.getTwoFactorAuthStatus()) &&
                        currentUser.getTwoFactorAuthSecret() != null) {
                    logger.trace("Two-factor authentication attempt, start 2nd step - ask for otp, path [{}] ", ((ContainerRequest) requestContext).getPath(false));
                    //user has entered correct username and password, but we want them to also validate their 2nd factor
                    subject.logout();
                    // The token is built after logout, so no authenticated subject remains; it is
                    // built from this user and the absolute request URI.
                    String otpToken = jwtService.issueOneTimePasswordToken(currentUser, requestContext.getUriInfo().getAbsolutePath().toString());
                    Response response = Response.ok().header(HttpHeaders.AUTHORIZATION, BEARER + otpToken).build();
                    // Ends the request with 200 and the OTP token in the Authorization header, to
                    // be sent back as Bearer to the create-token endpoint.
                    requestContext.abortWith(response);
                }
            }
            logger.trace("Authenticated user {}.", subject.getPrincipal());
        } else {
            logger.trace("Not authenticated request.");
            ThreadContext.unbindSubject();
        }
    }

    /**
     * On ConstraintViolationException, logs the error, adds an error log entry, logs the subject
     * out and returns null; other exceptions propagate.
     */
    private User updateLdapUser(Subject subject, User user) {
        try {
            return userService.updateLdapUser(user);
        } catch (ConstraintViolationException e) {
            logger.error("Cannot update LDAP user due to: {}", e.getMessage());
            logService.addLogEntry(MessageCode.UPDATE_LDAP_USER_ERROR, LogEntry.Severity.ERROR, ImmutableMap.of("login", user.getLogin(), "validationErrors", e.getMessage()));
            subject.logout();
            return null;
        }
    }

    /**
     * Same failure handling as updateLdapUser, but keyed by the subject's principal rather than
     * the stored login.
     */
    private User createLdapUser(Subject subject, UsernamePasswordToken authenticationToken) {
        try {
            return userService.createLdapUser(authenticationToken);
        } catch (ConstraintViolationException e) {
            logger.error("Cannot create LDAP user {} due to: {}", subject.getPrincipal().toString(), e.getMessage());
            logService.addLogEntry(MessageCode.CREATE_LDAP_USER_ERROR, LogEntry.Severity.ERROR, ImmutableMap.of("login", subject.getPrincipal().toString(), "validationErrors", e.getMessage()));
            subject.logout();
            return null;
        }
    }

    /**
     * Splits at the first colon, so passwords may contain colons: 'u:a:b' gives user 'u' and
     * password 'a:b', and ':x' gives an empty user. Any failure, including bad base64, is logged
     * and rethrown as UnauthenticatedException.
     */
    public static UsernamePasswordToken getAuthenticationTokenFromBasic(String encodedUserAndPassword) {
        try {
            byte[] userPassDecoded = Base64.getDecoder().decode(encodedUserAndPassword);
            String userAndPassword = new String(userPassDecoded, StandardCharsets.UTF_8);
            int separatorIndex = userAndPassword.indexOf(':');
            if (separatorIndex < 0) {
                throw new IllegalArgumentException("Missing ':' separator in Basic credentials");
            }
            String user = userAndPassword.substring(0, separatorIndex);
            String password = userAndPassword.substring(separatorIndex + 1);
            return new UsernamePasswordToken(user, password);
        } catch (Exception e) {
            logger.info("Incorrect basic auth attempt.", e);
            throw new UnauthenticatedException("Invalid, malformed or expired Basic header");
        }
    }

    /**
     * OTP-typed tokens become JwtOneTimePasswordToken and every other type a plain JwtToken. Only
     * the listed JWT exceptions are mapped to UnauthenticatedException.
     */
    private AuthenticationToken getAuthenticationTokenFromJwt(String token) {
        try {
            Pair<String, JwtTokenType> subjectAndTokenType = jwtService.parseTokenToSubjectAndType(token);
            return subjectAndTokenType.getRight().equals(JwtTokenType.OTP) ?
                    new JwtOneTimePasswordToken(subjectAndTokenType.getLeft(), token) : new JwtToken(subjectAndTokenType.getLeft(), token);
        } catch (ExpiredJwtException | UnsupportedJwtException | MalformedJwtException | SignatureException | IllegalArgumentException e) {
            logger.info("Incorrect bearer auth attempt.", e);
            throw new UnauthenticatedException("Invalid, malformed or expired JWT");
        }
    }

}
