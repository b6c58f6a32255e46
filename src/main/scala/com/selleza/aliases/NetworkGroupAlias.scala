/*
 * Holds an OPNsense network group immutably: it passes the fixed type networkgroup and its shared
 * fields to Alias, and each copy method, including the copyWithAddress that
 * AddressReferenceReplacer declares, returns a new value with one field changed. Alias.rw picks
 * this ReadWriter for the "networkgroup" tag.
 */
package com.selleza.aliases

import java.util.UUID

import upickle.default.{ReadWriter, macroRW}

import scala.scalajs.js.annotation.JSExportAll

/** An OPNsense network group: a list of other network, host and similar aliases. */
@JSExportAll
case class NetworkGroupAlias(
    override val name: AliasName,
    override val description: String,
    addressCol: AddressCollection,
    override val categories: String,
    override val uuid: Option[UUID] = None,
    override val enabled: Option[Boolean] = None)
  extends Alias(networkgroup, name, description, categories, uuid, enabled)
    with AddressReferenceReplacer[NetworkGroupAlias] {
  // Runs on every construction and copy, so a null entry list throws IllegalArgumentException.
  require(addressCol != null, "Addresses cannot be null.")

  override def copyWithNewName(newName: AliasName): NetworkGroupAlias = copy(name = newName)
  override def copyWithAddress(address: AddressCollection): NetworkGroupAlias = copy(addressCol = address)
  override def copyWithNewDescription(description: String): NetworkGroupAlias = copy(description = description)
}

object NetworkGroupAlias {
  implicit def rw: ReadWriter[NetworkGroupAlias] = macroRW
}
