/*
 * An AliasChange case holding a single AliasName; its companion supplies a macroRW-derived upickle
 * ReadWriter found by implicit search.
 */
package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW}

case class DeleteIfPresent(name: AliasName) extends AliasChange
object DeleteIfPresent {
  implicit def rw: ReadWriter[DeleteIfPresent] = macroRW
}
