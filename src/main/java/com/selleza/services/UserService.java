/*
 * Declares the user-account operations: lookup, credential and permission checks, creation, and
 * updates including two-factor and UI settings. It also covers device-group membership, session
 * timeout and LDAP-backed accounts. Besides the instance methods, it offers static helpers that
 * need only a Morphia datastore. These resolve a user by login, skipping deleted users, and
 * resolve the current user from the Apache Shiro subject bound to the calling thread.
 */
package com.selleza.services;

import com.selleza.services.dto.SuperUserCreateRequest;
import com.selleza.services.dto.UiSettingsUpdateRequest;
import com.selleza.services.dto.UserCreateRequest;
import com.selleza.services.dto.UserUpdateRequest;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.UiSettings;
import com.selleza.storage.entities.User;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;

public interface UserService {
    User getByLogin(String login);

    boolean loginAndPasswordAreCorrect(String login, String password, String neededPermission);

    boolean userHasPermission(User user, String permission);

    Set<String> getPermissions(User user);

    User getByEmail(String email);

    User create(UserCreateRequest user);

    boolean isLoginFree(String login);

    boolean isEmailFree(String email);

    User getById(UUID id);

    List<User> getAll();

    List<User> getAllExceptDeleted();

    void updatePassword(UUID userId, String newPassword);

    void updateTwoFactorAuthSecret(UUID userId, String secret);

    void disableTwoFactorAuth(UUID userId);

    void forceTwoFactorAuth(UUID userId);

    User updateUser(UUID userId, UserUpdateRequest request);

    UiSettings updateUiSettings(Subject subject, UiSettingsUpdateRequest request);

    UiSettings getUiSettings(Subject subject);

    boolean isSuperUserInitialised();

    User createSuperUser(SuperUserCreateRequest request);

    User getCurrentUser();

    Pair<User, Subject> getCurrentUserAndSubject();

    void delete(UUID id);

    void addUsersToDeviceGroups(Set<UUID> userIds, Set<DeviceGroup> deviceGroups);

    void removeUsersFromDeviceGroups(Set<UUID> userIds, Set<DeviceGroup> deviceGroups);

    void removeAllUsersFromDeviceGroup(DeviceGroup deviceGroup);

    Duration getSessionTimeout(User currentUser);

    /**
     * Finds the first user with this login; a match flagged deleted is treated like no match, so
     * the result is empty in both cases.
     */
    static Optional<User> getByLogin(String login, Datastore datastore) {
        User user = datastore.find(User.class).filter(Filters.eq("login", login)).first();
        if(user != null && !user.isDeleted()) {
            return Optional.of(user);
        }
        return Optional.empty();
    }

    static User getCurrentUser(Datastore datastore) {
        // Returns null whenever no user is resolved.
        return getCurrentUserAndSubject(datastore).getLeft();
    }

    /**
     * Returns the Shiro subject even when no user is found, so callers can still inspect it; the
     * user is null if there is no subject, no principal, or no live account for it.
     */
    static Pair<User, Subject> getCurrentUserAndSubject(Datastore datastore) {
        Subject subject = SecurityUtils.getSubject();

        User user = null;
        if(subject != null && subject.getPrincipal() != null) {
            // The principal's string form is used as the login.
            user = UserService.getByLogin(subject.getPrincipal().toString(), datastore).orElse(null);
        }

        return Pair.of(user, subject);
    }

    Set<UUID> getActiveUsersAssignedToDeviceGroup(DeviceGroup deviceGroup);

    User updateLdapUser(User user);

    User createLdapUser(UsernamePasswordToken token);

    void changeAccountType(UUID userId, User.AccountType accountType);
}
