/*
 * Writes a Rule through Jackson by producing its JSON with upickle and inserting that text
 * verbatim as a raw value.
 */
package com.selleza.rules

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

class RuleSerializer extends JsonSerializer[Rule] {
  override def serialize(value: Rule, gen: JsonGenerator, serializers: SerializerProvider): Unit = gen.writeRawValue(upickle.default.write[Rule](value))
}
