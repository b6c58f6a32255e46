/*
 * Exception for an invalid alias name, with its message exported to JavaScript.
 */
package com.selleza.aliases.exceptions

import scala.scalajs.js.annotation.JSExport

class IncorrectAliasNameException(message: String) extends RuntimeException(message) {

  @JSExport
  def getCauseMessage: String = getMessage()
}
