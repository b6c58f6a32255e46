/*
 * Declares the device operations other services and callers rely on: creating devices, looking
 * them up one at a time or by id list, and making partial updates that each take a device id and
 * return the changed Device. It also covers per-device notes and contacts, deletion, group and tag
 * membership, connection addresses, reboots and CARP queries. Its five getDevicesWhichNeed methods
 * return only ids, which suits passing them on to task creation.
 */
package com.selleza.services;

import com.selleza.services.dto.CarpBackupServicesDTO;
import com.selleza.services.dto.CarpStatusDTO;
import com.selleza.services.dto.ContactCreateRequest;
import com.selleza.services.dto.DeviceCreateDto;
import com.selleza.services.dto.DeviceRebootCreateRequest;
import com.selleza.services.dto.DeviceRebootCreateResponse;
import com.selleza.services.dto.DeviceUpdateDto;
import com.selleza.services.dto.NoteCreateRequest;
import com.selleza.storage.entities.Address;
import com.selleza.storage.entities.ConfigHistory;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Contact;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.DeviceRebootRequest;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.Note;
import com.selleza.storage.entities.RemoteConfiguration;
import com.selleza.storage.entities.ScheduledAction;
import com.selleza.storage.entities.SshConfig;
import com.selleza.storage.entities.Tag;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface DeviceService {
    Device create(DeviceCreateDto deviceCreateDto);
    /**
     * Overload of the one-argument create that also receives a RemoteConfiguration, an OS version
     * string and the plain configuration text.
     */
    Device create(DeviceCreateDto deviceCreateDto, RemoteConfiguration remoteConfiguration, String osVersion, String plainConfig);
    List<Device> getAll();
    Device getById(UUID deviceId);
    List<Device> getByIds(List<UUID> deviceIds);
    Collection<UUID> getDevicesWhichNeedConfigCheck();
    Collection<UUID> getDevicesWhichNeedUpdatesCheck();
    Collection<UUID> getDevicesWhichNeedRrdUpdate();
    Collection<UUID> getDevicesWhichNeedStatusCheck();
    Collection<UUID> getDevicesWhichNeedPerformanceCheck();
    Device fullUpdate(DeviceUpdateDto deviceUpdateDto);
    boolean anyDeviceWithoutSshConfigExists();
    Device updateLocation(UUID deviceId, Address address);
    Device updateIntervals(UUID deviceId, Intervals intervals);
    Device updateDisabled(UUID deviceId, Disabled disabled);
    Device updateConfigHistory(UUID deviceId, ConfigHistory configHistory);
    Device updateSshConfig(UUID deviceId, SshConfig sshConfig);
    List<Note> getNotesForDevice(UUID deviceId);
    Note createNote(UUID deviceId, NoteCreateRequest noteCreateRequest);
    List<Contact> getContactsDevice(UUID deviceId);
    Contact createContact(UUID deviceId, ContactCreateRequest contactCreateRequest);
    void deleteNote(UUID deviceId, UUID noteId);
    void deleteContact(UUID deviceId, UUID contactId);
    Contact updateContact(UUID deviceId, UUID contactId, ContactCreateRequest contactCreateRequest);
    Latest getLatestForDevice(UUID deviceId);
    /**
     * Both deletion methods take requestedByAgent. Only requestDeletionOfDevice reports an
     * outcome, as a boolean.
     */
    void delete(UUID deviceId, boolean requestedByAgent);
    boolean requestDeletionOfDevice(UUID deviceId, boolean requestedByAgent);
    Collection<Device> getDevicesForDeletion();
    Device updateDeviceGroup(UUID deviceId, UUID newDeviceGroupId);
    /**
     * Takes a DeviceGroup entity and a set of ids and returns nothing. updateDeviceGroup instead
     * takes the new group's id and returns the one updated Device.
     */
    void moveDevicesToDeviceGroup(Set<UUID> deviceIds, DeviceGroup newDeviceGroup);
    Device updateTags(UUID deviceId, Set<Tag> tags);
    /**
     * Unlike the other update methods, it returns the resulting address list rather than the
     * Device.
     */
    List<ConnectionAddress> updateConnectionAddresses(UUID deviceId, List<ConnectionAddress> connectionAddresses);
    void deleteOldConfigs();
    DeviceRebootCreateResponse requestRebootOfDevices(DeviceRebootCreateRequest deviceRebootCreateRequest);
    /**
     * Returns the DeviceRebootRequest it created, while the bulk request path returns a
     * DeviceRebootCreateResponse.
     */
    DeviceRebootRequest startRebootFromScheduledAction(ScheduledAction scheduledAction);
    DeviceReboot getDeviceReboot(UUID deviceId);
    CarpStatusDTO getCarpStatus(UUID deviceId);
    boolean runCarpSync(UUID deviceId);
    CarpBackupServicesDTO getCarpBackupServices(UUID deviceId);
}
