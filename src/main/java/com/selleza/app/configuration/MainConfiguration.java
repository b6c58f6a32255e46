package com.selleza.app.configuration;

import com.github.joschi.jadconfig.Converter;
import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ReflectionUtils;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.google.common.net.HostAndPort;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Main configuration of the server. Each parameter is read by name from the environment and from
 * the properties file (see cli/GeneralActions); the parameters are also bound under the same
 * names for injection with {@code @Named}. A parameter missing from both keeps the default below.
 */
@Getter
public class MainConfiguration implements MongoMinimumConfiguration {

    /**
     * Path of the REST API below the server's root; the web client, /proxy and /jsonapi live beside it.
     */
    public static final String REST_PATH = "api";
    public static final int DEFAULT_PORT = 9090;
    /**
     * Password of the self-signed keystore shipped as /keystore_server.
     */
    public static final String DEFAULT_KEYSTORE_PASSWORD = "selleza";

    // --- server
    /**
     * Host 0.0.0.0 binds to all local addresses.
     */
    @Parameter(value = "ipAndPort", validator = HostAndPortValidator.class)
    private HostAndPort hostAndPort = HostAndPort.fromParts("127.0.0.1", DEFAULT_PORT);

    @Parameter("useHttps")
    private boolean useHttps = false;

    /**
     * Keystore for HTTPS; without it the bundled self-signed one is used.
     */
    @Parameter("keystoreLocation")
    private Path keystoreLocation;

    @Parameter(value = "keystorePassword", converter = CharactersConverter.class)
    private Character[] keystorePassword = ArrayUtils.toObject(DEFAULT_KEYSTORE_PASSWORD.toCharArray());

    /**
     * Value of Access-Control-Allow-Origin; none is sent when empty.
     */
    @Parameter("corsAllowOrigin")
    private String corsAllowOrigin;

    @Parameter("uiDebugMode")
    private boolean uiDebugMode = false;

    @Parameter("googleMapsApiKey")
    private String googleMapsApiKey = "";

    /** Where licence renewals are checked (PermissionsServiceImpl, StartCommand). */
    @Parameter("licenseServerUrl")
    private String licenseServerUrl = "https://license.vendor.example/license/check";

    // --- database
    @Parameter(value = "mongoClientUri", validator = MongoClientUriValidator.class)
    private String mongoClientUri = "mongodb://127.0.0.1:27017";

    @Parameter(value = "mongoDatabase", validator = MongoDatabaseNameValidator.class)
    private String mongoDatabase = "selleza";

    /**
     * Password the stored secrets are encrypted with; none means they are stored unencrypted.
     */
    @Parameter(value = "encryptionPassword", converter = CharactersConverter.class)
    private Character[] encryptionPassword;

    @Parameter("encryptionCachingEnabled")
    private boolean encryptionCachingEnabled = true;

    // --- authentication
    /**
     * Key the session tokens are signed with (at least 64 characters); when empty a new key is made
     * at every start, so users log in again after a restart.
     */
    @Parameter("jwtKey")
    private String jwtKey = "";

    @Parameter("bcryptCost")
    private int bcryptCost = 10;

    @Parameter("ldapHost")
    private String ldapHost;

    @Parameter("ldapPort")
    private String ldapPort;

    @Parameter("ldapUseSSL")
    private boolean ldapUseSSL = false;

    @Parameter("ldapSystemUser")
    private String ldapSystemUser;

    @Parameter("ldapSystemPassword")
    private String ldapSystemPassword;

    @Parameter("ldapUserSearchBaseDn")
    private String ldapUserSearchBaseDn;

    @Parameter("ldapUserSearchAttribute")
    private String ldapUserSearchAttribute;

    @Parameter("ldapUserNameAttribute")
    private String ldapUserNameAttribute;

    @Parameter("ldapUserEmailAttribute")
    private String ldapUserEmailAttribute;

    @Parameter("ldapGroupSearchBaseDn")
    private String ldapGroupSearchBaseDn;

    @Parameter("ldapGroupSearchAttribute")
    private String ldapGroupSearchAttribute;

    @Parameter("ldapGroupSearchAttributeFormat")
    private String ldapGroupSearchAttributeFormat;

    @Parameter("ldapGroupNameAttribute")
    private String ldapGroupNameAttribute;

    @Parameter("ldapDefaultDeviceGroup")
    private String ldapDefaultDeviceGroup;

    // --- periodic tasks and devices
    @Parameter("periodicTasksDisabled")
    private boolean periodicTasksDisabled = false;

    @Parameter("beatStartAfterSeconds")
    private long beatStartAfterSeconds = 30;

    @Parameter("beatEverySeconds")
    private long beatEverySeconds = 60;

    @Parameter(value = "deviceTaskWorkers", validator = PositiveIntegerValidator.class)
    private int deviceTaskWorkers = 10;

    @Parameter("deviceLongCommandTimeoutInSeconds")
    private int deviceLongCommandTimeoutInSeconds = 900;

    @Parameter("rebootCheckInMinutes")
    private int rebootCheckInMinutes = 15;

    @Parameter("majorUpgradeCheckInMinutes")
    private int majorUpgradeCheckInMinutes = 60;

    @Parameter("upgradeAllowPfSenseBranchSwitch")
    private boolean upgradeAllowPfSenseBranchSwitch = false;

    @Parameter("upgradeFromDevelPfSenseBranchAllowed")
    private boolean upgradeFromDevelPfSenseBranchAllowed = false;

    @Parameter("keepLogsForDays")
    private int keepLogsForDays = 30;

    /**
     * Zero or less turns the cleaning off.
     */
    @Parameter("cleanStaleSshConnectionsEveryMinutes")
    private int cleanStaleSshSessionsEveryMinutes = 10;

    /**
     * Zero or less turns the check off.
     */
    @Parameter("tryGoingBackToMainConnectionAddressEveryMinutes")
    private int tryGoingBackToMainConnectionAddressEveryMinutes = 10;

    /**
     * Port of the SSH server the connection agents connect to; zero or less leaves it off.
     */
    @Parameter("connectionAgentPort")
    private int connectionAgentPort = 0;

    /** Where the latest connection agent plug-in versions are read (ConnectionAgentServiceImpl). */
    @Parameter("connectionAgentPluginsUrl")
    private String connectionAgentPluginsUrl = "https://plugins.example/versions.json";

    /** Where devices download the connection agent's installer, below it OS/dfconag-latest-installer.sh (DeviceContactServiceImpl). */
    @Parameter("connectionAgentDownloadsUrl")
    private String connectionAgentDownloadsUrl = "https://downloads.example/files/connection-agent";

    // --- Direct View (/proxy)
    @Parameter(value = "directViewMaxOutgoingConnections", validator = PositiveIntegerValidator.class)
    private int directViewMaxOutgoingConnections = 100;

    @Parameter("directViewConnectTimeoutInMilliseconds")
    private int directViewConnectTimeoutInMilliseconds = 10_000;

    @Parameter("directViewSocketTimeoutInMilliseconds")
    private int directViewSocketTimeoutInMilliseconds = 60_000;

    @Parameter("directViewConnectionRequestTimeoutInMilliseconds")
    private int directViewConnectionRequestTimeoutInMilliseconds = 10_000;

    @Parameter(value = "directViewMaxConcurrentRequestsPerDevice", validator = PositiveIntegerValidator.class)
    private int directViewMaxConcurrentRequestsPerDevice = 8;

    @Parameter(value = "directViewMaxConcurrentRequestsTotal", validator = PositiveIntegerValidator.class)
    private int directViewMaxConcurrentRequestsTotal = 64;

    @Parameter("directViewPermitWaitTimeoutInMilliseconds")
    private int directViewPermitWaitTimeoutInMilliseconds = 5_000;

    /**
     * Filled in the same read as this bean, see {@link #addMailConfiguration}.
     */
    private MailServiceConfiguration mailServiceConfiguration = new MailServiceConfiguration();

    public void addMailConfiguration(MailServiceConfiguration mailServiceConfiguration) {
        this.mailServiceConfiguration = mailServiceConfiguration;
    }

    /**
     * For example (false, "10.0.0.1", 9090) gives "http://10.0.0.1:9090/".
     */
    public static String createHostUri(boolean useHttps, String host, int port) {
        return (useHttps ? "https" : "http") + "://" + HostAndPort.fromParts(host, port) + "/";
    }

    public boolean isBindToAll() {
        return "0.0.0.0".equals(hostAndPort.getHost());
    }

    /**
     * The root URI of this server, e.g. http://127.0.0.1:9090/.
     */
    public URI getServerUri() {
        return URI.create(createHostUri(useHttps, hostAndPort.getHost(), hostAndPort.getPortOrDefault(DEFAULT_PORT)));
    }

    /**
     * The URI the REST API is served at, e.g. http://127.0.0.1:9090/api.
     */
    public URI getBaseUri() {
        return getServerUri().resolve(REST_PATH);
    }

    /**
     * Every parameter of this configuration and of the mail configuration with its current value,
     * sorted by name; passwords and keys that are set are masked, and so is a password inside a
     * URI.
     */
    public Map<String, Object> getContents() {
        final Map<String, Object> contents = new TreeMap<>();
        for (Object bean : new Object[]{this, mailServiceConfiguration}) {
            for (Field field : ReflectionUtils.getAllFields(bean.getClass())) {
                final Parameter parameter = field.getAnnotation(Parameter.class);
                if (parameter != null) {
                    try {
                        contents.put(parameter.value(), printable(parameter.value(), ReflectionUtils.getFieldValue(bean, field)));
                    } catch (IllegalAccessException e) {
                        contents.put(parameter.value(), "<unreadable>");
                    }
                }
            }
        }
        return contents;
    }

    private static Object printable(String name, Object value) {
        final String lower = name.toLowerCase();
        final boolean empty = value == null || "".equals(value) || (value instanceof Object[] && ((Object[]) value).length == 0);
        if (!empty && (lower.contains("password") || lower.endsWith("key"))) {
            return "********";
        }
        if (!empty && lower.endsWith("uri")) {
            return value.toString().replaceFirst("://([^/@:]*):[^/@]*@", "://$1:********@");
        }
        return value;
    }

    /**
     * Reads a password as characters, so it can be wiped from memory once used.
     */
    public static class CharactersConverter implements Converter<Character[]> {

        @Override
        public Character[] convertFrom(String value) {
            return value == null ? null : ArrayUtils.toObject(value.toCharArray());
        }

        @Override
        public String convertTo(Character[] value) {
            return value == null ? null : new String(ArrayUtils.toPrimitive(value));
        }
    }
}
