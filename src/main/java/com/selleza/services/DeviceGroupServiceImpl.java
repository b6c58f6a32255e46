/*
 * Checks and enforces which device groups a user may reach, and manages the groups themselves:
 * create, rename, delete, and assigning users and devices to a group. A user either can access all
 * device groups or is limited to the set from getLimitedToDeviceGroups. The static helpers turn
 * that set into checks that throw, or into filters added to Morphia queries that other services
 * build. Create and rename keep names unique, ignoring case, by matching an anchored, quoted
 * regex. Delete refuses the group named ALL and any group that still has devices, then deactivates
 * the group's tokens and detaches its users before removing it. Create, rename and delete each
 * write an entry through LogService after the datastore write.
 */
package com.selleza.services;

import com.selleza.exceptions.CannotCreateException;
import com.selleza.exceptions.CannotDeleteException;
import com.selleza.exceptions.CannotUpdateException;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.services.dto.AllowedDevices;
import com.selleza.services.dto.DeviceGroupCreateRequest;
import com.selleza.services.dto.DeviceGroupUpdateRequest;
import com.selleza.storage.entities.ConnectionAgentToken;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.HasDeviceReference;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.User;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import dev.morphia.Datastore;
import dev.morphia.UpdateOptions;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.ForbiddenException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.bson.BsonBinary;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static dev.morphia.query.filters.Filters.eq;
import static dev.morphia.query.filters.Filters.in;
import static dev.morphia.query.filters.Filters.ne;
import static dev.morphia.query.filters.Filters.nin;
import static dev.morphia.query.filters.Filters.regex;
import static dev.morphia.query.updates.UpdateOperators.set;

public class DeviceGroupServiceImpl implements DeviceGroupService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceGroupServiceImpl.class);
    private final Datastore datastore;
    private final UserService userService;
    private final DeviceService deviceService;
    private final LogService logService;

    @Inject
    public DeviceGroupServiceImpl(Datastore datastore, UserService userService, DeviceService deviceService, LogService logService) {
        this.datastore = datastore;
        this.userService = userService;
        this.deviceService = deviceService;
        this.logService = logService;
    }

    /**
     * The checks short-circuit in order, so the user is not read at all when ids is empty or null.
     * For example, a user limited to {A, B} passes for ids {A} and fails for {A, C}, because C is
     * missing from the user's id set.
     */
    public static boolean canUserAccessAllSpecifiedDeviceGroups(User user, Collection<UUID> ids) {
        return CollectionUtils.isEmpty(ids) // Return true if ids is not specified.
                || user.canAccessAllDeviceGroups() // Return true if user can access all devices
                || user // Or return true if user can 
                        .getLimitedToDeviceGroups()
                        .stream()
                        .map(DeviceGroup::getId)
                        .collect(Collectors.toSet()) // ...access all specified
                        .containsAll(ids); // ...device groups
    }

    /**
     * The warning lists only the requested ids that fall outside the user's limited set.
     * CollectionUtils.removeAll builds that difference as a new collection. The
     * AuthorizationException then stops the caller.
     */
    public static void ensureCurrentUserNotReachingNotAllowedDeviceGroups(User currentUser, Set<UUID> requestedDeviceGroups) {
        if (!canUserAccessAllSpecifiedDeviceGroups(currentUser, requestedDeviceGroups)) {
            logger.warn("User {} trying to access device groups {}, which the user is not allowed to.", currentUser.getId(), CollectionUtils.removeAll(requestedDeviceGroups, currentUser
                    .getLimitedToDeviceGroups()
                    .stream()
                    .map(DeviceGroup::getId)
                    .collect(Collectors.toSet())));
            throw new AuthorizationException("Not authorized to use all the requested device groups");
        }
    }

    /**
     * An empty request falls back to the user's own group ids. A user with no groups gets an empty
     * in-filter, which matches nothing. Requested ids are applied as given, with no check against
     * the user's limits here; ensureCurrentUserNotReachingNotAllowedDeviceGroups performs that
     * check.
     */
    public static void addFilterToQueryToLimitDeviceGroupsIds(Query<DeviceGroup> query, User currentUser, Set<UUID> requestedDeviceGroups) {
        if (CollectionUtils.isEmpty(requestedDeviceGroups)) {
            query.filter(in("id", currentUser.getLimitedToDeviceGroups().stream().map(DeviceGroup::getId).collect(Collectors.toSet())));
        } else {
            query.filter(in("id", requestedDeviceGroups));
        }
    }

    /**
     * When no groups are requested, the filter compares the field with the DeviceGroup entities
     * themselves rather than their ids, so the field is expected to hold group references. The
     * literal field name id is refused before any filter is added.
     */
    public static void addFilterToQueryToLimitDeviceGroups(Query<?> query, String field, User currentUser, Set<UUID> requestedDeviceGroups) {
        if ("id".equals(field)) {
            throw new IllegalArgumentException("This method can't filter using IDs");
        }
        if (CollectionUtils.isEmpty(requestedDeviceGroups)) {
            query.filter(in(field, currentUser.getLimitedToDeviceGroups()));
        } else {
            query.filter(in(field, requestedDeviceGroups));
        }
    }

    /**
     * The warning goes to the logger the caller passes in, not to this class's logger. Unlike the
     * other checks here, failure is a JAX-RS ForbiddenException.
     */
    public static void ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(UserService userService, String featureName, Logger logger) {

        User currentUser = userService.getCurrentUser();
        if (!currentUser.canAccessAllDeviceGroups()) {
            logger.warn("User {} trying to access feature [{}], which the user is not allowed to, "
                    + "because the user is not allowed to access ALL device group.",
                    currentUser.getId(),
                    featureName);
            throw new ForbiddenException("Not assigned ALL device group");
        }
    }

    /**
     * Unrestricted users' queries are left untouched. For a limited user, a filter is added unless
     * the query already narrows the field to devices the user may see. A limited user with no
     * devices gets an empty in-filter, which matches nothing.
     */
    @Override
    public void addFilterToQueryToLimitDevicesOfCurrentUser(Query<? extends HasDeviceReference> query, String field) {
        AllowedDevices allowedDevices = getAllDevicesCurrentUserIsLimitedTo();

        if (allowedDevices.cannotAccessAll() && !queryHasValidDevicesSpecified(query, field, allowedDevices.getDevices())) {
            query.filter(in(field, allowedDevices.getDevices()));
        }
    }

    // The following method determines, if the query already filtered devices to those the user is allowed to access. If so, we don't have to add an additional filter
    private boolean queryHasValidDevicesSpecified(Query<?> query, String field, Collection<Device> allowedDevices) {
        Object device = query.toDocument().get(field);
        
        if (device == null) {
            return false;
        }

        // If filtered on a single device, just check if the device is one of the allowed ones
        if (device instanceof BsonBinary) {
            // The match only works if the query encoded its UUID in the same binary form that new
            // BsonBinary(UUID) produces.
            return getAllowedBinaries(allowedDevices).contains(device);
        } else if (device instanceof Document) {
            // Else check if all devices in in array are in allowed devices
            List<?> in = ((Document) device).get("$in", List.class);
            // A missing or empty $in list returns false, so the caller adds its own filter; an
            // empty $in matches nothing in any case.
            if (in != null && !in.isEmpty()) {
                return getAllowedBinaries(allowedDevices).containsAll(in);
            }
        }
        return false;
    }

    private Set<BsonBinary> getAllowedBinaries(Collection<Device> allowedDevices) {
        // Devices from getAllDevicesCurrentUserIsLimitedTo carry only their id, and that is all
        // this needs. Collecting into a set keeps the contains and containsAll checks cheap.
        return allowedDevices.stream().map(d -> new BsonBinary(d.getId())).collect(Collectors.toSet());
    }

    // Regex matching exactly the given name, with regex metacharacters taken literally
    private static String exactNamePattern(String name) {
        // Example: the name a.b becomes ^\Qa.b\E$, which matches a.b but not axb. With the
        // case-insensitive flag used by callers it also matches A.B.
        return name == null ? null : "^" + Pattern.quote(name) + "$";
    }

    @Override
    public DeviceGroup getFromIdOrDefault(UUID deviceGroupId) {
        DeviceGroup deviceGroup;

        if (deviceGroupId == null) {
            deviceGroup = getDefaultGroup();
        } else {
            deviceGroup = datastore
                    .find(DeviceGroup.class)
                    .filter(eq("id", deviceGroupId))
                    .first();

            if (deviceGroup == null) {
                throw new EntityNotFoundException("Cannot find device group with ID [" + deviceGroupId + "]");
            }
        }

        User currentUser = userService.getCurrentUser();
        if (!currentUser.canAccessAllDeviceGroups() && !currentUser.getLimitedToDeviceGroups().contains(deviceGroup)) {
            throw new AuthorizationException("User not allowed to access device group ID [" + deviceGroupId + "]");
        }
        return deviceGroup;
    }

    @Override
    public boolean canCurrentUserAccessAllSpecifiedDeviceGroups(UUID... id) {
        // Called with no arguments, the list is empty and the result is true.
        return canCurrentUserAccessAllSpecifiedDeviceGroups(Arrays.asList(id));
    }

    @Override
    public boolean canCurrentUserAccessAllSpecifiedDeviceGroups(Collection<UUID> ids) {
        User currentUser = userService.getCurrentUser();
        return canUserAccessAllSpecifiedDeviceGroups(currentUser, ids);
    }

    /**
     * Checks run in order: unique name, then an existing parent, then a default parent. Each
     * failure is logged at info and thrown as CannotCreateException before anything is saved. No
     * access check on the current user is made here.
     */
    @Override
    public DeviceGroup create(DeviceGroupCreateRequest dto) {
        // Ensure DeviceGroup's name is unique
        DeviceGroup deviceGroup = datastore
                .find(DeviceGroup.class)
                .filter(regex("name").pattern(exactNamePattern(dto.getName())).caseInsensitive()).first();

        // Any match in any case blocks creation: an existing Office stops a new OFFICE.
        if (deviceGroup != null) {
            String message = "Cannot create device group with name " + dto.getName() + ", the group with such name already exists.";
            logger.info(message);
            throw new CannotCreateException(message);
        }

        // Ensure parent group exists and it's default group
        DeviceGroup parentGroup = datastore
                .find(DeviceGroup.class)
                .filter(eq("id", dto.getParent()))
                .first();
        if (parentGroup == null) {
            String message = "Cannot create device group, parent group " + dto.getParent() + " does not exist.";
            logger.info(message);
            throw new CannotCreateException(message);
        }

        // Only the default group may be a parent, so every group made here sits directly under it.
        if (!parentGroup.isDefault()) {
            String message = "Cannot create device group, parent group " + dto.getParent() + " is not the default ALL group.";
            logger.info(message);
            throw new CannotCreateException(message);
        }

        DeviceGroup newGroup = new DeviceGroup(dto.getName(), parentGroup);

        datastore.save(newGroup);

        logger.info("New device group [ID: {}, name{} ] created (parent group set to [{}]).", newGroup.getId(), newGroup.getName(), parentGroup.getId());
        // The log entry is written only after save returns, so a failed save leaves no entry.
        logService.addLogEntry(MessageCode.DEVICE_GROUP_CREATED, LogEntry.Severity.INFO,
                ImmutableMap.of("deviceGroupId", newGroup.getId().toString(),
                        "deviceGroupName", newGroup.getName(),
                        "parentDeviceGroupId", parentGroup.getId().toString()));

        return newGroup;
    }

    /**
     * Order matters: the group's tokens are deactivated and its users detached before the document
     * is deleted. If either step throws, the group itself is still stored. The default group is
     * recognised here by the name ALL.
     */
    @Override
    public void delete(UUID deviceGroupId) {
        DeviceGroup deviceGroup = datastore
                .find(DeviceGroup.class)
                .filter(eq("id", deviceGroupId)).first();

        // 1. Ensure device group exists
        if (deviceGroup == null) {
            throw new EntityNotFoundException("Device group does not exist.");
        }

        // 2. Ensure it's not a default device group
        if ("ALL".equals(deviceGroup.getName())) {
            throw new CannotDeleteException("Cannot delete default ALL device group.");
        }

        // 3. Ensure no devices are assigned to the group
        long devicesInGroup = datastore.find(Device.class).filter(eq("deviceGroup", deviceGroupId)).count();
        // A single device is enough to block deletion; devices must be moved elsewhere first, for
        // example with moveDevices.
        if (devicesInGroup > 0) {
            throw new CannotDeleteException("Device group still has some devices assigned.");
        }

        // 4. Deactivate all connection agent tokens for the DeviceGroup
        deactivateAllConnectionAgentTokensForTheGroup(deviceGroup);

        // 5. Delete device group from all users
        userService.removeAllUsersFromDeviceGroup(deviceGroup);

        datastore.delete(deviceGroup);

        logService.addLogEntry(MessageCode.DEVICE_GROUP_DELETED, LogEntry.Severity.INFO,
                ImmutableMap.of("deviceGroupId", deviceGroup.getId().toString(),
                        "deviceGroupName", deviceGroup.getName()));
    }

    /**
     * multi(true) updates every matching token, not just the first one. Tokens that are already
     * deactivated do not match the filter and are left as they are.
     */
    private void deactivateAllConnectionAgentTokensForTheGroup(DeviceGroup deviceGroup) {
        datastore.find(ConnectionAgentToken.class)
                .filter(eq("deviceGroup", deviceGroup), eq("deactivated", false))
                .update(new UpdateOptions().multi(true), set("deactivated", true));
    }

    /**
     * The default group and missing groups are refused first; then the new name is checked for
     * uniqueness among the other groups.
     */
    @Override
    public DeviceGroup update(DeviceGroupUpdateRequest request) {
        DeviceGroup deviceGroup = datastore.find(DeviceGroup.class)
                .filter(eq("id", request.getId())).first();

        // 1. Ensure device group exists
        if (deviceGroup == null) {
            throw new EntityNotFoundException("Device group does not exist.");
        }

        // 2. Ensure it's not a default device group
        if ("ALL".equals(deviceGroup.getName())) {
            throw new CannotUpdateException("Cannot rename default ALL device group.");
        }

        // Ensure DeviceGroup's name is unique
        DeviceGroup existingGroup = datastore
                .find(DeviceGroup.class)
                .filter(ne("id", deviceGroup.getId()), regex("name").pattern(exactNamePattern(request.getName())).caseInsensitive()).first();

        // The ne filter leaves the group itself out of the uniqueness check. Renaming Office to
        // OFFICE is therefore allowed, while taking a name that another group holds in any case is
        // not.
        if (existingGroup != null) {
            String message = "Cannot update device group to name " + request.getName() + ", the group with such name already exists.";
            logger.info(message);
            throw new CannotUpdateException(message);
        }

        // The old name is kept before setName so the log entry can record both names.
        String oldName = deviceGroup.getName();
        deviceGroup.setName(request.getName());
        datastore.save(deviceGroup);

        logService.addLogEntry(MessageCode.DEVICE_GROUP_RENAMED, LogEntry.Severity.INFO,
                ImmutableMap.of("deviceGroupId", deviceGroup.getId().toString(),
                        "deviceGroupName", deviceGroup.getName(),
                        "oldDeviceGroupName", oldName));

        return deviceGroup;
    }

    @Override
    public DeviceGroup getById(UUID id) {
        return datastore.find(DeviceGroup.class)
                .filter(eq("id", id)).first();
    }

    @Override
    public List<DeviceGroup> getAll() {
        User currentUser = userService.getCurrentUser();
        return getAllForUser(currentUser);
    }

    /**
     * Unrestricted users get every group. Limited users go through the empty-request path, so they
     * see exactly their own groups, or nothing if they have none.
     */
    @Override
    public List<DeviceGroup> getAllForUser(User currentUser) {
        Query<DeviceGroup> query = datastore.find(DeviceGroup.class);

        // Filter limited accesses....
        if (!currentUser.canAccessAllDeviceGroups()) {
            addFilterToQueryToLimitDeviceGroupsIds(query, currentUser, Collections.emptySet());
        }

        return query
                .iterator()
                .toList();
    }

    @Override
    public boolean canCurrentUserAccessAllSpecifiedDevices(Collection<UUID> ids) {
        User currentUser = userService.getCurrentUser();
        return canUserAccessAllSpecifiedDevices(currentUser, ids);
    }

    /**
     * After the quick exits, one count query finds devices among ids whose group is outside the
     * user's limits. Example: ids {d1, d2} where only d2 belongs to a group the user lacks gives
     * count 1, so the result is false. Ids that match no device are not counted at all.
     */
    @Override
    public boolean canUserAccessAllSpecifiedDevices(User currentUser, Collection<UUID> ids) {
        if (currentUser == null) {
            throw new IllegalArgumentException("User must be specified");
        }

        if (CollectionUtils.isEmpty(ids)) { // Return true if ids is not specified.
            return true;
        }

        if (currentUser.canAccessAllDeviceGroups()) { // Return true if user can access all devices
            return true;
        }

        // Or return true if user can access all specified devices. So, find if there are any devices,
        // which are from a devicegroup, to which user is not allowed to access.
        return datastore
                .find(Device.class)
                .filter(in("id", ids), nin("deviceGroup", currentUser.getLimitedToDeviceGroups()))
                .count() == 0;
    }

    @Override
    public AllowedDevices getAllDevicesCurrentUserIsLimitedTo() {
        User currentUser = userService.getCurrentUser();

        if (currentUser != null && !currentUser.canAccessAllDeviceGroups()) {

            // The projection loads only the id of each device, which is enough for the in-filters
            // and BsonBinary sets built from this list.
            List<Device> devices = datastore
                    .find(Device.class)
                    .filter(in("deviceGroup", currentUser.getLimitedToDeviceGroups()))
                    .iterator(new FindOptions().projection().include("id"))
                    .toList();

            // Filter to list of devices.
            return new AllowedDevices(false, devices);
        } else {
            return new AllowedDevices(true, Collections.emptyList());
        }
    }
    
    @Override
    public boolean canCurrentUserAccessAllDeviceGroups() {
        return userService.getCurrentUser().canAccessAllDeviceGroups();
    }

    @Override
    public void addUsers(UUID groupId, Set<UUID> userIds) {
        if (logger.isDebugEnabled()) {
            User currentUser = userService.getCurrentUser();
            logger.debug("Adding users [{}] to device group [{}] by user [{}]", userIds, groupId, currentUser.getId());
        }

        DeviceGroup group = getById(groupId);
        if (group == null) {
            throw new EntityNotFoundException("Device group does not exist.");
        }

        userService.addUsersToDeviceGroups(userIds, ImmutableSet.of(group));
    }

    @Override
    public void removeUsers(UUID groupId, Set<UUID> userIds) {
        if (logger.isDebugEnabled()) {
            User currentUser = userService.getCurrentUser();
            logger.debug("Removing users [{}] from device group [{}] by user [{}]", userIds, groupId, currentUser.getId());
        }

        DeviceGroup group = getById(groupId);
        if (group == null) {
            throw new EntityNotFoundException("Device group does not exist.");
        }

        ensureTheLastUserOfDefaultGroupNotRemoved(userIds, group);

        userService.removeUsersFromDeviceGroups(userIds, ImmutableSet.of(group));
    }

    private void ensureTheLastUserOfDefaultGroupNotRemoved(Set<UUID> userIds, DeviceGroup group) {
        if (group.isDefault()) {
            // Ensure that removed user is not the only assigned user
            ensureTheLastActiveUserOfGroupNotRemoved(userIds, group, userService);
        }
    }

    /**
     * Example: active users {u1, u2}; removing {u1} leaves {u2} and passes, while removing {u1,
     * u2} leaves nothing and throws CannotDeleteException. User ids that are not assigned to the
     * group have no effect on the result.
     */
    protected static void ensureTheLastActiveUserOfGroupNotRemoved(Set<UUID> usersToRemove, DeviceGroup group, UserService userService) {
        Set<UUID> assignedUsers = userService.getActiveUsersAssignedToDeviceGroup(group);
        assignedUsers.removeAll(usersToRemove);

        if (assignedUsers.isEmpty()) {
            throw new CannotDeleteException(String.format("Cannot delete the last user of the %s group.", group.getName()));
        }
    }

    @Override
    public void moveDevices(UUID groupId, Set<UUID> deviceIds) {
        if (logger.isDebugEnabled()) {
            User currentUser = userService.getCurrentUser();
            logger.debug("Moving devices [{}] to device group [{}] by user [{}]", deviceIds, groupId, currentUser.getId());
        }

        DeviceGroup group = getById(groupId);

        deviceService.moveDevicesToDeviceGroup(deviceIds, group);
    }

    /**
     * The default group is found by the name ALL. If it is missing, this is treated as a setup
     * error, and it is refused to users who are limited to some groups.
     */
    private DeviceGroup getDefaultGroup() {
        DeviceGroup allDeviceGroup = datastore
                .find(DeviceGroup.class)
                .filter(eq("name", "ALL"))
                .first();

        if (allDeviceGroup == null) {
            throw new EntityNotFoundException("Cannot find default device group. System configuration error!");
        }

        if (!userService.getCurrentUser().canAccessAllDeviceGroups()) {
            throw new AuthorizationException("User not allowed to access default device group");
        }

        return allDeviceGroup;
    }
}
