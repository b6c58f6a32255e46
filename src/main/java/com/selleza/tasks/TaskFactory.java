/*
 * Declares one creation method per task type, taking either a device id or an entity from which
 * the task reads its device id.
 */
package com.selleza.tasks;

import com.selleza.storage.entities.AliasUpdate;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.RulesUpdate;

import java.util.UUID;

/**
 * Entity-based methods (restore, update, alias, reboot, rules) need an entity whose device is set,
 * since the task constructors read getDevice().getId().
 */
public interface TaskFactory {

    UpdateConfigTask createUpdateConfigTask(UUID deviceId);

    RestoreConfigTask createRestoreConfigTask(ConfigRestore restore);

    CheckVersionAndUpdatesTask createCheckVersionAndUpdatesTask(UUID deviceId);

    UpdateSystemTask createUpdateSystemTask(DeviceUpdate update);

    CheckUpdateResultTask createCheckUpdateResult(DeviceUpdate update);

    /**
     * Tasks from these methods still need setDeviceLock called before call(), since the factory
     * does not set a lock.
     */
    RrdUpdateTask createRrdUpdateTask(UUID id);

    FetchStatusTask createFetchStatusTask(UUID id);

    /**
     * requestedByAgent is stored in the task and passed to DeviceService.delete.
     */
    DeleteDeviceTask createDeleteDeviceTask(UUID deviceId, boolean requestedByAgent);

    UpdateAliasesTask createUpdateAliasesTask(AliasUpdate aliasUpdate);

    DeleteRrdTask createDeleteRrdTask(UUID deviceId);

    PerformanceCheckTask createPerformanceCheckTask(UUID deviceId);

    UpdateConnectionAgentTask createUpdateConnectionAgentTask(UUID deviceId);

    CheckConnectionAgentVersionTask createCheckConnectionAgentVersionTask(UUID deviceId);

    RebootDeviceTask createRebootDeviceTask(DeviceReboot reboot);

    CheckRebootResultTask createCheckRebootResultTask(DeviceReboot reboot);

    FetchRulesTask createFetchRulesTask(UUID deviceId);

    UpdateRulesTask createUpdateRulesTask(RulesUpdate rulesUpdate);
}
