/*
 * Defines an Alias subtype built with `external`, exported to JavaScript, with field-replacing
 * copy helpers and a upickle codec.
 */
package com.selleza.aliases

import java.util.UUID
import upickle.default.{ReadWriter, macroRW}
import scala.scalajs.js.annotation._

@JSExportAll
case class ExternalAlias(
    override val name: AliasName,
    override val description: String,
    override val categories: String,
    override val uuid: Option[UUID] = None,
    override val enabled: Option[Boolean] = None
) extends Alias(external, name, description, categories, uuid, enabled) {
  /**
   * Case-class copy keeps uuid, enabled and the other fields, and still returns an ExternalAlias.
   */
  override def copyWithNewName(newName: AliasName): ExternalAlias = copy(name = newName)
  override def copyWithNewDescription(description: String): ExternalAlias = copy(description = description)
}

object ExternalAlias {
  /**
   * A def, so macroRW is evaluated again on each implicit lookup.
   */
  implicit def rw: ReadWriter[ExternalAlias] = macroRW
}
