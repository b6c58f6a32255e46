package com.selleza.services.strategies

import java.util.UUID

import scala.util.{Failure, Success, Try}
import scala.xml.XML

/**
 * Validates a freshly generated device config (as a string, as it is about to be uploaded) before it is
 * shipped to the firewall.
 *
 * A malformed config must not be sent. Failing here, before the upload, leaves the device's current
 * config untouched and lets the update flow report the failure.
 */
object GeneratedConfigGuard {
	/**
	 * Every rejection throws an IllegalStateException before anything is uploaded. The rules
	 * strategy records it as FAILED.
	 */
	def verify(generatedConfig: String, expectedRootLabel: String, deviceId: UUID): Unit = {
		if (generatedConfig == null || generatedConfig.isEmpty) {
			throw new IllegalStateException(s"Generated an empty config for device $deviceId; refusing to upload it.")
		}

		Try(XML.loadString(generatedConfig)) match {
			case Success(root) =>
				if (root.label != expectedRootLabel) {
					throw new IllegalStateException(
						s"Generated a config for device $deviceId with root element [${root.label}]" +
						s" instead of [$expectedRootLabel]; refusing to upload it."
					)
				}
			case Failure(e) =>
				throw new IllegalStateException(
					s"Generated a malformed config for device $deviceId; refusing to upload it." +
					s" Length ${generatedConfig.length}, starts with [${excerpt(generatedConfig)}].", e
				)
		}
	}

	/**
	 * Keeps at most 200 characters and turns newlines into spaces, so the excerpt stays on one
	 * line of the message.
	 */
	private def excerpt(s: String): String = s.take(200).replace('\n', ' ')
}
