/*
 * Holds an immutable URL-ports alias (a URL collection plus read-only addresses) that is exported
 * to JavaScript and serialised by uPickle; its copy helpers return altered instances.
 */
package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW}

import scala.scalajs.js.annotation.JSExportAll

import java.util.UUID

@JSExportAll
case class UrlPortsAlias (
    override val name: AliasName,
    override val description: String,
    aliasUrls: UrlAddressCollection,
    addresses: ReadOnlyAddresses,
    override val categories: String,
    override val uuid: Option[UUID] = None,
    override val enabled: Option[Boolean] = None
) extends Alias(
    url_ports,
    name,
    description,
    categories,
    uuid,
    enabled
) with HasAliasUrl[UrlPortsAlias] {
    // Case-class copy reruns the constructor, so any copy with null URLs also throws
    // IllegalArgumentException.
    require(aliasUrls != null, "URLs cannot be null.")

    override def copyWithNewName(newName: AliasName): UrlPortsAlias = this.copy(name = newName)

    override def copyWithAliasUrls(aliasUrls: UrlAddressCollection): UrlPortsAlias = this.copy(aliasUrls = aliasUrls)

    override def copyWithNewDescription(description: String): UrlPortsAlias = this.copy(description = description)
}

object UrlPortsAlias {
    /**
     * Derives the reader and writer from the constructor fields; as a def, it is rebuilt on each
     * use.
     */
    implicit def rw: ReadWriter[UrlPortsAlias] = macroRW
}
