/*
 * Serves Device resources with two layers of control: device-group scoping and hiding of SSH
 * configuration. addFilteringToQuery scopes queries to the user's groups and rejects sshConfig
 * filters for subjects lacking the devices:update permission, both before the superclass filtering
 * runs. addSortingToQuery rejects sshConfig sorts the same way. After loading, list results have
 * sshConfig cleared for such subjects, and findOne also returns null for a device outside the
 * user's groups. ConnectionAgentTokensRepository reuses the static wrapToListIfNeeded, and the
 * paged meta reports a device limit taken from PermissionsService.
 */
package com.selleza.rest.repositories;

import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.PermissionsService;
import com.selleza.services.UserService;
import com.selleza.storage.entities.AliasUpdate;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.Contact;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.DeviceUpdateCheck;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.Note;
import com.selleza.storage.entities.PerformanceCheck;
import com.selleza.storage.entities.RulesUpdate;
import com.selleza.storage.entities.ScheduledAction;
import com.selleza.storage.entities.Status;
import com.selleza.storage.entities.User;
import com.google.common.reflect.TypeToken;

import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;

import io.crnk.core.engine.information.contributor.ResourceFieldContributor;
import io.crnk.core.engine.information.contributor.ResourceFieldContributorContext;
import io.crnk.core.engine.information.resource.ResourceField;
import io.crnk.core.queryspec.FilterSpec;
import io.crnk.core.queryspec.QuerySpec;
import io.crnk.core.queryspec.SortSpec;
import io.crnk.core.resource.list.ResourceList;
import io.crnk.core.resource.meta.PagedMetaInformation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.ForbiddenException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevicesRepository extends MorphiaResourceRepository<Device, UUID> implements ResourceFieldContributor {
    private static final Logger logger = LoggerFactory.getLogger(DevicesRepository.class);

    private final PermissionsService permissionsService;
    private final UserService userService;

    @Inject
    public DevicesRepository(PermissionsService permissionsService, UserService userService) {
        this.permissionsService = permissionsService;
        this.userService = userService;
    }

    @Override
    protected PagedMetaInformation getPagedMetaInformation() {
        // The current maximum of allowed devices goes into list metadata as the total resource
        // limit; it is read on each call, so it reflects the limit at request time.
        PagedMetaInformationWithLimit meta = new PagedMetaInformationWithLimit();
        meta.setTotalResourceLimit(this.permissionsService.getMaxAllowedDevicesNow());
        return meta;
    }

    @Override
    protected void addFilteringToQuery(QuerySpec querySpec, Query<Device> query) {
        // Group scoping is applied first, so its check runs before the sshConfig check and the
        // superclass filters.
        addFilteringByDeviceGroups(querySpec, query, userService);

        // Callers without devices:update may not filter on sshConfig anywhere in an attribute
        // path, so [sshConfig, host] is refused as well as [sshConfig]. A null querySpec or an
        // empty filter list passes through.
        if (!SecurityUtils.getSubject().isPermitted("devices:update")) {
            if (querySpec != null) {
                List<FilterSpec> filters = querySpec.getFilters();
                if (CollectionUtils.isNotEmpty(filters)) {
                    filters.forEach(
                            fs -> fs.getAttributePath().forEach(elem -> {
                                if ("sshConfig".equals(elem)) {
                                    throw new ForbiddenException("Not allowed to filter using SSH config");
                                }
                    }));
                }
            }
        }

        // Superclass filtering runs only once both checks have passed without throwing.
        super.addFilteringToQuery(querySpec, query);
    }

    /**
     * Static and typed for any Device subtype, it takes the UserService as a parameter rather than
     * using the instance field. Users with all-group access skip it entirely.
     */
    static void addFilteringByDeviceGroups(QuerySpec querySpec, Query<? extends Device> query, UserService userService) {
        final User currentUser = userService.getCurrentUser();
        if (!currentUser.canAccessAllDeviceGroups()) {
            // Collects ids from every filter whose attribute path contains deviceGroup, merged by
            // the set. For example, g1 in one filter and [g1, g2] in another give {g1, g2}.
            final Set<UUID> requestedDeviceGroups = querySpec.getFilters().stream()
                    .filter(fs -> attrPath(fs).contains("deviceGroup"))
                    .map(DevicesRepository::wrapToListIfNeeded)
                    .flatMap(List::stream)
                    .collect(Collectors.toSet());

            DeviceGroupServiceImpl.ensureCurrentUserNotReachingNotAllowedDeviceGroups(currentUser, requestedDeviceGroups);
            // The restriction is placed on the query's deviceGroup field, after the requested ids
            // have been checked.
            DeviceGroupServiceImpl.addFilterToQueryToLimitDeviceGroups(query, "deviceGroup", currentUser, requestedDeviceGroups);
        }
    }

    /**
     * A List value is used as is through an unchecked cast, a String is parsed with
     * UUID.fromString, and anything else is cast to UUID. Each non-list case yields a one-item
     * list; a malformed string makes UUID.fromString throw IllegalArgumentException.
     */
    static List<UUID> wrapToListIfNeeded(FilterSpec fs) {
        Object value = fs.getValue();
        if (value instanceof List) {
            return (List<UUID>)value;
        }
        else {
            if (value instanceof String) {
                value = UUID.fromString((String)value);
            }
            return Collections.singletonList((UUID)value);
        }
    }

    @Override
    protected void addSortingToQuery(QuerySpec querySpec, FindOptions options) {
        // The same sshConfig rule as for filters, applied to sort attribute paths before the
        // superclass adds sorting.
        if (!SecurityUtils.getSubject().isPermitted("devices:update")) {
            if (querySpec != null) {
                List<SortSpec> sorts = querySpec.getSort();
                if (CollectionUtils.isNotEmpty(sorts)) {
                    sorts.forEach(
                            sort -> sort.getAttributePath().forEach(elem -> {
                                if ("sshConfig".equals(elem)) {
                                    throw new ForbiddenException("Not allowed to sort using SSH config");
                                }
                    }));
                }
            }
        }

        super.addSortingToQuery(querySpec, options);
    }

    @Override
    public ResourceList<Device> findAll(QuerySpec querySpec) {
        ResourceList<Device> devices = super.findAll(querySpec);
        // sshConfig is cleared on the loaded entities after the query, so results are covered even
        // when the request never mentioned sshConfig.
        removeSshConfigIfNotPrivileged(devices);
        return devices;
    }

    @Override
    public ResourceList<Device> findAll(Collection<UUID> ids, QuerySpec querySpec) {
        ResourceList<Device> devices = super.findAll(ids, querySpec);
        removeSshConfigIfNotPrivileged(devices);
        return devices;
    }

    @Override
    public Device findOne(UUID id, QuerySpec querySpec) {
        Device device = super.findOne(id, querySpec);
        // A device outside the user's groups comes back as null rather than as an error.
        return blockOrObfuscateSingleDeviceIfNeeded(device, userService);
    }

    /**
     * Works on the user and subject fetched together from UserService, and on any Device subtype.
     * The group check applies only to users without all-group access. For example, a user limited
     * to {g1} gets null for a device in g2, and the device itself for one in g1.
     */
    static <D extends Device> D blockOrObfuscateSingleDeviceIfNeeded(D device, UserService userService) {
        Pair<User, Subject> currentUserAndSubject = userService.getCurrentUserAndSubject();

        if (!currentUserAndSubject.getLeft().canAccessAllDeviceGroups()) {
            if (!currentUserAndSubject.getLeft().getLimitedToDeviceGroups().contains(device.getDeviceGroup())) {
                // user has no access to this device at all - return null

                return null;
            }
        }

        // Reached only for devices the user may see; clearing mutates the passed entity in place.
        if (!currentUserAndSubject.getRight().isPermitted("devices:update")) {
            device.setSshConfig(null);
        }

        return device;
    }

    static void removeSshConfigIfNotPrivileged(ResourceList<? extends Device> devices) {
        // Clears sshConfig in place on every device in the list when the current subject lacks
        // devices:update; privileged subjects get the list untouched.
        if (!SecurityUtils.getSubject().isPermitted("devices:update")) {
            devices.forEach(d -> d.setSshConfig(null));
        }
    }

    @Override
    public List<ResourceField> getResourceFields(ResourceFieldContributorContext context) {
        // Only the Device resource receives these fields; any other resource class gets an empty
        // list.
        if (!context.getResourceInformation().getResourceClass().equals(Device.class)) {
            return Collections.emptyList();
        }

        // Each entry adds a Device field backed by the inverse side of another entity's device
        // attribute. latest and status use a plain class TypeToken rather than a List type.
        return Arrays.asList(
                ResourceFieldUtil.buildOppositeRelationshipField(context, "notes", "notes", "device", new TypeToken<List<Note>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "configs", "configs", "device", new TypeToken<List<Config>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "contacts", "contacts", "device", new TypeToken<List<Contact>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "deviceUpdates", "deviceUpdates", "device", new TypeToken<List<DeviceUpdate>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "deviceUpdateChecks", "deviceUpdateChecks", "device", new TypeToken<List<DeviceUpdateCheck>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "scheduledActions", "scheduledActions", "device", new TypeToken<List<ScheduledAction>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "latest", "latest", "device", TypeToken.of(Latest.class)),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "status", "statuses", "device", TypeToken.of(Status.class)),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "aliasUpdates", "aliasUpdates", "device", new TypeToken<List<AliasUpdate>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "performanceChecks", "performanceChecks", "device", new TypeToken<List<PerformanceCheck>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "configRestores", "configRestores", "device", new TypeToken<List<ConfigRestore>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "deviceReboots", "deviceReboots", "device", new TypeToken<List<DeviceReboot>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "rulesUpdates", "rulesUpdates", "device", new TypeToken<List<RulesUpdate>>() {})
        );
    }
}
