package com.selleza.services.dto;

import java.beans.ConstructorProperties;

import lombok.Value;

/**
 * A freshly generated TOTP secret and the QR code (a data URI of the image) that carries it.
 */
@Value
public class TwoFactorAuthQrCodeResponse {
    String secret;
    String qrCode;

    @ConstructorProperties({"secret", "qrCode"})
    public TwoFactorAuthQrCodeResponse(String secret, String qrCode) {
        this.secret = secret;
        this.qrCode = qrCode;
    }
}
