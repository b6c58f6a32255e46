/*
 * Specialises the shared OS update flow by choosing which remote command performs the update and
 * by deciding when that command's exit code counts as success. The base class receives every
 * injected service and timing value and drives the run. This class only answers through
 * getUpdateCommand and isUpdateSuccessful, reading the major flag and the captured output of the
 * DeviceUpdate it was built for.
 */
package com.selleza.services.strategies;

import com.selleza.di.Assisted;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.DeviceContactService;
import com.selleza.services.DeviceTaskService;
import com.selleza.services.LogService;
import com.selleza.services.SshService;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.tasks.TaskFactory;
import com.google.inject.Inject;

import dev.morphia.Datastore;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpnsenseOsUpdateStrategy extends CommonSenseOsUpdateStrategy implements OsUpdateStrategy {
    private static final Logger logger = LoggerFactory.getLogger(OpnsenseOsUpdateStrategy.class);

    /**
     * Update command used whenever the DeviceUpdate is not marked major.
     */
    private static final String UPDATE_COMMAND = "%SUDO%/usr/local/etc/rc.firmware";
    /**
     * Starts tail -F on the progress file in the background so its lines show up in the captured
     * output while upgrade.sh runs with the maj argument.
     */
    private static final String MAJOR_UPGRADE_COMMAND = "%SUDO%tail -F /tmp/pkg_upgrade.progress & %SUDO%/usr/local/opnsense/scripts/firmware/upgrade.sh maj";
    /**
     * Compared only against the last line of the captured update output.
     */
    private static final String SHUTDOWN_COMMAND_OUTPUT = "Shutdown NOW!";

    @Inject
    OpnsenseOsUpdateStrategy(@Assisted DeviceUpdate update,
                             @Named("rebootCheckInMinutes") int minutesForRebootCheck,
                             @Named("majorUpgradeCheckInMinutes")int minutesForMajorUpgradeCheck,
                             @Named("deviceLongCommandTimeoutInSeconds") int updateTimeoutInSeconds,
                             SshService sshService,
                             ConnectionAddressService connectionAddressService,
                             DeviceTaskService deviceTaskService,
                             LogService logService,
                             DeviceContactService deviceContactService,
                             Datastore datastore,
                             TaskFactory taskFactory,
                             VersionAndUpdatesCheckStrategyFactory versionAndUpdatesCheckStrategyFactory) {
        // The superclass takes deviceTaskService and logService before connectionAddressService,
        // so this order differs from this constructor's parameters and must be kept when editing.
        super(update, minutesForRebootCheck, minutesForMajorUpgradeCheck, updateTimeoutInSeconds, sshService, deviceTaskService,
                logService, connectionAddressService, deviceContactService, datastore, taskFactory, versionAndUpdatesCheckStrategyFactory);
    }

    @Override
    protected String getUpdateCommand() {
        if(update.isMajor()) {
            return MAJOR_UPGRADE_COMMAND;
        }

        return UPDATE_COMMAND;
    }

    @Override
    protected boolean isUpdateSuccessful(DeviceUpdate update, int updateCommandResult) {
        // Exit code 0 always passes, while -1 passes only when the final output line equals the
        // shutdown message exactly; for example, output "...\nShutdown NOW!\n" trims to end in
        // that line and matches.
        return updateCommandResult == 0 || (updateCommandResult == -1 && SHUTDOWN_COMMAND_OUTPUT.equals(getLastUpdateOutput(update)));
    }

    private String getLastUpdateOutput(DeviceUpdate update) {
        // Trimming first drops trailing newlines so the last line is not empty; the split uses the
        // separator of the JVM running this code, so with "\n" the text "a\nShutdown NOW!" yields
        // "Shutdown NOW!", and output with no separator returns null and never matches.
        String output = update.getOutput().trim();
        int lastLineIndex = output.lastIndexOf(System.lineSeparator());
        if(lastLineIndex == -1 || lastLineIndex == output.length()) {
            return null;
        }

        return output.substring(lastLineIndex + System.lineSeparator().length());

    }
}
