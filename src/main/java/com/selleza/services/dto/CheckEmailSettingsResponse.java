/*
 * Immutable outcome of an email settings check: a success flag plus error messages, constructed by
 * property name through ConstructorProperties.
 */
package com.selleza.services.dto;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Value;

@Value
public class CheckEmailSettingsResponse {
	boolean successful;
	List<String> errorMessages;

	@ConstructorProperties({"successful", "errorMessages"})
	public CheckEmailSettingsResponse(boolean successful, List<String> errorMessages) {
		this.successful = successful;
		this.errorMessages = errorMessages;
	}
}
