/*
 * Runtime exception holding the RuleChange that failed and exposing it and its cause's message to
 * JavaScript; a null change makes construction throw.
 */
package com.selleza.rules.exceptions

import com.selleza.rules.RuleChange

import scala.scalajs.js.annotation.JSExport

/**
 * Exception indicating that a rule change could not be applied.
 */
class RuleChangeException (@JSExport val failedChange: RuleChange, cause: Exception)
extends RuntimeException(s"Failed to apply change ${failedChange}", cause) {

  require(failedChange != null, "failed change is required")

  def this (failedChange: RuleChange) = this(failedChange, null)

  @JSExport
  def getCauseMessage: String = if (cause != null) cause.getMessage else ""

}
