/*
 * Holds a sequence of rule changes and gives Jackson and upickle one shared JSON format: Jackson's
 * deserializer reads the JSON tree, turns it back into text and parses that with the upickle
 * reader, and the implicit apply turns a plain Seq into a list.
 */
package com.selleza.rules

import scala.scalajs.js.annotation.JSExport
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonNode}
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import upickle.default._

object RuleChangeList:
    implicit def rw: ReadWriter[RuleChangeList] = macroRW
    // A null list of changes is normalised to an empty one.
    implicit def apply(changes: Seq[RuleChange]): RuleChangeList = new RuleChangeList(if changes != null then changes else Seq.empty)

@JsonDeserialize(`using` = classOf[RuleChangeListDeserializer])
case class RuleChangeList(changes: Seq[RuleChange]):
    @JSExport
    def asJsonString: String = writeJs(this).toString

    @JSExport
    def isEmpty: Boolean = changes.isEmpty

class RuleChangeListDeserializer extends JsonDeserializer[RuleChangeList] {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): RuleChangeList =
        // The tree is written back to text because upickle's read parses JSON text, not Jackson
        // nodes.
        val text = p.getCodec.readTree[JsonNode](p).toString
        read[RuleChangeList](text)
}
