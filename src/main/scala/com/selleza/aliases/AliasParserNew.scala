/*
 * Reads aliases from a layout where they sit under an "aliases" element, list their entries as
 * newline-separated "content" text, and carry a uuid attribute and an enabled flag. As in
 * AliasParser, parseAlias takes the element implicitly and the private readers each pull one child
 * from it. The "type" text selects among eleven alias classes, including mac, networkgroup,
 * dynipv6host and asn. Each alias receives Some(uuid) and Some(enabled). A failure reached through
 * parse(Node) surfaces as a ParsingException.
 */
package com.selleza.aliases

import java.util.UUID

import com.selleza.aliases.exceptions.ParsingException

import scala.xml.{Node, NodeSeq}

object AliasParserNew {

  def parse(node: Node): Set[Alias] = {
    try {
      // Descends two levels: the given node's "aliases" child, then each "alias" element inside
      // it.
      val aliasNodes = node \ "aliases" \ "alias"
      parse(aliasNodes)
    } catch {
      case e: Exception => throw new ParsingException("Cannot parse aliases", e)
    }
  }

  def parse(aliasNodes: NodeSeq): Set[Alias] = {
    aliasNodes.map(aliasNode => parseAlias(aliasNode)).toSet
  }

  def parseAlias(implicit aliasNode: Node): Alias = {
    aliasType match {
      case `host`         => new HostAlias       (name, description, addresses, categories, Some(uuid), Some(enabled))
      case `port`         => new PortAlias       (name, description, addresses, categories, Some(uuid), Some(enabled))
      case `network`      => new NetworkAlias    (name, description, addresses, categories, Some(uuid), Some(enabled))
      // URL aliases in this layout carry no plain addresses, so an empty ReadOnlyAddresses is
      // supplied.
      case `url`          => new UrlAlias        (name, description, aliasUrls,   ReadOnlyAddresses.empty, categories, Some(uuid), Some(enabled))
      case `urltable`     => new UrlTableAlias   (name, description, singleUrl, updateFreq, categories, Some(uuid), Some(enabled))
      case `geoip`        => new GeoIpAlias      (name, description, addresses, protos, categories, Some(uuid), Some(enabled))
      case `external`     => new ExternalAlias   (name, description, categories, Some(uuid), Some(enabled))
      case `mac`          => new MacAlias        (name, description, addresses, categories, Some(uuid), Some(enabled))
      case `networkgroup` => new NetworkGroupAlias(name, description, addresses, categories, Some(uuid), Some(enabled))
      case `dynipv6host`  => new DynIPV6HostAlias(name, description, addresses, interface, categories, Some(uuid), Some(enabled))
      case `asn`          => new AsnAlias        (name, description, addresses, protos, categories, Some(uuid), Some(enabled))
      case _ => throw new IllegalArgumentException(s"Cannot understand the alias type of ${(aliasNode \ "type").text}")
    }
  }

  private def addresses(implicit aliasNode: Node): AddressCollection = {
    val contentVals = (aliasNode \ "content").text.split("\n")
    val addresses = contentVals.map(c => Address.apply(c))
    AddressCollection(addresses.toSeq:_*)
  }

  private def aliasUrls(implicit aliasNode: Node) = {
    val contentVals = (aliasNode \ "content").text.split("\n")
    val addresses = contentVals.map(c => UrlAddress.apply(c))
    UrlAddressCollection(addresses.toSeq:_*)
  }

  private def name(implicit aliasNode: Node) = AliasName((aliasNode \ "name").text)

  private def aliasType(implicit aliasNode: Node) = AliasType.valueOf((aliasNode \ "type").text)

  private def description(implicit aliasNode: Node) = (aliasNode \ "description").text

  /**
   * This layout has no detail for the single URL, so an empty string is passed.
   */
  private def singleUrl(implicit aliasNode: Node) = UrlAddress((aliasNode \ "content").text, "")

  private def updateFreq(implicit aliasNode: Node) = (aliasNode \ "updatefreq").text

  // an empty protocol entry stands for "noprotocol"
  private def protos(implicit aliasNode: Node) = Protos((aliasNode \ "proto").text.split(",").map(p => if (p.isEmpty) Proto.valueOf("noprotocol") else Proto.valueOf(p)).toSeq:_*)

  private def interface(implicit aliasNode: Node) = (aliasNode \ "interface").text

  private def uuid(implicit aliasNode: Node) = UUID.fromString((aliasNode \ "@uuid").text)

  /**
   * Only the exact text "1" counts as enabled; "true", an empty element or " 1" give false.
   */
  private def enabled(implicit aliasNode: Node) = (aliasNode \ "enabled").text == "1"

  private def categories(implicit aliasNode: Node) = (aliasNode \ "categories").text

}
