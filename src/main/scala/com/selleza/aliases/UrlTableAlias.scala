/*
 * Models a URL-backed alias with an update frequency, serialisable through upickle and exported to
 * JavaScript; building one checks the frequency.
 */
package com.selleza.aliases

import java.util.UUID

import upickle.default._

import scala.scalajs.js.annotation.JSExportAll

object UrlTableAlias {
  /**
   * Codec derived from the case class fields.
   */
  implicit def rw: ReadWriter[UrlTableAlias] = macroRW
}

@JSExportAll
case class UrlTableAlias(override val name: AliasName, override val description: String, url: UrlAddress, updateFreq: String, override val categories: String, override val uuid : Option[UUID] = None, override val enabled: Option[Boolean] = None)
  extends Alias(urltable, name, description, categories, uuid, enabled) with HasUrl {
  override def copyWithNewName(newName: AliasName): UrlTableAlias = copy(name = newName)
  override def copyWithNewDescription(description: String): UrlTableAlias = copy(description = description)
  // Runs on every construction, so the copies from both copy methods are checked again.
  FrequencyChecker.requireCorrectFrequency(updateFreq)
}
