/*
 * Stores outgoing mail as EmailMessage records and, as a Guava scheduled service, sends pending
 * ones with SMTP settings read fresh from system settings on each run. Enqueuing only validates
 * the addresses and saves the message. Each run selects unsent messages whose attempt count is
 * below the configured maximum. Each attempt increments the count, tries to send, marks the
 * message sent on success, and saves it either way, so a failed message is retried on later runs
 * until the limit stops the query from selecting it. While the mail configuration is missing or
 * sending is disabled, messages stay queued without gaining attempts.
 */
package com.selleza.services;

import static dev.morphia.query.filters.Filters.exists;
import static dev.morphia.query.filters.Filters.lt;

import com.selleza.app.configuration.MailServiceConfiguration;
import com.selleza.storage.entities.EmailMessage;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MailConfiguration;
import com.selleza.storage.entities.MessageCode;
import com.google.common.util.concurrent.AbstractScheduledService;

import dev.morphia.Datastore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailServiceImpl extends AbstractScheduledService implements EmailService {
	
	private final static Logger logger = LoggerFactory.getLogger(EmailServiceImpl.class);
	
	private final Datastore datastore;
	
	private final SystemSettingsService systemSettingsService;
	
	private final LogService logService;
	
	private final MailServiceConfiguration mailServiceConfiguration;

	@Inject
	public EmailServiceImpl(Datastore datastore, SystemSettingsService systemSettingsService, LogService logService,
			@Named("mailConfiguration") MailServiceConfiguration mailServiceConfiguration) {
		super();
		this.datastore = datastore;
		this.systemSettingsService = systemSettingsService;
		this.logService = logService;
		this.mailServiceConfiguration = mailServiceConfiguration;
	}



	@Override
	public void enqueueEmailMessage(String to, String subject, String body) {
		enqueueEmailMessage(Collections.singletonList(to), subject, body);
	}

	@Override
	public void enqueueEmailMessage(Collection<String> to, String subject, String body) {
		try {
			List<InternetAddress> toAddresses = new ArrayList<>();
			for (String t: to) {
				// Any address that fails to parse aborts the whole call with
				// IllegalArgumentException, so no message is saved for the other recipients.
				toAddresses.add(new InternetAddress(t));
			}
			EmailMessage message = EmailMessage.builder().toAddresses(toAddresses).subject(subject).body(body).build();
			datastore.save(message);
		} catch (AddressException e) {
			throw new IllegalArgumentException(e);
		}
	}


	
	
	@Override
	protected void runOneIteration() throws Exception {
		MailConfiguration latestMailConfiguration = systemSettingsService.getLatest().getMailConfiguration();
		
		// The configuration is read once per run, so a change applies from the next run onward.
		if (latestMailConfiguration != null && !latestMailConfiguration.isSendingEmailsDisabled()) {
			getMailsToSend().forEach(m -> {
				trySending(m, latestMailConfiguration);
			});
		}
	}



	private void trySending(EmailMessage m, MailConfiguration latestMailConfiguration) {
		try {
			// The count goes up before the mail is even built, so failures while building or
			// configuring it also use up an attempt.
			m.increaseAttempts();
			SimpleEmail mail = m.createSimpleEmail();
			configureEmailFromConfiguration(latestMailConfiguration, mail);

			mail.send();
			
			m.markSent();
			
			logger.debug("Email message {} sent.", m.getId());
		
		} catch (Throwable e) {
			logger.info("Sending message {} failed.", m.getId(), e);
			// With a maximum of 3, the third failure logs the warning once. Its attempts value of
			// 3 is then no longer below 3, so getMailsToSend skips the message from then on.
			if (m.getAttempts() >= mailServiceConfiguration.getMaxSendingAttempts().intValue()) {
				logger.warn("Sending message {} failed too many times, it will not be repeated any more.", m.getId());
				logService.addLogEntry(MessageCode.SENDING_EMAIL_FAILED, LogEntry.Severity.WARN);
			}
		}
		// Placed outside the try so that the raised attempt count is stored whether sending
		// succeeded or failed.
		datastore.save(m);
	}


	/**
	 * Package-private and static, so it depends only on its arguments. A null password or a null
	 * security mode throws here, and trySending catches that and counts it as a failed attempt.
	 */
	static void configureEmailFromConfiguration(MailConfiguration latestMailConfiguration, SimpleEmail mail)
			throws EmailException {
		if(StringUtils.isNotEmpty(latestMailConfiguration.getFromName())) {
			mail.setFrom(latestMailConfiguration.getFromAddress(), latestMailConfiguration.getFromName());
		} else {
			mail.setFrom(latestMailConfiguration.getFromAddress());
		}
		mail.setHostName(latestMailConfiguration.getSmtpHost());
		mail.setSmtpPort(latestMailConfiguration.getPort());
		mail.setAuthentication(latestMailConfiguration.getUsername(), latestMailConfiguration.getPassword().getValue());
		switch (latestMailConfiguration.getSecurity()) {
			case 	STARTTLS:
				mail.setStartTLSEnabled(true);
				break;
			// SSL_TLS connects over SSL from the start and checks the server's identity. Any mode
			// other than STARTTLS or SSL_TLS sends with no TLS setting at all.
			case    SSL_TLS: 
				mail.setSSLOnConnect(true);
				mail.setSSLCheckServerIdentity(true);
				break;
			default:
				break;
		}
	}
	
	@Override
    protected Scheduler scheduler() {
        // Fixed delay means each wait is measured from the end of the previous run, so a slow
        // batch pushes the next run back.
        return Scheduler.newFixedDelaySchedule((long) mailServiceConfiguration.getStartAfterSeconds(),
        		(long) mailServiceConfiguration.getEverySeconds(), TimeUnit.SECONDS);
    }

	private List<EmailMessage> getMailsToSend() {
		// A message qualifies only if sentAt is absent and attempts is strictly below the
		// configured maximum.
		return datastore.find(EmailMessage.class).filter(
				exists("sentAt").not()
				, lt("attempts", mailServiceConfiguration.getMaxSendingAttempts())).iterator().toList();
	}
}
