/*
 * Pushes a rule change to one device over SSH and records the outcome on a shared RulesUpdate
 * entity. updateRules marks the update started, saves it, then repeats a build, upload and run
 * cycle while the status stays STARTED. Each pass, createNewConfigAndChecksum builds the merged
 * XML and an MD5 of the stored base config; the XML goes to /tmp/new.config.xml and the command
 * from updateScriptContent runs with that checksum. The exit code and output choose the final
 * status, exceptions map to DEVICE_NOT_REACHABLE, not-applicable or FAILED, and the entity is
 * saved again at the end.
 */
package com.selleza.services.strategies

import com.selleza.aliases.xml.SenseXmlCreator
import com.selleza.aliases.ConfigContextFullXml
import com.selleza.exceptions.SshException
import com.selleza.rules.exceptions.{RuleChangeException, RulesSynchronizationException}
import com.selleza.rules.RuleCollectionStandalone
import com.selleza.services.dto.AliasOrRuleUpdateFailure
import com.selleza.services.{ConfigService, ConnectionAddressService, DeviceContactService, SshService}
import com.selleza.storage.entities.RulesUpdate
import com.selleza.storage.entities.RulesUpdate.RulesUpdateStatus
import com.typesafe.scalalogging.LazyLogging
import dev.morphia.Datastore
import org.apache.commons.codec.digest.DigestUtils

import scala.jdk.CollectionConverters._

trait CommonSenseRulesUpdateStrategy extends RulesUpdateStrategy with LazyLogging {

	/**
	 * The returned command must exit 0 on success; on failure the loop matches its output against
	 * exactly CHECKSUM_ERROR and XML_RESTORE_ERROR.
	 */
	protected def updateScriptContent(md5sum: String): String

	protected def update: RulesUpdate

	protected def sshService: SshService

	protected def configService: ConfigService

	protected def connectionAddressService: ConnectionAddressService

	protected def datastore: Datastore

	protected def deviceContactService: DeviceContactService

	override def updateRules(): Unit = {
		update.markStarted();
		datastore.save(update);
		// Only the CHECKSUM_ERROR branch leaves the status at STARTED, so that case runs at most
		// three passes: passes 1 and 2 loop again, and pass 3 marks FAILED.
		var attempt = 0;
		try {
			while (update.getStatus == RulesUpdateStatus.STARTED) {
				attempt += 1;
				logger.debug("Going to perform rules update {} for device {}, trial {}.",
					update.getId, update.getDevice.getId, attempt)
				// Runs before the config is rebuilt on every pass, so a retry after a checksum
				// mismatch reads the latest stored config after this call.
				deviceContactService.updateConfigIfNeeded(update.getDevice.getId);
				val (newConfig, checksum) = createNewConfigAndChecksum;
				val connectionInfo = connectionAddressService.getConnectionInfo(update.getDevice);
				sshService.uploadFile(
					connectionInfo,
					"/tmp/new.config.xml",
					newConfig.getBytes
				)
				val result = sshService.runCommand(connectionInfo, updateScriptContent(checksum))
				if (result.getCode == 0) {
					update.markFinishedWithStatus(RulesUpdateStatus.SUCCESSFUL)
					logger.debug("Rules update {} for device {}, trial {} successful.",
						update.getId, update.getDevice.getId, attempt)
				} else if (result.getOutput == "CHECKSUM_ERROR") {
					// retry if old config has changed
					if (attempt > 2) {
						update.markFinishedWithStatus(RulesUpdateStatus.FAILED)
						logger.info("Failed to perform rules update {} for device {}, old config changed too many times.",
							update.getId, update.getDevice.getId)
					}
				} else if (result.getOutput == "XML_RESTORE_ERROR") {
					update.markFinishedWithStatus(RulesUpdateStatus.FAILED)
					logger.info("Failed to perform rules update {} for device {}, new config not accepted.",
						update.getId, update.getDevice.getId)
				} else {
					update.markFinishedWithStatus(RulesUpdateStatus.FAILED)
					logger.warn("Failed to perform rules update {} for device {}. Response code [{}], [{}], [{}]",
						update.getId, update.getDevice.getId, result.getCode, result.getOutput, result.getError)
				}
			}
		} catch {
			// The general Exception clause comes last so that it does not catch the two rule
			// exceptions; an IllegalStateException from GeneratedConfigGuard ends up there before
			// anything has been uploaded.
			case _: SshException =>
				update.markFinishedWithStatus(RulesUpdateStatus.DEVICE_NOT_REACHABLE)
			case e: RulesSynchronizationException =>
				logger.info("Rules update {} for device {} not applicable, conflicts: {}.",
					update.getId, update.getDevice.getId, e.conflictingRules)
				markNotApplicable(
					e.conflictingRules.map { case (ruleId, reason) =>
						ruleId -> reasonOrFallback(reason, e)
					},
					e
				)
			case e: RuleChangeException =>
				logger.info("Rules update {} for device {} not applicable, change {} failed.",
					update.getId, update.getDevice.getId, e.failedChange)
				// The single entry is keyed by the failed change's index as text; for example,
				// index 3 gives the key "3".
				markNotApplicable(
					Map(String.valueOf(e.failedChange.index) -> reasonOrFallback(e.getCauseMessage, e)),
					e
				)
			case e: Exception =>
				update.markFinishedWithStatus(RulesUpdateStatus.FAILED)
				logger.warn("Failed to perform rules update {} for device {}.",
					update.getId, update.getDevice.getId, e)
		}
		// Persists whatever status the loop or a handler has set.
		datastore.save(update);
		if (update.getStatus == RulesUpdateStatus.SUCCESSFUL) {
			deviceContactService.updateConfigIfNeeded(update.getDevice.getId)
		}
	}

	/**
	 * An empty map names no rule, so the update is marked FAILED and the exception is logged
	 * instead of being recorded as not applicable.
	 */
	private def markNotApplicable(conflicts: Map[String, String], e: Exception): Unit = {
		if (conflicts.isEmpty) {
			update.markFinishedWithStatus(RulesUpdateStatus.FAILED)
			logger.warn("Rules update {} for device {} failed without naming a conflicting rule.",
				update.getId, update.getDevice.getId, e)
		} else {
			update.markNotApplicable(new AliasOrRuleUpdateFailure(conflicts.asJava))
		}
	}

	/**
	 * For example, a reason of "  " and a null message give the simple class name, such as
	 * "RuleChangeException".
	 */
	private def reasonOrFallback(reason: String, e: Exception): String = {
		if (reason != null && reason.trim.nonEmpty) {
			reason
		} else if (e.getMessage != null && e.getMessage.trim.nonEmpty) {
			e.getMessage
		} else {
			e.getClass.getSimpleName
		}
	}

	/**
	 * The XML is synchronized against the master rules only when both the rules and the sync
	 * options are non-null; otherwise the update's change list is applied.
	 */
	private def createNewConfigAndChecksum: (String, String)  = {
		// The checksum is taken over this stored content, not over the generated XML, because the
		// device compares it with its current config file.
		val config = configService.getLatestForDevice(update.getDevice.getId)
		val configContext = ConfigContextFullXml(config.getContent, update.getDevice.getOsVersion)
		val ruleCollection = configContext.createRuleCollection;
		val ruleCollectionWithConfigContext = if (update.getMasterRules != null && update.getSyncOptions != null) {
			ruleCollection.synchronizeWith(
				RuleCollectionStandalone(configContext.distroVersion.distro, update.getMasterRules.asScala.toVector),
				update.getSyncOptions
			)
		} else {
			ruleCollection.applyChanges(update.getChanges.asScala.toSeq)
		}
		val configWithMergedRules = ruleCollectionWithConfigContext.getConfigWithMergedRules
		val configString = SenseXmlCreator.createXmlString(configWithMergedRules)
		// Refuse to upload an empty, malformed or wrongly rooted config; the device keeps its current one.
		GeneratedConfigGuard.verify(configString, configContext.config.label, update.getDevice.getId)
		(configString, DigestUtils.md5Hex(config.getContent.getBytes))
	}
}
