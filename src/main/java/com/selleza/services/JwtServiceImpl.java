/*
 * Issues and verifies HMAC-SHA-signed JSON Web Tokens that identify a user by login. The
 * constructor fixes one secret key, either from the configured string or randomly generated, and
 * builds a parser bound to that same key. Tokens are signed with the key in issueToken and
 * verified with it in the parse methods, so a token only verifies on an instance holding the same
 * key. Each token carries a type claim (BASIC or OTP) that parsing reads back and rejects when
 * unknown. Each token also carries an expiry derived from the user's session timeout.
 */
package com.selleza.services;

import com.selleza.security.JwtTokenType;
import com.selleza.storage.entities.User;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.Keys;

import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtServiceImpl implements JwtService {
    private static final Logger logger = LoggerFactory.getLogger(JwtServiceImpl.class);

    /**
     * Holds the JwtTokenType name written by issueToken with toString and read back with valueOf,
     * so both sides depend on the enum constant names.
     */
    public static final String CLAIM_TOKEN_TYPE = "type";
    /**
     * Copies the user's noLogoutOnSessionTimeout flag into the token; nothing in this class reads
     * it back.
     */
    public static final String CLAIM_NO_LOGOUT = "noLogout";

    private final JwtParser jwtParser;
    private final SecretKey key;
    private final UserService userService;

    @Inject
    public JwtServiceImpl(@Named("jwtKey") String jwtKey, UserService userService) {
        this.userService = userService;

        if (StringUtils.isBlank(jwtKey)) {
            /* If not specified in config, a new key is generated every time SelleZa Manager is restarted.
            This requires all users to re-login. */
            key = Jwts.SIG.HS512.key().build();
        }  else {
            key = Keys.hmacShaKeyFor(jwtKey.getBytes());
            // The key is kept and used even when this check fails; the mismatch is only logged,
            // not rejected.
            if (!key.getAlgorithm().equals(SignatureAlgorithm.HS512.getJcaName())) {
                /* If supplied key is too short to create HS512 key, Keys.hmacShaKeyFor(byte[] bytes) returns
                   a weaker HMAC key instead.
                   Therefore we have to check algorithm type and log an error if it is not the one that we expect. */
                logger.error("Unable to generate JWT key based on jwtKey in configuration. Please provide jwtKey " +
                        "with at least 64 characters.");
            }
        }

        // Built once and reused for every parse, so verification always uses the key chosen above.
        jwtParser = Jwts.parser().verifyWith(key).build();
    }

    @Override
    public Pair<String, JwtTokenType> parseTokenToSubjectAndType(String token) throws ExpiredJwtException, UnsupportedJwtException,
            MalformedJwtException, io.jsonwebtoken.security.SecurityException, IllegalArgumentException {
        // Verifies the signature and the time claims, so a token past its expiration throws
        // ExpiredJwtException here before any claim is read.
        Jws<Claims> jws = jwtParser.parseSignedClaims(token);
        String subject = jws.getPayload().getSubject();

        String tokenTypeString = (String) jws.getPayload().get(CLAIM_TOKEN_TYPE);
        JwtTokenType type;

        // A missing type claim gives null, and valueOf(null) throws just like an unknown name such
        // as "ADMIN"; both are turned into UnsupportedJwtException.
        try {
            type = JwtTokenType.valueOf(tokenTypeString);
        } catch (Exception e){
            throw new UnsupportedJwtException("Unsupported JWT token type: " + tokenTypeString);
        }

        return Pair.of(subject, type);
    }

    @Override
    public String parseTokenToSubject(String token) throws ExpiredJwtException, UnsupportedJwtException,
            MalformedJwtException, io.jsonwebtoken.security.SecurityException, IllegalArgumentException {
        // Drops the token type, so an OTP token yields its subject here just like a BASIC one;
        // callers that must tell them apart need the pair-returning method.
        return parseTokenToSubjectAndType(token).getLeft();
    }

    @Override
    public String issueToken(User user, String issuer) {
        return issueToken(user, issuer, JwtTokenType.BASIC);
    }

    @Override
    public String issueOneTimePasswordToken(User user, String issuer) {
        return issueToken(user, issuer, JwtTokenType.OTP);
    }

    /**
     * A random id makes every token distinct even for the same user in the same second. Issued-at
     * and not-before share one timestamp, so the token is valid at once. The expiry is computed
     * from a separate Instant.now(): for example, a 30-minute session timeout gives an expiry 30
     * minutes after issue.
     */
    private String issueToken(User user, String issuer, JwtTokenType type) {
        UUID id = UUID.randomUUID();
        Date now = new Date();

        return Jwts.builder()
                .id(id.toString())
                .subject(user.getLogin())
                .claim(CLAIM_TOKEN_TYPE, type.toString())
                .claim(CLAIM_NO_LOGOUT, user.getNoLogoutOnSessionTimeout())
                .issuer(issuer)
                .issuedAt(now)
                .notBefore(now)
                .expiration(Date.from(Instant.now().plus(userService.getSessionTimeout(user))))
                .signWith(key)
                .compact();
    }
}
