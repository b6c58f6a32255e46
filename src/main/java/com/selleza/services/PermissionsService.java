/*
 * Declares the permission, or license, operations: checking whether a device count may run,
 * importing Permission entries by key or online, rechecking them, and reading current limits.
 * Extends Guava's Service, giving it a start and stop lifecycle.
 */
package com.selleza.services;

import com.selleza.storage.entities.Permission;
import com.google.common.util.concurrent.Service;

import java.util.List;
import java.util.UUID;

public interface PermissionsService extends Service {
    boolean isAllowedToRunForDevices(int requestedNumberOfDevices);
    List<Permission> getAll();
    Permission importNew(String forceActivationKey);
    Permission importOnline(UUID id);
    List<Permission> forceCheckOnline();
    String decode(String str);
    int getMaxAllowedDevicesNow();
    Permission getMaxPermission();
    Permission getCurrentPermissionIfExists();
}
