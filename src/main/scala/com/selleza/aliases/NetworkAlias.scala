/*
 * Models a network alias built around an address collection, exposed to JavaScript and serialized
 * by upickle; every change goes through case-class copy, returning a new instance.
 */
package com.selleza.aliases

import java.util.UUID

import scala.scalajs.js.annotation._
import upickle.default._
import upickle.implicits.key

@JSExportAll
@key("network")
case class NetworkAlias(override val name: AliasName,
                        override val description: String,
                        addressCol: AddressCollection,
                        override val categories: String,
                        override val uuid: Option[UUID] = None,
                        override val enabled: Option[Boolean] = None)
  extends Alias(aliasType = network, name, description, categories, uuid, enabled)
    with AddressReferenceReplacer[NetworkAlias] {
  // Runs on every construction, so each copy method below also rejects a null collection with an
  // IllegalArgumentException.
  require(addressCol != null, "Addresses cannot be null.")

  override def copyWithNewName(newName: AliasName): NetworkAlias = copy(name = newName)

  override def copyWithAddress(address: AddressCollection): NetworkAlias = copy(addressCol = address)

  override def copyWithNewDescription(description: String): NetworkAlias = copy(description= description)
}
object NetworkAlias {
  /**
   * macroRW derives the codec from the constructor fields; being a def, it builds a new ReadWriter
   * at each implicit lookup.
   */
  implicit def rw: ReadWriter[NetworkAlias] = macroRW
}
