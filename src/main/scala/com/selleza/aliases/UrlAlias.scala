/*
 * Models an alias holding alias URLs and read-only addresses, serialised with upickle and exported
 * to JavaScript, whose copy methods each return a new instance with one field replaced.
 */
package com.selleza.aliases

import java.util.UUID

import scala.scalajs.js.annotation.JSExportAll

import upickle.default._

object UrlAlias {
  /**
   * macroRW derives the codec from the case class fields, so renaming or adding a field changes
   * the serialised form.
   */
  implicit def rw: ReadWriter[UrlAlias] = macroRW
}

@JSExportAll
case class UrlAlias(
    override val name: AliasName,
    override val description: String,
    aliasUrls: UrlAddressCollection,
    addresses: ReadOnlyAddresses,
    override val categories: String,
    override val uuid: Option[UUID] = None,
    override val enabled: Option[Boolean] = None)
    extends Alias(url, name, description, categories, uuid, enabled) with HasAliasUrl[UrlAlias] {
  // Runs on every construction, including copies, so copyWithAliasUrls(null) throws
  // IllegalArgumentException.
  require(aliasUrls != null, "URLs cannot be null.")

  override def copyWithNewName(newName: AliasName): UrlAlias = copy(name = newName)

  override def copyWithAliasUrls(aliasUrls: UrlAddressCollection): UrlAlias = copy(aliasUrls = aliasUrls)

  override def copyWithNewDescription(description: String): UrlAlias = copy(description = description)
}
