/*
 * Stores a user account as a Morphia entity in the users collection and exposes it as a Crnk
 * JSON:API resource, declaring users:read as the permission for reads. Login and e-mail carry
 * unique indexes, and the version field is managed by Morphia's @Version. The builder constructor
 * fills in a fresh id and creation time, then validates device groups through the same setter used
 * later. Deletion is soft: markDeleted scrambles identifying fields and stamps deletedAt.
 * Device-group scoping treats the default group as access to all groups, so it must stand alone in
 * the set.
 */
package com.selleza.storage.entities;

import com.selleza.exceptions.CannotDeleteException;
import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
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

import java.beans.ConstructorProperties;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = User.COLLECTION_NAME, useDiscriminator = false)
@Indexes({
    // Both indexes are unique, which is why markDeleted overwrites login and email with random
    // values instead of keeping them on deleted users.
    @Index(fields = @Field("login"), options = @IndexOptions(unique = true, name = "unique login")),
    @Index(fields = @Field("email"), options = @IndexOptions(unique = true, name = "unique e-mail"))
})
@JsonAutoDetect
@JsonApiResource(type = User.COLLECTION_NAME)
@Permissions(get = @RequiresPermissions("users:read"))
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class User implements UserLabel {
    // Serves as the collection name, the JSON:API type and the opposite side of both relations
    // below.
    public static final String COLLECTION_NAME = "users";

    // These strings spell the field names exactly, so they must change together with the fields.
    public static final String LIMITED_TO_DEVICE_GROUPS_FIELD_NAME = "limitedToDeviceGroups";
    public static final String ROLES_FIELD_NAME = "roles";

    // Only id takes part in equals and hashCode, so two instances with the same id are equal
    // whatever else differs.
    @Getter @Setter(AccessLevel.PACKAGE) @JsonApiId @Id @EqualsAndHashCode.Include
    private UUID id = UUID.randomUUID();
    // The builder starts this at null; there is no public setter.
    @Getter @JsonIgnore @Version
    private Long version;
    @Getter @Setter(AccessLevel.PACKAGE)
    private Instant createdAt = Instant.now();
    @Getter @Setter
    private String login;
    @Getter @Setter
    private String email;
    @Getter @Setter
    private String fullName;
    @Getter @Setter
    private AccountType accountType;
    // Kept out of JSON output; the setter below is also ignored by Jackson.
    @Getter @JsonIgnore
    private String passwordHash;
    @Getter @JsonIgnore
    private String twoFactorAuthSecret;
    @Getter @Setter
    private TwoFactorAuthStatus twoFactorAuthStatus;
    @Getter @Setter
    private Duration sessionTimeout;
    @Getter @Setter
    private Boolean noLogoutOnSessionTimeout;
    // Persisted as ids only and serialized as ids; reads go through getRoles, which returns a
    // read-only view.
    @Setter
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = COLLECTION_NAME)
    @Reference(idOnly = true)
    private Set<Role> roles;
    // Null means active; only markDeleted sets it.
    @Getter @Setter(AccessLevel.PACKAGE)
    private Instant deletedAt = null;
    // Has no Lombok accessors; the hand-written getter and setter enforce the default-group rule.
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = COLLECTION_NAME)
    @Reference(idOnly = true)
    private Set<DeviceGroup> limitedToDeviceGroups;

    // Leaves version, the two-factor secret and deletedAt null.
    @Builder
    public User(String login, String email, String fullName, AccountType accountType, String passwordHash,
            TwoFactorAuthStatus twoFactorAuthStatus, Duration sessionTimeout, Boolean noLogoutOnSessionTimeout,
                Set<Role> roles, Set<DeviceGroup> limitedToDeviceGroups) {
        this(UUID.randomUUID(), null, Instant.now(),
            login, email, fullName, accountType, passwordHash, null,
            twoFactorAuthStatus, sessionTimeout, noLogoutOnSessionTimeout,
            roles, null, limitedToDeviceGroups);
        // The delegated constructor assigns without checks, so this call applies validation: a
        // null set throws IllegalArgumentException, as does a set with the default group plus
        // others.
        setLimitedToDeviceGroups(limitedToDeviceGroups);
    }

    // The names map properties to parameters by position, allowing every field, including id,
    // version and deletedAt, to be restored as stored.
    @ConstructorProperties({"id", "version", "createdAt", "login", "email", "fullName", "accountType", "passwordHash",
            "twoFactorAuthSecret", "twoFactorAuthStatus", "sessionTimeout", "noLogoutOnSessionTimeout", "roles",
            "deletedAt", "limitedToDeviceGroups"})
    User(UUID id, Long version, Instant createdAt, String login, String email, String fullName, AccountType accountType,
            String passwordHash, String twoFactorAuthSecret, TwoFactorAuthStatus twoFactorAuthStatus,
            Duration sessionTimeout, Boolean noLogoutOnSessionTimeout, Set<Role> roles, Instant deletedAt,
            Set<DeviceGroup> limitedToDeviceGroups) {
        this.id = id;
        this.version = version;
        this.createdAt = createdAt;
        this.login = login;
        this.email = email;
        this.fullName = fullName;
        this.accountType = accountType;
        this.passwordHash = passwordHash;
        this.twoFactorAuthSecret = twoFactorAuthSecret;
        this.twoFactorAuthStatus = twoFactorAuthStatus;
        this.sessionTimeout = sessionTimeout;
        this.noLogoutOnSessionTimeout = noLogoutOnSessionTimeout;
        this.roles = roles;
        this.deletedAt = deletedAt;
        this.limitedToDeviceGroups = limitedToDeviceGroups;
    }

    public enum AccountType {
        LOCAL, LDAP
    }

    public enum TwoFactorAuthStatus {
        ENABLED, DISABLED, FORCED
    }

    @JsonIgnore
    void setVersion(Long version) {
        this.version = version;
    }

    @JsonIgnore
    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    @JsonIgnore
    public void setTwoFactorAuthSecret(String twoFactorAuthSecret) {
        this.twoFactorAuthSecret = twoFactorAuthSecret;
    }

    public Set<Role> getRoles() {
        return Collections.unmodifiableSet(roles);
    }

    // Stays false until markDeleted sets deletedAt.
    @JsonIgnore
    public boolean isDeleted() {
        return deletedAt != null;
    }

    // Runs only once; a second call throws CannotDeleteException before any field changes.
    public void markDeleted() {
        if (isDeleted()) {
            throw new CannotDeleteException("User already deleted");
        }
        // Random letters of the same length replace the old hash; a null hash stays null.
        if (passwordHash != null) {
            passwordHash = RandomStringUtils.randomAlphabetic(passwordHash.length());
        }
        // With roles emptied, isSuperUser returns false from now on.
        roles = Collections.emptySet();
        // Example: login "abcdefghijklmnopq" (17 letters) also becomes the full name, and the
        // e-mail becomes that login, "@", 16 random letters and "-deleted".
        login = RandomStringUtils.randomAlphabetic(17);
        fullName = login;
        email = login + "@" + RandomStringUtils.randomAlphabetic(16) + "-deleted";
        deletedAt = Instant.now();
    }

    // A null field yields an empty set instead of null.
    public Set<DeviceGroup> getLimitedToDeviceGroups() {
        if (limitedToDeviceGroups != null) {
            return Collections.unmodifiableSet(this.limitedToDeviceGroups);
        } else {
            return Collections.emptySet();
        }
    }

    public void setLimitedToDeviceGroups(Set<DeviceGroup> limitedToDeviceGroups) {
        if (limitedToDeviceGroups == null) {
            throw new IllegalArgumentException("Cannot set null as limitedToDeviceGroups");
        } else if (limitedToDeviceGroups.size() > 1
                && limitedToDeviceGroups.stream().anyMatch(DeviceGroup::isDefault)) {
            // The default group already covers every group, so a single-element set holding just
            // it is accepted but any larger set containing it is refused.
            throw new IllegalArgumentException(
                    "Cannot set more than one group with the default ALL group being one of them.");
        } else {
            // Keeps the caller's set object itself, not a copy.
            this.limitedToDeviceGroups = limitedToDeviceGroups;
        }
    }

    // Example with default group ALL: current {A} plus {B} gives {A, B}; current {ALL} plus {B}
    // gives {B}; current {A} plus {ALL} gives {ALL}; current {A} plus {ALL, B} throws in the
    // setter.
    public void addToDeviceGroups(Set<DeviceGroup> deviceGroups) {
        // && binds tighter than ||, so the second test is "exactly one group and it is the
        // default".
        if (canAccessAllDeviceGroups() || deviceGroups.size() == 1 && deviceGroups.stream().allMatch(DeviceGroup::isDefault)) {
            setLimitedToDeviceGroups(deviceGroups);
        } else {
            // Copied into a HashSet because the getter returns an unmodifiable view.
            HashSet<DeviceGroup> newGroups = new HashSet<>(getLimitedToDeviceGroups());
            newGroups.addAll(deviceGroups);
            setLimitedToDeviceGroups(newGroups);
        }
    }

    // Removes from the stored set object in place, so that set must be mutable, and no
    // default-group check runs afterwards.
    public void removeFromDeviceGroups(Set<DeviceGroup> deviceGroups) {
        this.limitedToDeviceGroups.removeAll(deviceGroups);
    }
    
    @JsonIgnore
    public boolean canAccessAllDeviceGroups() {
        // An empty set yields false.
        return limitedToDeviceGroups.stream().anyMatch(DeviceGroup::isDefault);
    }

    @JsonIgnore
    public boolean isSuperUser() {
        // Null or empty roles give false; one role whose permissions contain "*" is enough for
        // true.
        return CollectionUtils.isNotEmpty(roles)
                && roles.stream().anyMatch(role -> role.getPermissions().contains("*"));
    }

    @Override
    public String toString() {
        // Prints only the id, as in "User[id=<uuid>]", so the hash and secret stay out of logs.
        return new StringJoiner(", ", User.class.getSimpleName() + "[", "]")
                .add("id=" + id)
                .toString();
    }
}
