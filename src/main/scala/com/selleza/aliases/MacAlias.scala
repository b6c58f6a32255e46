/*
 * Defines an immutable MAC-address alias that holds an address collection, rejects a null
 * collection when it is built, and serializes through upickle under the tag "mac"; its copy
 * helpers return changed instances.
 */
package com.selleza.aliases

import java.util.UUID

import scala.scalajs.js.annotation.JSExportAll
import upickle.default.{macroRW, ReadWriter => RW}
import upickle.implicits.key

@JSExportAll
@key("mac")
case class MacAlias(
  override val name: AliasName,
  override val description: String,
  val addressCol: AddressCollection,
  override val categories: String,
  override val uuid: Option[UUID] = None,
  override val enabled: Option[Boolean] = None
) extends Alias(mac, name, description, categories, uuid, enabled)
  with AddressReferenceReplacer[MacAlias] {

  // This check runs for every construction, copy included, and throws IllegalArgumentException.
  require(addressCol != null, "Mac Addresses cannot be null.")

  override def copyWithNewName(newName: AliasName): MacAlias = copy(name = newName)
  override def copyWithNewDescription(description: String): MacAlias = copy(description = description)

  /**
   * Only the collection changes; uuid, enabled and the other fields carry over.
   */
  override def copyWithAddress(address: AddressCollection): MacAlias = copy(addressCol = address)
}

object MacAlias {

  /**
   * macroRW derives the ReadWriter from the constructor fields.
   */
  implicit def rw: RW[MacAlias] = macroRW
}
