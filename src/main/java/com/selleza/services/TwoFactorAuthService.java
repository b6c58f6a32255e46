/*
 * Contract for TOTP two-factor setup: producing a secret and QR code for a login, and checking
 * codes.
 */
package com.selleza.services;

import dev.samstevens.totp.exceptions.QrGenerationException;

import org.apache.commons.lang3.tuple.Pair;

public interface TwoFactorAuthService {
    Pair<String, String> generateSecretAndQrCode(String login) throws QrGenerationException;
    boolean validateCode(String secret, String code);
}
