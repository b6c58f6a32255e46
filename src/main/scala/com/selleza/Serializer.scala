package com.selleza

import upickle.default.*

/**
 * upickle ReadWriters shared by the alias model.
 */
object Serializer {

  /**
   * A ReadWriter for a class hierarchy that cannot be sealed (its cases live in several files), so upickle's
   * macros do not tag it. Writes each value with its case's own ReadWriter and a leading "$type" field holding
   * tagOf(value); reads by looking the tag up in rwFor, which throws for an unknown tag.
   */
  def tagged[T](tagOf: T => String, rwFor: String => ReadWriter[? <: T]): ReadWriter[T] =
    readwriter[ujson.Value].bimap[T](
      value => {
        val tag = tagOf(value)
        val fields = writeJs(value)(using rwFor(tag).asInstanceOf[ReadWriter[T]]).obj
        ujson.Obj.from(("$type" -> ujson.Str(tag)) +: fields.toSeq.filterNot(_._1 == "$type"))
      },
      json => read[T](json)(using rwFor(json("$type").str).asInstanceOf[ReadWriter[T]])
    )
}
