/*
 * Holds an OPNsense ASN alias immutably: it passes the fixed type asn and its shared fields to
 * Alias, and each copy method returns a new value with one field changed. Alias.rw picks this
 * ReadWriter for the "asn" tag.
 */
package com.selleza.aliases

import java.util.UUID

import upickle.default.{ReadWriter, macroRW}

import scala.scalajs.js.annotation.JSExportAll

/** An OPNsense ASN alias: the networks announced by the listed autonomous system numbers. */
@JSExportAll
case class AsnAlias(
    override val name: AliasName,
    override val description: String,
    addressCol: AddressCollection,
    proto: Protos,
    override val categories: String,
    override val uuid: Option[UUID] = None,
    override val enabled: Option[Boolean] = None)
  extends Alias(asn, name, description, categories, uuid, enabled)
    with AddressReferenceReplacer[AsnAlias] {
  // Runs on every construction, copies included, so a null collection throws
  // IllegalArgumentException.
  require(addressCol != null, "Addresses cannot be null.")

  override def copyWithNewName(newName: AliasName): AsnAlias = copy(name = newName)
  override def copyWithAddress(address: AddressCollection): AsnAlias = copy(addressCol = address)
  override def copyWithNewDescription(description: String): AsnAlias = copy(description = description)
}

object AsnAlias {
  implicit def rw: ReadWriter[AsnAlias] = macroRW
}
