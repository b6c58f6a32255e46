package com.selleza.services.strategies

import com.selleza.aliases.xml.SenseXmlCreator
import com.selleza.aliases.{
  AliasChangeList,
  AliasCollectionStandalone,
  ConfigContextFullXml,
}
import com.selleza.aliases.exceptions.{
  AliasChangeException,
  AliasesSynchronizationException,
}
import com.selleza.exceptions.SshException
import com.selleza.services._
import com.selleza.services.dto._
import com.selleza.storage.entities.AliasUpdate.AliasUpdateStatus
import com.selleza.storage.entities.AliasUpdate
import com.google.common.collect.ImmutableMap
import com.typesafe.scalalogging.LazyLogging
import dev.morphia.Datastore
import org.apache.commons.codec.digest.DigestUtils

/** Common logic/flow for updating aliases.
  */
trait CommonSenseAliasUpdateStrategy
    extends AliasesUpdateStrategy
    with LazyLogging {

  protected def sshService: SshService
  protected def configService: ConfigService

  protected def connectionAddressService: ConnectionAddressService
  protected def datastore: Datastore
  protected def deviceContactService: DeviceContactService

  protected def update: AliasUpdate

  /** Provides script that will be used to update aliases.
    */
  protected def updateScriptContent(md5sum: String): String

  override def updateAliases(): Unit = {
    // The STARTED status is saved before any device contact, so the update is recorded as in
    // progress even if the process stops partway.
    this.update.markStarted()
    datastore.save(update)

    // Counts trials across loop iterations. Only a checksum mismatch reads it, to decide whether
    // to retry.
    var attempt = 0;
    try {
      // Every branch and every catch sets a final status, except a checksum mismatch on attempt 1
      // or 2. Those leave STARTED, so the loop retries at most three times in total.
      while (this.update.getStatus == AliasUpdateStatus.STARTED) {
        attempt += 1
        logger.debug(
          "Going to perform alias update {} for device {}, trial {}.",
          this.update.getId,
          this.update.getDevice.getId,
          attempt,
        );

        // first, make sure that the config is up to date
        // we will use latest config to merge with the aliases
        deviceContactService.updateConfigIfNeeded(this.update.getDevice.getId)

        // Rebuilt on every trial from the latest stored config. A retry after a checksum mismatch
        // therefore merges against the config refreshed just above.
        val newConfigAndChecksums = createNewConfigAndChecksum;
        val connectionInfo =
          connectionAddressService.getConnectionInfo(this.update.getDevice)

        sshService.uploadFile(
          connectionInfo,
          "/tmp/new.config.xml",
          newConfigAndChecksums._1.getBytes,
        )
        val result = sshService
          .runCommand(connectionInfo, updateScriptContent(newConfigAndChecksums._2))
        if (result.getCode == 0) {
          this.update.markFinishedWithStatus(AliasUpdateStatus.SUCCESSFUL)
          logger.debug(
            "Alias update {} for device {}, trial {} successful.",
            this.update.getId,
            this.update.getDevice.getId,
            attempt,
          )
        } else if (result.getOutput == "CHECKSUM_ERROR") {
          // Attempts 1 and 2 leave the status unchanged and loop again. The third mismatch gives
          // up as FAILED.
          if (attempt > 2) {
            this.update.markFinishedWithStatus(AliasUpdateStatus.FAILED)
            logger.info(
              "Failed to perform alias update {} for device {}, old config changed too many times.",
              this.update.getId,
              this.update.getDevice.getId,
            )
          }
        } else if (result.getOutput == "XML_RESTORE_ERROR") {
          this.update.markFinishedWithStatus(AliasUpdateStatus.FAILED)
          logger.info(
            "Failed to perform alias update {} for device {}, new config not accepted.",
            this.update.getId,
            this.update.getDevice.getId,
          )
        } else {
          this.update.markFinishedWithStatus(AliasUpdateStatus.FAILED)
          logger.warn(
            "Failed to perform alias update {} for device {}. Response code [{}], [{}], [{}]",
            this.update.getId,
            this.update.getDevice.getId,
            result.getCode,
            result.getOutput,
            result.getError,
          )
        }
      }
    } catch {
      // Any exception leaves the loop at once, without a retry. Each case maps to its own final
      // status before the save below.
      case e: SshException => {
        this.update.markFinishedWithStatus(AliasUpdateStatus.DEVICE_NOT_REACHABLE)
      }
      // Records which alias change failed as NOT_APPLICABLE rather than FAILED, keyed by alias
      // name.
      case e: AliasChangeException => {
        this.update.markNotApplicable(
          new AliasOrRuleUpdateFailure(
            ImmutableMap
              .builder[String, String]()
              .put(e.failedChange.name.value, e.getCauseMessage)
              .build()
          )
        )
      }
      case e: AliasesSynchronizationException => {
        import scala.jdk.CollectionConverters._
        this.update.markNotApplicable(
          new AliasOrRuleUpdateFailure(e.conflictingNames.asJava)
        )
      }
      case e: Exception => {
        this.update.markFinishedWithStatus(AliasUpdateStatus.FAILED)
        logger.warn(
          "Failed to perform alias update {} for device {}.",
          this.update.getId,
          this.update.getDevice.getId,
          e,
        )
      }
    }
    // Runs for every outcome, because the catch list ends with Exception.
    datastore.save(update)

    if (this.update.getStatus == AliasUpdateStatus.SUCCESSFUL) {

      // try to update config, but only after the update status
      // has been saved in the db
      deviceContactService.updateConfigIfNeeded(this.update.getDevice.getId)

    }

  }

  // we will merge aliases we know about with latest config that we have and upload it
  private def createNewConfigAndChecksum: (String, String) = {
    import scala.jdk.CollectionConverters._
    AliasesServiceImpl.ensureAliasesSupportedForDevice(this.update.getDevice)

    val config = configService.getLatestForDevice(this.update.getDevice.getId)
    val configContext = ConfigContextFullXml(
      config.getContent,
      this.update.getDevice.getOsVersion,
    )
    val collection = configContext.createAliasCollection

    // A master alias list being set selects synchronization against the master aliases. Otherwise
    // only the change list is applied.
    val updatedCollection = if (
      this.update.getMasterAliases != null
    ) {
      collection.synchronizeWith(
        AliasCollectionStandalone(this.update.getMasterAliases.asScala.toSet),
        this.update.getSynchronizationOptions,
        AliasChangeList(this.update.getChangeList.asScala.toSeq),
      )
    } else {
      collection.applyChanges(this.update.getChangeList.asScala.toSeq)
    }

    // this will merge aliases with loaded config and return xml that can be uploaded to place
    val configWithMergedAliases = updatedCollection
      .getConfigWithMergedAliases
    val configToPlace = SenseXmlCreator.createXmlString(configWithMergedAliases)

    // just to make sure that something will not change in the underlying implementation
    // and we won't send an invalid config to the devices
    GeneratedConfigGuard.verify(
      configToPlace,
      configContext.config.label,
      this.update.getDevice.getId,
    )

    (configToPlace, DigestUtils.md5Hex(config.getContent.getBytes()))
  }

}
