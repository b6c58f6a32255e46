/*
 * Keeps stored data about managed devices in step with the devices themselves, over SSH. It pulls
 * and pushes config.xml, records version and update checks, imports RRD files, builds status
 * snapshots, runs service actions and reboots, updates the connection agent, and reads rule states
 * and CARP data. Most public methods load the Device from the Morphia datastore by id and resolve
 * SshConnectionInfo through ConnectionAddressService. They then run a command through SshService
 * and persist the result, stamping the matching DeviceLatestService key. OS-specific behaviour
 * comes from strategy objects built by the injected factories, or from a direct comparison with
 * Device.DeviceOs.pfSense. Reboots and agent updates do not wait inline; they queue delayed
 * follow-up tasks through DeviceTaskService.
 */
package com.selleza.services;

import com.selleza.exceptions.CannotPerformException;
import com.selleza.exceptions.ConnectivityException;
import com.selleza.exceptions.ErrorEntity;
import com.selleza.exceptions.SshCommandTakingTooLongException;
import com.selleza.exceptions.SshException;
import com.selleza.exceptions.SshSessionDisconnectedException;
import com.selleza.services.dto.RichConfig;
import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.services.dto.VersionAndUpdatesCheckResult;
import com.selleza.services.dto.VirtualIp;
import com.selleza.services.strategies.OsUpdateStrategy;
import com.selleza.services.strategies.OsUpdateStrategyFactory;
import com.selleza.services.strategies.RulesFetchStrategy;
import com.selleza.services.strategies.RulesFetchStrategyFactory;
import com.selleza.services.strategies.ServiceActionStrategy;
import com.selleza.services.strategies.ServiceActionStrategyFactory;
import com.selleza.services.strategies.StatusCheckStrategy;
import com.selleza.services.strategies.StatusCheckStrategyFactory;
import com.selleza.services.strategies.StatusCommandAndParser;
import com.selleza.services.strategies.VersionAndUpdatesCheckStrategy;
import com.selleza.services.strategies.VersionAndUpdatesCheckStrategyFactory;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.DeviceUpdateCheck;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.SshConfig;
import com.selleza.storage.entities.Status;
import com.selleza.tasks.TaskFactory;
import com.google.common.collect.ImmutableMap;

import dev.morphia.Datastore;
import dev.morphia.UpdateOptions;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;
import dev.morphia.query.filters.Filters;
import dev.morphia.query.updates.UpdateOperators;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceContactServiceImpl implements DeviceContactService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceContactServiceImpl.class);
    /**
     * Remote path that is read by downloadConfigContent, written by uploadConfigContent and hashed
     * by getMd5OfRemoteFile, so all three always act on the same file.
     */
    public static final String CONFIG_XML_PATH = "/conf/config.xml";

    /**
     * Prefix put in front of the reload and reboot scripts for every OS other than
     * Device.DeviceOs.pfSense, for example giving "/usr/local/etc/rc.reboot".
     */
    public static final String ETC_PATH_OPNSENSE = "/usr/local";
    public static final String RELOAD_SERVICES_COMMAND = "/etc/rc.reload_all";
    public static final String REBOOT_COMMAND = "/etc/rc.reboot";
    /**
     * The two %s slots take connectionAgentDownloadsUrl and the lower-cased OS name. The installer
     * runs only if curl succeeds, because of the &&, and --fail makes curl exit non-zero on an
     * HTTP error instead of saving the error page.
     */
    private static final String UPDATE_CONNECTION_AGENT_COMMAND = "curl %s/%s/" +
            "dfconag-latest-installer.sh --output /tmp/dfconag-installer.sh --fail --silent --show-error && " +
            "sh /tmp/dfconag-installer.sh";

    private static final String GET_RULE_STATES_OPN = "python3 /usr/local/opnsense/scripts/filter/rule_stats.py";
    private static final String GET_RULE_STATES_PFSENSE = "php -r '$rules = pfSense_get_pf_rules(); echo(json_encode($rules));'";
    /**
     * Classpath resource read by uploadPHPScript. It is copied to the remote /tmp path below, and
     * that copy is deleted again after each run.
     */
    private static final String CARP_BACKUP_SERVICES_SCRIPT_LOCAL_PATH = "/php_scripts/get_carp_backup_services.php";
    private static final String CARP_BACKUP_SERVICES_SCRIPT_REMOTE_PATH = "/tmp/get_carp_backup_services.php";
    /**
     * getCarpStatusCommand fills %s with comma-joined ["interface",vhid] pairs. The PHP prints a
     * JSON object keyed by interface.
     */
    private static final String GET_CARP_STATUS_OPN = "php -r 'require_once(\"interfaces.inc\");$ifaces = legacy_interfaces_details();$result = array();foreach ([%s] as $carp){$result[$carp[0]] = $ifaces[$carp[0]][\"carp\"][$carp[1]][\"status\"];}echo(json_encode($result));'";
    /**
     * getCarpStatusCommand fills %s with comma-joined quoted uniqids. When CARP is disabled, every
     * requested id maps to "DISABLED" rather than to an interface status.
     */
    private static final String GET_CARP_STATUS_PFSENSE = "php -r 'require_once(\"pfsense-utils.inc\");$enabled = get_carp_status();$result = array();foreach ([%s] as $carpid) {$result[$carpid] = $enabled ? get_carp_interface_status(\"_vip{$carpid}\") : \"DISABLED\";}echo(json_encode($result));'";
    private static final String RUN_CARP_SYNC_COMMAND = "php -r 'require_once(\"legacy_bindings.inc\");echo(configd_run(\"filter sync\"));'";

    private final SshService sshService;
    private final OsUpdateStrategyFactory osUpdateStrategyFactory;
    private final ConnectionAddressService connectionAddressService;
    private final VersionAndUpdatesCheckStrategyFactory versionAndUpdatesCheckStrategyFactory;
    private final ConfigService configService;
    private final StatusCheckStrategyFactory statusCheckStrategyFactory;
    private final ServiceActionStrategyFactory serviceActionStrategyFactory;
    private final Datastore datastore;
    private final RrdService rrdService;
    private final LogService logService;
    private final DeviceLatestService latestService;
    private final DeviceStatusService statusService;
    private final DeviceTaskService deviceTaskService;
    private final RulesFetchStrategyFactory rulesFetchStrategyFactory;
    private final TaskFactory taskFactory;
    /**
     * Total time after a reboot's start during which failed reboot checks keep being retried,
     * built from the rebootCheckInMinutes setting.
     */
    private final Duration intervalForRebootCheck;
    private final String connectionAgentDownloadsUrl;

    @Inject
    public DeviceContactServiceImpl(SshService sshService, OsUpdateStrategyFactory osUpdateStrategyFactory,
                                    ConnectionAddressService connectionAddressService,
                                    VersionAndUpdatesCheckStrategyFactory versionAndUpdatesCheckStrategyFactory,
                                    RrdService rrdService, LogService logService, DeviceLatestService latestService,
                                    DeviceStatusService statusService, ConfigService configService,
                                    StatusCheckStrategyFactory statusCheckStrategyFactory,
                                    ServiceActionStrategyFactory serviceActionStrategyFactory,
                                    Datastore datastore, DeviceTaskService deviceTaskService,
                                    RulesFetchStrategyFactory rulesFetchStrategyFactory, TaskFactory taskFactory,
                                    @Named("rebootCheckInMinutes") int minutesForRebootCheck,
                                    @Named("connectionAgentDownloadsUrl") String connectionAgentDownloadsUrl) {
        this.sshService = sshService;
        this.osUpdateStrategyFactory = osUpdateStrategyFactory;
        this.connectionAddressService = connectionAddressService;
        this.versionAndUpdatesCheckStrategyFactory = versionAndUpdatesCheckStrategyFactory;
        this.rrdService = rrdService;
        this.logService = logService;
        this.latestService = latestService;
        this.statusService = statusService;
        this.configService = configService;
        this.statusCheckStrategyFactory = statusCheckStrategyFactory;
        this.serviceActionStrategyFactory = serviceActionStrategyFactory;
        this.datastore = datastore;
        this.deviceTaskService = deviceTaskService;
        this.rulesFetchStrategyFactory = rulesFetchStrategyFactory;
        this.taskFactory = taskFactory;
        this.intervalForRebootCheck = Duration.ofMinutes(minutesForRebootCheck);
        this.connectionAgentDownloadsUrl = connectionAgentDownloadsUrl;
    }

    /**
     * Creates a new Config only when the device's config.xml differs from the newest stored one.
     * It returns that Config, or empty when nothing changed.
     */
    @Override
    public Optional<Config> updateConfigIfNeeded(UUID deviceId) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();

        // If reading the hash fails, the method exits here and the configCheck timestamp below is
        // not updated.
        String configMd5 = getMd5OfRemoteFile(device, CONFIG_XML_PATH);

        RichConfig latestConfig = configService.getLatestRichConfigForDevice(deviceId);

        // The timestamp is stamped before the comparison, so it also moves when no change is
        // found.
        latestService.updateLatest(deviceId, Instant.now(), "configCheck");
        logger.debug("Updated last config check for device {}.", deviceId);
        logger.debug("Updated last SSH connect for device {}.", deviceId);

        // A new config is stored when none exists yet, when the hashes differ (compared
        // case-insensitively, so "AB12" matches "ab12"), or when the device OS no longer matches
        // the stored config's OS.
        if (latestConfig == null || !latestConfig.getContentMd5().equalsIgnoreCase(configMd5)
                || !device.getOs().equals(latestConfig.getOs())) {
            String configContent = downloadConfigContent(device);
            Config updatedConfig = new Config(device, configContent);
            configService.save(updatedConfig);
            logger.info("Config change detected for device {}, created config {}.", deviceId, updatedConfig.getId());
            // The device is saved only when updateFromConfig reports that it changed something,
            // which avoids needless writes.
            if (device.updateFromConfig(updatedConfig)) {
                datastore.save(device);
            }
            return Optional.of(updatedConfig);
        }
        logger.debug("No config change detected for device {}.", deviceId);
        return Optional.empty();
    }

    /**
     * Walks a ConfigRestore through its steps: it compares hashes, uploads, reloads services while
     * streaming their output into the record, and re-reads the config on success. The record is
     * saved between steps so its status and output can be watched while the restore runs.
     */
    @Override
    public void restoreConfigOnDevice(ConfigRestore restore) {
        logger.info("Restoring config {} on device {}. ", restore.getConfig().getId(), restore.getDevice().getId());
        logger.debug("Config content: \n {}", restore.getConfig().getContent());

        restore.markStarted();

        // When the device already holds identical content, remoteConfigIsEqualTo has finished the
        // restore as CONFIG_NOT_CHANGED, so nothing is uploaded.
        if (remoteConfigIsEqualTo(restore)) {
            return;
        }

        logger.debug("Uploading config {} to the device {}", restore.getConfig().getId(), restore.getDevice().getId());
        restore.append("Uploading config %s to the device %s".formatted(restore.getConfig().getId(), restore.getDevice().getId()));
        restore.setStatus(ConfigRestore.ConfigRestoreStatus.UPLOADING_CONFIG);

        // The UPLOADING_CONFIG status is saved before the upload. An upload exception propagates
        // out of this method and does not go through markRestoreAsFailed.
        datastore.save(restore);
        uploadConfigContent(restore.getConfig(), restore.getDevice());

        logger.debug("Config uploaded, reloading services");
        restore.append("...done.\nConfig uploaded, reloading services.\n");
        restore.markReloading();
        datastore.save(restore);

        try {
            SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(restore.getDevice());
            String reloadServicesCommand = Device.DeviceOs.pfSense.equals(restore.getDevice().getOs())
                    ? RELOAD_SERVICES_COMMAND : ETC_PATH_OPNSENSE + RELOAD_SERVICES_COMMAND;
            // The call returns only after the piped output reaches end of stream, so the output is
            // already stored. The 10-second wait then covers just the exit code; a
            // TimeoutException lands in the catch below.
            Future<Integer> future = runCommandAndKeepUpdatingOutput(connectionInfo, reloadServicesCommand, restore);
            int reloadServicesResult = future.get(10, TimeUnit.SECONDS);

            handleReloadServicesResult(restore, reloadServicesResult);
        } catch (Exception e) {
            markRestoreAsFailed(restore, e);
        }
        // The device's config is read back only after a successful reload, so a new Config
        // captures the restored content.
        if (ConfigRestore.ConfigRestoreStatus.SUCCESSFUL.equals(restore.getStatus())) {
            updateConfigIfNeeded(restore.getDevice().getId());
        }
    }

    /**
     * Loads the device, fills in its hardware model if it is missing, runs the OS-specific version
     * and update check, and hands the result to updateVersionAndUpdatesIfNeeded.
     */
    @Override
    public void checkVersionAndUpdates(UUID deviceId) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();

        // The model is looked up only while blank. getDeviceModel may return null, in which case
        // the lookup is tried again on the next check.
        if (StringUtils.isBlank(device.getHardwareModel())) {
            device.setHardwareModel(getDeviceModel(device));
            datastore.save(device);
        }

        VersionAndUpdatesCheckStrategy versionAndUpdatesCheckStrategy = device
                .getVersionCheckStrategy(versionAndUpdatesCheckStrategyFactory, false);

        VersionAndUpdatesCheckResult checkResult = versionAndUpdatesCheckStrategy.checkVersionAndUpdates();

        updateVersionAndUpdatesIfNeeded(device, checkResult, false);
    }

    /**
     * Stores an update-check result, logs it, keeps osVersion and the agent version current, and
     * stamps the versionAndUpdateCheck time. The lookup below orders by createdAt descending, so
     * the newest earlier check is compared against the new result.
     */
    @Override
    public void updateVersionAndUpdatesIfNeeded(Device device, VersionAndUpdatesCheckResult checkResult, boolean forceStoring) {
        DeviceUpdateCheck latestUpdateCheck = datastore.find(DeviceUpdateCheck.class)
                .filter(Filters.eq("device", device))
                .first(new FindOptions().sort(Sort.descending("createdAt")));

        // When this is false, latestUpdateCheck cannot be null, because a null check always makes
        // shouldStoreNewDeviceUpdateCheck return true.
        if (shouldStoreNewDeviceUpdateCheck(checkResult, forceStoring, latestUpdateCheck)) {
            DeviceUpdateCheck check = new DeviceUpdateCheck(
                    device, checkResult.getUpdatesAvailable(), checkResult.getUpdatesCheckOutput());
            datastore.save(check);

            // TRUE logs a WARN entry, and ERROR_SSH or ERROR_SERVER logs an ERROR entry. Any other
            // value is stored without a log entry.
            if (check.getUpdatesAvailable().equals(VersionAndUpdatesCheckResult.UpdatesAvailable.TRUE)) {
                logService.addLogEntry(MessageCode.UPDATES_AVAILABLE, LogEntry.Severity.WARN,
                        ImmutableMap.of(
                                "deviceId", device.getId().toString(),
                                "connectionAddress", device.getConnectionAddress().toString(),
                                "checkId", check.getId().toString()
                        )
                );
            } else if (check.getUpdatesAvailable().equals(VersionAndUpdatesCheckResult.UpdatesAvailable.ERROR_SSH)
                    || check.getUpdatesAvailable().equals(VersionAndUpdatesCheckResult.UpdatesAvailable.ERROR_SERVER)) {
                logService.addLogEntry(MessageCode.CANNOT_CHECK_FOR_UPDATES, LogEntry.Severity.ERROR,
                        ImmutableMap.of(
                                "deviceId", device.getId().toString(),
                                "connectionAddress", device.getConnectionAddress().toString(),
                                "checkId", check.getId().toString(),
                                "reason", check.getUpdatesAvailable().name()
                        )
                );
            }
        } else {
            // An unchanged result is not duplicated. The previous check is marked as repeated
            // instead.
            latestUpdateCheck.markRepeated();
            datastore.save(latestUpdateCheck);
        }

        String fetchedVersion = checkResult.getCurrentVersion();

        // Empty versions and the "ver. unknown" placeholder are never written, and an unchanged
        // version causes no write.
        if (StringUtils.isNotEmpty(fetchedVersion) && !"ver. unknown".equals(fetchedVersion)
                && !fetchedVersion.equals(device.getOsVersion())) {

            // Only the osVersion field is set in the database. The Device object passed in keeps
            // its old value.
            datastore.find(Device.class)
                    .filter(Filters.eq("id", device.getId()))
                    .update(new UpdateOptions(),
                            UpdateOperators.set("osVersion", fetchedVersion)
                    );

            Config latestConfig = configService.getLatestForDevice(device.getId());
            // The newest config gets the fetched version only while it still holds the "ver.
            // unknown" placeholder. A known version already stored there is never overwritten.
            if (latestConfig.getOsVersion().equals("ver. unknown")) {
                datastore.find(Config.class)
                        .filter(Filters.eq("id", latestConfig.getId()))
                        .update(new UpdateOptions(),
                                UpdateOperators.set("osVersion", fetchedVersion)
                        );
            }
        }

        // This runs whatever the update status is. An empty agent version is ignored inside the
        // helper.
        updateConnectionAgentVersion(device, checkResult.getConnectionAgentVersion());

        latestService.updateLatest(device.getId(), Instant.now(), "versionAndUpdateCheck");
    }


    @Override
    public void updateOs(DeviceUpdate deviceUpdate) {
        // The DeviceUpdate supplies the OS-specific strategy, which performs the whole update.
        OsUpdateStrategy osUpdateStrategy = deviceUpdate.getOsUpdateStrategy(osUpdateStrategyFactory);
        osUpdateStrategy.updateOs();
    }

    @Override
    public void checkStatusAfterUpdate(DeviceUpdate deviceUpdate) {
        // This uses the same kind of strategy as updateOs, but here it checks the outcome of an
        // update.
        OsUpdateStrategy osUpdateStrategy = deviceUpdate.getOsUpdateStrategy(osUpdateStrategyFactory);
        osUpdateStrategy.checkUpdate();
    }

    @Override
    public String downloadConfigContent(Device device) {
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);
        // The downloaded bytes are decoded as UTF-8, the same encoding used when uploading and
        // when hashing for restore comparisons.
        return new String(sshService.downloadFile(connectionInfo, CONFIG_XML_PATH).get(), StandardCharsets.UTF_8);
    }

    @Override
    public void uploadConfigContent(Config config, Device device) {
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);
        // The content is encoded as UTF-8, so the remote md5 matches the DigestUtils hash computed
        // in remoteConfigIsEqualTo for the same text.
        sshService.uploadFile(connectionInfo, CONFIG_XML_PATH, config.getContent().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks that SSH login, reading /conf and, for non-root users, passwordless sudo all work.
     * Every failure is turned into a ConnectivityException.
     */
    @Override
    public void checkSshConnectivity(Device device) {
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device, true);
        try {
            checkSshConnectivity(connectionInfo);
        } catch (ConnectivityException e) {
            // A ConnectivityException is rethrown unchanged, so specific codes such as
            // SUDO_REQUIRES_PASSWORD from checkSudo reach the caller.
            throw e;
        } catch (Exception e) {
            // Any other failure becomes CANNOT_CREATE when the device has no version yet, and
            // CANNOT_UPDATE otherwise. The original message is kept.
            ErrorEntity.ErrorCode errorCode = device.getVersion() == null ? ErrorEntity.ErrorCode.CANNOT_CREATE : ErrorEntity.ErrorCode.CANNOT_UPDATE;
            throw new ConnectivityException(errorCode, connectionInfo.getConnectionAddress(), connectionInfo.getSshConfig(), e.getMessage());
        }
    }

    /**
     * Imports the device's recently changed RRD files. It returns true only if every import
     * succeeds, and also when no file was found.
     */
    @Override
    public boolean updateRrd(UUID deviceId) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();

        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);

        // Only files modified in the last 120 minutes are listed, so files that have not changed
        // recently are neither dumped nor imported.
        SshCallResult sshCallResult = sshService.runCommand(connectionInfo,
                "find /var/db/rrd/ -mmin -120 -type f -name \"*rrd\"");

        // Stripping this 12-character prefix turns "/var/db/rrd/wan.rrd" into "wan.rrd".
        int fileNameStart = "/var/db/rrd/".length();

        List<String> files = new ArrayList<>();
        boolean allRrdsUpdated = true;
        // Output of 4 characters or fewer, such as an empty string or a lone newline, is treated
        // as "no files". The list then stays empty.
        if (sshCallResult.getOutput().length() > 4) {

            files = Stream.of(sshCallResult.getOutput().split("\\r?\\n"))
                    .map(s -> s.substring(fileNameStart))
                    .collect(Collectors.toList());

            String[] dumpCommands = rrdService.getDumpCommands(device, files);

            logger.debug("Going to dump following RRD files: {}.", StringUtils.join(files, ","));
            logger.trace("RRD update commands {}", (Object) dumpCommands);

            List<String> dumps = sshService.runCommands(connectionInfo, dumpCommands);

            logger.debug("Finished dump of following RRD files: {}.", StringUtils.join(files, ","));

            // The i-th dump is paired with the i-th file, so getDumpCommands must give one command
            // per file in the same order. Every file is imported even after an earlier failure.
            for (int i = 0; i < files.size(); i++) {
                logger.debug("Going to import RRD file {} from device {}.", files.get(i), deviceId);
                boolean updated = rrdService.importRrd(device, files.get(i), dumps.get(i));
                allRrdsUpdated = allRrdsUpdated && updated;
            }
        }

        // This runs even when nothing was found, in which case it receives an empty list.
        rrdService.deleteOutdatedFiles(device, files);
        latestService.updateLatest(deviceId, Instant.now(), "rrdUpdate");

        return allRrdsUpdated;
    }

    /**
     * Builds one Status snapshot for the device from a single SSH call and passes it to
     * DeviceStatusService.
     */
    @Override
    public void fetchCurrentStatus(UUID deviceId) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();

        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);

        StatusCheckStrategy statusCheckStrategy = device.getStatusCheckStrategy(statusCheckStrategyFactory);

        List<StatusCommandAndParser> commandsAndParsers = statusCheckStrategy.getCommandsAndParsers(device);

        // all status commands run in a single call, their outputs separated by a marker line
        String command = commandsAndParsers.stream()
                .map(StatusCommandAndParser::getCommand)
                .collect(Collectors.joining(" ; (echo '## #### ###') ; "));

        // With three commands a, b and c, the sent line is "a ; (echo '## #### ###') ; b ; (echo
        // '## #### ###') ; c".
        SshCallResult sshCallResult = sshService.runCommand(connectionInfo, command);

        // Outputs are split on the marker plus newline, so result i belongs to command i and to
        // parser i below. String.split drops trailing empty parts, so the list can be shorter than
        // the parser list.
        List<String> results = Arrays.asList(sshCallResult.getOutput().split("## #### ###\n"));

        List<BiConsumer<Status.StatusBuilder, String>> parsers = commandsAndParsers.stream()
                .map(StatusCommandAndParser::getParser)
                .collect(Collectors.toList());

        // buildStatus receives the outputs and parsers as parallel lists in command order.
        Status status = statusCheckStrategy.buildStatus(device, results, parsers);

        statusService.updateStatus(deviceId, status);
    }

    @Override
    public SshCallResult performServiceAction(Device device, ServiceControlRequest request) {
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);

        ServiceActionStrategy serviceActionStrategy = device.getServiceActionStrategy(serviceActionStrategyFactory);
        // The raw result, including the exit code, is returned. This method does not treat a
        // non-zero code as an error.
        return sshService.runCommand(connectionInfo, serviceActionStrategy.getCommand(request));
    }

    @Override
    public void stopSshConnections(Device device) {
        // Sessions are dropped by connection address, which affects every cached session to that
        // address.
        sshService.stopCachedSessions(device.getConnectionAddress());
    }

    /**
     * Best effort: a non-zero exit code or any exception is logged and never thrown. This lets
     * callers go on with their own work either way.
     */
    @Override
    public void tellConnectionAgentToDisconnect(Device device) {
        logger.debug("Going to tell the connection agent to disconnect.");
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);
        try {
            // The %SUDO% token is passed on to SshService as part of the command text.
            SshCallResult sshCallResult = sshService.runCommand(connectionInfo,
                    "%SUDO%configctl dfconag disconnect");

            if (sshCallResult.getCode() != 0) {
                logger.warn("Unable to tell the device's agent [{}] to disconnect.", device.getId());
                logger.debug("Error while disconnecting the agent of device[{}]: code[{}], stdout [{}], stderr [{}].",
                        device.getId(), sshCallResult.getCode(), sshCallResult.getOutput(), sshCallResult.getError());
            } else {
                logger.debug("Connection agent on device [{}] notified about disconnection.", device.getId());
            }
        } catch (Exception exception) {
            logger.warn("Unable to tell the device's agent [{}] to disconnect.", device.getId());
            logger.debug("Error while disconnecting the agent of device[{}].", device.getId(), exception);
        }
    }

    /**
     * Starts a reboot, records its output, and schedules the first result check for 90 seconds
     * later. The device is read again from the datastore to get its current OS.
     */
    @Override
    public void rebootDevice(DeviceReboot reboot) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", reboot.getDevice().getId()))
                .first();

        String rebootCommand = Device.DeviceOs.pfSense.equals(device.getOs())
                ? REBOOT_COMMAND : ETC_PATH_OPNSENSE + REBOOT_COMMAND;
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);

        logger.info("Rebooting device {}, reboot id: {}", device.getId(), reboot.getId());

        SshCallResult sshCallResult = sshService.runCommand(connectionInfo, rebootCommand);
        // This stores the start time that checkStatusAfterReboot and handleRebootCheckFailure
        // compare against.
        reboot.markStartedWithOutput(sshCallResult.getOutput());
        datastore.save(reboot);
        // Cached sessions are dropped right after the reboot command, before the follow-up check
        // runs.
        stopSshConnections(device);

        deviceTaskService.tryPutDelayedTask(taskFactory.createCheckRebootResultTask(reboot),
                90, TimeUnit.SECONDS);

        logService.addLogEntry(MessageCode.REBOOT_STARTED, LogEntry.Severity.INFO,
                createRebootParamsForLog(reboot, sshCallResult));
    }

    /**
     * The reboot counts as successful once the last recorded SSH contact is later than the reboot
     * start. For example, a start at T and a last SSH contact at T+95s passes.
     */
    @Override
    public void checkStatusAfterReboot(DeviceReboot reboot) {
        Instant startedAt = reboot.getStartedAt();

        Latest latest = latestService.getForDevice(reboot.getDevice().getId());

        if (latest.getSsh().isAfter(startedAt)) {
            reboot.markFinishedWithStatus(DeviceReboot.DeviceRebootStatus.SUCCESSFUL);
            datastore.save(reboot);
            logger.info("Device {} rebooted, reboot id: {}.", reboot.getDevice().getId(), reboot.getId());
            logService.addLogEntry(MessageCode.REBOOT_SUCCESSFUL, LogEntry.Severity.INFO, createRebootParamsForLog(reboot));
        } else {
            handleRebootCheckFailure(reboot);
        }
    }

    @Override
    public void updateConnectionAgent(UUID deviceId) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();
        Device.DeviceOs os = device.getOs();

        // This OS is refused before any command is built or sent.
        if (Device.DeviceOs.SelleZaFirewall.equals(os)) {
            throw new UnsupportedOperationException("Can't update Connection Agent on SelleZaFirewall device.");
        }

        // The OS segment is the lower-cased toString of the enum, and it selects which installer
        // is downloaded.
        String updateCommand = String.format(UPDATE_CONNECTION_AGENT_COMMAND, connectionAgentDownloadsUrl, os.toString().toLowerCase());
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);
        SshCallResult sshCallResult = sshService.runCommand(connectionInfo, updateCommand);

        // ImmutableMap.of rejects null values, so a null fqdn, output or error throws here after
        // the update command has already run.
        logService.addLogEntry(MessageCode.CONNECTION_AGENT_UPDATE_REQUESTED, LogEntry.Severity.INFO,
                ImmutableMap.of(
                        "deviceId", device.getId().toString(),
                        "connectionAddress", device.getConnectionAddress().toString(),
                        "fqdn", device.getFqdn(),
                        "output", sshCallResult.getOutput(),
                        "error", sshCallResult.getError()));

        // The version check 3 minutes later records the new agent version and clears
        // connectionAgentUpdateInProgress if a version is found.
        deviceTaskService.tryPutDelayedTask(taskFactory.createCheckConnectionAgentVersionTask(deviceId),
                3, TimeUnit.MINUTES);
    }

    /**
     * Reads the agent version with the OS-specific strategy and stores it. An empty result leaves
     * the stored version and the in-progress flag unchanged.
     */
    @Override
    public void checkConnectionAgentVersion(UUID deviceId) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();

        VersionAndUpdatesCheckStrategy versionAndUpdatesCheckStrategy = device
                .getVersionCheckStrategy(versionAndUpdatesCheckStrategyFactory, false);

        updateConnectionAgentVersion(device, versionAndUpdatesCheckStrategy.checkConnectionAgentVersion());

    }

    @Override
    public void fetchRules(UUID deviceId) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();

        // The strategy from the device does the fetching and any storing itself.
        RulesFetchStrategy rulesFetchStrategy = device.getRulesFetchStrategy(rulesFetchStrategyFactory);
        rulesFetchStrategy.fetchRules(device);
    }

    /**
     * Returns the rule-state command's stdout as JSON text, whatever the exit code. stderr and the
     * code are only logged at debug level.
     */
    @Override
    public String getRuleStatesJson(UUID deviceId) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();

        String command = Device.DeviceOs.pfSense.equals(device.getOs()) ? GET_RULE_STATES_PFSENSE : GET_RULE_STATES_OPN;

        logger.debug("Getting rule states using command {} for device {}.", command, device.getId());

        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);
        SshCallResult sshCallResult = sshService.runCommand(connectionInfo, command);

        logger.debug("Result of getting rule states: {} {} {}", sshCallResult.getCode(), sshCallResult.getOutput(), sshCallResult.getError());

        return sshCallResult.getOutput();
    }

    /**
     * Returns false for Device.DeviceOs.pfSense or when the device cannot be reached. Otherwise it
     * returns true without looking at the exit code, so true means only that the command ran.
     */
    @Override
    public boolean runCarpSync(UUID deviceId) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();

        if (Device.DeviceOs.pfSense.equals(device.getOs())) {
            logger.warn("Manual CARP sync on pfSense is not supported.");
            return false;
        }

        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);

        try {
            SshCallResult sshCallResult = sshService.runCommand(connectionInfo, RUN_CARP_SYNC_COMMAND);

            logger.debug("Result of running CARP sync: {} {} {}", sshCallResult.getCode(), sshCallResult.getOutput(), sshCallResult.getError());
        } catch (SshException | ConnectivityException e) {
            logger.error("Cannot run CARP sync for device: {}. Device unreachable.", deviceId);
            return false;
        }

        return true;
    }

    /**
     * Uploads a bundled PHP script, runs it, and returns its stdout, with "[]" when unsupported or
     * on failure. The early pfSense return comes before the try, so no cleanup runs in that case.
     */
    @Override
    public String getCarpBackupServices(UUID deviceId) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();

        if (Device.DeviceOs.pfSense.equals(device.getOs())) {
            logger.warn("Getting CARP backup services on pfSense is not supported.");
            return "[]";
        }

        try {
            uploadPHPScript(device, CARP_BACKUP_SERVICES_SCRIPT_LOCAL_PATH, CARP_BACKUP_SERVICES_SCRIPT_REMOTE_PATH);

            SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);
            String runCommand = String.format("%s php %s", "%SUDO%", CARP_BACKUP_SERVICES_SCRIPT_REMOTE_PATH);
            SshCallResult sshCallResult = sshService.runCommand(connectionInfo, runCommand);

            logger.debug("Result of getting CARP backup services: {} {} {}", sshCallResult.getCode(), sshCallResult.getOutput(), sshCallResult.getError());
            return sshCallResult.getOutput();
        } catch (SshException | ConnectivityException | CannotPerformException e) {
            logger.error("Cannot get CARP backup services for device: {}. Device unreachable.", deviceId);
            return "[]";
        } finally {
            // Runs after success and after failure, including a failed upload.
            // removeTemporaryFiles uses rm -f and only logs its own SSH errors.
            removeTemporaryFiles(device, List.of(CARP_BACKUP_SERVICES_SCRIPT_REMOTE_PATH));
        }
    }

    /**
     * Unlike the other CARP methods, this one supports both OS families, because
     * getCarpStatusCommand picks the script per OS. It returns "{}" when the device cannot be
     * reached.
     */
    @Override
    public String getCarpStatus(UUID deviceId, Collection<VirtualIp> carpVirtualIps) {
        Device device = datastore.find(Device.class)
                .filter(Filters.eq("id", deviceId))
                .first();

        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);
        String command = getCarpStatusCommand(device.getOs(), carpVirtualIps);

        logger.debug("Getting CARP status using command {} for device {}.", command, device.getId());

        try {
            SshCallResult sshCallResult = sshService.runCommand(connectionInfo, command);

            logger.debug("Result of getting CARP status: {} {} {}", sshCallResult.getCode(), sshCallResult.getOutput(), sshCallResult.getError());
            return sshCallResult.getOutput();
        } catch (SshException | ConnectivityException e) {
            logger.error("Cannot get CARP status for device: {}. Device unreachable.", deviceId);
            return "{}";
        }
    }

    /**
     * Returns a hardware model string, or null. On Device.DeviceOs.pfSense it first tries the
     * netgate sysctl; for every other OS, and whenever that value is missing, it falls back to
     * SMBIOS values.
     */
    @Override
    public String getDeviceModel(Device device) {
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);
        if (Device.DeviceOs.pfSense.equals(device.getOs())) {
            String command = "sysctl dev.netgate.model";
            SshCallResult sshCallResult = sshService.runCommand(connectionInfo, command);

            Pattern pattern = Pattern.compile("^dev\\.netgate\\.model:\\s*(.*)$");
            Matcher matcher = pattern.matcher(sshCallResult.getOutput().trim());
            if (matcher.find()) {
                String model = matcher.group(1).trim();

                // A blank value or "unknown" (any case) is rejected, and control falls through to
                // the kenv lookup.
                if (StringUtils.isNotBlank(model) && !model.equalsIgnoreCase("unknown")) {
                    return model;
                }
            }
        }

        // kenv -q prints nothing for a missing variable, so the output may hold the maker, the
        // product, both, or neither.
        String command = "/bin/kenv -q smbios.system.maker; /bin/kenv -q smbios.system.product";
        SshCallResult sshCallResult = sshService.runCommand(connectionInfo, command);
        // For example, "Maker\nProduct" becomes "Maker - Product". A single value has no
        // separator, and empty output gives null.
        String model = sshCallResult.getOutput().trim().replaceAll("\\r?\\n", " - ");
        return StringUtils.isNotBlank(model) ? model : null;
    }

    /**
     * Copies a classpath resource to the device. Both a read failure and an upload failure become
     * CannotPerformException, which getCarpBackupServices catches.
     */
    private void uploadPHPScript(Device device, String localPath, String remotePath) {
        logger.debug("Uploading PHP script {} to device {}", localPath, device.getId());
        byte[] scriptContent;

        // A missing resource gives a null stream. The resulting NullPointerException is caught by
        // the generic catch and reported as unreadable.
        try (InputStream is = getClass().getResourceAsStream(localPath)) {
            scriptContent = is.readAllBytes();
        } catch (Exception e) {
            logger.error("Cannot upload PHP script to device {} - cannot read the content of local script file.", device.getId());
            throw new CannotPerformException("Cannot upload PHP script to device %s - cannot read the content of local script file.".formatted(device.getId()));
        }

        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);

        try {
            sshService.uploadFile(connectionInfo, remotePath, scriptContent);
        } catch (Exception e) {
            logger.error("Cannot upload PHP script to device {}, error: {}", device.getId(), e.getMessage());
            throw new CannotPerformException("Cannot upload PHP script to device %s, error: %s".formatted(device.getId(), e.getMessage()));
        }
    }

    /**
     * Deletes all the given paths with one rm -f call. Paths are joined unquoted with spaces, so
     * each path must be free of spaces and shell characters. Failures are logged, never thrown.
     */
    @Override
    public void removeTemporaryFiles(Device device, List<String> filePaths) {
        String files = String.join(" ", filePaths);
        logger.debug("Removing temporary files {} on device {}", files, device.getId());
        String runCommand = String.format("%s rm -f %s", "%SUDO%", files);

        try {
            SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);
            SshCallResult result = sshService.runCommand(connectionInfo, runCommand);

            if (result.getCode() != 0) {
                logger.error("Couldn't remove (some) temporary files from device[{}], code[{}] stdout[{}], stderr[{}]",
                        device.getId(), result.getCode(), result.getOutput(), result.getError());
            }
        } catch (SshException | ConnectivityException e) {
            logger.error("Couldn't remove CARP backup services for device: {}. Device unreachable.", device.getId());
        }
    }

    /**
     * Builds the CARP status script for the OS. For example, OPNsense VIPs on "lan" with vhid 1
     * and on "wan" with vhid 2 give ["lan",1],["wan",2], while pfSense ids are given as
     * "id1","id2".
     */
    private static String getCarpStatusCommand(Device.DeviceOs os, Collection<VirtualIp> carpVirtualIps) {
        String command = Device.DeviceOs.pfSense.equals(os) ? GET_CARP_STATUS_PFSENSE : GET_CARP_STATUS_OPN;

        String params = carpVirtualIps.stream()
                .map(vIp -> Device.DeviceOs.pfSense.equals(os)
                        ? String.format("\"%s\"", vIp.getUniqid())
                        : String.format("[\"%s\",%s]", vIp.getIf(), vIp.getVhid())
                )
                .collect(Collectors.joining(","));

        return String.format(command, params);
    }

    /**
     * When version is empty or null, no field is written, so connectionAgentUpdateInProgress keeps
     * its current value.
     */
    private void updateConnectionAgentVersion(Device device, String version) {
        if (StringUtils.isNotEmpty(version)) {
            datastore.find(Device.class)
                    .filter(Filters.eq("id", device.getId()))
                    .update(new UpdateOptions(),
                            UpdateOperators.set("connectionAgentVersion", version),
                            UpdateOperators.set("connectionAgentUpdateInProgress", false)
                    );
        }
    }

    /**
     * Runs a command on a worker thread and reads its output here through a pipe. Each chunk of up
     * to 1024 characters is appended to the restore record and saved, so the stored output grows
     * while the command runs. The method blocks until the pipe reaches end of stream.
     */
    private Future<Integer> runCommandAndKeepUpdatingOutput(SshConnectionInfo connectionInfo, String command, ConfigRestore configRestore) throws IOException {
        PipedOutputStream out = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream();

        // The pipe is connected before the worker starts, so the command never writes to an
        // unconnected stream.
        in.connect(out);

        Future<Integer> future = runCommandInSeparateThread(connectionInfo, command, out);

        // Closing the reader also closes the pipe's input end.
        try (InputStreamReader isr = new InputStreamReader(in)) {
            char[] buffer = new char[1024];
            int read;
            while ((read = isr.read(buffer, 0, buffer.length)) >= 0) {
                String lastChunk = String.valueOf(buffer, 0, read);
                configRestore.append(lastChunk);
                logger.debug("Update {}: {}", configRestore.getId(), lastChunk);
                datastore.save(configRestore);
            }
            return future;
        }
    }

    /**
     * Piped streams need the writer and the reader on different threads, or a full pipe buffer
     * blocks both. So the SSH command writes from its own thread while the caller reads.
     */
    private Future<Integer> runCommandInSeparateThread(SshConnectionInfo connectionInfo, String command, PipedOutputStream out) {
        ExecutorService es = Executors.newSingleThreadExecutor();
        Future<Integer> future = es.submit(
                () -> sshService.runCommand(connectionInfo, command, out, null)
        );
        // the submitted command still runs; the worker thread ends once it is done
        es.shutdown();
        return future;
    }

    /**
     * Returns the trimmed output of "md5 -q", which is the bare hash. A CannotPerformException is
     * thrown only when the output is null; an empty output returns "".
     */
    @Override
    public String getMd5OfRemoteFile(Device device, String filePath) {
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);

        return Optional.ofNullable(
                        sshService.runCommand(connectionInfo, String.format("md5 -q %s", filePath)).getOutput())
                .map(String::trim)
                .orElseThrow(() ->
                        new CannotPerformException(
                                String.format("Cannot obtain md5 of file %s for device %s", filePath, device.getId())
                        )
                );
    }

    /**
     * A non-cached session is used, so the check opens a new login rather than reusing an existing
     * one. "ls /conf" must exit with 0 and print something.
     */
    private void checkSshConnectivity(SshConnectionInfo connectionInfo) {
        SshConfig sshConfig = connectionInfo.getSshConfig();

        logger.debug("Going to check connectivity for {}@{} (port: {}).", sshConfig.getUsername(),
                connectionInfo.getConnectionAddress().getAddress(), connectionInfo.getConnectionAddress().getPort());

        SshCallResult userResults;

        userResults = sshService.runCommandInNonCachedSession(connectionInfo, "ls /conf");

        if (userResults.getCode() == 0 && !StringUtils.isBlank(userResults.getOutput())) {
            logger.debug("Connection works for {}@{} (port: {}).", sshConfig.getUsername(),
                    connectionInfo.getConnectionAddress().getAddress(), connectionInfo.getConnectionAddress().getPort());
        } else {
            logger.error("No connectivity for {}@{}.", sshConfig.getUsername(), connectionInfo.getConnectionAddress());

            // This SshException is caught by the public checkSshConnectivity and wrapped as
            // CANNOT_CREATE or CANNOT_UPDATE.
            throw new SshException("Cannot check configuration as user " + sshConfig.getUsername());
        }
        checkSudo(connectionInfo, sshConfig);
    }

    /**
     * The root user skips this check. Any other user must be able to run "sudo -n whoami" and get
     * root, because -n makes sudo fail instead of asking for a password.
     */
    private void checkSudo(SshConnectionInfo connectionInfo, SshConfig sshConfig) {
        if (!"root".equals(sshConfig.getUsername())) {
            logger.debug("Going to check user {} sudo permission, as it's not {} user.", sshConfig.getUsername(),
                    "root");
            SshCallResult sudoCheckResult = sshService.runCommand(connectionInfo, "sudo -n whoami");
            if (sudoCheckResult.getCode() != 0) {
                // Exit code 1 with a password prompt message gives SUDO_REQUIRES_PASSWORD. A
                // non-zero code whose output is not exactly "root\n" gives SUDO_NOT_AS_ROOT. A
                // non-zero code that still printed "root\n" gives INCORRECT_SUDO.
                if (sudoCheckResult.getCode() == 1 && sudoCheckResult.getError().contains("password is required")) {
                    logger.error("User {}@{} not permitted to run sudo WITHOUT PASSWORD. " +
                            "Make sure sudo is configured properly (no password for all commands) or use root user.", sshConfig.getUsername(), connectionInfo.getConnectionAddress());
                    throw new ConnectivityException(ErrorEntity.ErrorCode.SUDO_REQUIRES_PASSWORD, connectionInfo.getConnectionAddress(), connectionInfo.getSshConfig(), "sudo requires password");
                } else if (!"root\n".equals(sudoCheckResult.getOutput())) {
                    logger.error("User {}@{} not permitted to run sudo as root. Make sure sudo is configured properly or use root user.", sshConfig.getUsername(), connectionInfo.getConnectionAddress());
                    throw new ConnectivityException(ErrorEntity.ErrorCode.SUDO_NOT_AS_ROOT, connectionInfo.getConnectionAddress(), connectionInfo.getSshConfig(), "sudo not as root");
                } else {
                    logger.error("User {}@{} not permitted to run sudo. Make sure sudo is installed and configured properly (no password for all commands) or use root.", sshConfig.getUsername(), connectionInfo.getConnectionAddress());
                    throw new ConnectivityException(ErrorEntity.ErrorCode.INCORRECT_SUDO, connectionInfo.getConnectionAddress(), connectionInfo.getSshConfig(), "Sudo not installed and/or configured properly");
                }
            } else if (!"root".equals(StringUtils.trim(sudoCheckResult.getOutput()))) {
                logger.error("User {}@{} not permitted to run sudo as root. Make sure sudo is configured properly or use root user.", sshConfig.getUsername(), connectionInfo.getConnectionAddress());
                throw new ConnectivityException(ErrorEntity.ErrorCode.SUDO_NOT_AS_ROOT, connectionInfo.getConnectionAddress(), connectionInfo.getSshConfig(), "sudo not as root");
            } else {
                logger.debug("sudo check for user {} successful", sshConfig.getUsername());
            }
        }
    }

    /**
     * Decides whether a result needs a new DeviceUpdateCheck. A missing previous check or
     * forceStoring always stores. Two FALSE results in a row never store, even when the outputs
     * differ. Otherwise a change in status or in output stores; for example, TRUE then TRUE with a
     * different output stores, while the same output marks the check repeated.
     */
    private boolean shouldStoreNewDeviceUpdateCheck(VersionAndUpdatesCheckResult checkResult, boolean forceStoring, DeviceUpdateCheck latestUpdateCheck) {
        if (latestUpdateCheck == null || forceStoring) {
            return true;
        }

        if (VersionAndUpdatesCheckResult.UpdatesAvailable.FALSE.equals(latestUpdateCheck.getUpdatesAvailable())
                && VersionAndUpdatesCheckResult.UpdatesAvailable.FALSE.equals(checkResult.getUpdatesAvailable())) {
            return false;
        }

        return !latestUpdateCheck.getUpdatesAvailable().equals(checkResult.getUpdatesAvailable())
                || !latestUpdateCheck.getOutput().equals(checkResult.getUpdatesCheckOutput());
    }

    /**
     * Returns true, and finishes the restore as CONFIG_NOT_CHANGED, when the device file already
     * has the content being restored.
     */
    private boolean remoteConfigIsEqualTo(ConfigRestore restore) {
        String remoteConfigMd5 = getMd5OfRemoteFile(restore.getDevice(), CONFIG_XML_PATH);
        // md5Hex gives lowercase hex, and the case-insensitive comparison below absorbs any
        // difference in case from the device.
        String localConfigMd5 = DigestUtils.md5Hex(restore.getConfig().getContent().getBytes(StandardCharsets.UTF_8));

        if (localConfigMd5.equalsIgnoreCase(remoteConfigMd5)) {
            logger.info("Config {} and the one present on the device are the same. No need to restore. Finished.", restore.getConfig().getId());
            restore.append("Config to be restored and the one present on the device are the same.\n" +
                    "There's no need to restore.\nFinished.");
            restore.markFinishedWithStatus(ConfigRestore.ConfigRestoreStatus.CONFIG_NOT_CHANGED);
            datastore.save(restore);
            return true;
        }
        return false;
    }

    /**
     * Exit code 0 finishes the restore as SUCCESSFUL. Any other code finishes it as FAILED. Both
     * cases add a log entry and save the record.
     */
    private void handleReloadServicesResult(ConfigRestore restore, int commandResult) {
        if (commandResult == 0) {
            restore.append("Finished.");
            restore.markFinishedWithStatus(ConfigRestore.ConfigRestoreStatus.SUCCESSFUL);
            logService.addLogEntry(MessageCode.CONFIG_RESTORED, LogEntry.Severity.INFO, createRestoreParamsForLog(restore));
            logger.info("Config {} restored: {}", restore.getId(), restore.getOutput());
        } else {
            restore.append("Failed!");
            restore.markFinishedWithStatus(ConfigRestore.ConfigRestoreStatus.FAILED);
            logService.addLogEntry(MessageCode.CONFIG_RESTORED_WITH_ERRORS, LogEntry.Severity.INFO, createRestoreParamsForLog(restore));
            logger.info("Config {} restored, Failed to reload services with result {} and errors: {}", restore.getId(), commandResult, restore.getOutput());
        }
        datastore.save(restore);
    }

    private Map<String, String> createRestoreParamsForLog(ConfigRestore restore) {
        // Map.of rejects null values, so both config ids and the output must be set before this is
        // called.
        return Map.of(
                "deviceId", restore.getDevice().getId().toString(),
                "connectionAddress", restore.getDevice().getConnectionAddress().toString(),
                "restoreId", restore.getId().toString(),
                "configIdBeforeRestore", restore.getConfigIdBeforeRestore().toString(),
                "configIdAfterRestore", restore.getConfigIdAfterRestore().toString(),
                "output", restore.getOutput()
        );
    }

    private void markRestoreAsFailed(ConfigRestore restore, Throwable e) {
        String message = "\n\nCannot perform config restore [%s]. Marking as failed.".formatted(restore.getId());
        // future.get wraps the task's exception in an ExecutionException. Unwrapping one level
        // lets the checks below see the SSH exception type.
        if (e.getCause() instanceof SshException) {
            e = e.getCause();
        }
        if (e instanceof SshCommandTakingTooLongException) {
            message += "\nThe restore process took to long.";
        } else if (e instanceof SshSessionDisconnectedException) {
            message += "\nThe connection has been interrupted.";
        }
        logger.error(message, e);
        restore.markFinishedWithStatus(ConfigRestore.ConfigRestoreStatus.FAILED);
        restore.append(message);
        datastore.save(restore);
    }

    /**
     * Gives up with DEVICE_NOT_REACHABLE once intervalForRebootCheck has passed since the start.
     * Otherwise it queues a status fetch and checks again in 30 seconds. For example, with a
     * 5-minute interval, checks run 90 seconds after the start and then every 30 seconds until the
     * 5 minutes have passed.
     */
    private void handleRebootCheckFailure(DeviceReboot reboot) {
        boolean timeForRebootCheckHasPassed = reboot.getStartedAt().plus(intervalForRebootCheck).isBefore(Instant.now());
        if (timeForRebootCheckHasPassed) {
            reboot.markFinishedWithStatus(DeviceReboot.DeviceRebootStatus.DEVICE_NOT_REACHABLE);
            datastore.save(reboot);
            logger.warn("Could not confirm the success of reboot {}. Manual check needed.", reboot.getId());
            logService.addLogEntry(MessageCode.DEVICE_NOT_REACHABLE, LogEntry.Severity.ERROR, createRebootParamsForLog(reboot));
        } else {
            logger.debug("Reboot check failed for reboot {}, but there is still time to wait.", reboot.getId());
            deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createFetchStatusTask(reboot.getDevice().getId()));
            deviceTaskService.tryPutDelayedTask(taskFactory.createCheckRebootResultTask(reboot),
                    30, TimeUnit.SECONDS);
        }
    }

    private ImmutableMap<String, String> createRebootParamsForLog(DeviceReboot reboot) {
        return ImmutableMap.of(
                "deviceId", reboot.getDevice().getId().toString(),
                "connectionAddress", reboot.getDevice().getConnectionAddress().toString(),
                "fqdn", reboot.getDevice().getFqdn()
        );
    }

    /**
     * Adds the reboot command's output and error to the base parameters. ImmutableMap rejects null
     * values, so both must be non-null.
     */
    private ImmutableMap<String, String> createRebootParamsForLog(DeviceReboot reboot, SshCallResult sshCallResult) {
        return ImmutableMap.<String, String>builder()
                .putAll(createRebootParamsForLog(reboot))
                .put("output", sshCallResult.getOutput())
                .put("error", sshCallResult.getError())
                .build();
    }

}
