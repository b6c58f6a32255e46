/*
 * Computes performance-check statistics and a system status summary from MongoDB collections,
 * restricted to the devices the current user may see. Most statistics are built as aggregation
 * pipelines: a $match on a createdAt range from createTimeRangeQuery, an optional device
 * restriction, a $sort by createdAt, then a $group from createGroupingStage. performanceStatsToMap
 * turns each group result into a map of min, max, avg, stdDev and last values per stat property.
 * getCurrentSystemStatus collects counts and device id lists from the devices, latest, configs,
 * log and device_update_checks data. It adds license, config and performance sections only when
 * the user or Shiro subject is permitted.
 */
package com.selleza.services;

import com.selleza.services.dto.AllowedDevices;
import com.selleza.services.dto.SystemStatusResponse;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.PerformanceCheck;
import com.selleza.storage.entities.User;
import com.google.common.collect.ImmutableMap;

import dev.morphia.Datastore;
import dev.morphia.query.Query;
import dev.morphia.query.filters.Filters;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.bson.types.Decimal128;

public class PerformanceStatsServiceImpl implements PerformanceStatsService {
    /**
     * Window used when no start is given, so since becomes to minus 24 hours.
     */
    private static final TemporalAmount DEFAULT_SYSTEM_STATUS_TIMESPAN = Duration.ofHours(24L);
    /**
     * The comparison downstream is strict, so with 3 a device needs at least 4 SSH_WENT_DOWN
     * entries to be listed.
     */
    private static final int BECAME_DOWN_MORE_THAN_TIMES = 3;

    private final PermissionsService permissionsService;
    private final DeviceGroupService deviceGroupService;
    private final UserService userService;
    private final Datastore datastore;

    @Inject
    public PerformanceStatsServiceImpl(PermissionsService permissionsService, DeviceGroupService deviceGroupService,
                                       UserService userService, Datastore datastore) {
        this.permissionsService = permissionsService;
        this.deviceGroupService = deviceGroupService;
        this.userService = userService;
        this.datastore = datastore;
    }

    /**
     * The _id is a constant string, so every matched document falls into one group unless a caller
     * replaces _id. Each property in ALL_STAT_PROPS gets five accumulators named by suffix; a
     * property x yields xMin, xMax, xAvg, xStdDev and xLast. The builder is returned unbuilt, and
     * Guava's build throws on duplicate keys, so _id cannot simply be put again.
     */
    private static ImmutableMap.Builder<String, Object> createGroupingStage() {
        ImmutableMap.Builder<String, Object> groupBuilder = ImmutableMap.builder();
        groupBuilder
                .put("_id", "{}")
                .put("samples", Document.parse("{$sum: 1}"))
                .put("first", new Document("$min", "$createdAt"))
                .put("last", new Document("$max", "$createdAt"));
        // The $last accumulator gives the newest value only because every caller puts a $sort on
        // createdAt ascending before this group.
        PerformanceCheck.ALL_STAT_PROPS.forEach(prop ->
                groupBuilder
                        .put(prop + "Min", new Document("$min", "$" + prop))
                        .put(prop + "Max", new Document("$max", "$" + prop))
                        .put(prop + "Avg", new Document("$avg", "$" + prop))
                        .put(prop + "StdDev", new Document("$stdDevPop", "$" + prop))
                        .put(prop + "Last", new Document("$last", "$" + prop)));
        return groupBuilder;
    }

    /**
     * Missing accumulators default to zero. Min, max, avg and last are read as Decimal128, while
     * the population standard deviation is read as a double. Avg and stdDev are rounded to two
     * places with HALF_UP, so 1.005 becomes 1.01 and 2.004 becomes 2.00.
     */
    private static Map<String, ?> getStatsForProperty(Document stats, String prop) {
        return ImmutableMap.of(
                "min", stats.get(prop + "Min", Decimal128.POSITIVE_ZERO).bigDecimalValue(),
                "max", stats.get(prop + "Max", Decimal128.POSITIVE_ZERO).bigDecimalValue(),
                "avg", stats.get(prop + "Avg", Decimal128.POSITIVE_ZERO).bigDecimalValue()
                        .setScale(2, RoundingMode.HALF_UP),
                "stdDev", BigDecimal.valueOf(stats.get(prop + "StdDev", 0.0d).doubleValue())
                        .setScale(2, RoundingMode.HALF_UP),
                "last", stats.get(prop + "Last", Decimal128.POSITIVE_ZERO).bigDecimalValue()
        );
    }

    /**
     * Samples default to 0 when absent, but first and last are read without defaults and must be
     * present as dates in the group output.
     */
    private static Map<String, Object> performanceStatsToMap(Document stats) {
        Map<String, Object> result = new HashMap<>();
        result.put("samples", stats.getInteger("samples", 0));
        result.put("first", stats.getDate("first").toInstant());
        result.put("last", stats.getDate("last").toInstant());
        PerformanceCheck.ALL_STAT_PROPS.forEach(prop -> result.put(prop, getStatsForProperty(stats, prop)));
        return result;
    }

    /**
     * The group _id can be a String, as with log params.deviceId values, or already a UUID.
     * Strings are parsed, and any other non-null type fails the cast.
     */
    private static UUID getIdFromDocument(Document doc) {
        Object id = doc.get("_id");
        if (id instanceof String) {
            id = UUID.fromString((String) id);
        }
        return (UUID) id;
    }

    /**
     * Covers the device's whole history with no time range. The result is an empty map when the
     * device has no checks.
     */
    @Override
    public Map<String, ?> getStatistics(UUID deviceId) {
        List<Document> pipeline = new ArrayList<>();
        pipeline.add(new Document("$match", new Document("device", deviceId)));
        pipeline.add(Document.parse("{ $sort: { createdAt: 1 } }"));
        ImmutableMap.Builder<String, Object> groupBuilder = createGroupingStage();

        pipeline.add(new Document("$group", groupBuilder.build()));
        return extractFirstStats(pipeline);
    }

    @Override
    public SystemStatusResponse getCurrentSystemStatus(Instant since, Instant to) {
        Pair<User, Subject> currentUserAndSubject = userService.getCurrentUserAndSubject();
        User currentUser = currentUserAndSubject.getLeft();
        Subject subject = currentUserAndSubject.getRight();

        AllowedDevices allowedDevices = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();

        // The end is resolved first because the default start is computed from it; a null since
        // with to given yields to minus 24 hours.
        if (to == null) {
            to = Instant.now();
        }
        if (since == null) {
            since = to.minus(DEFAULT_SYSTEM_STATUS_TIMESPAN);
        }

        SystemStatusResponse.SystemStatusResponseBuilder responseBuilder = SystemStatusResponse.builder();
        responseBuilder
                .since(since)
                .to(to)
                .currentNumberOfDevices(getCurrentNumberOfDevices(allowedDevices))
                .maxAllowedNumberOfDevices(permissionsService.getMaxAllowedDevicesNow())
                .devicesDown(getDevicesDown())
                .devicesBecameUp(getDevicesBecameUp(since, to, allowedDevices))
                .devicesBecameDown(getDevicesBecameDown(since, to, allowedDevices))
                .devicesBecameDownMoreThanTimes(BECAME_DOWN_MORE_THAN_TIMES)
                .devicesBecameDownMoreThan(getDevicesBecameDownMoreThan(since, to, allowedDevices, BECAME_DOWN_MORE_THAN_TIMES))
                .devicesNeedUpgrade(getDevicesNeedUpgrade(allowedDevices));

        // Only users with access to every device group get the license field; otherwise it stays
        // unset on the builder.
        if (currentUser.canAccessAllDeviceGroups()) {
            responseBuilder.currentLicense(permissionsService.getCurrentPermissionIfExists());
        }

        if (subject.isPermitted("configs:read")) {
            responseBuilder
                    .configsUpdated(getConfigsUpdated(since, to, allowedDevices))
                    .devicesWithConfigsUpdated(getNumberOfDevicesWithConfigsUpdated(since, to, allowedDevices));
        }

        if (subject.isPermitted("performance_check:read")) {
            responseBuilder
                    .performanceCheckStats(getGlobalPerformanceCheckStats(since, to, allowedDevices));
        }

        return responseBuilder.build();
    }

    /**
     * Uses the same null defaults as getCurrentSystemStatus, but groups by $device, so the result
     * has one stats map per device UUID.
     */
    @Override
    public Map<UUID, ?> getStatisticsForAllDevices(Instant since, Instant to) {
        AllowedDevices allowedDevices = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
        if (to == null) {
            to = Instant.now();
        }
        if (since == null) {
            since = to.minus(DEFAULT_SYSTEM_STATUS_TIMESPAN);
        }
        List<Document> pipeline = new ArrayList<>();

        Document matchDoc = createTimeRangeQuery(since, to);
        limitDevicesIfNeeded(allowedDevices, matchDoc);

        pipeline.add(new Document("$match",  matchDoc));
        pipeline.add(Document.parse("{ $sort: { createdAt: 1 } }"));

        // The built map is copied into a mutable HashMap so that _id can be overwritten with
        // $device; putting it on the builder instead would make build fail on the duplicate key.
        HashMap<String, Object> grouping = new HashMap<>(createGroupingStage().build());
        grouping.put("_id", "$device");

        pipeline.add(new Document("$group", grouping));
        return extractAllStats(pipeline);
    }

    /**
     * Merges the checks of all allowed devices in the window into one group.
     */
    private Map<String, ?> getGlobalPerformanceCheckStats(Instant since, Instant to, AllowedDevices allowedDevices) {
        List<Document> pipeline = new ArrayList<>();
        Document matchDoc = createTimeRangeQuery(since, to);
        limitDevicesIfNeeded(allowedDevices, matchDoc);
        pipeline.add(new Document("$match", matchDoc));
        pipeline.add(Document.parse("{ $sort: { createdAt: 1 } }"));

        ImmutableMap.Builder<String, Object> groupBuilder = createGroupingStage();
        pipeline.add(new Document("$group", groupBuilder.build()));
        return extractFirstStats(pipeline);
    }

    /**
     * Only the first aggregation result is used. allowDiskUse lets large sorts and groups spill to
     * disk, and no result yields an empty map instead of null.
     */
    private Map<String, ?> extractFirstStats(List<Document> pipeline) {
        return Optional.ofNullable(datastore.getDatabase()
                    .getCollection("performance_checks")
                    .aggregate(pipeline)
                    .allowDiskUse(true)
                    .first())
                .map(PerformanceStatsServiceImpl::performanceStatsToMap)
                .orElseGet(Collections::emptyMap);
    }

    /**
     * Each result's _id must be stored as a UUID. Collectors.toMap throws on duplicate keys, which
     * grouping by device does not produce.
     */
    private Map<UUID, ?> extractAllStats(List<Document> pipeline) {
        return StreamSupport.stream(
                datastore.getDatabase()
                        .getCollection("performance_checks")
                        .aggregate(pipeline)
                        .allowDiskUse(true).spliterator(), false)
            .collect(Collectors.toMap(
                    (key) -> key.get("_id", UUID.class),
                    PerformanceStatsServiceImpl::performanceStatsToMap));
    }

    /**
     * The id filter is applied only for restricted users. The long count is cast to int.
     */
    private int getCurrentNumberOfDevices(AllowedDevices allowedDevices) {
        Query<Device> query = datastore.find(Device.class);

        if (allowedDevices.cannotAccessAll()) {
            query.filter(Filters.in("id", allowedDevices.getIds()));
        }

        return (int) query.count();
    }

    /**
     * Returns the ids of the Config documents created in the window, not device ids, and loads
     * them all into memory first.
     */
    private List<UUID> getConfigsUpdated(Instant since, Instant to, AllowedDevices allowedDevices) {
        Query<Config> query = datastore.find(Config.class)
                .filter(
                        Filters.gte("createdAt", since),
                        Filters.lte("createdAt", to)
                );

        allowedDevices.addLimitationToQueryIfNeeded(query, "device");
        return query.iterator()
                .toList()
                .stream()
                .map(Config::getId)
                .collect(Collectors.toList());
    }

    /**
     * Grouping by device leaves one document per distinct device, and $count writes that number
     * into the field id. For example, 3 configs from 2 devices give {id: 2}. When nothing matches,
     * $count emits no document and the method returns 0.
     */
    private int getNumberOfDevicesWithConfigsUpdated(Instant since, Instant to, AllowedDevices allowedDevices) {
        List<Document> pipeline = new ArrayList<>();

        Document matchDoc = createTimeRangeQuery(since, to);
        limitDevicesIfNeeded(allowedDevices, matchDoc);

        pipeline.add(new Document("$match", matchDoc));
        pipeline.add(Document.parse("{ $group: {_id: '$device'}}"));
        pipeline.add(Document.parse("{ $count: 'id' }"));

        return Optional.ofNullable(
                datastore.getDatabase()
                    .getCollection("configs")
                    .aggregate(pipeline)
                    .allowDiskUse(true)
                    .first()
            ).map(doc -> doc.getInteger("id")).orElse(0);
    }

    /**
     * A device counts as down when its Latest entry has at least one consecutive connection
     * failure; no time window applies.
     */
    private int getDevicesDown() {
        Query<Latest> query = datastore.find(Latest.class)
                .filter(
                        Filters.gt("consecutiveConnectionFailures", 0)
                );

        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");
        return (int) query.count();
    }


    /**
     * Grouping on params.deviceId lists each device once, however many SSH_BACK_UP entries it has
     * in the window.
     */
    private List<UUID> getDevicesBecameUp(Instant since, Instant to, AllowedDevices allowedDevices) {
        return getDevicesIdsHavingLogEntryWithGivenCode(since, to, allowedDevices, MessageCode.SSH_BACK_UP,
                Collections.singletonList(
                    Document.parse("{ $group: { _id: '$params.deviceId' } }")
                )
        );
    }

    private List<UUID> getDevicesBecameDown(Instant since, Instant to, AllowedDevices allowedDevices) {
        return getDevicesIdsHavingLogEntryWithGivenCode(since, to, allowedDevices, MessageCode.SSH_WENT_DOWN,
                Collections.singletonList(
                    Document.parse("{ $group: { _id: '$params.deviceId' } }")
                )
        );
    }

    /**
     * Counts SSH_WENT_DOWN entries per device and keeps counts strictly above numberOfTimes. With
     * 3, a device with 3 entries is dropped and one with 4 is kept.
     */
    private List<UUID> getDevicesBecameDownMoreThan(
            Instant since, Instant to, AllowedDevices allowedDevices, int numberOfTimes) {

        return getDevicesIdsHavingLogEntryWithGivenCode(since, to, allowedDevices, MessageCode.SSH_WENT_DOWN,
                Arrays.asList(
                    Document.parse("{ $group: { _id: '$params.deviceId', count: { $sum: 1 } } }"),
                    Document.parse(String.format("{ $match: { 'count': { $gt: %d } } }", numberOfTimes))
                )
        );
    }

    /**
     * Lists devices whose newest update check reports TRUE or TRUE_MAJOR, regardless of time
     * window. The ascending sort plus $last of $$CURRENT keeps each device's latest whole
     * document. A device checked TRUE and later FALSE is excluded.
     */
    private List<UUID> getDevicesNeedUpgrade(AllowedDevices allowedDevices) {
        List<Document> pipeline = new ArrayList<>();

        // The restriction goes in first so that only allowed devices are sorted and grouped.
        limitDevicesIfNeeded(allowedDevices, pipeline);
        pipeline.add(Document.parse("{ $sort: { createdAt: 1 } }"));
        pipeline.add(Document.parse("{ $group: { _id: '$device', lastCheck: { $last: '$$CURRENT' } } }"));
        pipeline.add(Document.parse("{ $match: { $or: [ { 'lastCheck.updatesAvailable': 'TRUE' }, " +
                "{ 'lastCheck.updatesAvailable': 'TRUE_MAJOR' } ] } }"));
        return getIdListFromAggregateOnCollection(pipeline, "device_update_checks");
    }

    /**
     * Appends a separate $match stage, so call order decides where the filter sits in the
     * pipeline. Unrestricted users leave the pipeline unchanged.
     */
    private void limitDevicesIfNeeded(AllowedDevices allowedDevices, List<Document> pipeline) {
        if (allowedDevices.cannotAccessAll()) {
            pipeline.add(new Document("$match",
                    new Document("device",
                        new Document("$in",  allowedDevices.getIds()))));
        }
    }

    /**
     * Writes into an existing match document and replaces any device condition already there.
     */
    private void limitDevicesIfNeeded(AllowedDevices allowedDevices, Document matchDoc) {
        if (allowedDevices.cannotAccessAll()) {
            matchDoc.put("device", new Document("$in", allowedDevices.getIds()));
        }
    }


    /**
     * Caller-supplied stages run after the match and must leave the device id in _id, because
     * getIdListFromAggregateOnCollection reads only that field.
     */
    private List<UUID> getDevicesIdsHavingLogEntryWithGivenCode(
            Instant since, Instant to, AllowedDevices allowedDevices, MessageCode messageCode,
            List<Document> extraGroupingAndMatching) {

        List<Document> pipeline = new ArrayList<>();

        Document matchDoc = createTimeRangeQuery(since, to);
        // The code is matched against the enum's toString form.
        matchDoc.put("code", messageCode.toString());

        limitLogEntriesToAllowedDevices(allowedDevices, matchDoc);

        pipeline.add(new Document("$match", matchDoc));
        pipeline.addAll(extraGroupingAndMatching);

        return getIdListFromAggregateOnCollection(pipeline, "log");
    }

    /**
     * Log entries hold the device id under params.deviceId and are matched as strings, so allowed
     * UUIDs are turned into a quoted JSON list. For ids a and b the filter becomes { $in: ['a',
     * 'b'] }. Unrestricted users still skip entries whose deviceId is missing or null.
     */
    private void limitLogEntriesToAllowedDevices(AllowedDevices allowedDevices, Document matchDoc) {
        if (allowedDevices.canAccessAll()) {
            matchDoc.put("params.deviceId",
                    Document.parse("{ $exists: true, $ne: null }"));
        } else {
            String allowedDeviceIds = allowedDevices.getIds().stream()
                    .map(UUID::toString)
                    .collect(Collectors.joining("', '", "'", "'"));
            matchDoc.put("params.deviceId",
                    Document.parse(String.format("{ $in: [%s] }", allowedDeviceIds)));
        }
    }

    /**
     * Runs the pipeline on the named collection and converts each result's _id to a UUID.
     */
    private ArrayList<UUID> getIdListFromAggregateOnCollection(List<Document> pipeline, String collectionName) {
        return datastore.getDatabase().getCollection(collectionName)
                .aggregate(pipeline)
                .allowDiskUse(true)
                .map(PerformanceStatsServiceImpl::getIdFromDocument)
                .into(new ArrayList<>());
    }

    /**
     * Both bounds are inclusive, and a null bound is left out. Date.from here is the inherited
     * java.util.Date factory, so instants are truncated to milliseconds.
     */
    private Document createTimeRangeQuery(Instant since, Instant to) {
        Document gtlt = new Document();
        if (since != null) {
            gtlt.put("$gte", Date.from(since));
        }
        if (to != null) {
            gtlt.put("$lte", Date.from(to));
        }

        return new Document("createdAt", gtlt);
    }
}
