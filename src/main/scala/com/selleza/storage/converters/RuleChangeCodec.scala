/*
 * Converts rule changes to and from BSON documents that start with an "operation" string followed
 * by that operation's fields. Encoding writes the change's simple class name as the operation and
 * hands a contained rule to the injected RuleCodec. Decoding reads each field by its expected name
 * rather than searching for it, so the field order must match the order encode writes.
 */
package com.selleza.storage.converters

import com.selleza.rules._
import org.bson.codecs._
import org.bson.{BsonReader, BsonWriter}

class RuleChangeCodec(ruleConverter: RuleCodec) extends Codec[RuleChange] {
  
  override def decode(bsonReader: BsonReader, decoderContext: DecoderContext): RuleChange = {
    implicit val reader = bsonReader
    implicit val dc = decoderContext
    reader.readStartDocument()
    // The operation must be the first field. Each case then reads its fields in argument order, so
    // Add and Modify expect rule before index, and Reorder expects index before newIndex. Any
    // other operation string matches no case and throws a MatchError.
    val change = reader.readString("operation") match {
      case "Add" => Add(rule, index)
      case "Modify" => Modify(rule, index)
      case "Delete" => Delete(index)
      case "Reorder" => Reorder(index, newIndex)
    }
    reader.readEndDocument()
    change
  }

  private def rule(implicit reader: BsonReader, decoderContext: DecoderContext) = {
    reader.readName("rule")
    ruleConverter.decode(reader, decoderContext)
  }
  private def index(implicit reader: BsonReader) = reader.readInt32("index")
  private def newIndex(implicit reader: BsonReader) = reader.readInt32("newIndex")

  override def encode(writer: BsonWriter, change: RuleChange, encoderContext: EncoderContext): Unit = {
    if(change == null) {
      writer.writeNull()
      return
    }

    writer.writeStartDocument()
    // Decode matches on these simple names, so renaming a change class changes the stored
    // operation string.
    writer.writeString("operation", change.getClass.getSimpleName)

    change match {
      case Add(rule, index) => {
        writer.writeName("rule")
        ruleConverter.encode(writer, rule, encoderContext)
        writer.writeInt32("index", index)
      }
      case Modify(rule, index) => {
        writer.writeName("rule")
        ruleConverter.encode(writer, rule, encoderContext)
        writer.writeInt32("index", index)
      }
      case Delete(index) => {
        writer.writeInt32("index", index)
      }
      case Reorder(index, newIndex) => {
        writer.writeInt32("index", index)
        writer.writeInt32("newIndex", newIndex)
      }
      case _ =>
        throw new IllegalArgumentException("Other rule change type not supported: " + change)
    }
    writer.writeEndDocument()
  }

  override def getEncoderClass(): Class[RuleChange] = classOf[RuleChange]
}
