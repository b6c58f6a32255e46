/*
 * An AliasChange case that carries one AliasName, serialized through a upickle ReadWriter derived
 * by macroRW.
 */
package com.selleza.aliases

import upickle.default.{ReadWriter, macroRW}

case class Delete(name: AliasName) extends AliasChange
object Delete {
  implicit def rw: ReadWriter[Delete] = macroRW
}
