/*
 * Stores each alias change as one BSON document: an "operation" string holding the change's class
 * simple name, then an "alias" subdocument handled by the AliasCodec, a "name" string, or both.
 * Decoding reads these fields by name in exactly the order encoding writes them, because a named
 * read fails when the next field has a different name. The operation strings matched in decode
 * must therefore stay equal to the case class names.
 */
package com.selleza.storage.converters

import com.selleza.aliases._
import org.bson.codecs.{Codec, DecoderContext, EncoderContext}
import org.bson.{BsonReader, BsonWriter}

class AliasChangeCodec(aliasConverter: AliasCodec) extends Codec[AliasChange] {

  /**
   * Reads the field name "alias", then lets the AliasCodec read the nested alias document at that
   * position.
   */
  private def alias(implicit reader: BsonReader, decoderContext: DecoderContext): Alias = { reader.readName("alias"); aliasConverter.decode(reader, decoderContext) }
  private def name(implicit reader: BsonReader): AliasName = AliasName(reader.readString("name"))

  override def decode(reader: BsonReader, decoderContext: DecoderContext): AliasChange = {
    reader.readStartDocument()
    implicit val r: BsonReader = reader
    implicit val dc: DecoderContext = decoderContext
    val change = reader.readString("operation") match {
      case "Add" => Add(alias)
      case "AddIfNotPresent" => AddIfNotPresent(alias)
      case "AddOrMerge" => AddOrMerge(alias)
      case "AddOrReplace" => AddOrReplace(alias)
      case "Delete" => Delete(name)
      case "DeleteIfPresent" => DeleteIfPresent(name)
      // Scala evaluates arguments left to right, so alias is read before name, which is the order
      // in which encode writes a Modify.
      case "Modify" => Modify(alias, name)
      case "ModifyIfPresent" => ModifyIfPresent(alias, name)
    }
    reader.readEndDocument()
    change
  }

  override def encode(writer: BsonWriter, change: AliasChange, encoderContext: EncoderContext): Unit = {
    // A null change is written as a BSON null value instead of a document.
    if (change == null) {
      writer.writeNull()
    } else {
      writer.writeStartDocument()
      // The simple class name, for example "AddOrMerge", is the string that decode matches on, so
      // renaming a change class changes what gets stored.
      writer.writeString("operation", change.getClass.getSimpleName)

      change match {
        case Add(alias) => writer.writeName("alias"); aliasConverter.encode(writer, alias, encoderContext)
        case AddIfNotPresent(alias) => writer.writeName("alias"); aliasConverter.encode(writer, alias, encoderContext)
        case AddOrReplace(alias) => writer.writeName("alias"); aliasConverter.encode(writer, alias, encoderContext)
        case AddOrMerge(alias) => writer.writeName("alias"); aliasConverter.encode(writer, alias, encoderContext)
        case Delete(name) => writer.writeString("name", name.value)
        case DeleteIfPresent(name) => writer.writeString("name", name.value)
        case Modify(alias, name) => writer.writeName("alias"); aliasConverter.encode(writer, alias, encoderContext); writer.writeString("name", name.value)
        case ModifyIfPresent(alias, name) => writer.writeName("alias"); aliasConverter.encode(writer, alias, encoderContext); writer.writeString("name", name.value)
        case other => throw new IllegalArgumentException(s"Other alias change type not supported: ${other}")
      }
      writer.writeEndDocument()
    }
  }

  override def getEncoderClass(): Class[AliasChange] = classOf[AliasChange]

}
