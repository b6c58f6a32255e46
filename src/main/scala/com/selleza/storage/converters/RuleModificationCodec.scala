package com.selleza.storage.converters

import com.selleza.rules.RuleModification
import com.selleza.storage.converters.CodecTools.{readStringValue, writeString}
import org.bson.codecs.{Codec, DecoderContext, EncoderContext}
import org.bson.{BsonReader, BsonType, BsonWriter}

/**
 * Stores a rule's created/updated stamp as {username, time, description}; null fields are left out
 * and a null stamp is a BSON null. Fields are matched by name, unknown ones are skipped.
 */
class RuleModificationCodec extends Codec[RuleModification] {

  override def decode(reader: BsonReader, decoderContext: DecoderContext): RuleModification =
    if (reader.getCurrentBsonType == BsonType.NULL) {
      reader.readNull()
      null
    } else {
      var username: String = null
      var time: String = null
      var description: String = null
      reader.readStartDocument()
      while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
        reader.readName() match {
          case "username" => username = readStringValue(reader)
          case "time" => time = readStringValue(reader)
          case "description" => description = readStringValue(reader)
          case _ => reader.skipValue()
        }
      }
      reader.readEndDocument()
      RuleModification(username, time, description)
    }

  override def encode(writer: BsonWriter, value: RuleModification, encoderContext: EncoderContext): Unit =
    if (value == null) {
      writer.writeNull()
    } else {
      writer.writeStartDocument()
      writeString(writer, "username", value.username)
      writeString(writer, "time", value.time)
      writeString(writer, "description", value.description)
      writer.writeEndDocument()
    }

  override def getEncoderClass(): Class[RuleModification] = classOf[RuleModification]
}
