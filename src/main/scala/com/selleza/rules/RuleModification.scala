/*
 * Record of three strings exported to JavaScript, each defaulting to null, with a upickle codec
 * derived by macroRW.
 */
package com.selleza.rules

import scala.scalajs.js.annotation.{JSExportAll}
import upickle.default._

@JSExportAll
case class RuleModification(
  val username: String = null,
  val time: String = null,
  val description: String = null
) 

object RuleModification {
  implicit def rw: ReadWriter[RuleModification] = macroRW
}
