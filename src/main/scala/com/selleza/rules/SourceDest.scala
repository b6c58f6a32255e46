/*
 * JavaScript-exported record whose flags use boxed java.lang.Boolean so that they, like the
 * strings, can be left null; upickle codec is macro-derived.
 */
package com.selleza.rules

import scala.scalajs.js.annotation.{JSExportAll}
import upickle.default._

@JSExportAll
case class SourceDest(
  val any: java.lang.Boolean = null,
  val network: String = null,
  val address: String = null,
  val port: String = null,
  val not: java.lang.Boolean = null
)

object SourceDest {
  implicit def rw: ReadWriter[SourceDest] = macroRW
}
