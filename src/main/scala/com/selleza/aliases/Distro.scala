/*
 * Names four firewall distributions as singleton case objects under a sealed base, each with its
 * own upickle ReadWriter, merged below so any of them serializes and reads back as a Distro.
 */
package com.selleza.aliases

import upickle.default._

import scala.scalajs.js.annotation.JSExportAll

object Distro {
  /**
   * Merging all four objects' readers and writers lets a value declared as Distro round-trip
   * through upickle.
   */
  implicit def rw: ReadWriter[Distro] =
    ReadWriter
      .join(Reader.merge(SelleZaFirewall.rw, OPNsense.rw, OPNsenseLegacy.rw, pfSense.rw),
        Writer.merge(SelleZaFirewall.rw, OPNsense.rw, OPNsenseLegacy.rw, pfSense.rw))
}

// Distributions are considered equal when their names match
sealed abstract class Distro {
  override def equals(obj: Any): Boolean = {
    if (obj == null) {
      return false
    }
    if (!obj.isInstanceOf[Distro]) {
      return false
    }
    // A case object's toString is its name, so pfSense equals any Distro whose toString is
    // "pfSense".
    obj.toString == this.toString
  }
}

@JSExportAll
case object pfSense extends Distro {
  implicit def rw: ReadWriter[this.type] = macroRW
}

@JSExportAll
case object OPNsenseLegacy extends Distro {
  implicit def rw: ReadWriter[this.type] = macroRW
}

@JSExportAll
case object OPNsense extends Distro {
  implicit def rw: ReadWriter[this.type] = macroRW
}

@JSExportAll
case object SelleZaFirewall extends Distro {
  implicit def rw: ReadWriter[this.type] = macroRW
}
