package com.selleza.services;

import com.selleza.storage.entities.MailConfiguration;

import java.util.Collection;
import java.util.List;

/**
 * Tries mail settings before they are saved by sending a test message with them.
 */
public interface CheckEmailSettingsService {
    /**
     * Returns the error messages of the attempt; empty when the message was sent.
     */
    List<String> sendTestMessage(MailConfiguration mailConfiguration, Collection<String> toAddresses);
}
