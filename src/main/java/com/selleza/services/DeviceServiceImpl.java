/*
 * Manages stored devices through a Morphia datastore: creating them, looking them up, updating
 * them and deleting them, along with their notes, contacts, reboots, CARP status and pruning of
 * old configs. Creating a device checks the new address, tests SSH, takes the config and hardware
 * model from the device, and saves the device and its Latest check record under a shared lock that
 * enforces the device limit. After that it logs the creation and queues follow-up tasks. The
 * scheduler-facing queries run one aggregation over latest_checks joined to devices. Deletion is
 * split between requestDeletionOfDevice, which flags the device and queues a task, and delete,
 * which removes the device and everything that references it.
 */
package com.selleza.services;

import com.selleza.exceptions.AlreadyExistsException;
import com.selleza.exceptions.CannotUpdateException;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.exceptions.MaxDevicesLimitReached;
import com.selleza.services.dto.CarpBackupServicesDTO;
import com.selleza.services.dto.CarpStatusDTO;
import com.selleza.services.dto.ContactCreateRequest;
import com.selleza.services.dto.DeviceCreateDto;
import com.selleza.services.dto.DeviceRebootCreateRequest;
import com.selleza.services.dto.DeviceRebootCreateResponse;
import com.selleza.services.dto.DeviceUpdateDto;
import com.selleza.services.dto.NoteCreateRequest;
import com.selleza.services.dto.VirtualIp;
import com.selleza.services.remoteAgent.ConnectionAgentService;
import com.selleza.storage.entities.Address;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigHistory;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Contact;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.DeviceRebootRequest;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.HasDeviceReference;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.Note;
import com.selleza.storage.entities.RemoteConfiguration;
import com.selleza.storage.entities.Rrd;
import com.selleza.storage.entities.ScheduledAction;
import com.selleza.storage.entities.SshConfig;
import com.selleza.storage.entities.Tag;
import com.selleza.storage.entities.User;
import com.selleza.tasks.TaskFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.mongodb.DuplicateKeyException;
import com.mongodb.client.AggregateIterable;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.UpdateOptions;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;
import dev.morphia.query.Sort;
import dev.morphia.query.filters.Filters;
import dev.morphia.query.updates.UpdateOperators;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.jvnet.hk2.guice.bridge.api.HK2Inject;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static dev.morphia.query.filters.Filters.eq;
import static dev.morphia.query.filters.Filters.in;

public class DeviceServiceImpl implements DeviceService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceServiceImpl.class);
    /**
     * Static, so it is shared by every instance in the JVM. It serialises the count-then-save step
     * in create, so two concurrent creates cannot both pass the device-limit check on the same
     * count.
     */
    private static final Object deviceCreateLock = new Object();

    private final Datastore datastore;
    private final SettingsService settingsService;
    private final DeviceContactService deviceContactService;
    private final ConfigService configService;
    private final DeviceTaskService deviceTaskService;
    private final UserService userService;
    private final LogService logService;
    private final PermissionsService permissionsService;
    private final DeviceGroupService deviceGroupService;
    private final ConnectionAddressService connectionAddressService;
    private final TaskFactory taskFactory;
    private final UniqueConnectionAddressChecker uniqueConnectionAddressChecker;
    private final ConnectionAgentService connectionAgentService;
    private final ObjectMapper objectMapper;

    /**
     * Injected into the field through the HK2 bridge rather than through the constructor, so it is
     * only set once that injection has run. Only createNote and createContact use it.
     */
    @HK2Inject
    ValidationService validationService;

    /**
     * Every other collaborator comes in through this constructor and is held in a final field.
     */
    @Inject
    public DeviceServiceImpl(Datastore datastore, SettingsService settingsService, DeviceContactService deviceContactService, ConfigService configService, DeviceTaskService deviceTaskService, UserService userService, LogService logService, PermissionsService permissionsService, DeviceGroupService deviceGroupService, ConnectionAddressService connectionAddressService, TaskFactory taskFactory, UniqueConnectionAddressChecker uniqueConnectionAddressChecker, ConnectionAgentService connectionAgentService, ObjectMapper objectMapper) {
        this.datastore = datastore;
        this.settingsService = settingsService;
        this.deviceContactService = deviceContactService;
        this.configService = configService;
        this.deviceTaskService = deviceTaskService;
        this.userService = userService;
        this.logService = logService;
        this.permissionsService = permissionsService;
        this.deviceGroupService = deviceGroupService;
        this.connectionAddressService = connectionAddressService;
        this.taskFactory = taskFactory;
        this.uniqueConnectionAddressChecker = uniqueConnectionAddressChecker;
        this.connectionAgentService = connectionAgentService;
        this.objectMapper = objectMapper;
    }

    @Override
    public Device create(DeviceCreateDto dto) {
        // With no remote config, OS version or plain config, the config content is always fetched
        // through deviceContactService, and the device does not use the Connection Agent.
        return create(dto, null, null, null);
    }

    /**
     * Steps run in this order: reject bad input, check uniqueness, test SSH, read the config and
     * model, enforce the limit and persist, log, save the config, queue tasks. A failure before
     * the locked block leaves nothing in the datastore.
     */
    @Override
    public Device create(DeviceCreateDto dto, RemoteConfiguration remoteConfig, String osVersion,
                         String plainConfig) {
        // Checked before any network contact, so an agent-managed device with backup addresses
        // fails fast.
        if (remoteConfig != null && CollectionUtils.isNotEmpty(dto.getBackupConnectionAddresses())) {
            throw new CannotUpdateException("Cannot set backup connection addresses for device using Connection Agent");
        }

        Device device = Device.builder()
                .sshConfig(dto.getSshConfig())
                .connectionAddress(dto.getConnectionAddress())
                .location(dto.getLocation())
                .deviceGroup(deviceGroupService.getFromIdOrDefault(dto.getDeviceGroup()))
                .backupConnectionAddresses(dto.getBackupConnectionAddresses())
                .build();

        // Checked before SSH is tried. A concurrent create that slips past this check is still
        // caught later by the DuplicateKeyException handler.
        uniqueConnectionAddressChecker.ensureConnectionAddressAndPortUnique(device);

        deviceContactService.checkSshConnectivity(device);

        // A null, empty or whitespace-only plainConfig all fall back to downloading the config
        // from the device.
        String configContent = StringUtils.isNotBlank(plainConfig) ? plainConfig :
                deviceContactService.downloadConfigContent(device);
        Config config = new Config(device, configContent);
        // The config is applied to the device before the DTO's intervals, disabled flags and tags
        // are set, so those DTO values are the ones stored.
        device.updateFromConfig(config);

        device.setIntervals(dto.getIntervals());
        device.setDisabled(dto.getDisabled());
        device.setTags(dto.getTags());
        device.setRemoteConfig(remoteConfig);
        // A blank osVersion keeps whatever value the device already has at this point.
        if (StringUtils.isNotBlank(osVersion)) {
            device.setOsVersion(osVersion);
        }
        device.setHardwareModel(deviceContactService.getDeviceModel(device));

        // One timestamp fills configCheck, statusCheck and ssh in the new Latest.
        // getDevicesWhichNeedAction therefore treats those checks as just done, so the device is
        // not picked for them until a full interval has passed.
        Instant now = Instant.now();

        try {
            synchronized (deviceCreateLock) {
                // The limit is tested for the count after this save. For example, with 9 devices
                // stored, the question asked is whether 10 are allowed; if not,
                // MaxDevicesLimitReached carries the current maximum.
                if (!permissionsService.isAllowedToRunForDevices((int) datastore.find(Device.class).count() + 1)) {
                    throw new MaxDevicesLimitReached(permissionsService.getMaxAllowedDevicesNow());
                }
                // The device is saved before its Latest because Latest refers to the device.
                datastore.save(device);
                Latest latest =
                        Latest.builder().device(device).configCheck(now).statusCheck(now).ssh(now).build();
                datastore.save(latest);
            }
        } catch (DuplicateKeyException ex) {
            throw new AlreadyExistsException("Device with such connection address and port already exists.");
        }

        // Logged only after both saves succeed, so the ids in the entry exist.
        logService.addLogEntry(MessageCode.DEVICE_CREATED, LogEntry.Severity.INFO,
                ImmutableMap.of("deviceId", device.getId().toString(), "connectionAddress",
                        device.getConnectionAddress().toString(), "deviceGroupId", device.getDeviceGroup().getId().toString()));

        // The downloaded config is stored only once the device it belongs to has been persisted.
        configService.save(config);
        // For a localhost address, the version/update check is put off by 30 seconds and the SSH
        // connections opened during creation are stopped. Any other address gets the check queued
        // at once, unless one is already queued.
        if (dto.getConnectionAddress().getAddress().equals("localhost")) {
            deviceTaskService.tryPutDelayedTask(taskFactory.createCheckVersionAndUpdatesTask(device.getId()), 30, TimeUnit.SECONDS);
            deviceContactService.stopSshConnections(device);
        } else {
            deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createCheckVersionAndUpdatesTask(device.getId()));
        }
        // The rules fetch is queued for every new device, whatever its address.
        deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createFetchRulesTask(device.getId()));
        return device;
    }

    @Override
    public List<Device> getAll() {
        // Users limited to some device groups get a deviceGroup filter added; users with access to
        // every group see all devices. In both cases results are sorted by connectionAddress
        // ascending.
        User currentUser = userService.getCurrentUser();
        Query<Device> query = datastore.find(Device.class);
        if (!currentUser.canAccessAllDeviceGroups()) {
            DeviceGroupServiceImpl.addFilterToQueryToLimitDeviceGroups(query, "deviceGroup", currentUser, Collections.emptySet());
        }
        return query.iterator(new FindOptions().sort(Sort.ascending("connectionAddress"))).toList();
    }

    @Override
    public Device getById(UUID id) {
        // Returns null when no device has this id. Callers in this class check for that
        // themselves.
        return datastore.find(Device.class).filter(eq("id", id)).first();
    }

    @Override
    public List<Device> getByIds(List<UUID> deviceIds) {
        // Ids with no matching device are simply absent from the result, and results are not
        // returned in the order of the input list.
        return datastore.find(Device.class).filter(in("id", deviceIds)).iterator().toList();
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedConfigCheck() {
        // Passes the global default interval in seconds, then the field names used in Disabled,
        // Latest and Intervals for config checks. The names differ per check type, which is why
        // each is given separately.
        return getDevicesWhichNeedAction(settingsService.getLatest().getIntervals().getConfigUpdate().getSeconds(),
                "configUpdates",
                "configCheck",
                "configUpdate");
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedUpdatesCheck() {
        return getDevicesWhichNeedAction(settingsService.getLatest().getIntervals().getUpdatesCheck().getSeconds(),
                "versionAndUpdateChecks",
                "versionAndUpdateCheck",
                "updatesCheck");
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedRrdUpdate() {
        return getDevicesWhichNeedAction(settingsService.getLatest().getIntervals().getRrdUpdate().getSeconds(),
                "rrdUpdates",
                "rrdUpdate",
                "rrdUpdate");
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedStatusCheck() {
        return getDevicesWhichNeedAction(settingsService.getLatest().getIntervals().getStatusCheck().getSeconds(),
                "statusChecks",
                "statusCheck",
                "statusCheck");
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedPerformanceCheck() {
        // Performance checks use the same field name in Disabled, Latest and Intervals.
        return getDevicesWhichNeedAction(settingsService.getLatest().getIntervals().getPerformanceCheck().getSeconds(),
                "performanceCheck",
                "performanceCheck",
                "performanceCheck");
    }

    /**
     * Returns ids of devices due for one kind of check. A Latest record is kept when the check is
     * not disabled, the time since the Latest field exceeds the device interval (or the global
     * default), and nextConnectionAttempt is unset or in the past. Example: default 300 s, no
     * device interval, last check 360 s ago gives 360000 ms > 300000 ms, so the device is kept. A
     * missing Latest timestamp counts as 2000-01-01, so such a device is always due on time.
     */
    private List<UUID> getDevicesWhichNeedAction(long defaultCheckPeriod, String disabledFieldName, String latestFieldName, String intervalsFieldName) {
        List<UUID> result = new ArrayList<>();
        // $lookup swaps the Latest record's device reference for an array of matching devices.
        // $unwind then turns it into a single embedded document, dropping records whose device no
        // longer exists.
        String lookup = "{ $lookup: {from: 'devices', localField: 'device', foreignField: '_id', as: 'device'}}";
        String unwind = "{ $unwind: '$device' }";
        // keeps enabled devices whose last check is older than their interval and whose next connection attempt is due
        String redact = String.format("{ $redact: {\n" +
                "    $cond: {\n" +
                "        if: {\n" +
                "            $and:[\n" +
                "            { $ne: ['$device.disabled.%1$s', true]},\n" +
                "            { $gt: [{ $subtract: [ ISODate(), {$ifNull: ['$%2$s', ISODate('2000-01-01')]} ] },\n" +
                "                {$multiply: [ 1000 , {$ifNull: ['$device.intervals.%3$s.seconds', NumberLong(%4$d)]}]}\n" +
                "              ]},\n" +
                "             { $gt: [{$subtract: [ISODate(), {$ifNull: ['$nextConnectionAttempt', ISODate('2000-01-01')]}]}, 0]}" +
                "             ]\n" +
                "          },\n" +
                "        then: '$$KEEP',\n" +
                "        else: '$$PRUNE'\n" +
                "    }\n" +
                "}}\n", disabledFieldName, latestFieldName, intervalsFieldName, defaultCheckPeriod);
        // Only the device _id is output, under the key device, which is what the loop below reads.
        String project = "{ $project: { 'device': '$device._id', _id: 0}}";
        // allowDiskUse lets the pipeline stages spill to disk when they exceed the server's
        // in-memory limit.
        AggregateIterable<Document> aggregate = datastore
                .getDatabase()
                .getCollection("latest_checks")
                .aggregate(
                        Arrays.asList(
                                Document.parse(lookup),
                                Document.parse(unwind),
                                Document.parse(redact),
                                Document.parse(project)
                        )).allowDiskUse(true);
        // The cast assumes device _id values are stored as UUIDs.
        aggregate.forEach(document -> result.add((UUID) document.get("device")));
        return result;
    }

    @Override
    public Device fullUpdate(DeviceUpdateDto dto) {
        // Unlike several other lookups here, a missing device is reported as the JAX-RS
        // NotFoundException.
        Device device = getById(dto.getId());
        if (device == null) {
            throw new NotFoundException("Device not found");
        }
        // The old group is captured before the setters run, so a move can be detected and logged
        // after saving.
        DeviceGroup oldDeviceGroup = device.getDeviceGroup();

        // These fields are replaced with whatever the DTO carries; there is no merging with the
        // stored values.
        device.setIntervals(dto.getIntervals());
        device.setDisabled(dto.getDisabled());
        device.setLocation(dto.getLocation());
        device.setDeviceGroup(deviceGroupService.getFromIdOrDefault(dto.getDeviceGroup()));
        device.setTags(dto.getTags());

        List<ConnectionAddress> backupAddresses = dto.backupConnectionAddressList();
        // This rejection happens after the in-memory changes but before any save, so nothing is
        // persisted.
        if (device.usesConnectionAgent() && CollectionUtils.isNotEmpty(backupAddresses)) {
            throw new CannotUpdateException("Cannot set backup connection addresses for device using Connection Agent");
        }
        // A backup entry equal to the primary address is dropped so the device is never tried
        // twice at the same address. Without backups in the request (null) the device keeps its own.
        if (backupAddresses != null) {
            backupAddresses.remove(device.getConnectionAddress()); // remove current connection address
            device.setBackupConnectionAddresses(backupAddresses);
        }

        // SSH settings are only touched when they differ from the stored ones. An unchanged config
        // on an agent-managed device therefore passes, while a changed one is rejected or
        // re-tested for connectivity.
        if (!Objects.equals(device.getSshConfig(), dto.getSshConfig())) {
            if (device.usesConnectionAgent()) {
                throw new CannotUpdateException("Cannot update SSH config for device using Connection Agent");
            }
            device.setSshConfig(dto.getSshConfig());
            deviceContactService.checkSshConnectivity(device);
        }

        // Uniqueness is checked against the final state of the device, after the backup and SSH
        // changes.
        uniqueConnectionAddressChecker.ensureConnectionAddressAndPortUnique(device);
        datastore.save(device);

        // Runs after the save so the address switch works on the persisted list of addresses.
        connectionAddressService.jumpToFirstAddress(device);

        // The group is compared by equals; the log entry is written only when the group actually
        // changed.
        if (!oldDeviceGroup.equals(device.getDeviceGroup())) {
            logService.addLogEntry(MessageCode.DEVICE_MOVED_TO_DEVICE_GROUP, LogEntry.Severity.INFO,
                    ImmutableMap.of("deviceGroupId", device.getDeviceGroup().getId().toString(),
                            "deviceGroupName", device.getDeviceGroup().getName(),
                            "deviceId", device.getId().toString()));
        }
        return device;
    }

    @Override
    public boolean anyDeviceWithoutSshConfigExists() {
        // True when at least one stored device has no sshConfig field at all.
        return datastore.find(Device.class)
                .filter(Filters.exists("sshConfig").not())
                .count() > 0;
    }

    /**
     * Shared load-modify-save path for the single-field updates below. If the action throws, save
     * is never reached, so a rejected update leaves the stored device unchanged.
     */
    private Device updateDevice(UUID id, UpdateDeviceAction action) {
        Device d = getById(id);
        if (d == null) {
            throw new NotFoundException("Device not found");
        }
        action.updateDevice(d);
        datastore.save(d);
        return d;
    }

    @Override
    public Device updateLocation(UUID id, Address location) {
        return updateDevice(id, d -> d.setLocation(location));
    }

    @Override
    public Device updateIntervals(UUID id, Intervals intervals) {
        return updateDevice(id, d -> d.setIntervals(intervals));
    }

    @Override
    public Device updateDisabled(UUID id, Disabled disabled) {
        return updateDevice(id, d -> d.setDisabled(disabled));
    }

    @Override
    public Device updateConfigHistory(UUID id, ConfigHistory configHistory) {
        return updateDevice(id, d -> d.setConfigHistory(configHistory));
    }

    @Override
    public Device updateSshConfig(UUID id, SshConfig sshConfig) {
        // Order inside the action: reject agent-managed devices, apply the config, test SSH, then
        // check uniqueness. A failure at any step prevents the save in updateDevice.
        return updateDevice(id, d -> {
            if (d.usesConnectionAgent()) {
                throw new CannotUpdateException("Cannot update SSH config for device using Connection Agent");
            }
            d.setSshConfig(sshConfig);
            deviceContactService.checkSshConnectivity(d);
            uniqueConnectionAddressChecker.ensureConnectionAddressAndPortUnique(d);
        });
    }

    @Override
    public Device updateDeviceGroup(UUID deviceId, UUID deviceGroupId) {
        // The group is resolved before the device is loaded; the saved device supplies the
        // connection address for the log entry.
        DeviceGroup group = deviceGroupService.getFromIdOrDefault(deviceGroupId);
        Device device = updateDevice(deviceId, d -> d.setDeviceGroup(group));
        logService.addLogEntry(MessageCode.DEVICE_MOVED_TO_DEVICE_GROUP, LogEntry.Severity.INFO,
                ImmutableMap.of("deviceGroupId", group.getId().toString(),
                        "deviceGroupName", group.getName(),
                        "deviceId", deviceId.toString(),
                        "connectionAddress", device.getConnectionAddress().toString()));
        return device;
    }

    @Override
    public Device updateTags(UUID id, Set<Tag> tags) {
        return updateDevice(id, d -> d.setTags(tags));
    }

    @Override
    public void moveDevicesToDeviceGroup(Set<UUID> deviceIds, DeviceGroup group) {
        // One multi-document update writes the group id straight into deviceGroup, without loading
        // or saving each device entity.
        datastore.find(Device.class)
                .filter(Filters.in("id", deviceIds))
                .update(new UpdateOptions().multi(true),
                        UpdateOperators.set("deviceGroup", group.getId()));
        // Each id is then reloaded one by one, only to log its connection address, so N ids cost N
        // extra queries.
        deviceIds.forEach(deviceId -> {
            Device device = getById(deviceId);
            logService.addLogEntry(MessageCode.DEVICE_MOVED_TO_DEVICE_GROUP, LogEntry.Severity.INFO,
                    ImmutableMap.of("deviceGroupId", group.getId().toString(),
                            "deviceGroupName", group.getName(),
                            "deviceId", deviceId.toString(),
                            "connectionAddress", device.getConnectionAddress().toString()));
        });
    }

    @Override
    public List<ConnectionAddress> updateConnectionAddresses(UUID deviceId, List<ConnectionAddress> connectionAddresses) {
        Device device = getById(deviceId);

        if (device.usesConnectionAgent()) {
            throw new CannotUpdateException("Cannot set backup connection addresses for device using Connection Agent");
        }

        if (CollectionUtils.isEmpty(connectionAddresses)) {
            throw new CannotUpdateException("List of addresses is empty");
        }
        // The first element becomes the primary address and the rest become backups. Example: [A,
        // B, C] gives primary A and backups [B, C]. The caller's list is modified and stored as
        // the backup list.
        ConnectionAddress primary = connectionAddresses.get(0);
        device.setConnectionAddress(primary);

        // remove drops the first element equal to primary, which is the one at index 0.
        connectionAddresses.remove(primary);
        device.setBackupConnectionAddresses(connectionAddresses);

        uniqueConnectionAddressChecker.ensureConnectionAddressAndPortUnique(device);
        datastore.save(device);

        // Called after the save so the device starts again from its primary address.
        connectionAddressService.jumpToFirstAddress(device);

        // Only the backup list is returned, not the new primary.
        return device.getBackupConnectionAddresses();
    }

    @Override
    public List<Note> getNotesForDevice(UUID id) {
        // Newest notes come first.
        return datastore.find(Note.class)
                .filter(eq("device", id))
                .iterator(new FindOptions().sort(Sort.descending("createdAt")))
                .toList();
    }

    @Override
    public Note createNote(UUID deviceId, NoteCreateRequest dto) {
        User currentUser = userService.getCurrentUser();
        Device device = getById(deviceId);
        if (device == null) {
            throw new NotFoundException("Device does not exist");
        }
        // The note records the current user as its author. A validation failure stops it before
        // save.
        Note note = new Note(currentUser, device, dto.getContent());

        validationService.validate(note);
        datastore.save(note);
        return note;
    }

    @Override
    public List<Contact> getContactsDevice(UUID id) {
        // Newest contacts come first.
        return datastore.find(Contact.class)
                .filter(eq("device", id))
                .iterator(new FindOptions().sort(Sort.descending("createdAt")))
                .toList();
    }

    @Override
    public Contact createContact(UUID deviceId, ContactCreateRequest dto) {
        User currentUser = userService.getCurrentUser();
        Device device = getById(deviceId);
        Contact contact = new Contact(currentUser, device, dto.getFullName(), dto.getEmail(), dto.getPhoneNumber(), dto.getNote());

        // Validated before save, so an invalid contact is never persisted.
        validationService.validate(contact);
        datastore.save(contact);
        return contact;
    }

    @Override
    public void deleteNote(UUID deviceId, UUID noteId) {
        // Filtering on both ids means a note id that belongs to another device is treated as not
        // found, not deleted.
        Note note = datastore.find(Note.class).filter(eq("id", noteId), eq("device", deviceId)).first();
        if (note == null) {
            throw new EntityNotFoundException("Device or note does not exist");
        }
        datastore.delete(note);
    }

    @Override
    public void deleteContact(UUID deviceId, UUID contactId) {
        Contact contact = datastore.find(Contact.class).filter(eq("id", contactId), eq("device", deviceId)).first();
        if (contact == null) {
            throw new EntityNotFoundException("Device or contact does not exist");
        }
        datastore.delete(contact);
    }

    @Override
    public Contact updateContact(UUID deviceId, UUID contactId, ContactCreateRequest dto) {
        // A missing contact here raises the JAX-RS NotFoundException, while deleteContact raises
        // EntityNotFoundException.
        Contact contact = datastore.find(Contact.class).filter(eq("id", contactId), eq("device", deviceId)).first();
        if (contact == null) {
            throw new NotFoundException("Device or contact does not exist");
        }
        contact.setEmail(dto.getEmail());
        contact.setFullName(dto.getFullName());
        contact.setPhoneNumber(dto.getPhoneNumber());
        contact.setNote(dto.getNote());
        datastore.save(contact);
        return contact;
    }

    @Override
    public Latest getLatestForDevice(UUID deviceId) {
        // Each device is expected to have one Latest record, created together with the device in
        // create.
        Latest latest = datastore.find(Latest.class).filter(eq("device", deviceId)).first();
        if (latest == null) {
            throw new NotFoundException("Latest does not exist");
        }
        return latest;
    }

    @Override
    public void delete(UUID id, boolean requestedByAgent) {
        Device d = getById(id);
        if (d == null) {
            throw new EntityNotFoundException("Device does not exists");
        }
        // Address and fqdn are read before deletion because the log entry is written after the
        // device is gone.
        ConnectionAddress connectionAddress = d.getConnectionAddress();
        String fqdn = d.getFqdn();
        // When the agent itself asked for the deletion, it is neither told to disconnect nor are
        // its tunnel sessions killed.
        if (!requestedByAgent) {
            tellConnectionAgentDeviceToDisconnect(d);
            Set<Integer> assignedTunnels = getAssignedTunnelPorts(d);
            connectionAgentService.killSessionsWithTunnelPorts(assignedTunnels);
        }
        // Every entity class directly implementing HasDeviceReference has all its documents for
        // this device removed, before the device itself is deleted.
        getImplementationsOfHasDeviceReference().forEach(c -> datastore.find(c).filter(eq("device", d)).delete(new DeleteOptions().multi(true)));
        datastore.delete(d);
        // Deletes Rrd documents whose path starts with a slash followed by this device id.
        datastore.find(Rrd.class).filter(Filters.regex("path").pattern("^/" + id)).delete(new DeleteOptions().multi(true));

        logService.addLogEntry(MessageCode.DEVICE_DELETED, LogEntry.Severity.WARN,
                ImmutableMap.of("deviceId", id.toString(),
                        "connectionAddress", connectionAddress.toString(),
                        "fqdn", fqdn));
    }

    private void tellConnectionAgentDeviceToDisconnect(Device d) {
        // Only devices with a remote configuration have a Connection Agent to notify.
        if (d.getRemoteConfig() == null) {
            return;
        }
        deviceContactService.tellConnectionAgentToDisconnect(d);
    }

    @SuppressWarnings("WeakerAccess")
    public Set<Integer> getAssignedTunnelPorts(Device d) {
        // Gives the main and dv tunnel ports as a set, so equal ports give one element. A device
        // without a remote config gives an empty set.
        return Optional.ofNullable(d.getRemoteConfig()).<Set<Integer>>map(rc -> Sets.newHashSet(rc.getMainTunnelPort(), rc.getDvTunnelPort())).orElseGet(Collections::emptySet);
    }

    private Set<Class<? extends HasDeviceReference>> getImplementationsOfHasDeviceReference() {
        // The package of HasDeviceReference is scanned again on every call.
        Reflections reflections = new Reflections(HasDeviceReference.class.getPackage().getName());
        // getSubTypesOf also returns indirect subtypes. The filter keeps only types that list
        // HasDeviceReference among their own declared interfaces, so a subclass of an implementing
        // class is not returned separately.
        return reflections.getSubTypesOf(HasDeviceReference.class).stream()
                .filter(c -> Arrays.asList(c.getInterfaces()).contains(HasDeviceReference.class))
                .collect(Collectors.toSet());
    }

    /**
     * The device is marked for deletion and saved; the delete task does the actual work. The
     * log entry is written only when the task was queued, and false means a task was already
     * queued.
     */
    @Override
    public boolean requestDeletionOfDevice(UUID id, boolean requestedByAgent) {
        Device d = getById(id);
        if (d == null) {
            throw new EntityNotFoundException("Device does not exists");
        }

        // The flag is saved before the task is queued, and it stays set even when a task was
        // already queued.
        d.setForDeletion(true);
        datastore.save(d);
        boolean queued = deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createDeleteDeviceTask(id, requestedByAgent));
        if (queued) {
            logService.addLogEntry(MessageCode.DEVICE_DELETION_REQUESTED, LogEntry.Severity.WARN,
                    ImmutableMap.of("deviceId", d.getId().toString(),
                            "connectionAddress", d.getConnectionAddress().toString(),
                            "fqdn", d.getFqdn()));
        }
        return queued;
    }

    @Override
    public Collection<Device> getDevicesForDeletion() {
        // Lists devices flagged by requestDeletionOfDevice that have not been deleted yet.
        return datastore.find(Device.class)
                .filter(eq("forDeletion", true))
                .iterator().toList();
    }

    @Override
    public void deleteOldConfigs() {
        // Maps each device to the cutoff before which its configs are deleted. Devices without a
        // retention setting are not in the map.
        Map<UUID, Instant> devices = getDevicesToDeleteConfigsFor();
        devices.forEach((deviceId, oldestToKeep) -> {
            long deletedCount = configService.deleteCreatedBeforeForDevice(oldestToKeep, deviceId);
            // Logged only when configs were actually removed, so repeated runs that delete nothing
            // stay silent.
            if (deletedCount > 0) {
                logger.info("Deleted configs older than {} for device {}", oldestToKeep.toString(), deviceId.toString());
                logService.addLogEntry(MessageCode.DEVICE_CONFIGS_DELETED, LogEntry.Severity.INFO,
                        ImmutableMap.of("deviceId", deviceId.toString(), "before", oldestToKeep.toString()));
            }
        });
    }

    @Override
    public DeviceRebootCreateResponse requestRebootOfDevices(DeviceRebootCreateRequest dto) {
        User createdBy = userService.getCurrentUser();
        DeviceRebootRequest request = new DeviceRebootRequest(createdBy);
        // Ids with no matching device are left out of both the accepted and the rejected maps.
        List<Device> devices = datastore.find(Device.class)
                .filter(in("id", dto.getDeviceIds()))
                .iterator().toList();

        // Both maps go from device id to the reboot id. A rejected reboot is still saved, with
        // status DEVICE_NOT_REACHABLE.
        Map<UUID, UUID> accepted = new HashMap<>();
        Map<UUID, UUID> rejected = new HashMap<>();

        for (Device device : devices) {
            DeviceReboot reboot = new DeviceReboot(createdBy, device, request);
            boolean queued = queueAndPersistReboot(reboot);
            if (queued) {
                accepted.put(device.getId(), reboot.getId());
            } else {
                rejected.put(device.getId(), reboot.getId());
            }
        }

        return new DeviceRebootCreateResponse(request.getId(), accepted, rejected);
    }

    @Override
    public DeviceRebootRequest startRebootFromScheduledAction(ScheduledAction scheduledAction) {
        User createdBy = scheduledAction.getCreatedBy();
        @NonNull Device device = scheduledAction.getDevice();
        // The result of queueing is ignored; the outcome is recorded in the saved reboot's status
        // instead.
        DeviceRebootRequest request = new DeviceRebootRequest(createdBy);
        DeviceReboot reboot = new DeviceReboot(createdBy, device, request);
        queueAndPersistReboot(reboot);
        return request;
    }

    /**
     * The reboot is saved in both cases. When the task could not be queued, it is first marked
     * finished as DEVICE_NOT_REACHABLE.
     */
    private boolean queueAndPersistReboot(DeviceReboot reboot) {
        boolean queued = deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createRebootDeviceTask(reboot));
        if (!queued) {
            reboot.markFinishedWithStatus(DeviceReboot.DeviceRebootStatus.DEVICE_NOT_REACHABLE);
            logger.warn("Reboot of device {} has been rejected. Couldn't establish connection or there's an update running on the device.",
                    reboot.getDevice().getId());
        }
        datastore.save(reboot);
        return queued;
    }

    @Override
    public DeviceReboot getDeviceReboot(UUID rebootId) {
        // Returns null when no reboot has this id.
        return datastore.find(DeviceReboot.class).filter(eq("id", rebootId)).first();
    }

    @Override
    public CarpStatusDTO getCarpStatus(UUID deviceId) {
        // Builds one status entry for each CARP virtual IP in the device's latest rich config.
        return createCarpStatusDTO(deviceId, getCarpVirtualIps(deviceId));
    }

    @Override
    public boolean runCarpSync(UUID deviceId) {
        return deviceContactService.runCarpSync(deviceId);
    }

    @Override
    public CarpBackupServicesDTO getCarpBackupServices(UUID deviceId) {
        try {
            // Any failure, whether fetching or parsing, gives an empty list of services instead of
            // an error.
            return objectMapper.readValue(deviceContactService.getCarpBackupServices(deviceId), CarpBackupServicesDTO.class);
        } catch (Exception e) {
            return new CarpBackupServicesDTO(new ArrayList<>());
        }
    }

    private Collection<VirtualIp> getCarpVirtualIps(UUID deviceId) {
        // The mode is compared case-insensitively with carp.
        Collection<VirtualIp> virtualIps = configService.getLatestRichConfigForDevice(deviceId).getVirtualIps();
        return virtualIps.stream()
                .filter(vIp -> "carp".equalsIgnoreCase(vIp.getMode()))
                .collect(Collectors.toList());
    }

    private CarpStatusDTO createCarpStatusDTO(UUID deviceId, Collection<VirtualIp> carpVirtualIps) {
        Device device = datastore.find(Device.class).filter(eq("id", deviceId)).first();
        Map<String, String> statusMap = getCarpStatusMap(deviceId, carpVirtualIps);

        return new CarpStatusDTO(carpVirtualIps.stream()
                .map((iface) -> new CarpStatusDTO.CarpStatus(iface.getInterface(), iface.getVhid(),
                        iface.getSubnet(), getCarpStatusForInterface(device, iface, statusMap)))
                .collect(Collectors.toList()));
    }

    private Map<String, String> getCarpStatusMap(UUID deviceId, Collection<VirtualIp> carpVirtualIps) {
        // When the device has no CARP virtual IPs, it is not contacted at all.
        if (carpVirtualIps.isEmpty()) {
            return new HashMap<>();
        }
        try {
            // The reply is parsed as a JSON map from interface id to status name. Only parse
            // errors give an empty map, which makes every interface UNKNOWN; other exceptions from
            // the call propagate.
            return objectMapper.readValue(deviceContactService.getCarpStatus(deviceId, carpVirtualIps), new TypeReference<HashMap<String, String>>() {});
        } catch (JsonProcessingException e) {
            return new HashMap<>();
        }
    }

    /**
     * pfSense devices are looked up by the virtual IP's uniqid, other systems by its interface. A
     * missing key gives UNKNOWN, a key with a null value gives DISABLED, and a name matching no
     * Status constant makes valueOf throw, which is caught and leaves UNKNOWN.
     */
    private CarpStatusDTO.Status getCarpStatusForInterface(Device device, VirtualIp iface, Map<String, String> statusMap) {
        CarpStatusDTO.Status carpStatus = CarpStatusDTO.Status.UNKNOWN;
        try {
            String ifaceId = Device.DeviceOs.pfSense.equals(device.getOs()) ? iface.getUniqid() : iface.getIf();
            String status = statusMap.getOrDefault(ifaceId, CarpStatusDTO.Status.UNKNOWN.toString());
            carpStatus = CarpStatusDTO.Status.valueOf(status != null ? status : CarpStatusDTO.Status.DISABLED.toString());
        } catch (IllegalArgumentException | NullPointerException ignored) {
        }
        return carpStatus;
    }

    private Map<UUID, Instant> getDevicesToDeleteConfigsFor() {
        // Only CLEAR mode carries a retention period, so the global default is null under any
        // other mode.
        Integer defaultKeepForDays = getKeepConfigsForDays(settingsService.getLatest().getConfigHistory());
        Map<UUID, Instant> deviceIdToInstant = new HashMap<>();
        datastore.find(Device.class)
                .filter(Filters.regex("configHistory.mode").pattern(ConfigHistory.ConfigHistoryMode.KEEP.toString()).not())
                .forEach(device -> {
                    Integer deviceKeepForDays = getKeepConfigsForDays(device.getConfigHistory());
                    // A device's own CLEAR setting wins; otherwise the global one applies.
                    // Example: global 30 and device 7 gives 7, global 30 and no device setting
                    // gives 30, and neither gives no entry.
                    boolean deleteOldConfigsForThisDevice = deviceKeepForDays != null || defaultKeepForDays != null;
                    if (deleteOldConfigsForThisDevice) {
                        Integer notOlderThanDays = deviceKeepForDays != null ? deviceKeepForDays : defaultKeepForDays;
                        Instant oldestToKeep = getTimeOfCreationOfTheOldestConfigToKeep(notOlderThanDays, device.getId());
                        deviceIdToInstant.put(device.getId(), oldestToKeep);
                    }
                });
        return deviceIdToInstant;
    }

    private Instant getTimeOfCreationOfTheOldestConfigToKeep(Integer notOlderThanDays, UUID deviceId) {
        // The cutoff is moved back to the latest config's creation time when that config is older.
        // Example: keep 30 days, latest config 45 days old, cutoff becomes 45 days ago. The newest
        // config is then never before the cutoff, so it is kept.
        Instant oldestToKeep = Instant.now().minus(notOlderThanDays, ChronoUnit.DAYS);
        Config latestForDevice = configService.getLatestForDevice(deviceId);
        if (latestForDevice == null) {
            return oldestToKeep;
        }
        Instant latestCreatedAt = latestForDevice.getCreatedAt();
        return latestCreatedAt.isBefore(oldestToKeep) ? latestCreatedAt : oldestToKeep;
    }

    private Integer getKeepConfigsForDays(ConfigHistory configHistory) {
        // Returns keepForDays only in CLEAR mode, and that value may itself be null; a null
        // history or any other mode gives null.
        return configHistory != null && configHistory.getMode().equals(ConfigHistory.ConfigHistoryMode.CLEAR) ?
                configHistory.getKeepForDays() : null;
    }

    @FunctionalInterface
    private interface UpdateDeviceAction {
        void updateDevice(Device d);
    }
}
