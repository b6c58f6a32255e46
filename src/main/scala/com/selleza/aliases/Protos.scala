package com.selleza.aliases

import upickle.default.*

import scala.annotation.targetName
import scala.scalajs.js.annotation.JSExportAll

/** Address family a GeoIP or ASN alias matches. Its text is the config's word (e.g. "IPv4"). */
sealed abstract class Proto

object Proto {
  case object IPv4 extends Proto
  case object IPv6 extends Proto
  /** Written as an empty proto in the config. */
  case object NoProtocol extends Proto

  /** Case-insensitive; the empty text is NoProtocol. Throws IllegalArgumentException for anything else. */
  def valueOf(str: String): Proto = Option(str).map(_.trim.toLowerCase) match {
    case Some("ipv4") => IPv4
    case Some("ipv6") => IPv6
    case Some("noprotocol") | Some("") => NoProtocol
    case _ => throw new IllegalArgumentException(s"Unknown protocol [$str]")
  }

  implicit val rw: ReadWriter[Proto] = readwriter[String].bimap[Proto](_.toString, valueOf)
}

@JSExportAll
case class Protos(col: Seq[Proto])

object Protos {
  @targetName("applyAll")
  def apply(protos: Proto*): Protos = new Protos(protos)

  implicit def rw: ReadWriter[Protos] = macroRW
}
