/*
 * Bridges Jackson to upickle: reads the current JSON value as a tree, renders it back to text, and
 * lets upickle build the Rule.
 */
package com.selleza.rules

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class RuleDeserializer extends  JsonDeserializer[Rule] {
  override def deserialize(p: JsonParser, ctxt: DeserializationContext): Rule = {
    val text = p.getCodec().readTree(p).toString
    upickle.default.read[Rule](text)
  }
}
