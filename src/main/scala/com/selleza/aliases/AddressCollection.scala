package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW}

import scala.annotation.targetName
import scala.scalajs.js.annotation.JSExportAll

/** The entries of an address, port or network alias, in their configured order. */
@JSExportAll
case class AddressCollection(addresses: Seq[Address]) {

  def existsAddressValue(value: String): Boolean = addresses.exists(_.value == value)

  /** Entries equal to oldName (a renamed alias) take newName; details stay. */
  def copyWithRenamedAddress(oldName: String, newName: String): AddressCollection =
    copy(addresses = addresses.map(a => if (a.value == oldName) a.copy(value = newName) else a))

  /** Appends the entries of other whose value is not here yet. */
  def addNotPresentAddresses(other: AddressCollection): AddressCollection =
    copy(addresses = addresses ++ other.addresses.filterNot(a => existsAddressValue(a.value)).distinctBy(_.value))

  /** Splits the entries into those naming one of the given aliases and the rest. */
  def presentAndNotPresentAddresses(names: Set[AliasName]): (Seq[Address], Seq[Address]) = {
    val values = names.map(_.value)
    addresses.partition(a => values.contains(a.value))
  }
}

object AddressCollection {
  @targetName("applyAll")
  def apply(addresses: Address*): AddressCollection = new AddressCollection(addresses)

  def empty: AddressCollection = new AddressCollection(Seq.empty)

  implicit def rw: ReadWriter[AddressCollection] = macroRW
}
