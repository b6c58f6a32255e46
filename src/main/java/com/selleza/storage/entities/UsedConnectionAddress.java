/*
 * Records one connection address in use, whether it is primary or a backup, and since when. It is
 * stored embedded in another entity. Both factories set the current time, and Lombok's null checks
 * make either factory throw NullPointerException when the address is null.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@Data
@Setter(AccessLevel.PACKAGE)
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Embedded(useDiscriminator = false)
public class UsedConnectionAddress {
    @NonNull
    ConnectionAddress connectionAddress;
    boolean primary;
    @NonNull
    Instant since;

    public static UsedConnectionAddress ofPrimary(ConnectionAddress connectionAddress) {
        return new UsedConnectionAddress(connectionAddress, true, Instant.now());
    }

    public static UsedConnectionAddress ofBackup(ConnectionAddress connectionAddress) {
        return new UsedConnectionAddress(connectionAddress, false, Instant.now());
    }
}
