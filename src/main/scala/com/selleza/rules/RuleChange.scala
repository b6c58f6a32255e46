/*
 * Represents edits to an ordered rule list as a sealed family of case classes, each carrying an
 * index. Per-subtype upickle codecs are merged into one codec for the base type, and a Jackson
 * serializer reuses it.
 */
package com.selleza.rules

import upickle.default.write
import upickle.default.{ReadWriter, macroRW}
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.{core, databind}
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonSerialize(`using` = classOf[RuleChangeSerializer])
sealed abstract class RuleChange {

    def index: Int
}

class RuleChangeSerializer extends databind.JsonSerializer[RuleChange] {

    override def serialize(value: RuleChange, gen: core.JsonGenerator, serializers: SerializerProvider): Unit =
        // RawValue writes upickle's JSON text unparsed, so Jackson output is the same as what
        // upickle itself writes.
        gen.writeObject(new databind.util.RawValue(write(value)))
}

object RuleChange {

    /**
     * The merged codec picks the subtype from upickle's type tag when reading.
     */
    implicit def rw: ReadWriter[RuleChange] = ReadWriter.merge(Add.rw, Modify.rw, Delete.rw, Reorder.rw)
}

case class Add(rule: Rule, index: Int) extends RuleChange

object Add {

    implicit def rw: ReadWriter[Add] = macroRW
}

case class Modify(rule: Rule, index: Int) extends RuleChange

object Modify {

    implicit def rw: ReadWriter[Modify] = macroRW
}

case class Delete(index: Int) extends RuleChange

object Delete {

    implicit def rw: ReadWriter[Delete] = macroRW
}

case class Reorder(index: Int, newIndex: Int) extends RuleChange

object Reorder {

    implicit def rw: ReadWriter[Reorder] = macroRW
}
