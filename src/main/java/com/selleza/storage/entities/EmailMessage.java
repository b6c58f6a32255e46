/*
 * Holds a queued outgoing e-mail. The builder gives it a fresh id and creation time.
 * increaseAttempts and markSent record tries and delivery, and createSimpleEmail turns the stored
 * fields into a commons-email SimpleEmail ready to be sent.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import javax.mail.internet.InternetAddress;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

/**
 * A queued e-mail. It stays queued until sentAt is set; attempts counts the tries so far.
 */
@Entity(value = EmailMessage.COLLECTION_NAME, useDiscriminator = false)
@Getter
public class EmailMessage {
    public static final String COLLECTION_NAME = "email_messages";

    @Id
    UUID id;

    Instant createdAt;

    List<InternetAddress> toAddresses;

    String subject;

    String body;

    /**
     * Starts at 0 and only ever grows through increaseAttempts; no upper limit is enforced here.
     */
    int attempts;

    Instant sentAt;

    @Builder
    public EmailMessage(List<InternetAddress> toAddresses, String subject, String body) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.toAddresses = toAddresses;
        this.subject = subject;
        this.body = body;
    }

    protected EmailMessage() {
    }

    public void increaseAttempts() {
        attempts++;
    }

    public void markSent() {
        // Setting sentAt is what takes the message out of the queue; attempts is left unchanged.
        sentAt = Instant.now();
    }

    /**
     * Sender and server are left to the caller.
     */
    public SimpleEmail createSimpleEmail() throws EmailException {
        SimpleEmail mail = new SimpleEmail();
        // Set before subject and body so that non-ASCII text in them is encoded as UTF-8.
        mail.setCharset("UTF-8");
        mail.setSubject(subject);
        mail.setMsg(body);
        // commons-email rejects a null or empty recipient list here with an EmailException.
        mail.setTo(toAddresses);
        return mail;
    }
}
