/*
 * Stored device status, readable as JSON:API type statuses with device_status:read. The builder
 * fills a params map, and the constructor wraps that map in StatusParams along with a fresh id and
 * timestamp. getParams unwraps it again, and getServices reads the service names out of that map.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * The last status fetched from a device; one document per device. Parsers add the parts they read
 * through StatusBuilder.param.
 */
@Entity(value = Status.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "statuses")
@Permissions(get = @RequiresPermissions("device_status:read"))
public class Status implements HasDeviceReference {
    public static final String COLLECTION_NAME = "statuses";
    public static final String DEVICE_PROP = "device";

    @Id
    @JsonApiId
    @Getter
    UUID id;

    @Getter
    Instant createdAt;

    @Getter
    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "status")
    @Reference(idOnly = true)
    Device device;

    StatusParams params;

    @Builder
    Status(Device device, @Singular Map<String, Object> params) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.device = device;
        this.params = new StatusParams(params);
    }

    protected Status() {
    }

    public Map<String, Object> getParams() {
        // A status loaded without params, or made by the protected constructor, gives an empty
        // immutable map rather than null.
        return params != null ? params.getMap() : Map.of();
    }

    /**
     * Names of the services the device reported (the "name" of each servicesInfo entry); empty
     * when the status has no services part.
     */
    @JsonIgnore
    public Set<String> getServices() {
        Object servicesInfo = getParams().get("servicesInfo");
        if (!(servicesInfo instanceof Collection)) {
            return Set.of();
        }
        // For example, servicesInfo [{name: sshd}, {name: ntpd}, {name: sshd}, "x", {}] gives
        // {sshd, ntpd}: non-map entries and maps without a name are skipped, and duplicates
        // collapse. A missing or non-collection servicesInfo has already returned the empty set.
        return ((Collection<?>) servicesInfo).stream()
                .filter(Map.class::isInstance)
                .map(service -> ((Map<?, ?>) service).get("name"))
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.toSet());
    }
}
