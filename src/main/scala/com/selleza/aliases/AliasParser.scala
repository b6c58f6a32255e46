/*
 * Turns the alias child elements of an XML node into a set of Alias objects. parse(Node) selects
 * the direct "alias" children and wraps any exception in a ParsingException, while parse(NodeSeq)
 * maps each element through parseAlias without wrapping. parseAlias takes the element implicitly,
 * so every private reader pulls its own child element from that same node, and the "type" text
 * picks which Alias class to build. Aliases that are equal collapse into one when the results go
 * into a Set.
 */
package com.selleza.aliases

import com.selleza.aliases.exceptions.ParsingException

import scala.xml.{Node, NodeSeq}

object AliasParser {

  def parse(node: Node): Set[Alias] = {
    try {
      val aliasNodes = node \ "alias"
      parse(aliasNodes)
    } catch {
      case e: Exception => throw new ParsingException("Cannot parse aliases", e)
    }
  }

  def parse(aliasNodes: NodeSeq): Set[Alias] = {
    aliasNodes.map(aliasNode => parseAlias(aliasNode)).toSet
  }

  def parseAlias(implicit aliasNode: Node): Alias = {
    // Backquoted patterns compare against existing values named host, port and so on instead of
    // binding new variables; any other type throws IllegalArgumentException.
    aliasType match {
      case `host`           => new HostAlias   (name, description, addresses  , categories)
      case `port`           => new PortAlias   (name, description, addresses  , categories)
      case `network`        => new NetworkAlias(name, description, addresses  , categories)
      case `url`            => new UrlAlias    (name, description, aliasUrls,   simpleAddresses, categories)
      case `url_ports`      => new UrlPortsAlias(name, description, aliasUrls,   simpleAddresses, categories)
      case `urltable`       => new UrlTableAlias(name, description, singleUrl,   updateFreq, categories)
      case `urltable_ports` => new UrlTablePortsAlias(name, description, singleUrl,   updateFreq, categories)
      case `geoip`          => new GeoIpAlias  (name, description, addresses,    protos, categories)
      case `external`       => new ExternalAlias(name, description, categories)
      case _ => throw new IllegalArgumentException(s"Cannot understand the alias type of ${(aliasNode \ "type").text}")
    }
  }

  private def addresses(implicit aliasNode: Node): AddressCollection = {
    val addressVals = (aliasNode \ "address").text.split(" ")
    val detailVals = (aliasNode \ "detail").text.split("\\|\\|")

    // pair each address with its detail; surplus details are dropped
    val addresses = addressVals.zipAll(detailVals, "", "").map({ case (a, d) => Address.apply(a, d) }).take(addressVals.size)
    AddressCollection(addresses.toSeq:_*)
  }

  private def aliasUrls(implicit aliasNode: Node) = {
    // Each aliasurl element becomes one entry, unlike addresses, which are split out of a single
    // text; details pair up the same way.
    val addressVals = (aliasNode \ "aliasurl").map(x => x.text)
    val detailVals = (aliasNode \ "detail").text.split("\\|\\|")
    val addresses = addressVals.zipAll(detailVals, "", "").map({ case (a, d) => UrlAddress.apply(a, d) }).take(addressVals.size)
    UrlAddressCollection(addresses)
  }

  private def name(implicit aliasNode: Node) = AliasName((aliasNode \ "name").text)

  private def aliasType(implicit aliasNode: Node) = AliasType.valueOf((aliasNode \ "type").text)

  private def description(implicit aliasNode: Node) = (aliasNode \ "descr").text

  /**
   * The whole detail text is used for the single URL, without splitting on "||".
   */
  private def singleUrl(implicit aliasNode: Node) = UrlAddress((aliasNode \ "url").text, (aliasNode \ "detail").text)

  private def updateFreq(implicit aliasNode: Node) = (aliasNode \ "updatefreq").text

  /**
   * Each comma-separated token goes to Proto.valueOf unchanged.
   */
  private def protos(implicit aliasNode: Node) = Protos((aliasNode \ "proto").text.split(",").map(str => Proto.valueOf(str)).toSeq:_*)

  private def simpleAddresses(implicit aliasNode: Node) = {
    ReadOnlyAddresses((aliasNode \ "address").text.split(" ").toSeq:_*)
  }

  private def categories(implicit aliasNode: Node) = (aliasNode \ "categories").text

}
