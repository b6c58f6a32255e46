/*
 * Holds a serializable, JS-exported alias with an address collection and interface name, checked
 * when built, plus copy helpers that swap its name, addresses or description.
 */
package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW}
import scala.scalajs.js.annotation._

object DynIPV6HostAlias {
  /**
   * upickle's macroRW derives the codec from the case class fields at compile time.
   */
  implicit def rw: ReadWriter[DynIPV6HostAlias] =       macroRW[DynIPV6HostAlias]
}

@JSExportAll
case class DynIPV6HostAlias(
    override val name: AliasName,
    override val description: String,
    addressCol: AddressCollection,
    interface: String,
    override val categories: String,
    override val uuid: Option[java.util.UUID] = None,
    override val enabled: Option[Boolean] = None)
    extends Alias(aliasType = dynipv6host, name, description,
      categories, uuid, enabled) with AddressReferenceReplacer[DynIPV6HostAlias] {
  // These checks run in the constructor, so every copy made by the helpers below is checked again.
  require(addressCol != null, "DynIPV6Host cannot be null.")
  InterfaceChecker.requireCorrectInterface(interface)

  override def copyWithNewName(newName: AliasName) = copy(name = newName)
  override def copyWithAddress(address: AddressCollection) = copy(addressCol = address)
  override def copyWithNewDescription(description: String) = copy(description = description)
}
