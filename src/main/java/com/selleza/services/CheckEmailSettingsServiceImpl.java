package com.selleza.services;

import com.selleza.storage.entities.MailConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.mail.SimpleEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a test message right away with the given settings, configured the same way as the queued
 * messages EmailServiceImpl sends, and reports what went wrong.
 */
public class CheckEmailSettingsServiceImpl implements CheckEmailSettingsService {

    private static final Logger logger = LoggerFactory.getLogger(CheckEmailSettingsServiceImpl.class);

    static final String TEST_SUBJECT = "[SelleZa Manager] Test e-mail";
    static final String TEST_BODY = "This is a test message sent to check the e-mail settings of your SelleZa® Manager instance.\n";

    @Override
    public List<String> sendTestMessage(MailConfiguration mailConfiguration, Collection<String> toAddresses) {
        List<String> errors = new ArrayList<>();
        if (mailConfiguration == null) {
            errors.add("No mail configuration given.");
            return errors;
        }
        try {
            SimpleEmail mail = new SimpleEmail();
            EmailServiceImpl.configureEmailFromConfiguration(mailConfiguration, mail);
            for (String to : toAddresses) {
                mail.addTo(to);
            }
            mail.setSubject(TEST_SUBJECT);
            mail.setMsg(TEST_BODY);
            mail.send();
            logger.info("Test e-mail sent to {}.", toAddresses);
        } catch (Exception e) {
            logger.info("Sending test e-mail to {} failed.", toAddresses, e);
            // The causes usually say more than the outer exception, e.g. a refused connection or
            // failed authentication, so each distinct message along the chain is reported.
            for (Throwable t = e; t != null; t = t.getCause()) {
                String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                if (!errors.contains(message)) {
                    errors.add(message);
                }
                if (t.getCause() == t) {
                    break;
                }
            }
        }
        return errors;
    }
}
