package com.selleza.services;

import java.util.Collection;

/**
 * Queues e-mail messages; they are sent later by the running service.
 */
public interface EmailService {
    void enqueueEmailMessage(String to, String subject, String body);

    void enqueueEmailMessage(Collection<String> to, String subject, String body);
}
