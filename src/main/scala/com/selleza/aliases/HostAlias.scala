package com.selleza.aliases

import java.util.UUID

import upickle.default.{macroRW, ReadWriter => RW}

import scala.scalajs.js.annotation._

/**
  * A host alias is a named list of host names and/or hosts denoted as and IP address.
  * 
  * @param name : the name of the alias
  * @param description : the description of the alias
  * @param addressCol : the list of host names and/or host IP address
  */
@JSExportAll
case class HostAlias(override val name: AliasName, 
                     override val description: String, 
                     val addressCol: AddressCollection,
                     override val categories: String,
                     override val uuid: Option[UUID] = None,
                     override val enabled: Option[Boolean] = None) 
  extends Alias(host, name, description, categories, uuid, enabled)
  with AddressReferenceReplacer[HostAlias]  {

  // Runs on every construction, copies included, so a null collection throws
  // IllegalArgumentException instead of producing an alias.
  require(addressCol != null, "Addresses cannot be null.")

  override def copyWithNewName(newName: AliasName): HostAlias = this.copy(name=newName)
  /**
   * Copy keeps name, uuid, enabled and categories, so only the address list changes.
   */
  override def copyWithAddress(address: AddressCollection): HostAlias = this.copy(addressCol=address)
  override def copyWithNewDescription(description: String): HostAlias = this.copy(description=description)
}

object HostAlias {

  /**
   * Keys follow the constructor parameter names, so renaming one changes the serialized form.
   */
  implicit def rw: RW[HostAlias] = macroRW

}
