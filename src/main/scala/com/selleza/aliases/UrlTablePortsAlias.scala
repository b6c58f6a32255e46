/*
 * Models a URL-table ports alias that upickle reads and writes under the key urltable_ports, and
 * checks its update frequency whenever an instance is built.
 */
package com.selleza.aliases

import upickle.default._

import java.util.UUID
import scala.scalajs.js.annotation._

object UrlTablePortsAlias {
  import com.selleza.Serializer._
  implicit def rw: ReadWriter[UrlTablePortsAlias] = macroRW
}

@JSExportAll
@upickle.implicits.key("urltable_ports")
case class UrlTablePortsAlias(
    override val name: AliasName,
    override val description: String,
    url: UrlAddress,
    updateFreq: String,
    override val categories: String,
    override val uuid: Option[UUID] = None,
    override val enabled: Option[Boolean] = None
) extends Alias(urltable_ports, name, description, categories, uuid, enabled)
    with HasUrl {

  // Runs in the constructor, so copies made by the methods below and values read through rw are
  // checked too.
  FrequencyChecker.requireCorrectFrequency(updateFreq)

  override def copyWithNewName(newName: AliasName)               = copy(name = newName)
  override def copyWithNewDescription(description: String) =
    copy(description = description)

}
