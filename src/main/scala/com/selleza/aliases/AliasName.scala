package com.selleza.aliases

import com.selleza.aliases.exceptions.IncorrectAliasNameException
import upickle.default.*

import scala.language.implicitConversions
import scala.scalajs.js.annotation.JSExportAll

/**
 * Name of an alias: 1 to 32 characters out of a-z, A-Z, 0-9 and "_" (pfSense allows 31, OPNsense 32).
 *
 * @throws IncorrectAliasNameException for any other value, null included
 */
@JSExportAll
case class AliasName(value: String) {
  if (value == null || !AliasName.allowed.matches(value))
    throw new IncorrectAliasNameException(s"Incorrect alias name [$value]: use 1 to 32 letters, digits or underscores.")
}

object AliasName {
  private val allowed = "^[A-Za-z0-9_]{1,32}$".r

  /** Lets a plain name stand where an AliasName is expected (map keys, usedIn). */
  implicit def fromString(value: String): AliasName = AliasName(value)

  /** Written as the bare string, so maps keyed by names become JSON objects. */
  implicit val rw: ReadWriter[AliasName] = stringKeyRW(readwriter[String].bimap[AliasName](_.value, AliasName(_)))
}
