/*
 * Defines a case-class alias holding an address collection, with a upickle serializer and copy
 * helpers that return new instances with one field changed.
 */
package com.selleza.aliases

import upickle.default._
import java.util.UUID

object PortAlias {
  /**
   * macroRW derives reading and writing from the case class's constructor fields.
   */
  implicit def rw: ReadWriter[PortAlias] = macroRW
}

@scala.scalajs.js.annotation.JSExportAll
case class PortAlias(override val name: AliasName, override val description: String,
                     addressCol:  AddressCollection, override val categories: String, override val uuid: Option[UUID] = None, override val enabled: Option[Boolean] = None) 
  extends Alias(port, name, description, categories, uuid, enabled) with AddressReferenceReplacer[PortAlias] {
  override def copyWithNewName(newName: AliasName) = this.copy(name = newName)
  override def copyWithAddress(address: AddressCollection) = this.copy(addressCol = address)
  override def copyWithNewDescription(description: String) = this.copy(description = description)

  // Runs on every construction, including copies, so copyWithAddress(null) throws
  // IllegalArgumentException.
  require (addressCol != null, "Addresses cannot be null.")
}
