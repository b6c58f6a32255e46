/*
 * Token kinds parsed from a JWT; OTP marks the two-factor step.
 */
package com.selleza.security;

public enum JwtTokenType {
    BASIC,
    OTP,
}
