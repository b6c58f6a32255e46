/*
 * Resolves which SSH address and configuration to use for a device, and moves the device's
 * recorded "used" address around its ordered list of addresses. The list holds the primary address
 * first and then the backups. Which address is current is not kept here: it lives in the device's
 * latest record in DeviceLatestService. getConnectionInfo reads that record, and the jump methods
 * overwrite it. Each jump therefore changes what the next getConnectionInfo call returns, and what
 * the next jumpToNextAddress treats as its starting point.
 */
package com.selleza.services

import java.util.{ArrayList, UUID}

import com.selleza.exceptions.{CannotUpdateException, ConnectivityException}
import com.selleza.exceptions.ErrorEntity.ErrorCode
import com.selleza.services.dto.SshConnectionInfo
import com.selleza.storage.entities.ConnectionAddress
import com.selleza.storage.entities.Device
import com.selleza.storage.entities.SshConfig
import com.selleza.storage.entities.UsedConnectionAddress
import javax.inject.Inject
import org.apache.commons.collections4.CollectionUtils
import org.slf4j.{LoggerFactory}

class ConnectionAddressServiceImpl @Inject()(private val settingsService: SettingsService, private val latestService: DeviceLatestService)
    extends ConnectionAddressService {
  private val logger = LoggerFactory.getLogger(classOf[ConnectionAddressServiceImpl])

  /**
   * Uses the device's own SSH config, falling back to the global one from the latest settings. It
   * throws SSH_CONFIG_MISSING only when both are null.
   */
  private def getSshConfig(device: Device): SshConfig = {
    var connectionConfig = device.getSshConfig
    if (connectionConfig == null) { // use global default
      connectionConfig = settingsService.getLatest.getSshConfig
    }
    if (connectionConfig == null) {
      throw new ConnectivityException(ErrorCode.SSH_CONFIG_MISSING, device.getConnectionAddress)
    }
    connectionConfig
  }

  override def getConnectionInfo(device: Device): SshConnectionInfo = getConnectionInfo(device, false)

  /**
   * A device not yet created has no id and no latest record, so its primary address is used and
   * the id passed on is null. A created device uses the address recorded in its latest record, and
   * falls back to the primary when there is no record or no address in it.
   */
  override def getConnectionInfo(device: Device, ignoreAntiLockout: Boolean): SshConnectionInfo = {
    val id: UUID = if (device.notCreatedYet) null else device.getId
    val connectionAddress: ConnectionAddress = if (id == null) {
      device.getConnectionAddress
    } else {
      val latest = latestService.getForDevice(device.getId)
      if (latest == null || latest.getUsedConnectionAddress == null) {
        device.getConnectionAddress
      } else {
        latest.getUsedConnectionAddress.getConnectionAddress
      }
    }
    new SshConnectionInfo(connectionAddress, getSshConfig(device), id, ignoreAntiLockout, device.usesConnectionAgent)
  }

  /**
   * With no backups, or for a device not yet created, the primary is recorded again and returned.
   */
  override def jumpToNextAddress(device: Device): UsedConnectionAddress = {
    if (CollectionUtils.isEmpty(device.getBackupConnectionAddresses) || device.notCreatedYet) {
      val address = UsedConnectionAddress.ofPrimary(device.getConnectionAddress)
      latestService.updateUsedConnectionAddress(device.getId, address)
      logger.info("Not jumping to backup connection address because the device {} does not specify them.", device.getId)
      address
    } else {
      val addresses = allAddressesOfDevice(device)
      val lastAddress = getConnectionInfo(device, false).getConnectionAddress
      // Indexing works on the address currently in use. For primary A with backups B and C, the
      // list is [A, B, C], and a current address of B (index 1) moves to C as a backup.
      val index = addresses.indexOf(lastAddress)
      val usedAddress =
        // The list wraps around to the primary: a current address of C (index 2 = size − 1) goes
        // back to A. An address no longer in the list (index −1) also goes back to A.
        if (index == -1 || index == addresses.size - 1)
          UsedConnectionAddress.ofPrimary(device.getConnectionAddress)
        else
          UsedConnectionAddress.ofBackup(addresses.get(index + 1))
      latestService.updateUsedConnectionAddress(device.getId, usedAddress)
      logger.info("Jumping to {} connection address {} for device {}.", if (usedAddress.isPrimary) "primary" else "backup", usedAddress.getConnectionAddress,
        device.getId)
      usedAddress
    }
  }

  override def jumpToFirstAddress(device: Device): UsedConnectionAddress = {
    val usedAddress = UsedConnectionAddress.ofPrimary(device.getConnectionAddress)
    latestService.updateUsedConnectionAddress(device.getId, usedAddress)
    logger.info("Jumping to primary connection address {} for device {}.", usedAddress.getConnectionAddress, device.getId)
    usedAddress
  }

  /**
   * Devices not yet created or marked for deletion are reset to the primary, and the requested
   * address is ignored.
   */
  override def forceJumpToAddress(device: Device, connectionAddress: ConnectionAddress): UsedConnectionAddress = {
    if (device.notCreatedYet || device.isForDeletion) {
      jumpToFirstAddress(device)
    } else {
      val allAddresses = allAddressesOfDevice(device)
      if (!allAddresses.contains(connectionAddress)) {
        throw new CannotUpdateException(s"The address $connectionAddress not used by the device")
      } else {
        // Index 0 is the primary. If a backup equals the primary, indexOf finds position 0 first,
        // so that address is recorded as primary.
        val usedAddress = if (allAddresses.indexOf(connectionAddress) == 0) {
          UsedConnectionAddress.ofPrimary(connectionAddress)
        } else {
          UsedConnectionAddress.ofBackup(connectionAddress)
        }
        latestService.updateUsedConnectionAddress(device.getId, usedAddress)
        logger.info("Jumping forcibly to {} connection address {} for device {}.", if (usedAddress.isPrimary) "primary" else "backup",
          usedAddress.getConnectionAddress, device.getId)
        usedAddress
      }
    }
  }

  /**
   * The order matters: the primary must come first, because the jump methods treat index 0 as
   * primary and the following indexes as backups in sequence.
   */
  private def allAddressesOfDevice(device: Device) = {
    val allAddresses: ArrayList[ConnectionAddress] = new ArrayList[ConnectionAddress]
    allAddresses.add(device.getConnectionAddress)
    allAddresses.addAll(device.getBackupConnectionAddresses)
    allAddresses
  }
}
