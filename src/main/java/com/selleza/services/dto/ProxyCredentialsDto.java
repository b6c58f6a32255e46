package com.selleza.services.dto;

import java.beans.ConstructorProperties;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.ToString;
import lombok.Value;

/**
 * A user's login to a device's web interface reached through the proxy.
 */
@Value
public class ProxyCredentialsDto {
    @Size(min = 1, max = 256)
    String username;

    @NotNull
    @ToString.Exclude
    String password;

    @ConstructorProperties({"username", "password"})
    public ProxyCredentialsDto(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
