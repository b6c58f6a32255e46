package com.selleza.storage.entities;

import com.selleza.services.valdation.ConnectionAddressNoSpaces;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Host (IP address or domain name) and SSH port a device is reached at; stored as {address, port}.
 */
@Embedded(useDiscriminator = false)
@Getter
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class ConnectionAddress {
    @ConnectionAddressNoSpaces
    String address;

    @Min(1) @Max(65535)
    int port;

    @ConstructorProperties({"address", "port"})
    public ConnectionAddress(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * For example "192.0.2.1:22".
     */
    @Override
    public String toString() {
        return address + ":" + port;
    }
}
