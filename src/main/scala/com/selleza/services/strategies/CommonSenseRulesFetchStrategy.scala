/*
 * Pulls a device's rules over SSH and stores a new rules record only when the device's copy
 * differs from the latest one stored. fetchRules runs the export script, compares the MD5 of the
 * exported file on the device with the MD5 of the stored rules, and downloads and saves the file
 * only on a mismatch. Every step works on the same temporary file, which is deleted afterwards
 * whatever the outcome.
 */
package com.selleza.services.strategies

import java.nio.charset.StandardCharsets

import com.selleza.exceptions.CannotPerformException
import com.selleza.services._
import com.selleza.storage.entities.{
  Device,
  Rules,
}
import com.typesafe.scalalogging.LazyLogging
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.lang3.StringUtils

import java.time.Instant

trait CommonSenseRulesFetchStrategy extends RulesFetchStrategy with LazyLogging {

  protected val sshService: SshService
  protected val connectionAddressService: ConnectionAddressService
  protected val deviceContactService: DeviceContactService
  protected val rulesService: RulesService
  protected val latestService: DeviceLatestService

  protected def exportRulesScript: String

  /**
   * The export script is expected to write here: the MD5 check, the download and the cleanup all
   * read this same path.
   */
  protected val RULES_XML_PATH = "/tmp/rules_export.xml"

  override def fetchRules(device: Device): Unit = {
    try {
      exportRulesToXML(device)
      // The MD5 check runs before any download, so unchanged rules cost no file transfer and
      // create no new record.
      if (remoteRulesHaveChanged(device)) {
        val updatedRules = new Rules(device, downloadRules(device))
        logger.info(
          "Rules change detected for device {}, created rules {}.",
          device.getId,
          updatedRules.getId,
        )
        rulesService.save(updatedRules)
      }
    } finally {
      // This sits in finally so the exported file is removed even when the export, MD5 check or
      // download throws.
      deviceContactService.removeTemporaryFiles(device, java.util.List.of(RULES_XML_PATH))
    }
  }

  private def exportRulesToXML(device: Device): Unit = {
    logger.debug("Exporting rules to xml on device {}", device.getId)
    val connectionInfo = connectionAddressService.getConnectionInfo(device)
    val result = sshService.runCommand(connectionInfo, exportRulesScript)
    // Any nonzero exit code aborts the fetch before the MD5 check.
    if (result.getCode != 0) {
      logger.error(
        "Cannot export rules on device[{}], code[{}], stdout[{}], stderr[{}]",
        device.getId,
        result.getCode,
        result.getOutput,
        result.getError,
      )
      throw new CannotPerformException(
        java.lang.String.format(
          "Cannot export rules on device[%s], code[%s], stdout[%s], stderr[%s]",
          device.getId,
          result.getCode,
          result.getOutput,
          result.getError,
        )
      )
    }
  }

  private def downloadRules(device: Device): String = {
    val connectionInfo = connectionAddressService.getConnectionInfo(device)
    val content = new String(
      sshService.downloadFile(connectionInfo, RULES_XML_PATH).get(),
      StandardCharsets.UTF_8,
    )
    // Catches both an empty file and a failed download, because each leaves an empty string.
    if (StringUtils.isEmpty(content)) {
      logger.error(
        "Cannot download rules from device {} or the file {} is empty",
        device.getId,
        RULES_XML_PATH,
      )
      throw new CannotPerformException(
        java.lang.String.format(
          "Cannot download rules from device %s or the file %s is empty",
          device.getId,
          RULES_XML_PATH,
        )
      )
    }
    content
  }

  private def remoteRulesHaveChanged(device: Device): Boolean = {
    logger.debug("Checking if rules have changed on device {}", device.getId)
    val remoteRulesMd5 = deviceContactService.getMd5OfRemoteFile(device, RULES_XML_PATH)
    val latestRules = rulesService.getLatestRules(device.getId)
    // The check time is recorded before the comparison, so it is updated even when nothing
    // changed.
    latestService.updateLatest(device.getId, Instant.now(), "rulesCheck")
    logger.debug("Updated last rules check for device {}.", device.getId)
    logger.debug("Updated last SSH connect for device {}.", device.getId)

    // With no stored rules, latestRules is null and the rules count as changed. The hashes are
    // compared ignoring case.
    val rulesHaveNotChanged = latestRules != null && DigestUtils
      .md5Hex(latestRules.getContent.getBytes)
      .equalsIgnoreCase(remoteRulesMd5)
    if (rulesHaveNotChanged) {
      logger.debug("No rules change detected for device {}.", device.getId)
      false
    } else {
      true
    }
  }

}
