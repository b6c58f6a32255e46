/*
 * Generates a new TOTP secret with a QR code for an authenticator app, and checks a code a user
 * types against a stored secret. generateSecretAndQrCode builds QR data from the login, ISSUER and
 * the fixed SHA1, DIGITS and PERIOD_SECONDS settings, then renders it as a PNG data URI.
 * validateCode rejects blank input before asking the verifier, which derives the expected code
 * from the system clock. No per-user state is kept here: the caller stores the returned secret and
 * passes it back later.
 */
package com.selleza.services;

import dev.samstevens.totp.code.CodeVerifier;
import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.code.HashingAlgorithm;
import dev.samstevens.totp.exceptions.QrGenerationException;
import dev.samstevens.totp.qr.QrData;
import dev.samstevens.totp.qr.QrGenerator;
import dev.samstevens.totp.qr.ZxingPngQrGenerator;
import dev.samstevens.totp.secret.DefaultSecretGenerator;
import dev.samstevens.totp.secret.SecretGenerator;
import dev.samstevens.totp.time.SystemTimeProvider;
import dev.samstevens.totp.util.Utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Time-based one-time passwords (RFC 6238): SHA1, 6 digits, 30 second periods, the settings
 * authenticator apps assume and that login checks codes with (BcryptCredentialsMatcher).
 */
public class TwoFactorAuthServiceImpl implements TwoFactorAuthService {

    /**
     * Shown in the authenticator app as the account's issuer next to the login label.
     */
    static final String ISSUER = "SelleZa Manager";
    /**
     * Only the QR data uses DIGITS and PERIOD_SECONDS; the verifier below is built without them,
     * so changing either breaks matching unless the verifier gets the same values.
     */
    private static final int DIGITS = 6;
    private static final int PERIOD_SECONDS = 30;

    private final SecretGenerator secretGenerator = new DefaultSecretGenerator();
    private final QrGenerator qrGenerator = new ZxingPngQrGenerator();
    /**
     * Shared by all calls; it holds no per-secret state.
     */
    private final CodeVerifier codeVerifier = new DefaultCodeVerifier(new DefaultCodeGenerator(), new SystemTimeProvider());

    /**
     * The QR code is a PNG image as a data URI, ready for an img element.
     */
    @Override
    public Pair<String, String> generateSecretAndQrCode(String login) throws QrGenerationException {
        // Each call makes a new random secret.
        String secret = secretGenerator.generate();
        QrData data = new QrData.Builder()
                .label(login)
                .secret(secret)
                .issuer(ISSUER)
                .algorithm(HashingAlgorithm.SHA1)
                .digits(DIGITS)
                .period(PERIOD_SECONDS)
                .build();
        // A QrGenerationException from rendering reaches the caller unchanged.
        String qrCode = Utils.getDataUriForImage(qrGenerator.generate(data), qrGenerator.getImageMimeType());
        // Left is the secret, right the data URI.
        return Pair.of(secret, qrCode);
    }

    /**
     * A missing secret or code never matches.
     */
    @Override
    public boolean validateCode(String secret, String code) {
        // isBlank covers null, empty and whitespace-only strings, so the verifier is never handed
        // null.
        if (StringUtils.isBlank(secret) || StringUtils.isBlank(code)) {
            return false;
        }
        return codeVerifier.isValidCode(secret, code);
    }
}
