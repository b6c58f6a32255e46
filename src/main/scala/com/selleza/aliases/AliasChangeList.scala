package com.selleza.aliases

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonNode}
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import upickle.default.{ReadWriter, macroRW, read}

/** Changes applied to an alias collection one after another. */
@JsonDeserialize(`using` = classOf[AliasChangeListDeserializer])
case class AliasChangeList(changes: Seq[AliasChange])

object AliasChangeList {
  implicit def rw: ReadWriter[AliasChangeList] = macroRW
}

/** Jackson reads change lists in their upickle form. */
class AliasChangeListDeserializer extends JsonDeserializer[AliasChangeList] {
  override def deserialize(parser: JsonParser, ctxt: DeserializationContext): AliasChangeList =
    read[AliasChangeList](parser.getCodec.readTree[JsonNode](parser).toString)
}
