package com.selleza.storage.entities;

import com.selleza.services.valdation.AvailableTimezone;
import com.selleza.services.valdation.ValidEmails;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;
import java.util.Set;

import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Which log entries are mailed (minLevel and above) and to whom; timezone and datetimeFormat shape
 * the time printed in the mail.
 */
@Embedded(useDiscriminator = false)
@Data
@Setter(AccessLevel.PACKAGE)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"minLevel", "toAddresses", "timezone", "datetimeFormat"})))
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class EmailNotificationsDefinition {
    LogEntry.Severity minLevel;

    @ValidEmails
    Set<String> toAddresses;

    @AvailableTimezone
    String timezone;

    @Size(max = 64)
    String datetimeFormat;
}
