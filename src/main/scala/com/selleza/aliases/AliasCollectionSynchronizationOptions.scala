/*
 * Holds three enumerated choices, one for each situation named by its fields, and converts them to
 * and from a flat JSON object that maps field names to choice names. One upickle ReadWriter built
 * on Map[String, String] is the only codec, and fromJsonString, asJsonString and the Jackson
 * serializer and deserializer all route through it. Writing goes through asMap, which relies on
 * each case object's toString being its bare name. Reading goes through fromMap, where implicit
 * apply conversions turn those names back into case objects. A missing key or an unknown name
 * makes reading throw.
 */
package com.selleza.aliases

import scala.scalajs.js.annotation.*

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonNode, JsonSerializer, SerializerProvider}
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}

import upickle.default.*

object AliasCollectionSynchronizationOptions {
  /**
   * Throws if the text is not a JSON object of strings, lacks one of the three keys, or holds an
   * unknown name.
   */
  def fromJsonString(jsonText: String): AliasCollectionSynchronizationOptions =
    read[AliasCollectionSynchronizationOptions](jsonText)

  // Options are written as a flat map of option name to value name
  implicit def rw: ReadWriter[AliasCollectionSynchronizationOptions] =
    upickle.default.readwriter[Map[String, String]].bimap[AliasCollectionSynchronizationOptions](
      options => options.asMap,
      map => fromMap(map)
    )

  /**
   * Each lookup throws NoSuchElementException when its key is absent, and each string becomes a
   * case object through the implicit apply, which throws IllegalArgumentException for an unknown
   * name.
   */
  def fromMap(map: Map[String, String]): AliasCollectionSynchronizationOptions =
    new AliasCollectionSynchronizationOptions(
      map("presentInMaster"),
      map("presentInDevice"),
      map("presentInBoth")
    )

  /**
   * Copies to an immutable map so both overloads share one parsing path.
   */
  def fromMap(map: scala.collection.mutable.Map[String, String]): AliasCollectionSynchronizationOptions =
    fromMap(map.toMap)
}

@JsonDeserialize(`using` = classOf[AliasCollectionSynchronizationOptionsDeserializer])
@JsonSerialize(`using` = classOf[AliasCollectionSynchronizationOptionsSerializer])
case class AliasCollectionSynchronizationOptions(
    presentInMaster: PresentInMaster,
    presentInDevice: PresentInDevice,
    presentInBoth: PresentInBoth
) {

  /**
   * These keys must match the lookups in fromMap, and a case object's toString is its bare name,
   * which apply accepts, so asMap and fromMap round-trip.
   */
  def asMap = Map[String, String](
    "presentInMaster" -> this.presentInMaster.toString,
    "presentInDevice" -> this.presentInDevice.toString,
    "presentInBoth" -> this.presentInBoth.toString
  )

  @JSExport
  def asJsonString: String =
    upickle.default.writeJs(this).toString()
}

class AliasCollectionSynchronizationOptionsDeserializer extends JsonDeserializer[AliasCollectionSynchronizationOptions] {
  override def deserialize(parser: JsonParser, ctxt: DeserializationContext): AliasCollectionSynchronizationOptions = {
    // Reading the tree consumes the whole current JSON value, which is then rendered back to text
    // for upickle to parse.
    val node: JsonNode = parser.getCodec.readTree(parser)
    val text = node.toString()

    read[AliasCollectionSynchronizationOptions](text)
  }
}

class AliasCollectionSynchronizationOptionsSerializer extends JsonSerializer[AliasCollectionSynchronizationOptions] {
  override def serialize(value: AliasCollectionSynchronizationOptions, gen: JsonGenerator, serializers: SerializerProvider): Unit = {
    val jsonText = upickle.default.write[AliasCollectionSynchronizationOptions](value)
    // The raw value is inserted unchanged, so Jackson does not quote or re-encode upickle's object
    // text.
    gen.writeRawValue(jsonText)
  }
}

sealed trait PresentInMaster()
object PresentInMaster {
    case object AddAlias extends PresentInMaster
    case object SkipAddAlias extends PresentInMaster
    case object ErrorAddAlias extends PresentInMaster

    /**
     * Being implicit lets a String stand where this type is expected, as in fromMap; matching is
     * case-sensitive, so "addAlias" throws.
     */
    implicit def apply(name: String): PresentInMaster = name match {
        case "AddAlias"   => AddAlias
        case "SkipAddAlias"  => SkipAddAlias
        case "ErrorAddAlias"    => ErrorAddAlias
        case _            => throw new IllegalArgumentException(s"Incorrect name $name")
    }
}

sealed trait PresentInDevice()
object PresentInDevice {
    case object DeleteAlias extends PresentInDevice
    case object DeleteNotUsedAlias extends PresentInDevice
    case object SkipDeleteAlias extends PresentInDevice
    case object ErrorDeleteAlias extends PresentInDevice

    /**
     * Same conversion and failure rule as PresentInMaster.apply, here for four names.
     */
    implicit def apply(name: String): PresentInDevice = name match {
        case "DeleteAlias"   => DeleteAlias
        case "DeleteNotUsedAlias"  => DeleteNotUsedAlias
        case "SkipDeleteAlias"  => SkipDeleteAlias
        case "ErrorDeleteAlias"    => ErrorDeleteAlias
        case _            => throw new IllegalArgumentException(s"Incorrect name $name")
    }
}

sealed trait PresentInBoth()
object PresentInBoth {
    case object ReplaceAlias extends PresentInBoth
    case object MergeAlias extends PresentInBoth
    case object SkipModifyAlias extends PresentInBoth
    case object ErrorModifyAlias extends PresentInBoth

    /**
     * Same conversion and failure rule as PresentInMaster.apply, here for four names.
     */
    implicit def apply(name: String): PresentInBoth = name match {
        case "ReplaceAlias"   => ReplaceAlias
        case "MergeAlias"  => MergeAlias
        case "SkipModifyAlias"  => SkipModifyAlias
        case "ErrorModifyAlias"    => ErrorModifyAlias
        case _            => throw new IllegalArgumentException(s"Incorrect name $name")
    }
}
