package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW}

import scala.scalajs.js.annotation.JSExportAll

/**
 * One entry of an alias: an IP, network, port, host name or the name of another alias, with its description
 * (the pfSense "detail").
 */
@JSExportAll
case class Address(value: String, detail: String = "")

object Address {
  implicit def rw: ReadWriter[Address] = macroRW
}
