package com.selleza.storage.entities;

import com.selleza.services.valdation.AdminSshConfig;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * SSH account used to reach a device, either per device or as the global default in Settings.
 * With PASSWORD the secret is the password, with KEY it is the private key in OpenSSH or PEM form.
 */
@Embedded(useDiscriminator = false)
@Data
@Setter(AccessLevel.PACKAGE)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"username", "authType", "secret"})))
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class SshConfig {
    @NotBlank
    @Size(max = 256)
    @AdminSshConfig
    String username;

    @NotNull
    AuthType authType;

    @Valid
    @NotNull
    Secret secret;

    public enum AuthType {
        PASSWORD, KEY
    }
}
