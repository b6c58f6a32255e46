/*
 * Pairs a rule vector with its config context and serialises either the pair or only the rules to
 * JSON through uPickle.
 */
package com.selleza.rules

import scala.scalajs.js.annotation.JSExport

import com.selleza.aliases.ConfigContextThin

import upickle.default.{ReadWriter, macroRW, write}

case class RulesWithContext(rules: Vector[Rule], context: ConfigContextThin) {
  @JSExport
  def asJsonString: String        = write(this)
  @JSExport
  def rulesAsJsonString: String        = write(rules)
}

object RulesWithContext {
  /**
   * The write(this) call depends on this macro-derived codec.
   */
  implicit def rw: ReadWriter[RulesWithContext] = macroRW
}
