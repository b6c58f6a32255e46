/*
 * Request body for changing a device. Fields named in the annotated constructor are fixed at
 * creation; the backup addresses and id have setters, so they are filled after construction or
 * stay null.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.DeviceGroupAccessible;
import com.selleza.services.valdation.SshConfigRequiredIfNoGlobal;
import com.selleza.storage.entities.Address;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.SshConfig;
import com.selleza.storage.entities.Tag;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class DeviceUpdateDto {
    
    @Valid
    @SshConfigRequiredIfNoGlobal
    private final SshConfig sshConfig;

    private final Address location;

    private final Disabled disabled;
    private final Intervals intervals;

    @DeviceGroupAccessible
    private final UUID deviceGroup;

    private final Set<Tag> tags;

    /**
     * Package-private and outside the constructor, so it is bound through its setter; as a
     * LinkedHashSet it drops repeated addresses and keeps their order.
     */
    @Valid
    @Size(max = 10)
    LinkedHashSet<ConnectionAddress> backupConnectionAddresses;

    private UUID id;

    /**
     * Copies the set into a new list in insertion order. Returns null rather than an empty list
     * when no set was supplied, so callers can tell absent from empty.
     */
    public List<ConnectionAddress> backupConnectionAddressList() {
        return Optional.ofNullable(backupConnectionAddresses).map(set -> new ArrayList<>(set)).orElse(null);
    }

    @ConstructorProperties({"sshConfig", "location", "disabled", "intervals", "deviceGroup", "tags" })
    public DeviceUpdateDto(SshConfig sshConfig, Address location, Disabled disabled, Intervals intervals, UUID deviceGroup, Set<Tag> tags) {
        this.sshConfig = sshConfig;
        this.location = location;
        this.disabled = disabled;
        this.intervals = intervals;
        this.deviceGroup = deviceGroup;
        this.tags = tags;
    }
}
