/*
 * Holds the options for syncing a rule collection with a device: what to do with rules found only
 * in the collection, only on the device, or in both, plus where new rules go. Each option is
 * carried as a string in a four-entry map. Writing goes case class → asMap → upickle; reading goes
 * the reverse way through fromMap, where each companion's apply parses one string. The Jackson
 * serializer and deserializer hand off to upickle, so both libraries read and write the same JSON.
 */
package com.selleza.rules

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonSerializer, SerializerProvider}
import com.fasterxml.jackson.databind.JsonNode
import scala.scalajs.js.annotation.JSExport
import com.fasterxml.jackson.core.JsonGenerator
import upickle.default.{ReadWriter, readwriter}

object RuleCollectionSynchronizationOptions {
  /**
   * Writing uses asMap and reading uses fromMap, so their keys must stay in step.
   */
  implicit def rw: ReadWriter[RuleCollectionSynchronizationOptions] = readwriter[Map[String, String]]
    .bimap[RuleCollectionSynchronizationOptions](
      x => x.asMap,
      map => fromMap(map)
    )

  // The String values are turned into the option types by the implicit `apply` of their companions
  def fromMap(map: Map[String, String]): RuleCollectionSynchronizationOptions = {
    // A missing key makes Map.apply throw NoSuchElementException, and unknown values throw
    // IllegalArgumentException; extra keys are ignored.
    RuleCollectionSynchronizationOptions(
      presentInCollectionOnly = map("presentInCollectionOnly"),
      presentInDeviceOnly = map("presentInDeviceOnly"),
      presentInBoth = map("presentInBoth"),
      placement = map("placement")
    )
  }
}

@JsonDeserialize(`using` = classOf[RuleCollectionSynchronizationOptionsDeserializer])
@JsonSerialize(`using` = classOf[RuleCollectionSynchronizationOptionsSerializer])
case class RuleCollectionSynchronizationOptions(
  presentInCollectionOnly: PresentInCollectionOnly,
  presentInDeviceOnly: PresentInDeviceOnly,
  presentInBoth: PresentInBoth,
  placement: RulePlacement
) {
  @JSExport
  def asJsonString: String = upickle.default.writeJs(this).toString()
  /**
   * The values come from toString, which for case objects is their name (SkipRule gives
   * "SkipRule"), so every value here is accepted again by the matching apply.
   */
  def asMap: Map[String, String] = Map(
    "presentInCollectionOnly" -> presentInCollectionOnly.toString,
    "presentInDeviceOnly" -> presentInDeviceOnly.toString,
    "presentInBoth" -> presentInBoth.toString,
    "placement" -> placement.toString
  )
}
class RuleCollectionSynchronizationOptionsSerializer extends JsonSerializer[RuleCollectionSynchronizationOptions] {
  override def serialize(value: RuleCollectionSynchronizationOptions, gen: JsonGenerator, serializers: SerializerProvider): Unit = {
    // The upickle output is written as-is, with no re-encoding by Jackson.
    gen.writeRawValue(
      upickle.default.write(value)
    )
  }
}

class RuleCollectionSynchronizationOptionsDeserializer extends JsonDeserializer[RuleCollectionSynchronizationOptions] {
  override def deserialize(parser: JsonParser, ctxt: DeserializationContext): RuleCollectionSynchronizationOptions = {
    // The whole JSON subtree for this value is read, then rendered back to text so upickle can
    // parse it.
    var node: JsonNode = parser.getCodec().readTree(parser)
    upickle.default.read[RuleCollectionSynchronizationOptions](node.toString())
  }
}

sealed trait PresentInCollectionOnly
object PresentInCollectionOnly {
  case object AddRule extends PresentInCollectionOnly
  case object SkipRule extends PresentInCollectionOnly
  case object ErrorRule extends PresentInCollectionOnly
  /**
   * This is an implicit conversion from String, used by fromMap; matching is exact and
   * case-sensitive.
   */
  implicit def apply(name: String): PresentInCollectionOnly = name match {
    case "AddRule" => AddRule
    case "SkipRule" => SkipRule
    case "ErrorRule" => ErrorRule
    case _ => throw new IllegalArgumentException(s"Unknown PresentInCollectionOnly value: $name")
  }
}

sealed trait PresentInDeviceOnly
object PresentInDeviceOnly {
  case object DeleteRule extends PresentInDeviceOnly
  case object SkipRule extends PresentInDeviceOnly
  case object ErrorRule extends PresentInDeviceOnly
  implicit def apply(name: String): PresentInDeviceOnly = name match {
    case "DeleteRule" => DeleteRule
    case "SkipRule" => SkipRule
    case "ErrorRule" => ErrorRule
    case _ => throw new IllegalArgumentException(s"Unknown PresentInDeviceOnly value: $name")
  }
}

sealed trait PresentInBoth
object PresentInBoth {
  case object ReplaceRule extends PresentInBoth
  case object SkipRule extends PresentInBoth
  case object ErrorRule extends PresentInBoth
  implicit def apply(name: String): PresentInBoth = name match {
    case "ReplaceRule" => ReplaceRule
    case "SkipRule" => SkipRule
    case "ErrorRule" => ErrorRule
    case _ => throw new IllegalArgumentException(s"Unknown PresentInBoth value: $name")
  }
}

sealed trait RulePlacement {
}
object RulePlacement {
  case object Append extends RulePlacement
  case object Prepend extends RulePlacement
  case class AfterRule(anchorRuleId: String) extends RulePlacement {
    /**
     * This produces the same prefix that RulePlacement.apply strips when parsing.
     */
    override def toString(): String = s"AfterRule:$anchorRuleId"
  }
  case class BeforeRule(anchorRuleId: String) extends RulePlacement {
    override def toString(): String = s"BeforeRule:$anchorRuleId"
  }

  /**
   * Exact names are checked before the prefix cases.
   */
  implicit def apply(name: String): RulePlacement = name match {
    case "Append" => Append
    case "Prepend" => Prepend
    // Only the first prefix is removed: "AfterRule:a:b" gives anchor "a:b", and a bare
    // "AfterRule:" gives an empty anchor.
    case afterRule if afterRule.startsWith("AfterRule:") => AfterRule(afterRule.substring("AfterRule:".length))
    case beforeRule if beforeRule.startsWith("BeforeRule:") => BeforeRule(beforeRule.substring("BeforeRule:".length))
    case _ => throw new IllegalArgumentException(s"Unknown RulePlacement value: $name")
  }
}
