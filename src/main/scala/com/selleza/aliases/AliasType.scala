/*
 * Parses alias type names into a closed set of singleton case objects, and compares those objects
 * by name.
 */
package com.selleza.aliases

import com.selleza.aliases.exceptions.ParsingException

object AliasType {
  /**
   * Matching is exact and case-sensitive, and each accepted string equals its object's name, so
   * valueOf("url_ports").toString returns "url_ports".
   */
  def valueOf(str: String): AliasType = str match {
    case "host" => host
    case "port" => port
    case "network" => network
    case "url" => url
    case "url_ports" => url_ports
    case "urltable" => urltable
    case "urltable_ports" => urltable_ports
    case "geoip" => geoip
    case "external" => external
    case "mac" => mac
    case "dynipv6host" => dynipv6host
    case "networkgroup" => networkgroup
    case "asn" => asn
    // Anything else, such as "Host" or null, throws ParsingException naming the input.
    case _ => throw new ParsingException(s"Alias type [$str] not supported")
  }
}

sealed abstract class AliasType() {
  // Alias types are equal when their names are equal
  override def equals(obj: scala.Any): Boolean = {
    obj match {
      case null => false
      // A case object's toString is its name, so two AliasType values are equal exactly when their
      // names match.
      case _: AliasType => obj.toString == toString
      case _ => false
    }
  }
}

case object host extends AliasType
case object port extends AliasType
case object network extends AliasType
case object url extends AliasType
case object url_ports extends AliasType
case object urltable extends AliasType
case object urltable_ports extends AliasType
case object geoip extends AliasType
case object external extends AliasType
case object mac extends AliasType
case object dynipv6host extends AliasType
case object networkgroup extends AliasType
case object asn extends AliasType
