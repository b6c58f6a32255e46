/*
 * Determines the installed version and whether updates exist by running commands over SSH and
 * parsing their text and JSON output into a VersionAndUpdatesCheckResult. The version comes from
 * the first usable of two sources, then the connection agent version is fetched, then the firmware
 * check runs, with one retry through configctl when the script is missing. The check JSON is
 * classified as no updates, updates, a major upgrade (from a remote file or a property), or a
 * server error. SSH or parse failures return ERROR_SSH with whatever version was found so far.
 */
package com.selleza.services.strategies;

import com.selleza.di.Assisted;
import com.selleza.exceptions.SshException;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.SshService;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.VersionAndUpdatesCheckResult;
import com.selleza.services.dto.VersionAndUpdatesCheckResult.UpdatesAvailable;
import com.selleza.storage.entities.Device;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.json.JsonParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpnsenseVersionAndUpdatesCheckStrategy extends VersionAndUpdatesCheckStrategy {
    private static final Logger logger = LoggerFactory.getLogger(OpnsenseVersionAndUpdatesCheckStrategy.class);

    static final String VERSION_FILE = "/usr/local/opnsense/version/opnsense";
    private static final String MAJOR_UPGRADE_FILE = "/usr/local/opnsense/firmware-upgrade";
    /**
     * check.sh's stdout is discarded and only the JSON it leaves in /tmp/pkg_upgrade.json is
     * returned; the && skips the cat when check.sh fails, keeping its non-zero code.
     */
    static final String UPDATES_CHECK_COMMAND = "%SUDO%/usr/local/opnsense/scripts/firmware/check.sh >/dev/null && cat /tmp/pkg_upgrade.json";
    /**
     * Fallback run only when the first command fails with a missing-file error.
     */
    static final String ALT_UPDATES_CHECK_COMMAND = "%SUDO%configctl firmware check";

    private final ObjectMapper objectMapper;

    @Inject
    OpnsenseVersionAndUpdatesCheckStrategy(@Assisted Device device,
                                           @Assisted boolean ignoreAntilockout,
                                           ConnectionAddressService connectionAddressService,
                                           SshService sshService,
                                           ObjectMapper objectMapper) {
        super(device, ignoreAntilockout, connectionAddressService, sshService);
        this.objectMapper = objectMapper;
    }

    @Override
    public VersionAndUpdatesCheckResult checkVersionAndUpdates() {
        // Stays as the reported version if anything throws before detection ends, since the catch
        // block returns whatever version holds.
        String version = "ver. unknown";
        try {
            logger.debug("Going to check version for device {}.", deviceId);
            // Both commands run on one connection, and the code relies on one result per command,
            // in call order.
            List<String> versionOptions = sshService.runCommands(connectionInfo, "/usr/local/sbin/opnsense-version -v", "/bin/cat " + VERSION_FILE);
            // The -v output wins unless it is blank or echoes back the tool's own path.
            if(StringUtils.isNotBlank(versionOptions.get(0)) && !versionOptions.get(0).startsWith("/usr/local/sbin/opnsense-version")) {
                version = versionOptions.get(0);
            } else if(versionOptions.get(1).length() < 30) {
                version = versionOptions.get(1).split("-")[0];
            } else {
                version = Document.parse(versionOptions.get(1)).getString("product_version");
            }
            version = version != null ? version.trim() : "ver. unknown";
            logger.debug("Version for device {} has been detected as {}.", deviceId, version);

            // Fetched before the update check so every normal result carries it.
            String connectionAgentVersion = checkConnectionAgentVersion();

            logger.debug("Going to check availability of updates for device {}.", deviceId);
            UpdatesAvailable updatesAvailable;
            SshCallResult checkResult = sshService.runCommand(connectionInfo, UPDATES_CHECK_COMMAND);
            // Only a non-zero exit whose error text ends in "No such file or directory" triggers
            // the alternate command; other failures go straight to ERROR_SERVER below.
            if(checkResult.getCode() != 0) {
                logger.debug("Check result error: {}", checkResult.getError());
                if(checkResult.getError() != null && checkResult.getError().trim().endsWith("No such file or directory")) {
                    logger.debug("Running alternate check for device {}.", deviceId);
                    checkResult = sshService.runCommand(connectionInfo, ALT_UPDATES_CHECK_COMMAND);
                    logger.debug("Alternate check result output: {}", checkResult.getOutput());
                }
            }
            if(checkResult.getCode() == 0) {
                logger.debug("Check result output: {}", checkResult.getOutput());
                // Jackson throws an IOException subtype on output that is not JSON, and the catch
                // turns that into ERROR_SSH.
                Map<String, Object> map = objectMapper.readValue(checkResult.getOutput(), new TypeReference<Map<String, Object>>() {});
                // Either key set to "ok" accepts the response; otherwise the check counts as a
                // server error.
                if("ok".equals(map.get("repository")) || "ok".equals(map.get("connection"))) {
                    // Without an updates count, availability is worked out in order: major upgrade
                    // file, then the upgrade_major_version property, then the package lists.
                    if(!map.containsKey("updates")) {
                        updatesAvailable = UpdatesAvailable.FALSE;
                        // No updates but check if this is a major upgrade
                        String majorUpgrade = new String(sshService.downloadFile(connectionInfo, MAJOR_UPGRADE_FILE).get(), StandardCharsets.UTF_8);
                        if(!majorUpgrade.isEmpty()) {
                            logger.info("Major upgrade file detected: {}", majorUpgrade);
                            updatesAvailable = UpdatesAvailable.TRUE_MAJOR;
                            return new VersionAndUpdatesCheckResult(updatesAvailable, version, majorUpgrade, connectionAgentVersion);
                        } else if (map.containsKey("upgrade_major_version") && !map.get("upgrade_major_version").toString().isEmpty()) {
                            // A major version upgrade may also be reported through a property
                            logger.info("Major upgrade prop detected: {}", map.get("upgrade_major_version").toString());
                            updatesAvailable = UpdatesAvailable.TRUE_MAJOR;
                            return new VersionAndUpdatesCheckResult(updatesAvailable, version, map.get("upgrade_major_version").toString(), connectionAgentVersion);
                        } else {
                            logger.info("No updates available for device {}.", deviceId);
                        }

                        // Check if there are any updates except a major version upgrade
                        for(String key : "new_packages,reinstall_packages,upgrade_packages,downgrade_packages,remove_packages,upgrade_sets".split(",")) {
                            logger.debug("Checking property: {}", key);
                            if(map.containsKey(key) && !((List) map.get(key)).isEmpty()) {
                                updatesAvailable = UpdatesAvailable.TRUE;
                                break;
                            }
                        }
                    } else {
                        // Only the string "0" means no updates; any other value of updates sets
                        // TRUE.
                        updatesAvailable = "0".equals(map.get("updates")) ? UpdatesAvailable.FALSE : UpdatesAvailable.TRUE;
                        if(updatesAvailable == UpdatesAvailable.TRUE) {
                            logger.info("Updates available for device {}.", deviceId);
                        } else {
                            // No updates but check if this is a major upgrade
                            String majorUpgrade = new String(sshService.downloadFile(connectionInfo, MAJOR_UPGRADE_FILE).get(), StandardCharsets.UTF_8);
                            if (!majorUpgrade.isEmpty()) {
                                logger.info("Major upgrade file detected: {}", majorUpgrade);
                                updatesAvailable = UpdatesAvailable.TRUE_MAJOR;
                                return new VersionAndUpdatesCheckResult(updatesAvailable, version, majorUpgrade, connectionAgentVersion);
                            } else {
                                logger.info("No updates available for device {}.", deviceId);
                            }
                        }
                    }
                } else {
                    logger.warn("Updates check failed for device {}, check result {}.", deviceId, checkResult);
                    updatesAvailable = UpdatesAvailable.ERROR_SERVER;
                }
            } else {
                // Reached when the exit code is still non-zero after the optional retry.
                logger.error("Cannot determine updates availability for device {}, check result {}", deviceId, checkResult);
                updatesAvailable = UpdatesAvailable.ERROR_SERVER;
            }
            // The result output here is the raw check JSON.
            return new VersionAndUpdatesCheckResult(updatesAvailable, version, checkResult.getOutput(), connectionAgentVersion);
        } catch (SshException | IOException | JsonParseException e) {
            // SSH failures, invalid JSON seen by Jackson and invalid JSON seen by Document.parse
            // all become ERROR_SSH with the exception message and no agent version.
            return new VersionAndUpdatesCheckResult(UpdatesAvailable.ERROR_SSH, version, e.getMessage(), null);
        }
    }

}
