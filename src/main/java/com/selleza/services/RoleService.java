/*
 * Declares lookup, creation, update and deletion of roles, plus checks of which permissions a
 * Shiro subject may assign or grant through roles.
 */
package com.selleza.services;

import com.selleza.services.dto.RoleCreateRequest;
import com.selleza.services.dto.RoleUpdateRequest;
import com.selleza.storage.entities.Role;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.subject.Subject;

public interface RoleService {

    /**
     * Interface constants are implicitly public static final, so implementations and callers share
     * this name.
     */
    String ADMIN_ROLE_NAME = "admin";

    Role getById(UUID id);
    Role getByName(String name);
    List<Role> getAll();
    Set<Role> getByIds(Set<UUID> roleIds);
    Set<Role> getByNames(Set<String> roleNames);
    Role create(RoleCreateRequest request);
    Set<String> getAssignablePermissions();
    boolean userHasAllPermissionsOfRoles(Subject subject, Set<UUID> roleIds);
    void delete(UUID id);
    Role update(RoleUpdateRequest request);
}
