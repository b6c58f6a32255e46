package com.selleza.storage.converters

import com.selleza.aliases.AliasCollectionSynchronizationOptions
import org.bson.codecs.{Codec, DecoderContext, EncoderContext}
import org.bson.{BsonReader, BsonType, BsonWriter}

/**
 * Stores the options as their flat map of option name to value name, e.g.
 * {presentInMaster: "AddAlias", presentInDevice: "DeleteAlias", presentInBoth: "MergeAlias"}.
 */
class AliasCollectionSynchronizationOptionsCodec extends Codec[AliasCollectionSynchronizationOptions] {

  override def decode(reader: BsonReader, decoderContext: DecoderContext): AliasCollectionSynchronizationOptions =
    if (reader.getCurrentBsonType == BsonType.NULL) {
      reader.readNull()
      null
    } else {
      AliasCollectionSynchronizationOptions.fromMap(CodecTools.readStringMap(reader))
    }

  override def encode(writer: BsonWriter, value: AliasCollectionSynchronizationOptions, encoderContext: EncoderContext): Unit =
    if (value == null) writer.writeNull() else CodecTools.writeStringMap(writer, value.asMap)

  override def getEncoderClass(): Class[AliasCollectionSynchronizationOptions] = classOf[AliasCollectionSynchronizationOptions]
}
