package com.selleza.storage.converters

import com.selleza.rules.RuleCollectionSynchronizationOptions
import org.bson.codecs.{Codec, DecoderContext, EncoderContext}
import org.bson.{BsonReader, BsonType, BsonWriter}

/**
 * Stores the options as their flat map of option name to value name (presentInCollectionOnly,
 * presentInDeviceOnly, presentInBoth, placement).
 */
class RuleCollectionSynchronizationOptionsCodec extends Codec[RuleCollectionSynchronizationOptions] {

  override def decode(reader: BsonReader, decoderContext: DecoderContext): RuleCollectionSynchronizationOptions =
    if (reader.getCurrentBsonType == BsonType.NULL) {
      reader.readNull()
      null
    } else {
      RuleCollectionSynchronizationOptions.fromMap(readMap(reader))
    }

  override def encode(writer: BsonWriter, value: RuleCollectionSynchronizationOptions, encoderContext: EncoderContext): Unit =
    if (value == null) writer.writeNull() else writeMap(writer, value.asMap)

  private def readMap(reader: BsonReader): Map[String, String] = {
    val map = Map.newBuilder[String, String]
    reader.readStartDocument()
    while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
      map += reader.readName() -> reader.readString()
    }
    reader.readEndDocument()
    map.result()
  }

  private def writeMap(writer: BsonWriter, map: Map[String, String]): Unit = {
    writer.writeStartDocument()
    map.foreach((name, value) => writer.writeString(name, value))
    writer.writeEndDocument()
  }

  override def getEncoderClass(): Class[RuleCollectionSynchronizationOptions] = classOf[RuleCollectionSynchronizationOptions]
}
