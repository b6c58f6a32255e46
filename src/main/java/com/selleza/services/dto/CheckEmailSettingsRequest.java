/*
 * Immutable request carrying the recipient addresses and mail settings for an email settings
 * check; the address set must be non-empty and pass ValidEmails, and validation cascades into the
 * configuration.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.ValidEmails;
import com.selleza.storage.entities.MailConfiguration;

import java.beans.ConstructorProperties;
import java.util.Set;

import javax.validation.Valid;

import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

@Value
public class CheckEmailSettingsRequest {
	@NotEmpty
	@Valid
	@ValidEmails
	Set<String> toAddresses;

	/**
	 * With no NotNull here, a missing configuration passes, because Valid cascades only into a
	 * non-null value.
	 */
	@Valid
	MailConfiguration mailConfiguration;
	
	@ConstructorProperties({"toAddresses", "mailConfiguration"})
	public CheckEmailSettingsRequest(Set<String> toAddresses, MailConfiguration mailConfiguration) {
		this.toAddresses = toAddresses;
		this.mailConfiguration = mailConfiguration;
	}
}
