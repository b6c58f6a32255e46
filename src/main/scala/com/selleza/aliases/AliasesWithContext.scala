package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW, write}

import scala.scalajs.js.annotation.JSExport

/** A device's aliases with the thin context of its config, as sent to the UI. */
case class AliasesWithContext(aliases: Set[Alias], context: ConfigContextThin) {
  @JSExport
  def asJsonString: String = write(this)
}

object AliasesWithContext {
  implicit def rw: ReadWriter[AliasesWithContext] = macroRW
}
