/*
 * Embedded SMTP and sender settings checked by Bean Validation. Lombok generates getters, equals,
 * package-private setters and an all-args constructor whose @ConstructorProperties names its
 * parameters in field order, so frameworks that read that annotation can build the object by
 * property name.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;

import javax.validation.Valid;
import javax.validation.constraints.Email;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * SMTP server and sender used for e-mail notifications, part of the system settings.
 */
@Embedded(useDiscriminator = false)
@Data
@Setter(AccessLevel.PACKAGE)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"sendingEmailsDisabled", "smtpHost", "port", "security",
        "username", "password", "fromAddress", "fromName"})))
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class MailConfiguration {
    boolean sendingEmailsDisabled;

    // Null passes @Size, as it passes every Bean Validation constraint except @NotNull; the same
    // holds for the other optional strings.
    @Size(max = 256)
    String smtpHost;

    // An int defaults to 0, so a configuration made by the no-args constructor without a port set
    // fails @Min(1).
    @Min(1) @Max(65535)
    int port;

    @NotNull
    Security security;

    @Size(max = 256)
    String username;

    // The holder must be present even when the server needs no authentication.
    @Valid
    @NotNull
    Secret password;

    @Email
    @Size(max = 256)
    String fromAddress;

    @Size(max = 256)
    String fromName;

    public enum Security {
        NONE, STARTTLS, SSL_TLS
    }
}
