/*
 * Unchecked exception for parse failures, optionally chained to an underlying cause.
 */
package com.selleza.aliases.exceptions

class ParsingException(reason: String, cause: Exception) extends RuntimeException(reason, cause) {

  def this(reason: String) = this(reason, null)
}
