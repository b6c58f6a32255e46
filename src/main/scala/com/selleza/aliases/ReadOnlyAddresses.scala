package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW}

import scala.annotation.targetName
import scala.scalajs.js.annotation.JSExportAll

/**
 * The addresses pfSense stores beside a URL alias (its last download); they are carried through unchanged, never
 * edited or checked.
 */
@JSExportAll
case class ReadOnlyAddresses(col: Seq[String])

object ReadOnlyAddresses {
  @targetName("applyAll")
  def apply(addresses: String*): ReadOnlyAddresses = new ReadOnlyAddresses(addresses)

  def empty: ReadOnlyAddresses = new ReadOnlyAddresses(Seq.empty)

  implicit def rw: ReadWriter[ReadOnlyAddresses] = macroRW
}
