/*
 * Describes which devices a caller may reach: either all of them, or a fixed set of devices.
 * Callers check canAccessAll before reading the set, because getDevices and getIds refuse to
 * answer in the all-devices case. Meanwhile, addLimitationToQueryIfNeeded narrows a Morphia query
 * only when access is limited.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.HasDeviceReference;

import dev.morphia.query.Query;
import dev.morphia.query.filters.Filters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public final class AllowedDevices {
    private final boolean canAccessAll;
    private final Collection<Device> devices;
    private Set<UUID> devicesIds;

    public AllowedDevices(boolean canAccessAll, Collection<Device> devices) {
        // All-access and an explicit device list are mutually exclusive; a null or empty list with
        // canAccessAll true is accepted.
        if(canAccessAll && CollectionUtils.isNotEmpty(devices)) {
            throw new IllegalArgumentException("Cannot set the allowed devices if all devices are allowed");
        }

        this.canAccessAll = canAccessAll;
        // The list (none counts as empty) is copied into a set, so duplicates vanish and later
        // changes by the caller are not seen here.
        this.devices = Collections.unmodifiableSet(new HashSet<>(CollectionUtils.emptyIfNull(devices)));
    }

    public boolean isCanAccessAll() {
        return canAccessAll;
    }

    public final boolean canAccessAll() {
        return canAccessAll;
    }

    public final boolean cannotAccessAll() {
        return !canAccessAll;
    }

    public final Collection<Device> getDevices() {
        if(canAccessAll) {
            throw new IllegalStateException("When the user can access all devices, individual devices should not be queried.");
        }

        return devices;
    }

    public final Collection<UUID> getIds() {
        // Device ids are derived once on the first call and cached; like getDevices, this throws
        // when all devices are allowed.
        if(devicesIds == null) {
            devicesIds = getDevices().stream()
                    .map(Device::getId)
                    .collect(Collectors.toSet());
        }

        return devicesIds;
    }

    /**
     * With limited access the query keeps only documents whose deviceProp refers to one of the
     * allowed devices, so an empty set matches nothing; full access leaves the query untouched.
     */
    public final void addLimitationToQueryIfNeeded(Query<? extends HasDeviceReference> query, String deviceProp) {
        if(cannotAccessAll()) {
            query.filter(Filters.in(deviceProp, devices));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AllowedDevices that = (AllowedDevices) o;
        // Equality compares the flag and the device set, not the cached ids.
        return canAccessAll == that.canAccessAll &&
                Objects.equals(devices, that.devices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(canAccessAll, devices);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", AllowedDevices.class.getSimpleName() + "[", "]")
                .add("canAccessAll=" + canAccessAll)
                .add("devices=" + devices)
                .toString();
    }
}
