/*
 * Holds the permission strings as constants, so a check such as
 * isPermitted(PermissionKeys.DEVICES_READ) and the strings a role is built from refer to the same
 * text. Each value has two parts split by a colon: the first names a resource and the second an
 * action. Shiro's wildcard matching compares them part by part, so a granted "devices:*" implies
 * every devices constant here, while "devices:update" implies only itself. The class has no
 * behaviour and cannot be instantiated.
 */
package com.selleza.security;

/**
 * Every permission a role can be given. Each constant is a Shiro permission string
 * "resource:action" checked by the REST resources, the JSON:API resource types and the
 * services; RoleService offers these (as far as the caller holds them) when roles are built.
 */
public final class PermissionKeys {

    /**
     * Most resources come with a set of create, read, write or update, and delete, but the actions
     * differ by resource; alias collections use write where contacts use update, so a new check
     * must use the exact action listed here.
     */
    public static final String ALIAS_COLLECTIONS_CREATE = "alias_collections:create";
    public static final String ALIAS_COLLECTIONS_DELETE = "alias_collections:delete";
    public static final String ALIAS_COLLECTIONS_READ = "alias_collections:read";
    public static final String ALIAS_COLLECTIONS_WRITE = "alias_collections:write";
    public static final String ALIAS_UPDATES_READ = "alias_updates:read";
    public static final String ALIASES_READ = "aliases:read";
    public static final String ALIASES_WRITE = "aliases:write";
    public static final String CONFIG_RESTORES_READ = "config_restores:read";
    public static final String CONFIGS_CREATE = "configs:create";
    public static final String CONFIGS_READ = "configs:read";
    /**
     * Search is an action separate from read: under Shiro's part-by-part matching, holding
     * configs:read does not imply configs:search, nor the reverse.
     */
    public static final String CONFIGS_SEARCH = "configs:search";
    public static final String CONNECTION_AGENT_CONFIGURATION_READ = "connection_agent_configuration:read";
    public static final String CONNECTION_AGENT_CONFIGURATION_UPDATE = "connection_agent_configuration:update";
    public static final String CONNECTION_AGENT_TOKENS_CREATE = "connection_agent_tokens:create";
    public static final String CONNECTION_AGENT_TOKENS_DELETE = "connection_agent_tokens:delete";
    public static final String CONNECTION_AGENT_TOKENS_READ = "connection_agent_tokens:read";
    public static final String CONTACTS_CREATE = "contacts:create";
    public static final String CONTACTS_DELETE = "contacts:delete";
    public static final String CONTACTS_READ = "contacts:read";
    public static final String CONTACTS_UPDATE = "contacts:update";
    public static final String CURRENT_STATE_READ = "current_state:read";
    public static final String DEVICE_GROUPS_CREATE = "device_groups:create";
    public static final String DEVICE_GROUPS_DELETE = "device_groups:delete";
    public static final String DEVICE_GROUPS_READ = "device_groups:read";
    public static final String DEVICE_GROUPS_UPDATE = "device_groups:update";
    /**
     * Check and read are separate grants for device status; a role may hold one without the other.
     */
    public static final String DEVICE_STATUS_CHECK = "device_status:check";
    public static final String DEVICE_STATUS_READ = "device_status:read";
    public static final String DEVICE_UPDATE_CHECKS_CREATE = "device_update_checks:create";
    public static final String DEVICE_UPDATE_CHECKS_READ = "device_update_checks:read";
    public static final String DEVICE_UPDATES_CREATE = "device_updates:create";
    public static final String DEVICE_UPDATES_READ = "device_updates:read";
    public static final String DEVICES_CREATE = "devices:create";
    public static final String DEVICES_DELETE = "devices:delete";
    public static final String DEVICES_READ = "devices:read";
    /**
     * The same string is also spelled out in SshConfigFilter.NEEDED_PERMISSION, which decides
     * whether a device's SSH configuration is serialized; changing this value without that one
     * would split the two checks.
     */
    public static final String DEVICES_UPDATE = "devices:update";
    public static final String DIRECT_VIEW_READ = "direct_view:read";
    public static final String LOGS_DELETE = "logs:delete";
    public static final String LOGS_READ = "logs:read";
    public static final String NOTES_CREATE = "notes:create";
    public static final String NOTES_DELETE = "notes:delete";
    public static final String NOTES_READ = "notes:read";
    public static final String PERFORMANCE_CHECK_READ = "performance_check:read";
    public static final String PERMISSIONS_CREATE = "permissions:create";
    public static final String PERMISSIONS_READ = "permissions:read";
    public static final String ROLES_CREATE = "roles:create";
    public static final String ROLES_DELETE = "roles:delete";
    public static final String ROLES_READ = "roles:read";
    public static final String ROLES_UPDATE = "roles:update";
    public static final String RRD_CREATE = "rrd:create";
    public static final String RRD_DELETE = "rrd:delete";
    public static final String RRD_READ = "rrd:read";
    public static final String RULE_COLLECTIONS_CREATE = "rule_collections:create";
    public static final String RULE_COLLECTIONS_DELETE = "rule_collections:delete";
    public static final String RULE_COLLECTIONS_READ = "rule_collections:read";
    /**
     * Sync is an action of its own, beside the create, read, write and delete of rule collections.
     */
    public static final String RULE_COLLECTIONS_SYNC = "rule_collections:sync";
    public static final String RULE_COLLECTIONS_WRITE = "rule_collections:write";
    public static final String RULES_READ = "rules:read";
    /**
     * The second part is matched as a whole, so rules:read does not imply rules:read_restricted;
     * to pass checks on either, a role needs both strings or rules:*.
     */
    public static final String RULES_READ_RESTRICTED = "rules:read_restricted";
    public static final String RULES_WRITE = "rules:write";
    public static final String RULES_UPDATES_READ = "rules_updates:read";
    public static final String SCHEDULED_ACTIONS_CREATE = "scheduled_actions:create";
    public static final String SCHEDULED_ACTIONS_DELETE = "scheduled_actions:delete";
    public static final String SCHEDULED_ACTIONS_READ = "scheduled_actions:read";
    public static final String SETTINGS_CREATE = "settings:create";
    public static final String SETTINGS_READ = "settings:read";
    public static final String SYSTEM_SETTINGS_CREATE = "system_settings:create";
    public static final String SYSTEM_SETTINGS_READ = "system_settings:read";
    public static final String SYSTEM_STATUS_READ = "system_status:read";
    public static final String UITHEME_SETTINGS_CREATE = "uitheme_settings:create";
    public static final String USERS_CREATE = "users:create";
    /**
     * Users actions with a suffix, such as create_token or the _self forms below, are distinct
     * strings; users:update does not imply users:update_self, and only a wildcard such as users:*
     * covers them all.
     */
    public static final String USERS_CREATE_TOKEN = "users:create_token";
    public static final String USERS_DELETE = "users:delete";
    public static final String USERS_DISABLE_2FA = "users:disable_2fa";
    public static final String USERS_DISABLE_2FA_SELF = "users:disable_2fa_self";
    public static final String USERS_FORCE_2FA = "users:force_2fa";
    public static final String USERS_READ = "users:read";
    public static final String USERS_SETUP_2FA_SELF = "users:setup_2fa_self";
    public static final String USERS_UPDATE = "users:update";
    public static final String USERS_UPDATE_PASSWORD_SELF = "users:update_password_self";
    public static final String USERS_UPDATE_PASSWORDS = "users:update_passwords";
    public static final String USERS_UPDATE_SELF = "users:update_self";
    /**
     * The session timeout of users is guarded by its own pair of actions, apart from users:update
     * and users:update_self.
     */
    public static final String USERS_UPDATE_SESSION_TIMEOUT = "users:update_session_timeout";
    public static final String USERS_UPDATE_SESSION_TIMEOUT_SELF = "users:update_session_timeout_self";
    public static final String USERS_WHOAMI = "users:whoami";

    /**
     * Private, so the class is used only for its constants.
     */
    private PermissionKeys() {
    }
}
