/*
 * Checks each string in the collection in turn and stops at the first bad entry. An entry passes
 * only if InternetAddress parses it into exactly one address that also validates.
 */
package com.selleza.services.valdation;

import java.util.Collection;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.collections4.CollectionUtils;

public class ValidEmailsValidator implements ConstraintValidator<ValidEmails, Collection<String>> {

    @Override
    public void initialize(ValidEmails constraintAnnotation) {
    }

    @Override
    public boolean isValid(Collection<String> addresses, ConstraintValidatorContext context) {
        // A null or empty collection is valid; whether a list is required is left to other
        // constraints.
        if (CollectionUtils.isEmpty(addresses))
            return true;

        for (var address : addresses) {
            try {
                var parsedAddresses = InternetAddress.parse(address);
                if (parsedAddresses.length != 1) {
                    return false;
                }
                // validate runs further syntax checks on the parsed address and throws
                // AddressException if they fail. That exception is caught below as a failure.
                parsedAddresses[0].validate();
            } catch (AddressException e) {
                return false;
            }
        }

        return true;
    }
}
