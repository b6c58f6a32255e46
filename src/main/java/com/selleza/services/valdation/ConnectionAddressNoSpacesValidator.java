/*
 * Accepts a value only if it is non-null, has no leading or trailing whitespace, and is an IP
 * literal or a valid domain name by Guava's rules.
 */
package com.selleza.services.valdation;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ConnectionAddressNoSpacesValidator implements ConstraintValidator<ConnectionAddressNoSpaces, String> {
    @Override
    public void initialize(ConnectionAddressNoSpaces constraintAnnotation) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // A value with a trailing space fails the trim comparison before any address parsing runs.
        return (value != null && (value.trim().equals(value) && (InetAddresses.isInetAddress(value) || InternetDomainName.isValid(value))));
    }
}
