/*
 * Serves FlatDevice resources through the shared Morphia repository, with device-group and
 * sshConfig rules added around its hooks. Filtering first applies the group restriction from
 * DevicesRepository, then rejects sshConfig criteria, then falls through to the base filters.
 * Sorting rejects sshConfig in the same way. Single results and lists both pass through
 * DevicesRepository helpers before they are returned. The paging meta also carries the maximum
 * number of devices allowed at request time.
 */
package com.selleza.rest.repositories;

import com.selleza.services.PermissionsService;
import com.selleza.services.UserService;
import com.selleza.storage.entities.FlatDevice;

import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;

import io.crnk.core.queryspec.QuerySpec;
import io.crnk.core.resource.list.ResourceList;
import io.crnk.core.resource.meta.PagedMetaInformation;

import java.util.Collection;
import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.ForbiddenException;

import org.apache.shiro.SecurityUtils;

public class FlatDevicesRepository extends MorphiaResourceRepository<FlatDevice, UUID> {

    /**
     * Read on each listing to fill the device limit into the paging meta.
     */
    private final PermissionsService permissionsService;
    private final UserService userService;

    @Inject
    public FlatDevicesRepository(PermissionsService permissionsService, UserService userService) {
        this.permissionsService = permissionsService;
        this.userService = userService;
    }

    @Override
    protected PagedMetaInformation getPagedMetaInformation() {
        final PagedMetaInformationWithLimit meta = new PagedMetaInformationWithLimit();
        // The base findAll obtains its meta from this override and fills in the total count on the
        // same object when a limit is requested. The response therefore carries both the count and
        // the limit the permissions service reports at that moment.
        meta.setTotalResourceLimit(permissionsService.getMaxAllowedDevicesNow());
        return meta;
    }

    /**
     * Group filtering runs before the base filters; the base class may add its own device limit
     * only for entities with a device reference. As in the device repository, callers without
     * "devices:update" may neither filter nor sort by sshConfig.
     */
    @Override
    protected void addFilteringToQuery(QuerySpec querySpec, Query<FlatDevice> query) {
        DevicesRepository.addFilteringByDeviceGroups(querySpec, query, userService);
        // A path matches when any of its elements equals "sshConfig", for example [device,
        // sshConfig, port]. The exception is thrown before super adds any filter, so the request
        // fails and no query runs.
        if (!SecurityUtils.getSubject().isPermitted("devices:update")) {
            querySpec.getFilters().forEach(fs -> {
                if (fs.getAttributePath().contains("sshConfig")) {
                    throw new ForbiddenException("Not allowed to filter using SSH config");
                }
            });
        }
        super.addFilteringToQuery(querySpec, query);
    }

    @Override
    protected void addSortingToQuery(QuerySpec querySpec, FindOptions options) {
        // The check runs inside the sort hook, which the base findAll calls before filtering, so a
        // forbidden sort fails the request before any filter is built.
        if (!SecurityUtils.getSubject().isPermitted("devices:update")) {
            querySpec.getSort().forEach(sort -> {
                if (sort.getAttributePath().contains("sshConfig")) {
                    throw new ForbiddenException("Not allowed to sort using SSH config");
                }
            });
        }
        super.addSortingToQuery(querySpec, options);
    }

    @Override
    public FlatDevice findOne(UUID uuid, QuerySpec querySpec) {
        FlatDevice device = super.findOne(uuid, querySpec);
        // super.findOne returns null when no entity matches or when the base device limit excludes
        // the entity. That result, null included, is handed to the helper together with the user
        // service.
        return DevicesRepository.blockOrObfuscateSingleDeviceIfNeeded(device, userService);
    }

    @Override
    public ResourceList<FlatDevice> findAll(Collection<UUID> uuids, QuerySpec querySpec) {
        // The base findAll(QuerySpec) delegates to this method with an empty id list, so both
        // listing entry points reach the helper below.
        ResourceList<FlatDevice> devices = super.findAll(uuids, querySpec);
        // The helper's return value, if it has one, is not used; the list returned is the one the
        // base method built, along with its meta.
        DevicesRepository.removeSshConfigIfNotPrivileged(devices);
        return devices;
    }
}
