/*
 * Immutable report of CARP virtual IP states: a list of entries, each giving an interface, vhid,
 * IP address and Status. The @ConstructorProperties names let bean-aware tools such as Jackson
 * bind constructor arguments by property name.
 */
package com.selleza.services.dto;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Value;

@Value
public class CarpStatusDTO {
    List<CarpStatus> carpVirtualIps;

    public enum Status {
        MASTER,
        BACKUP,
        INIT,
        DISABLED,
        UNKNOWN
    }

    @Value
    public static class CarpStatus {
        String iface;
        String vhid;
        String ipAddress;
        Status status;

        @ConstructorProperties({"iface", "vhid", "ipAddress", "status"})
        public CarpStatus(String iface, String vhid, String ipAddress, Status status) {
            this.iface = iface;
            this.vhid = vhid;
            this.ipAddress = ipAddress;
            this.status = status;
        }
    }
}
