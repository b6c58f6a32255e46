/*
 * Creates, queues and looks up alias updates for devices, kept as AliasUpdate entities in a
 * Morphia datastore. createUpdates and createUpdate save each update before asking
 * DeviceTaskService to queue its task. When queuing fails, they mark the update finished as
 * DEVICE_NOT_REACHABLE. Devices are screened first by the global and per-device firewall-update
 * switches and by OS version through ensureAliasesSupportedForDevice. The read methods export
 * aliases from a device's latest stored config, or find updates by status, by finishedAt or by id.
 */
package com.selleza.services

import java.util
import java.util.UUID

import com.selleza.aliases.{AliasChangeList, AliasCollectionWithConfigContext, AliasesWithContext, ConfigContextFullXml}
import com.selleza.exceptions.{EntityNotFoundException, VersionNotFoundException, VersionNotSupportedException}
import com.selleza.services.dto.{BulkAliasUpdateCreateRequest, BulkAliasUpdateCreateResponse, OsVersion, RichOsVersion, UnknownVersion}
import com.selleza.storage.entities.{AliasUpdate, AliasUpdateRequest, Config, Device, NamedAliasCollection}
import com.selleza.storage.entities.AliasUpdate.AliasUpdateStatus
import com.selleza.tasks.TaskFactory
import com.typesafe.scalalogging.LazyLogging
import dev.morphia.Datastore
import dev.morphia.query.filters.Filters
import javax.inject.Inject

import scala.jdk.CollectionConverters._

class AliasesServiceImpl @Inject()(
  private val datastore: Datastore,
  private val settingsService: SettingsService,
  private val userService: UserService,
  private val latestService: DeviceLatestService,
  private val configService: ConfigService,
  private val deviceGroupService: DeviceGroupService,
  private val deviceTaskService: DeviceTaskService,
  private val taskFactory: TaskFactory)
  extends AliasesService
    with LazyLogging {

  /**
   * Materialises every update whose status is still REQUESTED into a list.
   */
  override def getRequestedUpdates(): java.util.Collection[AliasUpdate] = datastore
    .find(classOf[AliasUpdate])
    .filter(Filters.eq("status", AliasUpdateStatus.REQUESTED))
    .iterator()
    .toList

  /**
   * An update counts as unfinished while finishedAt is null, whatever its status.
   */
  override def getUnfinishedUpdates(): java.util.Collection[AliasUpdate] = datastore
    .find(classOf[AliasUpdate])
    .filter(Filters.eq("finishedAt", null))
    .iterator()
    .toList

  override def markInterrupted(update: AliasUpdate): Unit = {
    // Logs the update and device ids before the status change so that the interruption can be
    // traced.
    logger.warn("Marking as interrupted update {} for device {}.", update.getId, update.getDevice.getId)
    update.markFinishedWithStatus(AliasUpdateStatus.INTERRUPTED)
    datastore.save(update)
  }

  override def createUpdates(dto: BulkAliasUpdateCreateRequest): BulkAliasUpdateCreateResponse = {
    // With the global switch on, nothing is saved, and the response has a null request id and
    // empty maps.
    if (settingsService.getLatest.getDisabled.isFirewallUpdates) {
      logger.info("Skipping alias updates because disabled globally. Devices {}.", dto.getDeviceIds)
      return new BulkAliasUpdateCreateResponse(null, util.Collections.emptyMap[UUID, UUID], util.Collections.emptyMap[UUID, UUID])
    }

    val transactionId = UUID.randomUUID()
    val currentUser = userService.getCurrentUser
    // Both maps key device id to update id; requested ids with no matching Device appear in
    // neither.
    val accepted = new util.HashMap[UUID, UUID]
    val rejected = new util.HashMap[UUID, UUID]
    // One AliasUpdateRequest is shared by every update of this call, and its id is the one
    // returned.
    val request = new AliasUpdateRequest(currentUser)

    // get devices and partition them into those that have firewall updates enabled and disabled
    val devices = datastore
      .find(classOf[Device])
      .filter(Filters.in("id", dto.getDeviceIds))
      .iterator()
      .toList
      .asScala

    // A null getDisabled counts as updates enabled.
    val (devicesWithDisabledFirewallUpdates, candidateDevices) = devices.partition(
      d => d.getDisabled != null && d.getDisabled.isFirewallUpdates)

    // Disabled devices still get an AliasUpdate, so the rejection is stored and reported.
    val updatesRejectedBecauseDisabled = devicesWithDisabledFirewallUpdates map { d =>
      new AliasUpdate(currentUser, d, dto.getChangeList, request, dto.getMasterAliases, dto.getSynchronizationOptions)
    }
    updatesRejectedBecauseDisabled foreach { au =>
      au.markRejected(AliasUpdate.AliasUpdateRejectionReason.FIREWALL_UPDATES_DISABLED)
      datastore.save(au)
      rejected.put(au.getDevice.getId, au.getId)
    }

    val createdUpdates = candidateDevices map { d =>
      new AliasUpdate(currentUser, d, dto.getChangeList, request, dto.getMasterAliases, dto.getSynchronizationOptions)
    }

    createdUpdates foreach { au =>
      // An unreachable device gets no task and is finished as DEVICE_NOT_REACHABLE, yet is still
      // listed as accepted.
      if (!latestService.canEstablishConnection(au.getDevice.getId)) {
        au.markFinishedWithStatus(AliasUpdateStatus.DEVICE_NOT_REACHABLE)
        datastore.save(au)
        accepted.put(au.getDevice.getId, au.getId)
      } else {
        try {
          // The version check runs before the first save, so a rejected update is stored once,
          // with its rejection, and never lands in accepted.
          AliasesServiceImpl.ensureAliasesSupportedForDevice(au.getDevice)
          datastore.save(au)
          accepted.put(au.getDevice.getId, au.getId)

          // The update is saved before its task is queued. If queuing fails, it is re-saved as
          // DEVICE_NOT_REACHABLE but stays in accepted.
          if (!deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateAliasesTask(au))) {
            au.markFinishedWithStatus(AliasUpdateStatus.DEVICE_NOT_REACHABLE)
            datastore.save(au)
          }
        } catch {
          // For example, an OPNsense device on 18.7.4 ends up rejected with VERSION_NOT_SUPPORTED.
          case _: VersionNotFoundException | _: VersionNotSupportedException =>
            au.markRejected(AliasUpdate.AliasUpdateRejectionReason.VERSION_NOT_SUPPORTED)
            datastore.save(au)
            rejected.put(au.getDevice.getId, au.getId)
        }
      }
    }

    new BulkAliasUpdateCreateResponse(request.getId, accepted, rejected)
  }

  override def createUpdate(deviceId: UUID, list: AliasChangeList): java.util.UUID = {
    val device = datastore.find(classOf[Device]).filter(Filters.eq("id", deviceId)).first()
    ensureDeviceExists(device)
    AliasesServiceImpl.ensureAliasesSupportedForDevice(device)

    val config: Config = configService.getLatestForDevice(deviceId)
    val configContext = ConfigContextFullXml(config.getContent, device.getOsVersion)
    val collection = configContext.createAliasCollection
    // Applying the list to a collection built from the latest config makes a list that does not
    // fit fail here, before any update is saved.
    collection.applyChanges(list)

    val currentUser = userService.getCurrentUser
    val request = new AliasUpdateRequest(currentUser)
    // The update is tied to the config's device, not to the queried one.
    val au = new AliasUpdate(currentUser, config.getDevice, list, request)
    datastore.save(au)

    if (!deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateAliasesTask(au))) {
      au.markFinishedWithStatus(AliasUpdateStatus.DEVICE_NOT_REACHABLE)
      datastore.save(au)
    }

    au.getId
  }

  /**
   * True when any NamedAliasCollection already has exactly this name.
   */
  override def isCollectionNameUsed(name: String): Boolean =
    datastore.find(classOf[NamedAliasCollection]).filter(Filters.eq("name", name)).first() != null

  override def getAliasesForDevice(deviceId: UUID): AliasesWithContext = {
    val device: Device = datastore.find(classOf[Device]).filter(Filters.eq("id", deviceId)).first()
    ensureDeviceExists(device)
    AliasesServiceImpl.ensureAliasesSupportedForDevice(device)

    // Aliases come from the latest stored config, read with the device's OS version, not from the
    // live device.
    val collection: AliasCollectionWithConfigContext[ConfigContextFullXml] =
      AliasCollectionWithConfigContext(
        ConfigContextFullXml(configService.getLatestForDevice(deviceId).getContent, device.getOsVersion))

    collection.`export`()
  }

  private def ensureDeviceExists(device: Device): Unit = {
    // first() returns null when no device matches, which is turned into EntityNotFoundException.
    if (device == null)
      throw new EntityNotFoundException("no such device")
  }

  override def getAliasUpdate(updateId: UUID): AliasUpdate = {
    val updatesQuery = datastore.find(classOf[AliasUpdate])
    // The lookup is limited to devices the current user may see, so an update on a hidden device
    // yields null, just like an unknown id.
    deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(updatesQuery, "device")
    updatesQuery.filter(Filters.eq("id", updateId)).first()
  }


}

object AliasesServiceImpl {
  /**
   * An unknown version throws VersionNotFoundException. OPNsense from 18.7.3 to 18.7.5 inclusive
   * throws VersionNotSupportedException, so 18.7.6 passes. Any known version of another OS passes.
   */
  def ensureAliasesSupportedForDevice(device: Device): Unit =
    RichOsVersion(device) match {
        case unknown: UnknownVersion =>
          throw new VersionNotFoundException("Version of the OS not determined. Retry after determining version.")
        case version: OsVersion =>
          if (device.getOs == Device.DeviceOs.OPNsense &&
            version.isBetweenInclusive(OsVersion(18, 7, Some(3)), OsVersion(18, 7, Some(5)))) {
            throw new VersionNotSupportedException(
              "OPNsense's aliases not supported in this version, please upgrade to at least 18.7.6")
          }
    }
}
