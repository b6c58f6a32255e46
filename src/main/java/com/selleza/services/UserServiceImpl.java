/*
 * Manages user accounts stored through a Morphia datastore: local, super-user and
 * directory-provisioned creation, lookups, password and two-factor state, soft deletion,
 * device-group membership and per-user UI settings. Local passwords are bcrypt-hashed at an
 * injected cost. Permissions are the union of the user's role permissions, except that a non-super
 * user with forced two-factor gets only a fixed minimal set. Directory users are filled in by
 * searching LDAP, through a system context from a factory built once in the constructor, for their
 * name, email and group names; group names are then mapped to roles by name. Most writes save the
 * entity and then add an INFO audit entry through the log service.
 */
package com.selleza.services;

import com.selleza.exceptions.CannotDeleteException;
import com.selleza.exceptions.CannotUpdateException;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.exceptions.IncorrectValueException;
import com.selleza.services.dto.SuperUserCreateRequest;
import com.selleza.services.dto.UiSettingsUpdateRequest;
import com.selleza.services.dto.UserCreateRequest;
import com.selleza.services.dto.UserLdapCreateRequest;
import com.selleza.services.dto.UserLdapUpdateRequest;
import com.selleza.services.dto.UserUpdateRequest;
import com.selleza.storage.entities.ConnectionAgentToken;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.Role;
import com.selleza.storage.entities.UiSettings;
import com.selleza.storage.entities.User;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.google.inject.Singleton;

import dev.morphia.Datastore;
import dev.morphia.UpdateOptions;
import dev.morphia.query.MorphiaCursor;
import dev.morphia.query.Query;
import dev.morphia.query.filters.Filters;

import java.beans.ConstructorProperties;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.ldap.JndiLdapContextFactory;
import org.apache.shiro.subject.Subject;
import org.jvnet.hk2.guice.bridge.api.HK2Inject;
import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selleza.storage.entities.LogEntry.Severity.INFO;
import static com.selleza.storage.entities.MessageCode.USER_ADDED_TO_DEVICE_GROUP;
import static com.selleza.storage.entities.MessageCode.USER_REMOVED_FROM_DEVICE_GROUP;
import static com.selleza.storage.entities.User.TwoFactorAuthStatus.DISABLED;
import static com.selleza.storage.entities.User.TwoFactorAuthStatus.FORCED;
import static dev.morphia.query.filters.Filters.eq;
import static dev.morphia.query.filters.Filters.exists;
import static dev.morphia.query.filters.Filters.in;
import static dev.morphia.query.updates.UpdateOperators.pullAll;
import static dev.morphia.query.updates.UpdateOperators.set;
import static java.util.Collections.emptySet;

/**
 * One shared instance holds the LDAP factory and the directory settings for its whole lifetime.
 */
@Singleton
public class UserServiceImpl implements UserService {
    private static final Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);
    private final Datastore datastore;
    private final RoleService roleService;
    private final LogService logService;
    private final SystemSettingsService systemSettingsService;

    /**
     * Set by the HK2 bridge after construction, not through the constructor. Only updateLdapUser
     * and createLdapUser use it, so it must be injected before either of them runs.
     */
    @HK2Inject
    private ValidationService validationService;

    /**
     * The bcrypt log2 work factor passed to BCrypt.gensalt. It is used for every stored hash and
     * for the dummy check made when the login is unknown, so both paths cost the same.
     */
    private final int bcryptCost;

    private final String ldapGroupSearchBase;
    private final String ldapGroupSearchAttribute;
    /**
     * A MessageFormat pattern in which {0} becomes the escaped login. For example, with the
     * pattern "uid={0},ou=people" and the login bob, the value is "uid=bob,ou=people". A single
     * quote in the pattern is a MessageFormat quoting character and is not copied literally.
     */
    private final String ldapGroupSearchAttributeFormat;
    private final String ldapGroupNameAttribute;
    private final String ldapUserSearchBaseDn;
    private final String ldapUserSearchAttribute;
    private final String ldapUserNameAttribute;
    private final String ldapUserEmailAttribute;
    /**
     * Name of the device group given to new directory users. When it is null, the group named ALL
     * is used instead.
     */
    private final String ldapDefaultDeviceGroup;

    /**
     * Built once and reused. Each directory lookup opens its own system context from it and closes
     * that context in a finally block.
     */
    private final JndiLdapContextFactory ldapFactory;
    /**
     * The placeholders are the scheme suffix, host and port, in that order.
     */
    private static final String LDAP_URL = "LDAP%s://%s:%s";

    /**
     * Every directory setting is nullable, so the service can be constructed when LDAP is not
     * configured at all.
     */
    @Inject
    public UserServiceImpl(
            Datastore datastore,
            RoleService roleService,
            LogService logService,
            SystemSettingsService systemSettingsService,
            @Named("bcryptCost") int bcryptCost,
            @Nullable @Named("ldapHost") String ldapHost,
            @Nullable @Named("ldapPort") String ldapPort,
            @Named("ldapUseSSL") boolean ldapUseSSL,
            @Nullable @Named("ldapSystemUser") String ldapSystemUser,
            @Nullable @Named("ldapSystemPassword") String ldapSystemPassword,
            @Nullable @Named("ldapGroupSearchBaseDn") String ldapGroupSearchBase,
            @Nullable @Named("ldapGroupSearchAttribute") String ldapGroupSearchAttribute,
            @Nullable @Named("ldapGroupSearchAttributeFormat") String ldapGroupSearchAttributeFormat,
            @Nullable @Named("ldapGroupNameAttribute") String ldapGroupNameAttribute,
            @Nullable @Named("ldapUserSearchBaseDn") String ldapUserSearchBaseDn,
            @Nullable @Named("ldapUserSearchAttribute") String ldapUserSearchAttribute,
            @Nullable @Named("ldapUserNameAttribute") String ldapUserNameAttribute,
            @Nullable @Named("ldapUserEmailAttribute") String ldapUserEmailAttribute,
            @Nullable @Named("ldapDefaultDeviceGroup") String ldapDefaultDeviceGroup
    ) {
        this.datastore = datastore;
        this.roleService = roleService;
        this.logService = logService;
        this.systemSettingsService = systemSettingsService;
        this.bcryptCost = bcryptCost;
        this.ldapGroupSearchBase = ldapGroupSearchBase;
        this.ldapGroupSearchAttribute = ldapGroupSearchAttribute;
        this.ldapGroupSearchAttributeFormat = ldapGroupSearchAttributeFormat;
        this.ldapGroupNameAttribute = ldapGroupNameAttribute;
        this.ldapUserSearchBaseDn = ldapUserSearchBaseDn;
        this.ldapUserSearchAttribute = ldapUserSearchAttribute;
        this.ldapUserNameAttribute = ldapUserNameAttribute;
        this.ldapUserEmailAttribute = ldapUserEmailAttribute;
        this.ldapDefaultDeviceGroup = ldapDefaultDeviceGroup;

        this.ldapFactory = new JndiLdapContextFactory();
        this.ldapFactory.setUrl(String.format(LDAP_URL, ldapUseSSL ? "S" : "", ldapHost, ldapPort));
        this.ldapFactory.setSystemUsername(ldapSystemUser);
        this.ldapFactory.setSystemPassword(ldapSystemPassword);
    }

    @Override
    public User getByLogin(String login) {
        // Unwraps to null rather than an Optional. isLoginFree and the other callers test for that
        // null.
        return UserService.getByLogin(login, datastore).orElse(null);
    }

    /**
     * Returns true only when the user exists, has a stored hash, the password matches it, and the
     * user holds the permission. The permission check runs only after bcrypt succeeds.
     */
    @Override
    public boolean loginAndPasswordAreCorrect(String login, String password, String neededPermission) {
        User user = getByLogin(login);
        if (user != null) {
            // Accounts with no stored hash fail before bcrypt is called, for example those
            // switched to LDAP by changeAccountType.
            return user.getPasswordHash() != null
                    && BCrypt.checkpw(password, user.getPasswordHash()) && userHasPermission(user, neededPermission);
        } else {
            // Fake password hashing so cycles used on authentication will be similar regardless whether user
            // with given login exists
            BCrypt.checkpw("foo", BCrypt.gensalt(bcryptCost));
            // The dummy hash above runs only to spend time; its result is discarded.
            return false;
        }
    }

    /**
     * The permission "*" grants everything. A user whose roles give {"*"} passes any check, while
     * {"users:whoami"} passes only that one.
     */
    @Override
    public boolean userHasPermission(User user, String neededPermission) {
        return CollectionUtils.containsAny(getPermissions(user), "*", neededPermission);
    }

    /**
     * A non-super user with FORCED status gets only the three setup permissions until
     * updateTwoFactorAuthSecret switches the status to ENABLED. Super users skip this restriction.
     * In every other case the permissions of all roles are merged into one set, so duplicates
     * collapse.
     */
    @Override
    public Set<String> getPermissions(User user) {
        return FORCED.equals(user.getTwoFactorAuthStatus()) && !user.isSuperUser()
                ? getTwoFactorAuthForcedPermissions()
                : user.getRoles()
                .stream()
                .flatMap(r -> r.getPermissions().stream())
                .collect(Collectors.toSet());
    }

    @Override
    public User getByEmail(String email) {
        // Returns the first match, or null when no user has the email.
        return datastore
                .find(User.class)
                .filter(Filters.eq("email", email))
                .first();
    }

    /**
     * Creates a LOCAL account with a freshly salted hash. Roles are resolved from their ids, and
     * device groups pass through fetchSpecifiedDeviceGroups, which relies on the current user. The
     * audit entry is written after the save and records the new user's id.
     */
    @Override
    public User create(UserCreateRequest dto) {
        Set<Role> roles = roleService.getByIds(dto.getRoles());
        final User user = User.builder()
                .login(dto.getLogin())
                .email(dto.getEmail())
                .fullName(dto.getFullName())
                .accountType(User.AccountType.LOCAL)
                .passwordHash(BCrypt.hashpw(dto.getPassword(), BCrypt.gensalt(bcryptCost)))
                .twoFactorAuthStatus(dto.getTwoFactorAuthStatus())
                .sessionTimeout(dto.getSessionTimeout())
                .roles(roles)
                .limitedToDeviceGroups(fetchSpecifiedDeviceGroups(dto.getLimitedToDeviceGroups()))
                .build();

        datastore.save(user);
        logService.addLogEntry(MessageCode.USER_CREATED, INFO, ImmutableMap.of("createdId", user.getId().toString()));
        return user;
    }

    @Override
    public boolean isLoginFree(String login) {
        return null == getByLogin(login);
    }

    @Override
    public boolean isEmailFree(String email) {
        return null == getByEmail(email);
    }

    @Override
    public User getById(UUID id) {
        return datastore.find(User.class)
                .filter(Filters.eq("id", id))
                .first();
    }

    @Override
    public List<User> getAll() {
        // Includes soft-deleted users.
        return datastore.find(User.class)
                .iterator()
                .toList();
    }

    @Override
    public List<User> getAllExceptDeleted() {
        // A user counts as live when deletedAt is either absent or explicitly null.
        return datastore.find(User.class)
                .filter(Filters.or(Filters.exists("deletedAt").not(), Filters.eq("deletedAt", null)))
                .iterator()
                .toList();
    }

    /**
     * Refuses deleted users with CannotUpdateException. Each call generates a new salt, so the
     * same password gives a different hash every time.
     */
    @Override
    public void updatePassword(UUID id, String password) {
        User user = getById(id);
        ensureUserNotDeleted(user);
        user.setPasswordHash(BCrypt.hashpw(password, BCrypt.gensalt(bcryptCost)));
        datastore.save(user);
    }

    /**
     * Storing a secret also sets the status to ENABLED, which lifts the FORCED permission
     * restriction in getPermissions.
     */
    @Override
    public void updateTwoFactorAuthSecret(UUID id, String secret) {
        User user = getById(id);
        ensureUserNotDeleted(user);
        user.setTwoFactorAuthSecret(secret);
        user.setTwoFactorAuthStatus(User.TwoFactorAuthStatus.ENABLED);
        datastore.save(user);
    }

    /**
     * Clears the secret and sets DISABLED, so the user returns to full role permissions.
     */
    @Override
    public void disableTwoFactorAuth(UUID id) {
        User user = getById(id);
        user.setTwoFactorAuthSecret("");
        user.setTwoFactorAuthStatus(User.TwoFactorAuthStatus.DISABLED);
        datastore.save(user);
    }

    /**
     * Clears the secret and sets FORCED. Until a new secret is stored, a non-super user holds only
     * the three setup permissions.
     */
    @Override
    public void forceTwoFactorAuth(UUID id) {
        User user = getById(id);
        user.setTwoFactorAuthSecret("");
        user.setTwoFactorAuthStatus(User.TwoFactorAuthStatus.FORCED);
        datastore.save(user);
    }

    /**
     * Replaces email, name, timeouts, roles and device groups as a whole, then logs the membership
     * difference. With old groups {A,B} and new groups {B,C}, it writes one removal entry for A
     * and one addition entry for C.
     */
    @Override
    public User updateUser(UUID id, UserUpdateRequest dto) {
        User user = getById(id);
        // Captured before the setter below replaces it, so the difference can still be computed
        // after the save.
        Set<DeviceGroup> oldDeviceGroups = user.getLimitedToDeviceGroups();
        ensureUserNotDeleted(user);
        user.setEmail(dto.getEmail());
        user.setFullName(dto.getFullName());
        user.setSessionTimeout(dto.getSessionTimeout());
        user.setNoLogoutOnSessionTimeout(dto.getNoLogoutOnSessionTimeout());
        Set<Role> roles = roleService.getByIds(dto.getRoles());
        user.setRoles(roles);
        Set<DeviceGroup> newDeviceGroups = fetchSpecifiedDeviceGroups(dto.getLimitedToDeviceGroups());
        user.setLimitedToDeviceGroups(newDeviceGroups);
        datastore.save(user);

        // Unchanged membership writes no audit entries. Neither set is modified afterwards, so the
        // difference views stay stable while they are iterated.
        if (!newDeviceGroups.equals(oldDeviceGroups)) {
            Sets.SetView<DeviceGroup> removedGroups = Sets.difference(oldDeviceGroups, newDeviceGroups);
            removedGroups.forEach(group -> logService.addLogEntry(MessageCode.USER_REMOVED_FROM_DEVICE_GROUP, INFO,
                    ImmutableMap.of("deviceGroupId", group.getId().toString(), "deviceGroupName", group.getName(), "userId", user.getId().toString())));

            Sets.SetView<DeviceGroup> addedGroups = Sets.difference(newDeviceGroups, oldDeviceGroups);
            addedGroups.forEach(group -> logService.addLogEntry(MessageCode.USER_ADDED_TO_DEVICE_GROUP, INFO,
                    ImmutableMap.of("deviceGroupId", group.getId().toString(), "deviceGroupName", group.getName(), "userId", user.getId().toString())));
        }

        return user;
    }

    private void ensureUserNotDeleted(User user) {
        // Stops every update path that calls it before any field is changed.
        if (user.isDeleted())
            throw new CannotUpdateException("User already deleted");
    }

    /**
     * Works as an upsert for each user. The first call creates settings linked to the subject's
     * user; later calls overwrite content and localization on the existing record.
     */
    @Override
    public UiSettings updateUiSettings(Subject subject, UiSettingsUpdateRequest request) {
        UiSettings settings = getUiSettings(subject);
        if (settings == null) {
            User user = getByLogin((String) subject.getPrincipal());
            settings = new UiSettings(user, request.getContent(), request.getLocalizationSettings());
        } else {
            settings.setContent(request.getContent());
            settings.setLocalizationSettings(request.getLocalizationSettings());
        }
        datastore.save(settings);
        return settings;
    }

    @Override
    public UiSettings getUiSettings(Subject subject) {
        // The subject's principal is cast to a String login. The result is null when that user has
        // no settings yet.
        User user = getByLogin((String) subject.getPrincipal());
        return datastore.find(UiSettings.class)
                .filter(Filters.eq("user", user))
                .first();
    }

    @Override
    public boolean isSuperUserInitialised() {
        // Any stored user at all, deleted or not, counts as initialised.
        return datastore.find(User.class).count() > 0;
    }

    /**
     * Gives the admin role and the device group named ALL, with two-factor disabled. Unlike
     * create, it does not go through fetchSpecifiedDeviceGroups, so it needs no current user.
     */
    @Override
    public User createSuperUser(SuperUserCreateRequest request) {
        final User user = User.builder()
                .login(request.getLogin())
                .email(request.getEmail())
                .fullName(request.getFullName())
                .passwordHash(BCrypt.hashpw(request.getPassword(), BCrypt.gensalt(bcryptCost)))
                .twoFactorAuthStatus(DISABLED)
                .roles(ImmutableSet.of(roleService.getByName("admin")))
                .limitedToDeviceGroups(
                        ImmutableSet.of(
                                datastore.find(DeviceGroup.class)
                                        .filter(Filters.eq("name", "ALL"))
                                        .first()
                        )
                )
                .build();

        datastore.save(user);
        logService.addLogEntry(MessageCode.USER_CREATED, INFO, ImmutableMap.of("createdId", user.getId().toString()));
        return user;
    }

    @Override
    public User getCurrentUser() {
        return UserService.getCurrentUser(datastore);
    }

    @Override
    public Pair<User, Subject> getCurrentUserAndSubject() {
        return UserService.getCurrentUserAndSubject(datastore);
    }

    /**
     * Performs a soft delete. The existence, self-delete and last-active-user checks all run
     * before anything changes, so a rejected delete leaves the user's tokens active. Tokens are
     * deactivated before the user is marked deleted and saved.
     */
    @Override
    public void delete(UUID id) {
        User currentUser = getCurrentUser();
        logger.info("User {} attempting to delete user {}.", currentUser.getId(), id);
        User user = getById(id);
        if (user == null) {
            throw new EntityNotFoundException("User does not exist");
        }
        if (currentUser.getId().equals(id)) {
            throw new CannotDeleteException("Users cannot delete their own accounts");
        }
        ensureTheLastActiveUserOfDefaultGroupNotRemoved(user);
        deactivateAllConnectionAgentTokensIssuedBy(user);
        user.markDeleted();
        datastore.save(user);
        logger.info("User {} deleted by user {}.", user.getId(), currentUser.getId());
        logService.addLogEntry(MessageCode.USER_DELETED, INFO, ImmutableMap.of("deletedId", user.getId().toString()));
    }

    private void deactivateAllConnectionAgentTokensIssuedBy(User user) {
        // multi(true) makes the update apply to every active token the user created, not only the
        // first one that matches.
        datastore.find(ConnectionAgentToken.class)
                .filter(
                        eq("createdBy", user),
                        eq("deactivated", false)
                )
                .update(new UpdateOptions().multi(true), set("deactivated", true));
    }

    /**
     * Only one default group is found, using findAny. The check for that group is delegated with
     * this user's id as the set being removed, and this service is passed along.
     */
    private void ensureTheLastActiveUserOfDefaultGroupNotRemoved(User user) {
        user.getLimitedToDeviceGroups()
                .stream()
                .filter(DeviceGroup::isDefault)
                .findAny()
                .ifPresent(dg -> DeviceGroupServiceImpl.ensureTheLastActiveUserOfGroupNotRemoved(ImmutableSet.of(user.getId()), dg, this));
    }

    /**
     * Saves each listed user and writes one audit entry per user for each group; see
     * handleUsersInDeviceGroups.
     */
    @Override
    public void addUsersToDeviceGroups(Set<UUID> userIds, Set<DeviceGroup> deviceGroups) {
        handleUsersInDeviceGroups(
                userIds,
                deviceGroups,
                u -> u.addToDeviceGroups(deviceGroups),
                USER_ADDED_TO_DEVICE_GROUP
        );
    }

    /**
     * Mirrors addUsersToDeviceGroups but removes the groups and logs removal entries.
     */
    @Override
    public void removeUsersFromDeviceGroups(Set<UUID> userIds, Set<DeviceGroup> deviceGroups) {
        handleUsersInDeviceGroups(
                userIds,
                deviceGroups,
                u -> u.removeFromDeviceGroups(deviceGroups),
                USER_REMOVED_FROM_DEVICE_GROUP
        );
    }

    /**
     * Runs a single server-side pull on every user, deleted or not, whose list contains the group.
     * No per-user audit entries are written.
     */
    @Override
    public void removeAllUsersFromDeviceGroup(DeviceGroup deviceGroup) {
        datastore.find(User.class)
                .filter(eq("limitedToDeviceGroups", deviceGroup))
                .update(new UpdateOptions().multi(true), pullAll("limitedToDeviceGroups", Collections.singletonList(deviceGroup)));
    }

    @Override
    public Set<UUID> getActiveUsersAssignedToDeviceGroup(DeviceGroup group) {
        // Collects the ids of users whose group list contains the group and who have no deletedAt
        // field.
        return StreamSupport.stream(datastore.find(User.class).filter(
                in("limitedToDeviceGroups", Collections.singletonList(group)),
                exists("deletedAt").not()
        ).spliterator(), false)
                .map(User::getId)
                .collect(Collectors.toSet());
    }

    @Override
    public Duration getSessionTimeout(User user) {
        // A per-user timeout overrides the latest system-wide setting only when it is set.
        return user.getSessionTimeout() != null
                ? user.getSessionTimeout()
                : systemSettingsService.getLatest().getSessionTimeout();
    }

    /**
     * Loads the users whose ids are listed; unknown ids are skipped without error. The action is
     * applied to each user, then each user is saved and logged once per group. Two users and three
     * groups give 2 saves and 6 audit entries.
     */
    private void handleUsersInDeviceGroups(
            Set<UUID> userIds,
            Set<DeviceGroup> deviceGroups,
            Consumer<User> action,
            MessageCode logMessageCode
    ) {
        MorphiaCursor<User> cursor = datastore.find(User.class)
                .filter(in("id", userIds))
                .iterator();

        // peek runs the mutation while the stream is collected. Collecting the whole stream first
        // means every user is changed before any of them is saved.
        List<User> users = Streams.stream(cursor)
                .peek(action)
                .collect(Collectors.toList());

        users.forEach(user -> {
            datastore.save(user);
            deviceGroups.forEach(group -> logService.addLogEntry(logMessageCode, INFO,
                    ImmutableMap.of(
                            "deviceGroupId", group.getId().toString(),
                            "deviceGroupName", group.getName(),
                            "userId", user.getId().toString()
                    )));
        });
    }

    private Set<DeviceGroup> fetchSpecifiedDeviceGroups(Set<UUID> limitedToDeviceGroups) {
        // A null or empty request yields an empty set without querying the database.
        if (CollectionUtils.isEmpty(limitedToDeviceGroups)) {
            return emptySet();
        }

        Query<DeviceGroup> query = datastore.find(DeviceGroup.class);
        // The query is narrowed by a helper that receives the current user and the requested ids.
        DeviceGroupServiceImpl.addFilterToQueryToLimitDeviceGroupsIds(query, getCurrentUser(), limitedToDeviceGroups);
        List<DeviceGroup> deviceGroups = query.iterator().toList();

        // Requested ids that do not survive the filter are dropped silently. The call throws only
        // when none remain: requesting {X,Y} when only X passes gives {X}, and when neither passes
        // it throws.
        if (CollectionUtils.isEmpty(deviceGroups)) {
            throw new IncorrectValueException("Cannot allow the user to no device groups at all");
        }

        return new HashSet<>(deviceGroups);
    }

    private Set<String> getTwoFactorAuthForcedPermissions() {
        // An immutable set; these are the only permissions a user with forced two-factor holds.
        return Set.of(
                "users:create_token",
                "users:whoami",
                "users:setup_2fa_self"
        );
    }

    /**
     * Switching to LDAP drops the hash, so local password login then fails for that account.
     * Switching to LOCAL keeps whatever hash is stored, which may be null until updatePassword is
     * called.
     */
    @Override
    public void changeAccountType(UUID id, User.AccountType accountType) {
        User user = getById(id);
        user.setAccountType(accountType);
        if (User.AccountType.LDAP.equals(accountType)) {
            user.setPasswordHash(null);
        }
        datastore.save(user);
        logService.addLogEntry(MessageCode.USER_ACCOUNT_TYPE_CHANGED, INFO,
                ImmutableMap.of(
                        "userId", id.toString(),
                        "type", accountType.toString()
                ));
    }

    /**
     * Refreshes email, full name and roles from the directory. A failed lookup falls back to null
     * details, and roles come from group names that match role names. Validation runs on the
     * request before the entity is touched, so an invalid result throws and leaves the user
     * unchanged.
     */
    @Override
    public User updateLdapUser(User user) {
        UserLdapEmailAndName userDetails = getUserEmailAndNameFromLdap(user.getLogin()).orElse(new UserLdapEmailAndName(null, null));
        Set<Role> roles = roleService.getByNames(getUserGroupsFromLdap(user.getLogin()));
        UserLdapUpdateRequest updateRequest = new UserLdapUpdateRequest(user.getId(), userDetails.getEmail(), userDetails.getFullName(),
                roles.stream()
                        .map(Role::getId)
                        .collect(Collectors.toSet()));
        // Any validation failure stops the method here, before any setter runs.
        validationService.validate(updateRequest);

        user.setEmail(userDetails.getEmail());
        user.setFullName(userDetails.getFullName());
        user.setRoles(roles);

        datastore.save(user);

        return user;
    }

    /**
     * Provisions a directory account after authentication. Details, roles and initial device
     * groups are gathered first, validated as a create request, and only then built and saved. No
     * password hash is set, and the account type is LDAP.
     */
    @Override
    public User createLdapUser(UsernamePasswordToken token) {
        String username = token.getUsername();
        UserLdapEmailAndName userDetails = getUserEmailAndNameFromLdap(username).orElse(new UserLdapEmailAndName(null, null));
        Set<Role> roles = roleService.getByNames(getUserGroupsFromLdap(username));
        // An empty set comes back when the configured group name is not found.
        Set<DeviceGroup> deviceGroups = getInitialDeviceGroupForLdapUser(ldapDefaultDeviceGroup);
        UserLdapCreateRequest ucr = new UserLdapCreateRequest(token.getUsername(), userDetails.getEmail(), userDetails.getFullName(),
                roles.stream()
                        .map(Role::getId)
                        .collect(Collectors.toSet()),
                deviceGroups.stream()
                        .map(DeviceGroup::getId)
                        .collect(Collectors.toSet())
        );
        validationService.validate(ucr);

        final User user = User.builder()
                .login(token.getUsername())
                .email(userDetails.getEmail())
                .fullName(userDetails.getFullName())
                .accountType(User.AccountType.LDAP)
                .twoFactorAuthStatus(DISABLED)
                .roles(roles)
                .limitedToDeviceGroups(deviceGroups)
                .build();

        datastore.save(user);
        logService.addLogEntry(MessageCode.USER_CREATED, INFO, ImmutableMap.of("createdId", user.getId().toString()));
        return user;
    }

    private Set<DeviceGroup> getInitialDeviceGroupForLdapUser(String defaultDeviceGroup) {
        // A missing configuration falls back to the group named ALL.
        if (defaultDeviceGroup == null) {
            defaultDeviceGroup = "ALL";
        }

        DeviceGroup deviceGroup = datastore.find(DeviceGroup.class)
                .filter(Filters.eq("name", defaultDeviceGroup))
                .first();

        // The method logs and returns an empty set rather than throwing, so the caller's
        // validation decides whether a user with no groups is allowed.
        if (deviceGroup == null) {
            logger.error("Cannot find device group with name [{}]. Please, make sure the entry in selleza.conf is correct.", defaultDeviceGroup);
            return Set.of();
        }

        return Set.of(deviceGroup);
    }

    // Escapes the characters that have a special meaning inside an LDAP search filter value (RFC 4515)
    private static String escapeLdapFilterValue(String value) {
        // A null value passes through unchanged.
        if (value == null) {
            return null;
        }
        // Sized to the input length, since most characters are copied unchanged. The buffer grows
        // as needed when characters expand, for example "a*" becomes "a\2a".
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Opens a system context and runs a subtree search under the user base for
     * "(attr=escapedLogin)", asking only for the name and email attributes. With the search
     * attribute uid and the login bob, the filter is "(uid=bob)". Every failure path logs the
     * problem and returns empty, and the first result wins when several match.
     */
    private Optional<UserLdapEmailAndName> getUserEmailAndNameFromLdap(String user) {
        LdapContext ctx = null;
        try {
            ctx = ldapFactory.getSystemLdapContext();

            SearchControls searchControls = new SearchControls();
            String[] attributes = new String[2];
            attributes[0] = ldapUserNameAttribute;
            attributes[1] = ldapUserEmailAttribute;
            searchControls.setReturningAttributes(attributes);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String searchFilter = String.format("(%s=%s)", ldapUserSearchAttribute, escapeLdapFilterValue(user));

            List<UserLdapEmailAndName> userData = new ArrayList<>();

            NamingEnumeration<?> answer = ctx.search(ldapUserSearchBaseDn, searchFilter, searchControls);
            while (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult) answer.next();
                Attributes attrs = sr.getAttributes();
                // attrs.get returns null when an attribute is absent, and the resulting
                // NullPointerException is caught below.
                String commonName = attrs.get(ldapUserNameAttribute).get().toString();
                String email = attrs.get(ldapUserEmailAttribute).get().toString();
                userData.add(new UserLdapEmailAndName(email, commonName));
            }

            if (userData.size() > 1) {
                logger.debug("Expected to get one user details from Ldap, but got more. Ignoring all but first result.");
            }

            // With no results, get(0) throws IndexOutOfBoundsException, which is caught and turned
            // into an empty Optional.
            return Optional.of(userData.get(0));
        } catch (NamingException | NullPointerException | IndexOutOfBoundsException e) {
            logger.error("User was correctly authenticated, but DFM couldn't get user name and email from LDAP. It may be an issue with missing/incorrect ldapUser* or ldapSystem* properties in DFM config. Please consult SelleZa Manager documentation.", e);
            return Optional.empty();
        } finally {
            // ctx stays null if opening the context failed, so there is nothing to close. A
            // failure to close is only logged as a warning.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    logger.warn("Couldn't close Ldap context gracefully", e);
                }
            }
        }
    }

    /**
     * Returns the names of the groups whose search attribute matches the formatted login. Errors
     * are logged, not thrown, so the caller gets the names collected before the failure, or an
     * empty set, which then maps to no roles.
     */
    private Set<String> getUserGroupsFromLdap(String user) {
        Set<String> userGroups = new HashSet<>();
        LdapContext ctx = null;
        try {
            ctx = ldapFactory.getSystemLdapContext();

            SearchControls searchControls = new SearchControls();
            String[] attributes = new String[1];
            attributes[0] = ldapGroupNameAttribute;
            searchControls.setReturningAttributes(attributes);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // With the group search attribute member and the format "uid={0},ou=people", the login
            // bob gives the filter "(member=uid=bob,ou=people)". The login is escaped before it is
            // formatted into the pattern.
            String searchFilter = String.format("(%s=%s)", ldapGroupSearchAttribute, MessageFormat.format(ldapGroupSearchAttributeFormat, escapeLdapFilterValue(user)));

            NamingEnumeration<?> answer = ctx.search(ldapGroupSearchBase, searchFilter, searchControls);
            while (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult) answer.next();
                Attributes attrs = sr.getAttributes();
                String groupName = attrs.get(ldapGroupNameAttribute).get().toString();
                userGroups.add(groupName);
            }
        } catch (NamingException | NullPointerException | IndexOutOfBoundsException e) {
            logger.error("User was correctly authenticated, but DFM couldn't get user groups from LDAP. It may be an issue with missing/incorrect ldapGroup* or ldapSystem* properties in DFM config. Please consult SelleZa Manager documentation.", e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    logger.warn("Couldn't close Ldap context gracefully", e);
                }
            }
        }
        return userGroups;
    }

    /**
     * An immutable pair of email and full name. Either field is null when built as the fallback
     * for a failed lookup.
     */
    @Value
    @AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"email", "fullName"})}))
    private static class UserLdapEmailAndName {
        private String email;
        private String fullName;
    }
}
