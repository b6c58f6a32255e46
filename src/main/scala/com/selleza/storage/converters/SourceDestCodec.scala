package com.selleza.storage.converters

import com.selleza.rules.SourceDest
import com.selleza.storage.converters.CodecTools.{readBooleanValue, readStringValue, writeBoolean, writeString}
import org.bson.codecs.{Codec, DecoderContext, EncoderContext}
import org.bson.{BsonReader, BsonType, BsonWriter}

/**
 * Stores a rule's source or destination as {any, network, address, port, not}; null fields are
 * left out, so unset stays distinct from false, and a null value is a BSON null.
 */
class SourceDestCodec extends Codec[SourceDest] {

  override def decode(reader: BsonReader, decoderContext: DecoderContext): SourceDest =
    if (reader.getCurrentBsonType == BsonType.NULL) {
      reader.readNull()
      null
    } else {
      var any: java.lang.Boolean = null
      var network: String = null
      var address: String = null
      var port: String = null
      var not: java.lang.Boolean = null
      reader.readStartDocument()
      while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
        reader.readName() match {
          case "any" => any = readBooleanValue(reader)
          case "network" => network = readStringValue(reader)
          case "address" => address = readStringValue(reader)
          case "port" => port = readStringValue(reader)
          case "not" => not = readBooleanValue(reader)
          case _ => reader.skipValue()
        }
      }
      reader.readEndDocument()
      SourceDest(any, network, address, port, not)
    }

  override def encode(writer: BsonWriter, value: SourceDest, encoderContext: EncoderContext): Unit =
    if (value == null) {
      writer.writeNull()
    } else {
      writer.writeStartDocument()
      writeBoolean(writer, "any", value.any)
      writeString(writer, "network", value.network)
      writeString(writer, "address", value.address)
      writeString(writer, "port", value.port)
      writeBoolean(writer, "not", value.not)
      writer.writeEndDocument()
    }

  override def getEncoderClass(): Class[SourceDest] = classOf[SourceDest]
}
