package com.selleza.services;

import com.selleza.exceptions.CannotPerformException;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.LicensePeriod;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.Permission;
import com.selleza.storage.entities.User;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import dev.morphia.Datastore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licence check. Licences are stored in the "permissions" collection as the imported licence
 * text plus the fields read from it (limit, validSince, validTo, license). A stored licence counts
 * only while it is valid now and its text still verifies to the same fields for this instance;
 * without one, at most FREE_DEVICES devices are allowed (the number StartCommand lets start
 * without a licence).
 *
 * Online calls go to the licence server named by the configuration.
 */
@Singleton
public class PermissionsServiceImpl extends AbstractScheduledService implements PermissionsService {

    private static final Logger logger = LoggerFactory.getLogger(PermissionsServiceImpl.class);

    public static final int FREE_DEVICES = 3;

    static final String COLLECTION = "permissions";
    private static final int TIMEOUT_MILLIS = 30_000;

    private final Datastore datastore;
    private final SystemSettingsService systemSettingsService;
    private final LogService logService;
    private final String licenseServerUrl;

    @Inject
    public PermissionsServiceImpl(Datastore datastore, SystemSettingsService systemSettingsService, LogService logService,
                                  @Named("licenseServerUrl") String licenseServerUrl) {
        this.datastore = datastore;
        this.systemSettingsService = systemSettingsService;
        this.logService = logService;
        this.licenseServerUrl = licenseServerUrl;
    }

    /**
     * Normalises a licence text for import and comparison: whitespace, such as the line breaks of
     * a file or a pasted block, is dropped.
     */
    public static String clearInputToImport(String input) {
        return StringUtils.deleteWhitespace(StringUtils.defaultString(input));
    }

    /**
     * Reads the fields of a licence text (limit, validSince, validTo, license, instance) after
     * checking its issuer's signature. Checking the signature needs the issuer's public key, which
     * this program does not hold, so no licence text can be verified and every one is refused;
     * nothing here makes or accepts an unverified licence.
     *
     * @throws CannotPerformException always, as the text cannot be verified
     */
    public static Document createPermissionsEntry(String imported) {
        if (StringUtils.isBlank(imported)) {
            throw new CannotPerformException("The licence is empty.");
        }
        throw new CannotPerformException("The licence cannot be verified by this SelleZa Manager.");
    }

    @Override
    public boolean isAllowedToRunForDevices(int requestedNumberOfDevices) {
        return requestedNumberOfDevices <= getMaxAllowedDevicesNow();
    }

    @Override
    public List<Permission> getAll() {
        return datastore.find(Permission.class).iterator().toList();
    }

    /**
     * Imports a licence text given by a user or downloaded from the licence server. It must verify
     * and name this instance; a text already stored is not stored twice.
     */
    @Override
    public Permission importNew(String forceActivationKey) {
        String toImport = clearInputToImport(forceActivationKey);
        Document entry = createPermissionsEntry(toImport);

        if (!getInstance().equals(entry.get("instance"))) {
            throw new CannotPerformException("The licence does not match this SelleZa Manager.");
        }
        entry.remove("instance");

        Document existing = permissions().find(Filters.eq("imported", toImport)).first();
        if (existing != null) {
            return getPermission(existing.get("_id", UUID.class));
        }

        UUID id = UUID.randomUUID();
        entry.put("_id", id);
        entry.put("createdAt", new Date());
        entry.put("createdBy", currentUserId());
        permissions().insertOne(entry);

        logService.addLogEntry(MessageCode.NEW_LICENSE_IMPORTED, LogEntry.Severity.INFO,
                ImmutableMap.of("license", String.valueOf(entry.get("license")),
                        "limit", String.valueOf(entry.get("limit")),
                        "validTo", String.valueOf(entry.get("validTo"))));
        return getPermission(id);
    }

    /**
     * Downloads the current licence text for the given licence from the licence server and
     * imports it.
     */
    @Override
    public Permission importOnline(UUID id) {
        if (id == null) {
            throw new CannotPerformException("No licence given.");
        }
        return importNew(downloadLicence(id, getInstance()));
    }

    /**
     * Asks the licence server for a renewal of the stored licence that runs longest.
     */
    @Override
    public List<Permission> forceCheckOnline() {
        Document latest = latestStored()
                .orElseThrow(() -> new CannotPerformException("No licence to renew has been imported."));
        importOnline(latest.get("license", UUID.class));
        return getAll();
    }

    /**
     * Shows what a licence text holds; only a text that verifies can be shown.
     */
    @Override
    public String decode(String str) {
        Document entry = createPermissionsEntry(clearInputToImport(str));
        return entry.toJson();
    }

    @Override
    public int getMaxAllowedDevicesNow() {
        return Math.max(FREE_DEVICES, validNow().stream()
                .mapToInt(d -> d.getInteger("limit"))
                .max()
                .orElse(0));
    }

    /**
     * The licence in force with the highest device limit, or null.
     */
    @Override
    public Permission getMaxPermission() {
        return validNow().stream()
                .max(Comparator.comparing(d -> d.getInteger("limit")))
                .map(d -> getPermission(d.get("_id", UUID.class)))
                .orElse(null);
    }

    /**
     * The licence in force that runs longest, or null.
     */
    @Override
    public Permission getCurrentPermissionIfExists() {
        return validNow().stream()
                .max(Comparator.comparing(d -> d.getDate("validTo")))
                .map(d -> getPermission(d.get("_id", UUID.class)))
                .orElse(null);
    }

    /**
     * With more devices than the free number, warns before the licence in force ends; without one,
     * reports the expired licence and, when the settings allow it, tries to download its renewal.
     * Failures are logged so the schedule keeps running.
     */
    @Override
    protected void runOneIteration() {
        try {
            long devices = datastore.find(Device.class).count();
            if (devices <= FREE_DEVICES) {
                return;
            }
            Instant now = Instant.now();
            List<Document> valid = validNow();
            if (!valid.isEmpty()) {
                Document current = valid.stream().max(Comparator.comparing(d -> d.getDate("validTo"))).get();
                warnIfExpiringSoon(current, now);
                return;
            }

            Optional<Document> latest = latestStored();
            if (latest.isEmpty()) {
                return;
            }
            Instant validTo = latest.get().getDate("validTo").toInstant();
            if (now.isBefore(validTo.plus(LicensePeriod.GRACE_PERIOD))) {
                logService.addLogEntry(MessageCode.LICENSE_EXPIRED_GRACE_PERIOD, LogEntry.Severity.WARN,
                        ImmutableMap.of("validTo", validTo.toString(),
                                "gracePeriodEnds", validTo.plus(LicensePeriod.GRACE_PERIOD).toString()));
            }
            if (systemSettingsService.getLatest().isDownloadLicenseRenewals()) {
                try {
                    importOnline(latest.get().get("license", UUID.class));
                } catch (RuntimeException e) {
                    logger.warn("Cannot download the licence renewal: {}", e.getMessage());
                    logService.addLogEntry(MessageCode.CANNOT_DOWNLOAD_LICENSE, LogEntry.Severity.WARN,
                            ImmutableMap.of("reason", StringUtils.defaultString(e.getMessage())));
                }
            }
        } catch (RuntimeException e) {
            logger.warn("Licence check failed.", e);
        }
    }

    @Override
    protected Scheduler scheduler() {
        return Scheduler.newFixedDelaySchedule(5, 12 * 60, TimeUnit.MINUTES);
    }

    private void warnIfExpiringSoon(Document current, Instant now) {
        Instant validTo = current.getDate("validTo").toInstant();
        Date createdAt = current.getDate("createdAt");
        LicensePeriod period = LicensePeriod.estimate(createdAt != null ? createdAt.toInstant() : now, validTo);
        OptionalInt days = LicensePeriod.expirationWarningDays(validTo, period, now);
        if (days.isPresent()) {
            logService.addLogEntry(MessageCode.LICENSE_EXPIRES_SOON, LogEntry.Severity.WARN,
                    ImmutableMap.of("days", String.valueOf(days.getAsInt()), "validTo", validTo.toString()));
        }
    }

    private String downloadLicence(UUID license, UUID instance) {
        if (StringUtils.isBlank(licenseServerUrl)) {
            throw new CannotPerformException("No licence server is configured.");
        }
        byte[] body = ("license=" + URLEncoder.encode(license.toString(), StandardCharsets.UTF_8)
                + "&instance=" + URLEncoder.encode(instance.toString(), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(licenseServerUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setFixedLengthStreamingMode(body.length);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            if (code != 200) {
                String message;
                try (InputStream is = conn.getErrorStream()) {
                    message = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
                throw new CannotPerformException(String.format(
                        "The licence server refused the licence. Response code [%s] and message [%s].", code, message));
            }
            try (InputStream is = conn.getInputStream()) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new CannotPerformException("Cannot contact the licence server: " + e.getMessage());
        }
    }

    /**
     * Stored licences in force now whose text still verifies to the stored fields for this
     * instance.
     */
    private List<Document> validNow() {
        Date now = new Date();
        UUID instance = getInstance();
        List<Document> result = new ArrayList<>();
        permissions().find(Filters.and(Filters.lt("validSince", now), Filters.gt("validTo", now)))
                .forEach(d -> {
                    if (verifies(d, instance)) {
                        result.add(d);
                    }
                });
        return result;
    }

    private static boolean verifies(Document stored, UUID instance) {
        try {
            Document read = createPermissionsEntry(stored.getString("imported"));
            return Objects.equals(stored.getInteger("limit"), read.get("limit"))
                    && Objects.equals(stored.getDate("validSince"), read.get("validSince"))
                    && Objects.equals(stored.getDate("validTo"), read.get("validTo"))
                    && Objects.equals(stored.get("license", UUID.class), read.get("license"))
                    && instance.equals(read.get("instance"));
        } catch (RuntimeException e) {
            logger.debug("Stored licence {} does not verify: {}", stored.get("_id"), e.getMessage());
            return false;
        }
    }

    private Optional<Document> latestStored() {
        return Optional.ofNullable(permissions().find().sort(Sorts.descending("validTo")).first());
    }

    /**
     * The id of the first system settings document identifies this installation, as in
     * StartCommand.
     */
    private UUID getInstance() {
        Document first = datastore.getDatabase().getCollection("system_settings")
                .find().sort(Sorts.ascending("createdAt")).first();
        if (first == null || first.get("_id", UUID.class) == null) {
            throw new CannotPerformException("No system settings detected.");
        }
        return first.get("_id", UUID.class);
    }

    private Permission getPermission(UUID id) {
        return datastore.find(Permission.class).filter(dev.morphia.query.filters.Filters.eq("id", id)).first();
    }

    private MongoCollection<Document> permissions() {
        return datastore.getDatabase().getCollection(COLLECTION);
    }

    private String currentUserId() {
        try {
            User user = UserService.getCurrentUser(datastore);
            return user != null ? user.getId().toString() : "SYSTEM";
        } catch (RuntimeException e) {
            // No security context on scheduled threads.
            return "SYSTEM";
        }
    }
}
