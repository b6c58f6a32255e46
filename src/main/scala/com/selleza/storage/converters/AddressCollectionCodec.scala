package com.selleza.storage.converters

import com.selleza.aliases.{Address, AddressCollection}
import com.selleza.storage.converters.CodecTools.{readStringValue, writeString}
import org.bson.codecs.{Codec, DecoderContext, EncoderContext}
import org.bson.{BsonReader, BsonType, BsonWriter}

/**
 * Stores the entries of an alias as an array of {value, detail} documents, in their order, like
 * UrlAddressCollectionCodec does for URLs. A BSON null decodes to an empty collection; a missing
 * detail decodes as "".
 */
class AddressCollectionCodec extends Codec[AddressCollection] {

  override def decode(reader: BsonReader, decoderContext: DecoderContext): AddressCollection =
    if (reader.getCurrentBsonType == BsonType.NULL) {
      reader.readNull()
      AddressCollection.empty
    } else {
      val addresses = Seq.newBuilder[Address]
      reader.readStartArray()
      while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
        var value: String = null
        var detail: String = ""
        reader.readStartDocument()
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
          reader.readName() match {
            case "value" => value = readStringValue(reader)
            case "detail" => detail = Option(readStringValue(reader)).getOrElse("")
            case _ => reader.skipValue()
          }
        }
        reader.readEndDocument()
        addresses += Address(value, detail)
      }
      reader.readEndArray()
      new AddressCollection(addresses.result())
    }

  override def encode(writer: BsonWriter, value: AddressCollection, encoderContext: EncoderContext): Unit = {
    writer.writeStartArray()
    Option(value).foreach(_.addresses.foreach { address =>
      writer.writeStartDocument()
      writeString(writer, "value", address.value)
      writeString(writer, "detail", address.detail)
      writer.writeEndDocument()
    })
    writer.writeEndArray()
  }

  override def getEncoderClass(): Class[AddressCollection] = classOf[AddressCollection]
}
