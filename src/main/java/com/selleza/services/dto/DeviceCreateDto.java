/*
 * Immutable request body for creating a device: primary connection address, optional backups, SSH
 * settings, location, disabled state, intervals, group and tags. The constructor turns the backup
 * addresses into an unmodifiable list without the primary address, so that field is never null.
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
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.Size;

import lombok.Value;

@Value
public class DeviceCreateDto {

    @Valid
    private final ConnectionAddress connectionAddress;

    @Valid
    @SshConfigRequiredIfNoGlobal
    private final SshConfig sshConfig;

    private final Address location;
    private final Disabled disabled;
    private final Intervals intervals;

    @DeviceGroupAccessible
    private final UUID deviceGroup;

    private final Set<Tag> tags;

    @Valid
    @Size(max = 10)
    private final List<ConnectionAddress> backupConnectionAddresses;

    /**
     * Names the constructor parameters in order, so a binder that reads this annotation, such as
     * Jackson, can map properties to arguments; keep the names aligned with the parameter list.
     */
    @ConstructorProperties({"connectionAddress", "sshConfig", "location", "disabled", "intervals", "deviceGroup", "backupConnectionAddresses", "tags" })
    public DeviceCreateDto(@Valid ConnectionAddress connectionAddress, @Valid SshConfig sshConfig, Address location, Disabled disabled, Intervals intervals, UUID deviceGroup, @Valid @Size(max = 10) LinkedHashSet<ConnectionAddress> backupConnectionAddresses, Set<Tag> tags) {
        this.connectionAddress = connectionAddress;
        this.sshConfig = sshConfig;
        this.location = location;
        this.disabled = disabled;
        this.intervals = intervals;
        this.deviceGroup = deviceGroup;
        // Relies on connectionAddress being assigned first; moved above that line, the filter
        // would compare against null and keep every entry. A null input becomes an empty list.
        this.backupConnectionAddresses = Optional.ofNullable(backupConnectionAddresses)
            .map(this::sanitizeBackupAddresses)
            .orElse(Collections.emptyList());

        this.tags = tags;
    }

    // Drops backup entries that repeat the primary connection address
    private List<ConnectionAddress> sanitizeBackupAddresses(LinkedHashSet<ConnectionAddress> set) {
        // Repeats have already collapsed in the set by ConnectionAddress equality; e.g. primary A
        // with backups B, A, B arrives as {B, A} and yields [B], keeping first-seen order.
        return Collections.unmodifiableList(set.stream().filter((ca) -> !ca.equals(this.connectionAddress)).collect(Collectors.toList()));
    }
}
