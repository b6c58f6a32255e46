/*
 * Stores log entries in the datastore and, depending on system settings, queues them as
 * notification emails. Reads and manual deletes are limited to what the current user may access.
 * Device scoping relies on a "deviceId" parameter stored as a UUID string, which query filters
 * match in getAll and which getById checks directly. addLogEntry saves first and then decides
 * whether to mail; the subject and body builders render the entry as text. A deletion that removes
 * anything records its own LOG_ENTRIES_DELETED entry through addLogEntry, so it can trigger a
 * notification too.
 */
package com.selleza.services;

import com.selleza.services.dto.AllowedDevices;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.EmailNotificationsDefinition;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.SystemSettings;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableMap;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;
import dev.morphia.query.Sort;
import dev.morphia.query.filters.Filters;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.authz.AuthorizationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogServiceImpl implements LogService {
    private static final Logger logger = LoggerFactory.getLogger(LogServiceImpl.class);
    /**
     * Maps the datetimeFormat setting name to a formatter; an unknown or null name gives null, and
     * the caller then falls back to ZonedDateTime's own string form.
     */
    private static final Map<String, DateTimeFormatter> DATETIME_FORMATTERS = getDefaultDateTimeFormatters();

    private final SystemSettingsService systemSettingsService;
    private final EmailService emailService;
    private final DeviceGroupService deviceGroupService;
    private final Datastore datastore;

    @Inject
    public LogServiceImpl(SystemSettingsService systemSettingsService, EmailService emailService, DeviceGroupService deviceGroupService, Datastore datastore) {
        this.systemSettingsService = systemSettingsService;
        this.emailService = emailService;
        this.deviceGroupService = deviceGroupService;
        this.datastore = datastore;
    }

    /**
     * A true left value means unrestricted access and adds no filter. Otherwise only entries whose
     * params.deviceId string is in the set are returned, so entries without a deviceId are
     * excluded, and an empty device collection matches no entries at all.
     */
    public static void addFilteringToLimitLogEntriesOnlyToAllowedDevices(Query<LogEntry> query,
                                                                         Pair<Boolean, Collection<Device>> allDevicesCurrentUserIsLimitedTo) {
        if (!allDevicesCurrentUserIsLimitedTo.getLeft()) {
            Set<String> stringIds = allDevicesCurrentUserIsLimitedTo.getRight()
                    .stream().map(d -> d.getId().toString()).collect(Collectors.toSet());
            query.filter(Filters.in("params.deviceId", stringIds));
        }
    }

    @Override
    public void addLogEntry(MessageCode code, LogEntry.Severity severity, Map<String, String> params) {
        // Turns null or empty params into an empty immutable map, so later getParams() calls never
        // see null; a null key or value in params makes build() throw.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        if (MapUtils.isNotEmpty(params)) {
            builder.putAll(params);
        }
        params = builder.build();

        LogEntry logEntry = new LogEntry(code, severity, params, UserService.getCurrentUser(datastore));
        logger.debug("Saving log entry {}.", logEntry);
        // Saved before any notification check, so the entry persists even when the device has
        // email notifications disabled or the mail settings suppress sending.
        datastore.save(logEntry);

        SystemSettings systemSettings = systemSettingsService.getLatest();
        EmailNotificationsDefinition notificationsDefinition = systemSettings.getNotificationsDefinition();

        /* SENDING_EMAIL_FAILED is not mailed, otherwise a failing mail setup would cause a loop. */
        if (systemSettings.getMailConfiguration() != null &&
                !systemSettings.getMailConfiguration().isSendingEmailsDisabled() &&
                notificationsDefinition != null &&
                logEntry.getSeverity().shouldReport(notificationsDefinition.getMinLevel())
                && !logEntry.getCode().equals(MessageCode.SENDING_EMAIL_FAILED)) {

            /* Check if email notification for a particular device should be sent */
            if (logEntry.getParams().containsKey("deviceId")) {
                // A deviceId that is not a valid UUID throws IllegalArgumentException here, after
                // the entry has already been saved.
                UUID deviceId = UUID.fromString(logEntry.getParams().get("deviceId"));
                Device device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
                // Returning here only skips the email. A device that is not found, or that has no
                // disabled settings, still gets mailed.
                if (device != null && device.getDisabled() != null && device.getDisabled().isEmailNotifications()) {
                    logger.debug("Email notifications for device {} are disabled, not sending the log entry.", device.getId());
                    return;
                }
            }

            logger.debug("Going to send log entry {} to {}", logEntry.getId(), notificationsDefinition.getToAddresses());
            // Only queues the message; a failure while sending is not seen at this point.
            emailService.enqueueEmailMessage(notificationsDefinition.getToAddresses(), createEmailSubject(logEntry),
                    createEmailBody(logEntry, notificationsDefinition));
        }
    }

    @JsonIgnore
    public String createEmailSubject(LogEntry logEntry) {
        // Gives the bracketed product tag, then the bracketed severity name, then the code name,
        // with no per-entry details; those go into the body.
        return "[SelleZa Manager][" + logEntry.getSeverity().name() + "] " + logEntry.getCode().name();
    }

    @JsonIgnore
    public String createEmailBody(LogEntry logEntry, EmailNotificationsDefinition notificationsDefinition) {
        // The body lists severity, creation time, the causing user's id, code, device, and then
        // every parameter in that order.
        StringBuilder b = new StringBuilder("Your SelleZa® Manager instance has detected the following event.\n");
        b.append("Severity: ").append(logEntry.getSeverity().name()).append("\n");

        appendCreatedAt(logEntry, b, notificationsDefinition);

        if (logEntry.getCausedBy() != null) {
            b.append("Caused by: ").append(logEntry.getCausedBy().getId()).append("\n");
        }
        b.append("Code: ").append(logEntry.getCode().name()).append("\n");

        appendDeviceIfPresent(logEntry, b);

        if (MapUtils.isNotEmpty(logEntry.getParams())) {
            b.append("Additional parameters:").append("\n");
            // Every parameter is listed, including deviceId, even though the device line above
            // already resolves it.
            logEntry.getParams().forEach((k, v) -> appendParam(b, k, v));
        }
        b.append("\n\nHave a nice day!" + "\n" + "Your SelleZa® Manager");
        return b.toString();
    }

    /**
     * Any failure, such as a malformed id or a device that no longer exists (null device), is
     * caught and only logged at debug. The body then simply lacks the "Device:" line.
     */
    public void appendDeviceIfPresent(LogEntry logEntry, StringBuilder b) {
        try {
            if (logEntry.getParams().containsKey("deviceId")) {
                UUID deviceId = UUID.fromString(logEntry.getParams().get("deviceId"));
                Device device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();

                String deviceDesc = device.getFqdn() + " / " + device.getConnectionAddress();
                b.append("Device: ").append(deviceDesc).append("\n");
            }
        } catch (Exception e) {
            logger.debug("Unable to add details about device when generating notification message.", e);
        }
    }

    public StringBuilder appendParam(StringBuilder b, String k, String v) {
        return b.append("  ").append(k).append(": ").append(v).append("\n");
    }

    /**
     * The label is written before the try, so the fallback still completes the same line. An
     * invalid timezone id or a null definition lands in the catch and prints the raw Instant in
     * ISO UTC form instead.
     */
    public void appendCreatedAt(LogEntry logEntry, StringBuilder strBldr,
                                final EmailNotificationsDefinition notificationsDefinition) {
        strBldr.append("Created at: ");

        try {
            ZonedDateTime time;
            if (StringUtils.isNotEmpty(notificationsDefinition.getTimezone())) {
                time = ZonedDateTime.ofInstant(logEntry.getCreatedAt(), ZoneId.of(notificationsDefinition.getTimezone()));
            } else {
                time = ZonedDateTime.ofInstant(logEntry.getCreatedAt(), ZoneId.of("UTC"));
            }

            // For example, "medium24h" prints year-month-day, then 24-hour time, then the zone id.
            // The localized styles follow the JVM default locale.
            DateTimeFormatter formatter = getFormatter(notificationsDefinition.getDatetimeFormat());
            if (formatter != null) {
                formatter.formatTo(time, strBldr);
            } else {
                strBldr.append(time);
            }
        } catch (Exception e) {
            logger.debug("Cannot customise date output in notification message, falling to defaults.", e);
            strBldr.append(logEntry.getCreatedAt());
        }

        strBldr.append("\n");
    }

    private static Map<String, DateTimeFormatter> getDefaultDateTimeFormatters() {
        HashMap<String, DateTimeFormatter> result = new HashMap<>(8);
        result.put("short12h", DateTimeFormatter.ofPattern("d/M/yy h:mm:ss a VV"));
        result.put("short24h", DateTimeFormatter.ofPattern("d/M/yy HH:mm:ss VV"));
        result.put("short12hus", DateTimeFormatter.ofPattern("M/d/yy h:mm:ss a VV"));
        result.put("short24hus", DateTimeFormatter.ofPattern("M/d/yy HH:mm:ss VV"));
        result.put("medium12h", DateTimeFormatter.ofPattern("yyyy-MM-dd h:mm:ss a VV"));
        result.put("medium24h", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss VV"));
        result.put("medium12hus", DateTimeFormatter.ofPattern("MM-dd-yyyy h:mm:ss a VV"));
        result.put("medium24hus", DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss VV"));
        result.put("localizedMedium", DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM));
        result.put("localizedLong", DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG));
        return result;
    }

    private DateTimeFormatter getFormatter(String datetimeFormat) {
        return DATETIME_FORMATTERS.get(datetimeFormat);
    }

    @Override
    public void addLogEntry(MessageCode code, LogEntry.Severity severity) {
        // Passing null means the entry is stored with an empty parameter map.
        addLogEntry(code, severity, null);
    }

    @Override
    public LogEntry getById(UUID id) {
        // A missing entry returns null before any permission check, so an unknown id never raises
        // an authorization error.
        LogEntry logEntry = datastore.find(LogEntry.class)
                .filter(Filters.eq("id", id)).first();

        AllowedDevices allowedDevices = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();

        if (logEntry == null || allowedDevices.canAccessAll()) {
            return logEntry;
        }

        // A limited user only sees entries tied to one of their allowed devices. An entry with no
        // deviceId is refused, and a malformed id throws IllegalArgumentException.
        String rawDeviceId = logEntry.getParams().get("deviceId");
        if (rawDeviceId != null && !rawDeviceId.isEmpty()) {
            UUID deviceId = UUID.fromString(rawDeviceId);
            if (allowedDevices.getIds().contains(deviceId)) {
                return logEntry;
            }
        }

        throw new AuthorizationException("User not authorized to see this log entry");
    }

    @Override
    public List<LogEntry> getAll(Instant since, LogEntry.Severity severity, MessageCode code,
                                 String key, String value) {
        // Filters combine with AND. A key with a value matches that parameter exactly, and a key
        // alone only requires the parameter to exist. A value without a key is ignored.
        Query<LogEntry> query = datastore.find(LogEntry.class);

        if (since != null) query.filter(Filters.gte("createdAt", since));
        if (severity != null) query.filter(Filters.eq("severity", severity));
        if (code != null) query.filter(Filters.eq("code", code));

        if (StringUtils.isNoneBlank(key, value)) {
            query.filter(Filters.eq("params." + key, value));
        } else if (StringUtils.isNotBlank(key)) {
            query.filter(Filters.exists("params." + key));
        }

        AllowedDevices allowedDevices = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
        addFilteringToLimitLogEntriesOnlyToAllowedDevices(query, allowedDevices);
        // Newest first, and the whole result set is loaded into one list.
        return query.iterator(new FindOptions().sort(Sort.descending("createdAt"))).toList();
    }

    public static void addFilteringToLimitLogEntriesOnlyToAllowedDevices(Query<LogEntry> query,
                                                                         AllowedDevices allowedDevices) {
        if (allowedDevices.cannotAccessAll()) {
            Set<String> stringIds = allowedDevices.getIds()
                    .stream().map(UUID::toString).collect(Collectors.toSet());
            query.filter(Filters.in("params.deviceId", stringIds));
        }
    }

    @Override
    public long deleteOlderThan(Instant before) {
        // The clamp runs before the permission check. For example, a request to delete everything
        // before one hour ago is narrowed to before 24 hours ago.
        before = makeSureAtLeast24hIsKeptAllTimesForDashboardWidget(before);

        // Deletion is not limited to devices, so only users who can access every device group may
        // delete.
        if (!deviceGroupService.canCurrentUserAccessAllDeviceGroups()) {
            throw new AuthorizationException("User not authorized to delete log entries");
        }

        // The recorded "before" is the clamped cutoff, not the one requested.
        return deleteOlderThan(before, ImmutableMap.of("before", before.toString()));
    }

    @Override
    public long deleteOlderThanAutomatically(Instant before) {
        // Does not apply the 24-hour clamp or any permission check, and marks the resulting entry
        // with scheduled=true.
        return deleteOlderThan(before, ImmutableMap.of("before", before.toString(), "scheduled", "true"));
    }

    private long deleteOlderThan(Instant before, ImmutableMap<String, String> params) {
        // The comparison is strictly earlier, so entries created exactly at the cutoff are kept.
        long deletedCount = datastore.find(LogEntry.class)
                .filter(Filters.lt("createdAt", before))
                .delete(new DeleteOptions().multi(true)).getDeletedCount();

        // The deletion entry is written after the delete and only if something was removed. It is
        // newer than the cutoff, so it survives this call.
        if (deletedCount > 0) {
            this.addLogEntry(MessageCode.LOG_ENTRIES_DELETED, LogEntry.Severity.INFO, params);
        }

        return deletedCount;
    }

    private Instant makeSureAtLeast24hIsKeptAllTimesForDashboardWidget(Instant before) {
        // For example, with a cutoff of two hours ago, the result becomes 24 hours ago; a cutoff
        // already earlier than that is returned unchanged.
        Instant then = Instant.now().minus(24, ChronoUnit.HOURS);
        if (before.isAfter(then)) {
            before = then;
        }
        return before;
    }

    @Override
    public int getNumberOfSshFailures(UUID deviceId, Instant since) {
        // The deviceId is compared as a string, matching how parameters are stored. The count
        // covers entries at or after since and is narrowed from long to int.
        return (int) datastore.find(LogEntry.class).filter(
                Filters.eq("code", MessageCode.SSH_DEVICE_ERROR_OCCURRED),
                Filters.eq("params.deviceId", deviceId.toString()),
                Filters.gte("createdAt", since))
                .count();
    }
}
