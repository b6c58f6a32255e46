/*
 * Exception listing detected alias cycles; its message is rebuilt from the alias names on each
 * request.
 */
package com.selleza.aliases.exceptions

import scala.scalajs.js.annotation.JSExport

import com.selleza.aliases._

class AliasCyclesDetectedException(val cycled: List[List[Alias]]) extends RuntimeException {

  @JSExport
  def getCauseMessage: String = getMessage()

  /**
   * Two cycles, a→b and c, render as [(a, b), (c)].
   */
  override def getMessage(): String = {
    val cyclesString = cycled
      .map(x => x.map(y => y.name.value).mkString("(", ", ", ")"))
      .mkString("[", ", ", "]")
    s"Alias cycle(s) detected: $cyclesString"
  }
}
