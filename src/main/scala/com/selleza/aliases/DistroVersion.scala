package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW}

import scala.scalajs.js.annotation.JSExportAll

/** The firewall distribution a config belongs to, and the OS version it was read from. */
@JSExportAll
case class DistroVersion(distro: Distro, version: String) {

  /** Alias types the distribution's config can hold. */
  def supportedAliasTypes: Set[AliasType] = distro match {
    case `pfSense` => Set(host, network, port, url, url_ports, urltable, urltable_ports)
    case `OPNsenseLegacy` => Set(host, network, port, url, urltable, geoip, external)
    case _ => Set(host, network, port, url, urltable, geoip, external, mac, networkgroup, dynipv6host, asn)
  }

  override def toString: String = s"$distro $version"
}

object DistroVersion {
  implicit def rw: ReadWriter[DistroVersion] = macroRW

  private val leadingVersion = """^\s*(\d+)\.(\d+)(?:\.(\d+))?.*""".r

  /**
   * Compares the leading "major.minor[.patch]" of an OS version string (e.g. "23.1.5_4") with the given one;
   * a missing patch counts as 0. None when the string has no such start (e.g. "ver. unknown").
   */
  def isAtLeast(osVersion: String, major: Int, minor: Int, patch: Int): Option[Boolean] =
    Option(osVersion).collect { case leadingVersion(ma, mi, pa) =>
      Ordering[(Int, Int, Int)].gteq((ma.toInt, mi.toInt, Option(pa).map(_.toInt).getOrElse(0)), (major, minor, patch))
    }
}
