package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW}

import scala.scalajs.js.annotation.JSExportAll

/** A URL an alias downloads its content from, with its description. */
@JSExportAll
case class UrlAddress(value: String, detail: String = "")

object UrlAddress {
  implicit def rw: ReadWriter[UrlAddress] = macroRW
}
