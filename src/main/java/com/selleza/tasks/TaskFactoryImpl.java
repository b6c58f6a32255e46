/*
 * Implements TaskFactory by building each task with new and handing it the services it needs plus
 * the shared Datastore. Tasks that talk to a device receive the one DeviceContactService.
 * Deletion, RRD removal, performance checks and alias or rules updates get their own service or
 * strategy factory instead and pass null as contact service. No method sets the device lock, so
 * callers must do that before running a task.
 */
package com.selleza.tasks;

import com.selleza.services.DeviceContactService;
import com.selleza.services.DeviceService;
import com.selleza.services.PerformanceCheckService;
import com.selleza.services.RrdService;
import com.selleza.services.strategies.AliasesUpdateStrategyFactory;
import com.selleza.services.strategies.RulesUpdateStrategyFactory;
import com.selleza.storage.entities.AliasUpdate;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.RulesUpdate;

import dev.morphia.Datastore;

import java.util.UUID;

import javax.inject.Inject;

public class TaskFactoryImpl implements TaskFactory {

    /**
     * The same instance goes to every contact-based task built here.
     */
    private final DeviceContactService deviceContactService;
    private final DeviceService deviceService;
    private final AliasesUpdateStrategyFactory aliasesUpdateStrategyFactory;
    private final RrdService rrdService;
    private final PerformanceCheckService performanceCheckService;
    private final RulesUpdateStrategyFactory rulesUpdateStrategyFactory;
    /**
     * Passed to every task, whose call() uses it to check that the device still exists before
     * perform runs.
     */
    private final Datastore datastore;

    /**
     * All dependencies arrive through injection once; the create methods only read these fields.
     */
    @Inject
    public TaskFactoryImpl(DeviceContactService deviceContactService, DeviceService deviceService,
                           AliasesUpdateStrategyFactory aliasesUpdateStrategyFactory,
                           RrdService rrdService, PerformanceCheckService performanceCheckService,
                           RulesUpdateStrategyFactory rulesUpdateStrategyFactory, Datastore datastore) {
        this.deviceContactService = deviceContactService;
        this.deviceService = deviceService;
        this.aliasesUpdateStrategyFactory = aliasesUpdateStrategyFactory;
        this.rrdService = rrdService;
        this.performanceCheckService = performanceCheckService;
        this.rulesUpdateStrategyFactory = rulesUpdateStrategyFactory;
        this.datastore = datastore;
    }

    @Override
    public UpdateConfigTask createUpdateConfigTask(UUID deviceId) {
        // Uses deviceContactService and is otherwise like the other device-id methods.
        return new UpdateConfigTask(deviceId, deviceContactService, datastore);
    }

    @Override
    public RestoreConfigTask createRestoreConfigTask(ConfigRestore restore) {
        // The task reads restore.getDevice().getId() in its constructor, so a restore without a
        // device fails here.
        return new RestoreConfigTask(restore, deviceContactService, datastore);
    }

    @Override
    public CheckVersionAndUpdatesTask createCheckVersionAndUpdatesTask(UUID deviceId) {
        return new CheckVersionAndUpdatesTask(deviceId, deviceContactService, datastore);
    }

    @Override
    public UpdateSystemTask createUpdateSystemTask(DeviceUpdate update) {
        // UpdateSystemTask gets the same contact service and datastore as the other update tasks.
        return new UpdateSystemTask(update, deviceContactService, datastore);
    }

    @Override
    public CheckUpdateResultTask createCheckUpdateResult(DeviceUpdate update) {
        // Built from the same DeviceUpdate that createUpdateSystemTask accepts, so both tasks lock
        // the same device.
        return new CheckUpdateResultTask(update, deviceContactService, datastore);
    }

    @Override
    public RrdUpdateTask createRrdUpdateTask(UUID id) {
        // The id parameter is the device id the task locks on.
        return new RrdUpdateTask(id, deviceContactService, datastore);
    }

    @Override
    public FetchStatusTask createFetchStatusTask(UUID deviceId) {
        return new FetchStatusTask(deviceId, deviceContactService, datastore);
    }

    @Override
    public DeleteDeviceTask createDeleteDeviceTask(UUID deviceId, boolean requestedByAgent) {
        // DeviceService is passed in place of the contact service, so the built task has a null
        // deviceContactService.
        return new DeleteDeviceTask(deviceId, requestedByAgent, deviceService, datastore);
    }

    @Override
    public UpdateAliasesTask createUpdateAliasesTask(AliasUpdate aliasUpdate) {
        // Receives the alias strategy factory instead of the contact service; the alias update
        // supplies the strategy and the device id.
        return new UpdateAliasesTask(aliasUpdate, aliasesUpdateStrategyFactory, datastore);
    }

    @Override
    public DeleteRrdTask createDeleteRrdTask(UUID deviceId) {
        // Gets RrdService rather than the contact service.
        return new DeleteRrdTask(deviceId, rrdService, datastore);
    }

    @Override
    public PerformanceCheckTask createPerformanceCheckTask(UUID deviceId) {
        // Gets PerformanceCheckService; the task's contact service is null.
        return new PerformanceCheckTask(deviceId, performanceCheckService, datastore);
    }

    @Override
    public UpdateConnectionAgentTask createUpdateConnectionAgentTask(UUID deviceId) {
        return new UpdateConnectionAgentTask(deviceId, deviceContactService, datastore);
    }

    @Override
    public CheckConnectionAgentVersionTask createCheckConnectionAgentVersionTask(UUID deviceId) {
        return new CheckConnectionAgentVersionTask(deviceId, deviceContactService, datastore);
    }

    @Override
    public RebootDeviceTask createRebootDeviceTask(DeviceReboot reboot) {
        // createRebootDeviceTask and createCheckRebootResultTask take the same kind of
        // DeviceReboot, so both lock the device that record names.
        return new RebootDeviceTask(reboot, deviceContactService, datastore);
    }

    @Override
    public CheckRebootResultTask createCheckRebootResultTask(DeviceReboot reboot) {
        return new CheckRebootResultTask(reboot, deviceContactService, datastore);
    }

    @Override
    public FetchRulesTask createFetchRulesTask(UUID deviceId) {
        // FetchRulesTask's constructor is protected, which this same-package class can call.
        return new FetchRulesTask(deviceId, deviceContactService, datastore);
    }

    @Override
    public UpdateRulesTask createUpdateRulesTask(RulesUpdate rulesUpdate) {
        // Receives the rules strategy factory, like createUpdateAliasesTask does with the alias
        // factory.
        return new UpdateRulesTask(rulesUpdate, rulesUpdateStrategyFactory, datastore);
    }
}
