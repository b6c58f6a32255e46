package com.selleza.app.configuration;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;

import lombok.Getter;

/**
 * Settings of the e-mail sending service, read from the same sources as {@link MainConfiguration}.
 * The SMTP server itself is set in the system settings, not here.
 */
@Getter
public class MailServiceConfiguration {

    /**
     * When true the e-mail service is not started and queued messages stay unsent.
     */
    @Parameter("sendingEmailsDisabled")
    private boolean sendingEmailsDisabled = false;

    /**
     * A message that failed this many times is not tried again.
     */
    @Parameter(value = "emailMaxSendingAttempts", validator = PositiveIntegerValidator.class)
    private Integer maxSendingAttempts = 3;

    @Parameter("emailStartAfterSeconds")
    private int startAfterSeconds = 30;

    @Parameter(value = "emailEverySeconds", validator = PositiveIntegerValidator.class)
    private int everySeconds = 60;
}
