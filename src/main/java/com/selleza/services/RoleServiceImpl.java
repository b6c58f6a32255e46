/*
 * Stores and queries Role entities through a Morphia Datastore, keyed by id or name.
 * getAssignablePermissions lists the PermissionKeys constants held by the current Shiro subject.
 * userHasAllPermissionsOfRoles rejects roles granting anything the subject lacks. Deletion is
 * refused while any user still references the role, and updates change only permissions.
 */
package com.selleza.services;

import com.selleza.exceptions.CannotDeleteException;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.security.PermissionKeys;
import com.selleza.services.dto.RoleCreateRequest;
import com.selleza.services.dto.RoleUpdateRequest;
import com.selleza.storage.entities.Role;
import com.selleza.storage.entities.User;
import com.google.common.collect.ImmutableSet;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.reflections.ReflectionUtils;

@Singleton
public class RoleServiceImpl implements RoleService {

    private final Datastore datastore;

    @Inject
    public RoleServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public Role getById(UUID id) {
        return datastore.find(Role.class)
                .filter(Filters.eq("id", id))
                .first();
    }

    @Override
    public Role getByName(String name) {
        return datastore.find(Role.class)
                .filter(Filters.eq("name", name))
                .first();
    }

    @Override
    public List<Role> getAll() {
        return datastore.find(Role.class).iterator().toList();
    }

    /**
     * Ids with no matching role are simply absent, so the immutable result can be smaller than the
     * input.
     */
    @Override
    public Set<Role> getByIds(Set<UUID> ids) {
        return ImmutableSet.copyOf(
            datastore.find(Role.class)
                .filter(Filters.in("id", ids))
                .iterator()
                .toList());
    }

    @Override
    public Set<Role> getByNames(Set<String> names) {
        return ImmutableSet.copyOf(
                datastore.find(Role.class)
                        .filter(Filters.in("name", names))
                        .iterator()
                        .toList());
    }

    @Override
    public Role create(RoleCreateRequest request) {
        Role role = new Role(request.getName(), request.getPermissions());
        datastore.save(role);
        return role;
    }

    /**
     * Each field of PermissionKeys is read as a static String and kept only if the subject is
     * permitted it. An IllegalAccessException is rethrown unchecked and aborts the whole listing.
     */
    @Override
    public Set<String> getAssignablePermissions() {
        Subject subject = SecurityUtils.getSubject();
        if (subject == null) {
            return Collections.emptySet();
        } else {
            Set<String> result = new HashSet<>();

            Set<Field> fields = ReflectionUtils.getFields(PermissionKeys.class);
            fields.forEach((f) -> {
                try {
                    String val = (String) f.get(PermissionKeys.class);
                    if (subject.isPermitted(val)) result.add(val);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            });

            return result;
        }
    }

    @Override
    public boolean userHasAllPermissionsOfRoles(Subject subject, Set<UUID> roleIds) {
        List<Role> requestedRoles = datastore.find(Role.class)
                .filter(Filters.in("id", roleIds))
                .iterator().toList();

        // A size mismatch means some id has no stored role, so the request fails before any
        // permission check; 3 ids with 2 roles found gives false. An empty id set gives true.
        if (requestedRoles.size() != roleIds.size()) {
            return false;
        } else {
            for (Role role : requestedRoles) {
                for (String perm : role.getPermissions()) {
                    if (!subject.isPermitted(perm)) return false;
                }
            }
            return true;
        }
    }

    @Override
    public void delete(UUID id) {
        Role role = getById(id);

        if (role == null) throw new EntityNotFoundException("Role does not exist");

        // Counts users whose roles array contains this id; even one such user blocks deletion with
        // CannotDeleteException.
        long usersWithRoles = datastore.find(User.class)
                .field("roles").hasThisOne(id)
                .count();

        if (usersWithRoles > 0) {
            throw new CannotDeleteException("Role still assigned to users");
        } else {
            datastore.delete(role);
        }
    }

    /**
     * Only the permission set is replaced; the name stays. An unknown id throws
     * EntityNotFoundException before anything is saved.
     */
    @Override
    public Role update(RoleUpdateRequest request) {
        Role role = getById(request.getId());
        if (role == null) throw new EntityNotFoundException("Role does not exist");
        role.setPermissions(request.getPermissions());
        datastore.save(role);
        return role;
    }
}
