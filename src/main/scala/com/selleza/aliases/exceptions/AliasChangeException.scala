/*
 * Unchecked exception carrying the AliasChange that failed and an optional cause, both exposed to
 * JavaScript through exported members.
 */
package com.selleza.aliases.exceptions

import scala.scalajs.js.annotation.JSExport

import com.selleza.aliases._

class AliasChangeException(
    @JSExport val failedChange: AliasChange,
    cause: Exception
) extends RuntimeException(s"Failed to apply change $failedChange", cause) {
  require(failedChange != null, "failed change is required")

  /**
   * Returns an empty string when built without a cause.
   */
  @JSExport
  def getCauseMessage: String = if (cause != null) cause.getMessage else ""

  def this(failedChange: AliasChange) = this(failedChange, null)
}
