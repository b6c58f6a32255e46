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
      RuleCollectionSynchronizationOptions.fromMap(CodecTools.readStringMap(reader))
    }

  override def encode(writer: BsonWriter, value: RuleCollectionSynchronizationOptions, encoderContext: EncoderContext): Unit =
    if (value == null) writer.writeNull() else CodecTools.writeStringMap(writer, value.asMap)

  override def getEncoderClass(): Class[RuleCollectionSynchronizationOptions] = classOf[RuleCollectionSynchronizationOptions]
}
