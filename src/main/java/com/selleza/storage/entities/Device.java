/*
 * Holds one managed firewall device as a MongoDB document in the devices collection, which is also
 * published as a JSON:API resource of the same type. It records how the device is reached, its
 * host name, OS and version, SSH and remote-agent settings, and the device group it belongs to,
 * kept by id only. Config data comes in through updateFromConfig, which changes the name and OS
 * fields only when they differ. The nested DeviceOs enum turns an OS name into a constant and
 * picks the OS-specific strategy objects. The Device strategy getters check that the OS is known
 * and then pass the call on to that enum.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.selleza.services.dto.RichConfig;
import com.selleza.services.strategies.OsUpdateStrategy;
import com.selleza.services.strategies.OsUpdateStrategyFactory;
import com.selleza.services.strategies.RulesFetchStrategy;
import com.selleza.services.strategies.RulesFetchStrategyFactory;
import com.selleza.services.strategies.ServiceActionStrategy;
import com.selleza.services.strategies.ServiceActionStrategyFactory;
import com.selleza.services.strategies.StatusCheckStrategy;
import com.selleza.services.strategies.StatusCheckStrategyFactory;
import com.selleza.services.strategies.VersionAndUpdatesCheckStrategy;
import com.selleza.services.strategies.VersionAndUpdatesCheckStrategyFactory;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Field;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Index;
import dev.morphia.annotations.IndexOptions;
import dev.morphia.annotations.Indexes;
import dev.morphia.annotations.Reference;
import dev.morphia.annotations.Version;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Stored without a class discriminator, so documents in this collection are read back only as
 * Device. Reading the resource requires the devices:read permission.
 */
@Entity(value = Device.COLLECTION_NAME, useDiscriminator = false)
@Indexes({
        // The first index stops two devices from sharing one connection address. The second
        // enforces unique public keys only among documents that have a remoteConfig, so devices
        // without an agent never clash on a missing key.
        @Index(
                fields = @Field("connectionAddress"),
                options = @IndexOptions(
                        unique = true,
                        name = "Unique connection address and port"
                )
        ),
        @Index(
                fields = { @Field("remoteConfig.publicKey") },
                options = @IndexOptions(
                        unique = true,
                        name = "unique public key per connected device",
                        partialFilter = "{'remoteConfig':{$exists:true}}"
                )
        )
})
@JsonAutoDetect
@JsonApiResource(type = Device.COLLECTION_NAME)
@Permissions(
        get = {
                @RequiresPermissions("devices:read")
        }
)
@JsonFilter("sshConfigFilter")
@NoArgsConstructor(access = AccessLevel.PROTECTED) // Used by Morphia
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Device implements DeviceLabel {

    /**
     * Used if os version cannot be fetched for some reason or is not relevant in some way.
     */
    public static final String OS_VERSION_UNKNOWN = "ver. unknown";
    public static final String COLLECTION_NAME = "devices";

    // A random UUID is assigned at construction, so an id exists before the first save; when a
    // document is loaded, the stored id replaces it.
    @Id
    @JsonApiId
    @Setter(AccessLevel.PROTECTED)
    UUID id = UUID.randomUUID(); // Client-generated id.

    // Stays null until the first save, which is what notCreatedYet tests; after that, Morphia
    // compares it on each save to detect concurrent updates.
    @Version
    @JsonIgnore
    @Setter(AccessLevel.PROTECTED)
    Long version; // Mapped leveraging Morphia's optimistic locks.

    // Set from the clock when the object is built; the setter is protected, so outside code cannot
    // move it.
    @Setter(AccessLevel.PROTECTED)
    Instant createdAt = Instant.now();

    ConnectionAddress connectionAddress;

    // Callers get an unmodifiable view or an empty list, never this list itself.
    List<ConnectionAddress> backupConnectionAddresses;

    String hostname;

    String domain;

    DeviceOs os;

    String hardwareModel;

    Address location;

    SshConfig sshConfig;

    // non-null only for disabled devices
    Disabled disabled;

    Intervals intervals;

    ConfigHistory configHistory;

    // version of the OS the device is running
    String osVersion = OS_VERSION_UNKNOWN;

    String connectionAgentVersion;

    boolean connectionAgentUpdateInProgress = false;

    @JsonIgnore
    boolean forDeletion = false;

    // Only the group's id is stored and serialized. Lombok's @NonNull makes the generated
    // setDeviceGroup throw NullPointerException on null, but the builder constructor assigns the
    // field directly without that check.
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "devices")
    @Reference(idOnly = true)
    @NonNull
    DeviceGroup deviceGroup;

    Set<Tag> tags;

    RemoteConfiguration remoteConfig;

    // Sets no id, version, timestamps, tags or remote config, which keep their field defaults;
    // backup addresses go through the setter so a null list becomes an empty one.
    @Builder
    public Device(String hostname, String domain, ConnectionAddress connectionAddress, DeviceOs os, Address location,
            SshConfig sshConfig, DeviceGroup deviceGroup, List<ConnectionAddress> backupConnectionAddresses) {
        this.hostname = hostname;
        this.domain = domain;
        this.connectionAddress = connectionAddress;
        this.os = os;
        this.location = location;
        this.sshConfig = sshConfig;
        this.deviceGroup = deviceGroup;
        setBackupConnectionAddresses(backupConnectionAddresses);
    }

    /**
     * @return device fully qualified domain name
     */
    @Override
    public String getFqdn() {
        // Plain concatenation: hostname "fw1" and domain "example.org" give "fw1.example.org",
        // while a null domain gives "fw1.null".
        return hostname + "." + domain;
    }

    @Override
    public ConnectionAddress getConnectionAddress() {
        return connectionAddress;
    }

    public List<ConnectionAddress> getBackupConnectionAddresses() {
        // Guards against a null field, for example one set through the field rather than the
        // setter, by returning an empty list.
        return Optional.ofNullable(backupConnectionAddresses)
                .map(Collections::unmodifiableList)
                .orElseGet(Collections::emptyList);
    }

    public SshConfig getSshConfig() {
        return sshConfig;
    }

    public Disabled getDisabled() {
        return disabled;
    }

    public boolean isForDeletion() {
        return forDeletion;
    }

    public RemoteConfiguration getRemoteConfig() {
        return remoteConfig;
    }

    @JsonIgnore
    public boolean usesConnectionAgent() {
       // A device counts as agent-connected exactly when remoteConfig is present, the same
       // condition the partial public-key index uses.
       return remoteConfig != null;
    }

    // Hostname and domain are compared null-safely, and the OS by identity, which suffices for
    // enum constants. If any one differs, all three fields are overwritten from the config,
    // unchanged ones too. Example: same hostname, new domain, same OS returns true. The method is
    // synchronized on this device, so two config updates to it cannot interleave.
    public synchronized boolean updateFromConfig(final Config config) {
        final RichConfig rc = RichConfig.apply(config);
        final boolean hostnameUpdated = !StringUtils.equals(getHostname(), rc.getHostname()) || !StringUtils.equals(getDomain(), rc.getDomain());
        final boolean osUpdated = rc.getOs() != getOs();
        if(hostnameUpdated || osUpdated) {
            setHostname(rc.getHostname());
            setDomain(rc.getDomain());
            setOs(rc.getOs());
        }
        return hostnameUpdated || osUpdated;
    }

    @JsonIgnore
    public boolean notCreatedYet() {
        // True for an object that has been built but not yet persisted, because the @Version field
        // is still null.
        return getVersion() == null;
    }

    @JsonIgnore
    public VersionAndUpdatesCheckStrategy getVersionCheckStrategy(final VersionAndUpdatesCheckStrategyFactory factory, final boolean ignoreAntilockout) {
        // Each strategy getter rejects a device with no OS with IllegalStateException instead of
        // passing null to the enum.
        if(os == null) {
            throw new IllegalStateException("Cannot get version check strategy for unknown OS.");
        }
        return os.getVersionAndUpdatesCheckStrategy(this, factory, ignoreAntilockout);
    }

    @JsonIgnore
    public StatusCheckStrategy getStatusCheckStrategy(final StatusCheckStrategyFactory factory) {
        if(os == null) {
            throw new IllegalStateException("Cannot get status check strategy for unknown OS.");
        }
        return os.getStatusCheckStrategy(factory);
    }

    @JsonIgnore
    public ServiceActionStrategy getServiceActionStrategy(ServiceActionStrategyFactory serviceActionStrategyFactory) {
        if(os == null) {
            throw new IllegalStateException("Cannot get service action strategy for unknown OS.");
        }
        return os.getServiceActionStrategy(serviceActionStrategyFactory);
    }

    @JsonIgnore
    public RulesFetchStrategy getRulesFetchStrategy(RulesFetchStrategyFactory rulesFetchStrategyFactory) {
        if(os == null) {
            throw new IllegalStateException("Cannot get rules check strategy for unknown OS.");
        }
        return os.getRulesFetchStrategy(rulesFetchStrategyFactory);
    }

    @Override
    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String newVersion)
    {
        // A null argument throws NullPointerException here. Blank input keeps the previous value,
        // which starts as OS_VERSION_UNKNOWN; " 24.1 " is stored as "24.1".
        newVersion = newVersion.trim();
        if(StringUtils.isNotBlank(newVersion))
        {
            osVersion = newVersion;
        }
    }

    @Override
    public DeviceOs getOs() {
        return os;
    }

    public DeviceGroup getDeviceGroup() {
        return deviceGroup;
    }

    /**
     * Sets backup connection addresses. If null or empty collection passed, backup connection addresses will be empty.
     * @param backupConnectionAddresses Addresses that device can be reached through. Can be null or
     *                                  empty.
     */
    public void setBackupConnectionAddresses(final List<ConnectionAddress> backupConnectionAddresses) {
        // Copies the argument, so later changes to the caller's list do not reach this device;
        // null and empty both leave an empty, modifiable list.
        if(CollectionUtils.isNotEmpty(backupConnectionAddresses)) {
            this.backupConnectionAddresses = new ArrayList<>(backupConnectionAddresses);
        } else {
            this.backupConnectionAddresses = new ArrayList<>();
        }
    }

    public enum DeviceOs {
        pfSense,
        OPNsense,
        SelleZaFirewall;

        /**
         * Names shorter than five characters after trimming throw instead of returning empty;
         * longer names that match nothing return Optional.empty().
         */
        public static Optional<DeviceOs> fromString(final String anyCaseName) {

            if(anyCaseName == null || anyCaseName.trim().length() < 5) {
                throw new IllegalArgumentException("The ["+ anyCaseName + "] seems to be missing or too short to represent OS name.");
            }

            // "selleza" is matched before the prefix search because it is not a prefix of any
            // constant's lowercase name ("dynfifirewall" is, but the short form is accepted on its
            // own).
            if("selleza".equalsIgnoreCase(anyCaseName)) {
                return Optional.of(SelleZaFirewall);
            }

            // Matches the lowercase input as a prefix of each lowercase constant name. For example
            // "opnse" finds OPNsense and "PFSENSE" finds pfSense. The three names start with
            // different letters, so at most one constant can match. The untrimmed input is
            // compared here, even though the length check above used the trimmed form.
            return Stream.of(DeviceOs.values())
                    .filter(deviceOs ->
                            deviceOs.toString()
                                    .toLowerCase()
                                    .startsWith(anyCaseName.toLowerCase()))
                    .findAny();
        }

        public VersionAndUpdatesCheckStrategy getVersionAndUpdatesCheckStrategy(final Device device, final VersionAndUpdatesCheckStrategyFactory factory, final boolean ignoreAntilockout) {
            // This is the only strategy choice that receives the device itself and the
            // anti-lockout flag, and it gives each OS its own factory method.
            switch(this) {
                case pfSense:
                    return factory.createPfSenseVersionAndUpdatesCheckStrategy(device, ignoreAntilockout);
                case OPNsense:
                    return factory.createOpnsenseVersionAndUpdatesCheckStrategy(device, ignoreAntilockout);
                case SelleZaFirewall:
                    return factory.createSelleZaVersionAndUpdatesCheckStrategy(device, ignoreAntilockout);
                // Unreachable for the three current constants. A new constant with no case here
                // fails at runtime rather than at compile time, and the same holds for the other
                // switches.
                default:
                    throw new IllegalStateException(String.format("Cannot get version check strategy for OS [%s], not implemented",
                            this.name()));
            }
        }

        public StatusCheckStrategy getStatusCheckStrategy(final StatusCheckStrategyFactory factory) {
            switch(this) {
                case pfSense:
                    return factory.createPfSenseStatusCheckStrategy();
                // OPNsense and SelleZaFirewall share the OPNsense strategy; the same grouping is
                // used for OS update, service action and rules fetch. Only the version check has a
                // SelleZa-specific strategy.
                case OPNsense:
                case SelleZaFirewall:
                    return factory.createOpnsenseStatusCheckStrategy();
                default:
                    throw new IllegalStateException(String.format("Cannot get status check strategy for OS [%s], not implemented",
                            this.name()));
            }
        }

        /**
         * Takes the update to apply instead of the device; Device has no wrapper for this one, so
         * callers must reach the enum through getOs and check for null themselves.
         */
        public OsUpdateStrategy getOsUpdateStrategy(final DeviceUpdate update, final OsUpdateStrategyFactory factory) {
            switch (this){
                case pfSense:
                    return factory.createPfSenseOsUpdateStrategy(update);
                case OPNsense:
                case SelleZaFirewall:
                    return factory.createOpnsenseOsUpdateStrategy(update);
                default:
                    throw new IllegalStateException(String.format("Cannot get OS update strategy for OS [%s], not implemented",
                            this.name()));
            }
        }

        public ServiceActionStrategy getServiceActionStrategy(ServiceActionStrategyFactory serviceActionStrategyFactory) {
            switch (this) {
                case pfSense:
                    return serviceActionStrategyFactory.createPfSenseServiceActionStrategy();
                case OPNsense:
                case SelleZaFirewall:
                    return serviceActionStrategyFactory.createOpnsenseServiceActionStrategy();
                default:
                    throw new IllegalStateException(String.format("Cannot get service action strategy for OS [%s], not implemented",
                            this.name()));
            }
        }

        public RulesFetchStrategy getRulesFetchStrategy(RulesFetchStrategyFactory rulesFetchStrategyFactory) {
            switch (this) {
                case pfSense:
                    return rulesFetchStrategyFactory.createPfSenseRulesFetchStrategy();
                case OPNsense:
                case SelleZaFirewall:
                    return rulesFetchStrategyFactory.createOpnsenseRulesFetchStrategy();
                default:
                    throw new IllegalStateException(String.format("Cannot get rules fetch strategy for OS [%s], not implemented",
                            this.name()));
            }
        }
    }
}
