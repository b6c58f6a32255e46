package com.selleza.services.remoteAgent.requests;

import com.selleza.services.valdation.DeviceGroupAccessible;
import com.selleza.services.valdation.SshConfigRequiredIfNoGlobal;
import com.selleza.storage.entities.Address;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.SshConfig;
import com.selleza.storage.entities.Tag;

import java.util.Set;
import java.util.UUID;

import javax.validation.Valid;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A connection agent registering its device: the credentials, the device's settings as a device
 * create request carries them, and optionally its OS version and config so they need not be read
 * over the tunnel.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AddMeRequest extends UsernameAndPasswordOrToken {
    @DeviceGroupAccessible
    private UUID deviceGroup;

    @Valid
    @SshConfigRequiredIfNoGlobal
    private SshConfig sshConfig;

    private Address location;
    private Disabled disabled;
    private Intervals intervals;
    private Set<Tag> tags;

    private String osVersion;

    @ToString.Exclude
    private String plainConfig;
}
