/*
 * Defines a JSON-serialisable alias that pairs an address collection with a non-empty protocol
 * set, and whose copy helpers swap the addresses, name or description while keeping every other
 * field.
 */
package com.selleza.aliases

import java.util.UUID

/**
 * This key is the tag upickle writes to identify this subtype.
 */
@upickle.implicits.key("geoip")
@scala.scalajs.js.annotation.JSExportAll
case class GeoIpAlias(
  override val name: AliasName, override val description: String, 
  addressCol: AddressCollection, proto: Protos,
  override val categories: String, override val uuid: Option[UUID] = None, override val enabled: Option[Boolean] = None
) extends Alias(geoip, name, description, categories, uuid, enabled) with AddressReferenceReplacer[GeoIpAlias] {
  // Runs on every construction, including copies and upickle reads, so an empty protocol list
  // throws IllegalArgumentException.
  require(proto.col.nonEmpty, "List of protocols cannot be empty.")

  override def copyWithAddress(address: AddressCollection): GeoIpAlias = copy(addressCol = address)

  override def copyWithNewName(newName: AliasName): GeoIpAlias = copy(name = newName)
  override def copyWithNewDescription(description: String): GeoIpAlias = copy(description = description)
}

object GeoIpAlias {
  implicit def rw: upickle.default.ReadWriter[GeoIpAlias] = upickle.default.macroRW
}
