/*
 * Stores, looks up and deletes device configurations in a Morphia datastore, and queues device
 * tasks to fetch configs and to restore them. Most lookups are narrowed to the devices the current
 * user may access by letting the device group service add a filter to the query. The newest config
 * of each device is also kept parsed as a RichConfig in an in-memory map keyed by device id. Reads
 * fill that map lazily, saves refresh it, and reads prune it every two hours. Both restore entry
 * points end in one private method, which checks the global and per-device switches and OS
 * compatibility before it queues a task or records a rejection.
 */
package com.selleza.services;

import static com.selleza.storage.entities.ConfigRestore.ConfigRestoreStatus.DEVICE_NOT_REACHABLE;
import static dev.morphia.query.Sort.descending;
import static dev.morphia.query.filters.Filters.eq;
import static dev.morphia.query.filters.Filters.in;
import static dev.morphia.query.filters.Filters.lt;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.services.dto.AllowedDevices;
import com.selleza.services.dto.ConfigRestoreCreateResponse;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.services.dto.RichConfig;
import com.selleza.services.dto.OsVersion;
import com.selleza.services.dto.RichOsVersion;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.ConfigRestoreRequest;
import com.selleza.storage.entities.Device;
import com.selleza.tasks.TaskFactory;
import com.google.common.collect.Streams;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.NonNull;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConfigServiceImpl implements ConfigService {

    private static final Logger logger = LoggerFactory.getLogger(ConfigServiceImpl.class);
    /**
     * Marker appended to the OS version of a config built from edited XML; configsIncompatible
     * looks for it and then skips the version comparison.
     */
    private static final String CONFIG_EDITED = "edited";

    private final DeviceTaskService deviceTaskService;
    private final DeviceGroupService deviceGroupService;
    private final UserService userService;
    private final TaskFactory taskFactory;
    private final SettingsService settingsService;
    private final Datastore datastore;
    /**
     * Keyed by device id, not config id, so each device has at most one entry, which is meant to
     * be its newest config.
     */
    private final ConcurrentHashMap<UUID, RichConfig> richConfigCache = new ConcurrentHashMap<>();
    /**
     * Deadline for the next pruning pass; it starts two hours after construction and moves two
     * hours past the moment each pass runs.
     */
    private Instant nextCacheClearing = Instant.now().plus(2, ChronoUnit.HOURS);

    @Inject
    public ConfigServiceImpl(DeviceTaskService deviceTaskService,
                             DeviceGroupService deviceGroupService,
                             UserService userService,
                             TaskFactory taskFactory,
                             SettingsService settingsService,
                             Datastore datastore) {
        this.deviceTaskService = deviceTaskService;
        this.deviceGroupService = deviceGroupService;
        this.userService = userService;
        this.taskFactory = taskFactory;
        this.settingsService = settingsService;
        this.datastore = datastore;
    }

    @Override
    public List<Config> getAll() {
        Query<Config> query = datastore.find(Config.class);

        // The result of this call is not used, so the limit takes effect only because the filter
        // is added to this same query object; "device" is the field that holds the device
        // reference.
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");

        return query.iterator().toList();
    }

    @Override
    public Config getById(UUID id) {
        Query<Config> query = datastore.find(Config.class);

        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");

        // Yields null both when no config has this id and when its device is outside the user's
        // access.
        return query
            .filter(eq("id", id))
            .first();
    }

    @Override
    public List<Config> getByIds(List<UUID> configIds) {
        Query<Config> query = datastore.find(Config.class);

        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");

        return query
            .filter(in("id", configIds))
            .iterator().toList();
    }

    @Override
    public boolean requestConfigCheckForDevice(UUID id) {
        // Passes back the queue result as is; on the restore path a false result is recorded as
        // the device not being reachable.
        return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateConfigTask(id));
    }

    @Override
    public List<Config> search(ConfigsSearchDto dto) {
        Query<Config> query = datastore.find(Config.class);

        // A null or empty id list adds no device filter, so every config the user may see is
        // returned.
        if (isNotEmpty(dto.getDeviceIds())) {
            query = query.filter(in("device", dto.getDeviceIds()));
        }

        // Morphia combines this with the device filter above, so a requested device the user
        // cannot see simply contributes no configs.
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");

        return query
            .iterator().toList();
    }

    @Override
    public Config getLatestForDevice(UUID deviceId) {
        // Not narrowed to the current user; returns the config with the greatest createdAt, or
        // null when the device has none.
        return datastore.find(Config.class)
                        .filter(eq("device", deviceId))
                        .first(new FindOptions()
                                .sort(descending("createdAt")));
    }

    @Override
    public RichConfig getLatestRichConfigForDevice(UUID deviceId) {
        // The entry is read before pruning, so an entry pruned by this same call is still returned
        // once.
        RichConfig cachedRichConfig = richConfigCache.get(deviceId);

        clearCacheIfNeeded();

        if (noCacheEntry(cachedRichConfig)) {
            Config latestConfig = getLatestForDevice(deviceId);

            if (latestConfig == null) {
                // A device with no stored config is reported as a missing device.
                throw new EntityNotFoundException("No such device");
            }

            // If parsing throws, the exception propagates and nothing is cached, so the next call
            // reloads and parses again.
            RichConfig newConfig = RichConfig.apply(latestConfig);
            richConfigCache.put(deviceId, newConfig);
            cachedRichConfig = newConfig;
        }
        return cachedRichConfig;
    }

    @Override
    public void save(Config config) {
        // Persisted before the cache is touched, so a config that fails to parse is still saved.
        datastore.save(config);

        try {
            RichConfig newConfig = RichConfig.apply(config);

            richConfigCache.put(config.getDevice().getId(), newConfig);
        } catch (Exception e) {
            logger.error("Unable to parse config for cache.", e);
            richConfigCache.remove(config.getDevice().getId());
        }

    }

    @Override
    public Stream<Document> getAllLatestConfigs() {
        AllowedDevices allowedDevices = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
        List<Document> pipeline = new ArrayList<>();

        if (! allowedDevices.canAccessAll()) {
            Set<UUID> allowedDeviceIds = new HashSet<>(allowedDevices.getIds());

            // Placed first so that every later stage only sees configs of allowed devices.
            pipeline.add(new Document("$match", new Document("device", new Document("$in", allowedDeviceIds))));
        }

        // Sorts newest first, keeps the first document of each device group (its newest config),
        // joins the device document from "devices", then keeps only content, createdAt and a few
        // device fields.
        pipeline.add(Document.parse("{$sort: { 'createdAt': -1}}"));
        pipeline.add(Document.parse("{$group: {_id: '$device',  first: {$first: '$$ROOT'}}}"));
        pipeline.add(Document.parse("{$replaceRoot: {newRoot: '$first'}}"));
        pipeline.add(Document.parse(String.format("{$lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'device'}}",
                                                  "devices",
                                                  "device")));
        // A config whose device id has no match in "devices" leaves an empty array, and $unwind
        // drops such documents.
        pipeline.add(Document.parse("{$unwind: '$device'},"));
        pipeline.add(Document.parse("{$project: {content: 1, createdAt: 1, device:{connectionAddress: 1, _id:1, hostname: 1, domain: 1}}}"));

        MongoCollection<Document> collection = datastore
                .getDatabase()
                .getCollection("configs");

        AggregateIterable<Document> aggregate = collection.aggregate(pipeline);

        // Lets the sort and group stages spill to disk when they would exceed MongoDB's in-memory
        // limit.
        aggregate.allowDiskUse(true);

        // Sequential stream over the cursor; results are fetched as the caller consumes them.
        return StreamSupport.stream(aggregate.spliterator(), false);
    }

    @Override
    public long deleteCreatedBeforeForDevice(Instant before, UUID deviceId) {
        // Removes every config of the device strictly older than the given instant, without a user
        // check, and leaves the cache unchanged.
        return datastore.find(Config.class)
                        .filter(eq("device", deviceId))
                        .filter(lt("createdAt", before))
                        .delete(new DeleteOptions().multi(true))
                        .getDeletedCount();
    }

    @Override
    public ConfigRestoreCreateResponse requestConfigXmlRestoreOnDevice(String configXml, UUID sourceConfigId, UUID deviceId) {
        Config sourceConfig = getById(sourceConfigId);
        // Builds an unsaved config for the source config's device with the given XML as content.
        Config editedConfig = new Config(sourceConfig.getDevice(), configXml);

        // For example, a source OS version of "22.1" becomes "22.1 (edited)".
        editedConfig.setOsVersion(String.format("%s (%s)", sourceConfig.getOsVersion(), CONFIG_EDITED));

        return getConfigRestoreCreateResponse(editedConfig, deviceId);
    }

    @Override
    public ConfigRestoreCreateResponse requestConfigRestoreOnDevice(UUID configId, UUID deviceId) {
        Config config = getById(configId);

        if (config == null) {
            throw new EntityNotFoundException("No such config");
        }

        return getConfigRestoreCreateResponse(config, deviceId);
    }

    @NonNull
    private ConfigRestoreCreateResponse getConfigRestoreCreateResponse(Config config, UUID deviceId) {
        // Checked before anything else; when set, nothing is saved and the response holds two
        // nulls.
        boolean restoresDisabled = settingsService.getLatest()
                                                  .getDisabled()
                                                  .isConfigRestores();

        if (restoresDisabled) {
            logger.info("Config restore skipped because it's disabled globally. Device: {}.", deviceId);

            return new ConfigRestoreCreateResponse(null, null);
        }

        // Throws the not-found exception when the user may not access the target device.
        Device device = findDeviceAccessibleToCurrentUser(deviceId);
        Config currentConfig = getLatestForDevice(deviceId);

        if (currentConfig == null) {
            throw new EntityNotFoundException("No such device");
        }

        // The target device's current config id is kept on the restore record as the state before
        // the restore.
        UUID currentConfigId = currentConfig.getId();

        ConfigRestoreRequest request = new ConfigRestoreRequest(userService.getCurrentUser());
        // Created before the checks so that a rejected restore is stored as well.
        ConfigRestore restore = new ConfigRestore(request, device, config, currentConfigId);

        // A device with no disabled settings allows restores.
        boolean disabledForThisDevice = device.getDisabled() != null && device.getDisabled().isConfigRestores();

        if (disabledForThisDevice) {
            logger.info("Config restore rejected because it's disabled for this device. Device: {}.", device.getId());

            restore.markRejectedWithOutput("Config restores are disabled for this device.\n");
        } else if (configsIncompatible(device, config.getDevice(), config)) {
            logger.info("Config restore rejected because config on the device and config to be restored are incompatible. Device version: {}, Config version: {}.",
                        restore.getConfigVersionBeforeRestore(),
                        restore.getConfigVersionAfterRestore());

            restore.markRejectedWithOutput(String.format("Config on the device and config to be restored are incompatible.\nDevice version: %s, Config version: %s.\n",
                                                         restore.getConfigVersionBeforeRestore(),
                                                         restore.getConfigVersionAfterRestore()));
        } else {
            // A task is queued only when both checks pass; if it cannot be queued, the restore is
            // finished as device not reachable.
            boolean success = deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createRestoreConfigTask(restore));

            if (! success) {
                restore.markFinishedWithStatus(DEVICE_NOT_REACHABLE);
            }
        }

        // Reached in every remaining case (rejected, queued or unreachable), so each such request
        // leaves a stored record.
        datastore.save(restore);

        return new ConfigRestoreCreateResponse(request.getId(), restore);
    }

    private Device findDeviceAccessibleToCurrentUser(UUID deviceId) {
        AllowedDevices allowedDevices = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();

        // Access is granted by full access or by the id being in the allowed set; otherwise an
        // inaccessible device raises the same exception as an absent one.
        if (! allowedDevices.canAccessAll() && ! allowedDevices.getIds().contains(deviceId)) {
            throw new EntityNotFoundException("No such device");
        }

        return datastore.find(Device.class).filter(eq("id", deviceId)).first();
    }

    /**
     * Returns true when the OS differs, false for edited configs, and otherwise true exactly when
     * isBeforeOrEqual says the config's version is not before or equal to the device's version.
     */
    private boolean configsIncompatible(Device restoreTo, Device restoreFrom, Config configToBeRestored) { //NOSONAR
        if (! restoreTo.getOs().equals(restoreFrom.getOs())) {
            return true;
        }

        // Substring match, so the marker counts wherever it appears in the version string.
        if (configToBeRestored.getOsVersion().contains(CONFIG_EDITED)) {
            return false;
        }

        // The device's version comes from the device entity, and the config's version from its
        // stored OS version string.
        RichOsVersion restoreToVersion = RichOsVersion.apply(restoreTo);
        RichOsVersion restoreFromVersion = RichOsVersion.apply(configToBeRestored.getOsVersion());

        return ! ((OsVersion) restoreFromVersion).isBeforeOrEqual((OsVersion) restoreToVersion);
    }

    @Override
    public ConfigRestore getConfigRestore(UUID restoreId) {
        // Not narrowed to the current user; null when no restore has this id.
        return datastore.find(ConfigRestore.class).filter(eq("id", restoreId)).first();
    }

    private boolean noCacheEntry(RichConfig cachedRichConfig) {
        return cachedRichConfig == null;
    }

    private void clearCacheIfNeeded() {
        if (nextCacheClearing.isBefore(Instant.now())) {
            // The deadline is moved before the device query runs, so the next two hours of reads
            // skip pruning.
            nextCacheClearing = Instant.now().plus(2, ChronoUnit.HOURS);

            // Only device ids are loaded, through the projection, to build the set of devices that
            // still exist.
            Set<UUID> allDeviceKeys = Streams.stream(
                                                     datastore.find(Device.class)
                                                              .iterator(new FindOptions()
                                                                                .projection()
                                                                                .include("id")
                                                              )
                                             )
                                             .map(Device::getId)
                                             .collect(Collectors.toSet());

            // Removing keys through the key set view drops the matching cache entries for devices
            // no longer stored.
            richConfigCache.keySet().retainAll(allDeviceKeys);
        }
    }
}
