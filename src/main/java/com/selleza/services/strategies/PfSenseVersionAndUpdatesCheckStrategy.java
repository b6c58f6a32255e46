/*
 * Reads a pfSense device's firmware version and asks the device whether updates exist, all over
 * SSH. checkVersionAndUpdates downloads the version and patch files, joins them into one label,
 * reads the connection agent version, then calls checkUpdates. That step may first move the
 * package repository to the newest allowed branch, then runs the upgrade check and maps its exit
 * code and output to an UpdatesAvailable value. An SshException becomes an ERROR_SSH result that
 * keeps whatever version label was set.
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

import java.beans.ConstructorProperties;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PfSenseVersionAndUpdatesCheckStrategy extends VersionAndUpdatesCheckStrategy {
    private static final Logger logger = LoggerFactory.getLogger(PfSenseVersionAndUpdatesCheckStrategy.class);

    static final String VERSION_FILE = "/etc/version";
    static final String VERSION_PATCH_FILE = "/etc/version.patch";

    static final String UPDATES_CHECK_COMMAND = "%SUDO%pfSense-upgrade -c";
    /**
     * Looked for only when the check exits 0 with output; if the text is absent, the device is
     * reported as having updates.
     */
    static final String YOUR_SYSTEM_IS_UP_TO_DATE = "Your system is up to date";
    /**
     * Joins version and patch text: a version file holding R and a patch file holding 3 give R-p3.
     */
    static final String PATCH_SEPARATOR = "-p";

    /**
     * PHP run on the device. It splits each repo name on _ or . into integers and compares them
     * part by part, with missing parts counted as 0, so 1_10 sorts after 1_9, and takes the
     * highest. Unless DEVEL_ALLOWED is true, it keeps only repos whose description contains Stable
     * or current but not dev, ignoring case. If the highest differs from the configured repo path,
     * it switches, saves the config and prints new branch: name. If it matches, it prints nothing,
     * and with no candidates it prints No stable repos found.
     */
    static final String SWITCH_TO_THE_LATEST_BRANCH_COMMAND =
            "php -r '" +
            "require_once(\"pkg-utils.inc\");" +
            "$repos = pkg_list_repos();" +
            "function version_key($name) {" +
            "  return array_map(\"intval\", preg_split(\"/[_.]/\", $name));" +
            "}" +
            "function compare_versions($a, $b) {" +
            "  $a_parts = version_key($a[\"name\"]);" +
            "  $b_parts = version_key($b[\"name\"]);" +
            "  $len = max(count($a_parts), count($b_parts));" +
            "  for ($i = 0; $i < $len; $i++) {" +
            "    $a_val = isset($a_parts[$i]) ? $a_parts[$i] : 0;" +
            "    $b_val = isset($b_parts[$i]) ? $b_parts[$i] : 0;" +
            "    if ($a_val > $b_val)" +
            "      return 1;" +
            "    elseif ($a_val < $b_val)" +
            "      return -1;" +
            "  }" +
            "  return 0;" +
            "}" +
            "$stable_repos = array_filter($repos, function($repo) {" +
            "  if (DEVEL_ALLOWED) {" +
            "    return true;" +
            "  }" +
            "  return (stripos($repo[\"descr\"], \"Stable\") !== false || stripos($repo[\"descr\"], \"current\") !== false)" +
            "    && stripos($repo[\"descr\"], \"dev\") === false;" +
            "});" +
            "usort($stable_repos, \"compare_versions\");" +
            "$latest = null;" +
            "if (!(empty($stable_repos))) {" +
            "  $latest = $stable_repos[count($stable_repos) - 1];" +
            "}" +
            "if ($latest !== null) {" +
            "  $current = config_get_path(\"system/pkg_repo_conf_path\");" +
            "  " +
            "  if ($current != $latest[\"path\"]) {" +
            "      config_set_path(\"system/pkg_repo_conf_path\", $latest[\"path\"]);" +
            "      pkg_switch_repo($latest[\"path\"], $latest[\"name\"]);" +
            "      write_config(gettext(\"Saved firmware branch setting.\"));" +
            "      echo(\"new branch: \" . $latest[\"name\"]);" +
            "    }" +
            "} else {" +
            "  echo \"No stable repos found.\";" +
            "}'";
    /**
     * Both come from named bindings: the first enables the branch-switch step in checkUpdates, and
     * the second replaces DEVEL_ALLOWED in the PHP script to drop the stable-only filter.
     */
    private final boolean upgradeAllowPfSenseBranchSwitch;
    private final boolean upgradeFromDevelPfSenseBranchAllowed;

    @Inject
    PfSenseVersionAndUpdatesCheckStrategy(@Assisted Device device,
                                          @Assisted boolean ignoreAntilockout,
                                          ConnectionAddressService connectionAddressService,
                                          SshService sshService,
                                          @Named("upgradeAllowPfSenseBranchSwitch") boolean upgradeAllowPfSenseBranchSwitch,
                                          @Named("upgradeFromDevelPfSenseBranchAllowed") boolean upgradeFromDevelPfSenseBranchAllowed) {
        super(device, ignoreAntilockout, connectionAddressService, sshService);
        this.upgradeAllowPfSenseBranchSwitch = upgradeAllowPfSenseBranchSwitch;
        this.upgradeFromDevelPfSenseBranchAllowed = upgradeFromDevelPfSenseBranchAllowed;
    }

    @Override
    public VersionAndUpdatesCheckResult checkVersionAndUpdates() {
        // Set before any SSH call so an error result still carries a label; once the files are
        // read, the detected version replaces it and later SSH failures report that.
        String version = "ver. unknown";
        String versionPatch;
        try {
            logger.debug("Going to check version for device {}.", deviceId);
            // Both files come from one download, with index 0 read as the version file and index 1
            // as the patch file. The version entry must be present: Optional.get throws
            // NoSuchElementException otherwise, and only SshException is caught below.
            List<Optional<byte[]>> versionFiles = sshService.downloadFiles(connectionInfo, VERSION_FILE, VERSION_PATCH_FILE);
            version = new String(versionFiles.get(0).get(), StandardCharsets.UTF_8).trim();
            // The patch is optional and is appended only when it was downloaded with at least one
            // byte.
            if (versionFiles.get(1).isPresent() && ArrayUtils.isNotEmpty(versionFiles.get(1).get())) {
                versionPatch = new String(versionFiles.get(1).get(), StandardCharsets.UTF_8).trim();
                version = version + PATCH_SEPARATOR + versionPatch;
            }
            logger.debug("Version for device {} has been detected as {}.", deviceId, version);
            String connectionAgentVersion = checkConnectionAgentVersion();
            // Runs after the version and agent version are known, and a failed branch switch
            // inside it doesn't stop the check.
            UpdatesCheckResult result = checkUpdates();
            return new VersionAndUpdatesCheckResult( 
                result.updatesAvailable,
                version,
                result.checkResult.getOutput(),
                connectionAgentVersion
            );
        } catch (SshException e) {
            // Any SshException yields ERROR_SSH, with the exception message as output and no agent
            // version.
            return new VersionAndUpdatesCheckResult(
                VersionAndUpdatesCheckResult.UpdatesAvailable.ERROR_SSH,
                version,
                e.getMessage(),
                null);
        }
    }

    private UpdatesCheckResult checkUpdates() {
        if (upgradeAllowPfSenseBranchSwitch) {
            logger.debug("Trying to switch to the latest available upgrade branch for device {}.", deviceId);
            // replaceAll treats DEVEL_ALLOWED as a regex, which is plain text here, and swaps in
            // true or false so the PHP reads if (true) or if (false).
            String command = SWITCH_TO_THE_LATEST_BRANCH_COMMAND.replaceAll("DEVEL_ALLOWED", String.valueOf(upgradeFromDevelPfSenseBranchAllowed));
            SshCallResult switchBranchResult = sshService.runCommand(connectionInfo, command);
            // A non-zero exit only logs an error, and the update check below runs regardless.
            if (switchBranchResult.getCode() == 0) {
                // Only output starting with new branch means a switch happened; empty output and
                // No stable repos found both take the already-latest path.
                if (switchBranchResult.getOutput().startsWith("new branch")) {
                    logger.info("Switched device {} to {}.", deviceId, switchBranchResult.getOutput());
                } else {
                    logger.debug("Already on the latest available upgrade branch, device: {}", deviceId);
                }
            } else {
                logger.error(
                    "Couldn't switch device {} to Current Stable Version branch, error: {}, output: {}",
                    deviceId,
                    switchBranchResult.getError(),
                    switchBranchResult.getOutput()
                );
            }
        }
        logger.debug("Going to check availability of updates for device {}.", deviceId);
        SshCallResult checkResult = sshService.runCommand(connectionInfo, UPDATES_CHECK_COMMAND);

        UpdatesAvailable updatesAvailable;
        // Exit 2 means updates. Exit 0 with output depends on the up-to-date text, and exit 1 is a
        // server error. Exit 127, the shell's command-not-found status, is reported as an
        // unsupported version. Anything else, including 0 with empty output, is a server error.
        if (checkResult.getCode() == 2) {
            updatesAvailable = UpdatesAvailable.TRUE;
            logger.info("Updates available for device {}.", deviceId);
        } else if (checkResult.getCode() == 0 && StringUtils.isNotEmpty(checkResult.getOutput())) {
            updatesAvailable = StringUtils.contains(checkResult.getOutput(), YOUR_SYSTEM_IS_UP_TO_DATE) ? UpdatesAvailable.FALSE : UpdatesAvailable.TRUE;
            if (updatesAvailable == UpdatesAvailable.TRUE) {
                logger.info("Updates available for device {}.", deviceId);
            } else {
                logger.info("No updates available for device {}.", deviceId);
            }
        } else if (checkResult.getCode() == 1) {
            updatesAvailable = UpdatesAvailable.ERROR_SERVER;
            logger.warn("Updates check failed for device {}.", deviceId);
        } else if (checkResult.getCode() == 127) {
            logger.warn("Detected version which is not supported");
            updatesAvailable = UpdatesAvailable.VERSION_NOT_SUPPORTED;
        } else {
            logger.error("Cannot determine updates availability for device {}, check result {}", deviceId, checkResult);
            updatesAvailable = UpdatesAvailable.ERROR_SERVER;
        }
        return new UpdatesCheckResult(checkResult, updatesAvailable);
    }

    private static class UpdatesCheckResult {
        public final SshCallResult checkResult;
        public final VersionAndUpdatesCheckResult.UpdatesAvailable updatesAvailable;

        @ConstructorProperties({"checkResult", "updatesAvailable"})
        public UpdatesCheckResult(SshCallResult checkResult,
                VersionAndUpdatesCheckResult.UpdatesAvailable updatesAvailable) {
            this.checkResult = checkResult;
            this.updatesAvailable = updatesAvailable;
        }
    }
}
