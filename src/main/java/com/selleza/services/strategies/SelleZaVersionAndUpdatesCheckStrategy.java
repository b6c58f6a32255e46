/*
 * Follows the same check flow as the other version-and-updates strategy in this package, with
 * these differences: the version is one command's trimmed output, check.sh runs with
 * IGNORE_OSVERSION=yes, and only repository equal to "ok" is accepted. The connection agent
 * version is always null. A response without an updates count is answered from the package lists
 * alone, and the major upgrade file is read only when updates is "0".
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

import org.bson.json.JsonParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a device's version and update status over SSH, reading the version from
 * /bin/selleza-version and updates from the firmware check JSON.
 */
public class SelleZaVersionAndUpdatesCheckStrategy extends VersionAndUpdatesCheckStrategy {
    private static final Logger logger = LoggerFactory.getLogger(SelleZaVersionAndUpdatesCheckStrategy.class);

    /**
     * Any non-empty content of this remote file is reported as a major upgrade.
     */
    private static final String MAJOR_UPGRADE_FILE = "/usr/local/opnsense/firmware-upgrade";
    /**
     * IGNORE_OSVERSION=yes is set only in check.sh's environment; the && skips the cat when the
     * check fails, so its non-zero code is kept.
     */
    static final String UPDATES_CHECK_COMMAND = "%SUDO%env IGNORE_OSVERSION=yes /usr/local/opnsense/scripts/firmware/check.sh >/dev/null && cat /tmp/pkg_upgrade.json";
    static final String ALT_UPDATES_CHECK_COMMAND = "%SUDO%configctl firmware check";

    private final ObjectMapper objectMapper;

    @Inject
    SelleZaVersionAndUpdatesCheckStrategy(@Assisted Device device,
                                        @Assisted boolean ignoreAntilockout,
                                        ConnectionAddressService connectionAddressService,
                                        SshService sshService,
                                        ObjectMapper objectMapper) {
        super(device, ignoreAntilockout, connectionAddressService, sshService);
        this.objectMapper = objectMapper;
    }

    @Override
    public VersionAndUpdatesCheckResult checkVersionAndUpdates() {
        // Returned by the catch block when the version command itself throws.
        String version = "ver. unknown";
        try {
            logger.debug("Going to check version for device {}.", deviceId);
            // There is no fallback source; whatever the command prints, trimmed, becomes the
            // version.
            version = sshService.runCommand(connectionInfo, "/bin/selleza-version").getOutput().trim();
            logger.debug("Version for device {} has been detected as {}.", deviceId, version);

            logger.debug("Going to check availability of updates for device {}.", deviceId);
            UpdatesAvailable updatesAvailable;
            SshCallResult checkResult = sshService.runCommand(connectionInfo, UPDATES_CHECK_COMMAND);
            if(checkResult.getCode() != 0) {
                logger.debug("Check result error: {}", checkResult.getError());
                // Only a missing-file error triggers the configctl retry; any other non-zero exit
                // ends as ERROR_SERVER.
                if(checkResult.getError() != null && checkResult.getError().trim().endsWith("No such file or directory")) {
                    logger.debug("Running alternate check for device {}.", deviceId);
                    checkResult = sshService.runCommand(connectionInfo, ALT_UPDATES_CHECK_COMMAND);
                    logger.debug("Alternate check result output: {}", checkResult.getOutput());
                }
            }
            if(checkResult.getCode() == 0) {
                logger.debug("Check result output: {}", checkResult.getOutput());
                // Output that is not JSON makes Jackson throw an IOException subtype, which is
                // reported as ERROR_SSH.
                Map<String, Object> map = objectMapper.readValue(checkResult.getOutput(), new TypeReference<Map<String, Object>>() {});
                // A response whose only "ok" is under connection ends here as ERROR_SERVER.
                if("ok".equals(map.get("repository"))) {
                    // Without an updates count the major upgrade file is not read, so this path
                    // yields only TRUE or FALSE.
                    if(!map.containsKey("updates")) {
                        updatesAvailable = UpdatesAvailable.FALSE;

                        for(String key : "new_packages,reinstall_packages,upgrade_packages,downgrade_packages,remove_packages,upgrade_sets".split(",")) {
                            logger.debug("Checking property: {}", key);
                            // The first non-empty list sets TRUE, and each listed key must hold a
                            // JSON array when present.
                            if(map.containsKey(key) && !((List) map.get(key)).isEmpty()) {
                                updatesAvailable = UpdatesAvailable.TRUE;
                                break;
                            }
                        }
                    } else {
                        // Only the string "0" means no updates; any other value sets TRUE.
                        updatesAvailable = "0".equals(map.get("updates")) ? UpdatesAvailable.FALSE : UpdatesAvailable.TRUE;
                        if(updatesAvailable == UpdatesAvailable.TRUE) {
                            logger.info("Updates available for device {}.", deviceId);
                        } else {
                            // No updates but check if this is a major upgrade
                            String majorUpgrade = new String(sshService.downloadFile(connectionInfo, MAJOR_UPGRADE_FILE).get(), StandardCharsets.UTF_8);
                            if(!majorUpgrade.isEmpty()) {
                                logger.info("Major upgrade file detected: {}", majorUpgrade);
                                updatesAvailable = UpdatesAvailable.TRUE_MAJOR;
                                return new VersionAndUpdatesCheckResult(updatesAvailable, version, majorUpgrade, null);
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
                logger.error("Cannot determine updates availability for device {}, check result {}", deviceId, checkResult);
                updatesAvailable = UpdatesAvailable.ERROR_SERVER;
            }
            // The result output here is the raw check JSON.
            return new VersionAndUpdatesCheckResult(updatesAvailable, version, checkResult.getOutput(), null);
        } catch (SshException | IOException | JsonParseException e) {
            return new VersionAndUpdatesCheckResult(UpdatesAvailable.ERROR_SSH, version, e.getMessage(), null);
        }
    }

}
