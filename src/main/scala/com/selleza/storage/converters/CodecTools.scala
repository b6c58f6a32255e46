/*
 * Helpers for optional BSON values. The readers turn a BSON null into a Java null, the writers
 * skip null values entirely, and a pair of helpers converts between a document of string fields
 * and a Scala Map.
 */
package com.selleza.storage.converters

import org.bson.{BsonReader, BsonType, BsonWriter}

object CodecTools {

  /**
   * Reads the value at the current position, so the caller must already have consumed the field
   * name. A BSON null is consumed and returned as null, and any other type is passed to
   * readString.
   */
  def readStringValue(reader: BsonReader):String = {
    reader.getCurrentBsonType() match {
      case BsonType.NULL => reader.readNull(); null
      case _ => reader.readString()
    }
  }

  def readBooleanValue(reader: BsonReader): java.lang.Boolean = {
    reader.getCurrentBsonType() match {
      case BsonType.NULL => reader.readNull(); null
      case _ => reader.readBoolean()
    }
  }
  def readInt32Value(reader: BsonReader):Integer = {
    reader.getCurrentBsonType() match {
      case BsonType.NULL => reader.readNull(); null
      case _ => reader.readInt32()
    }
  }

  /**
   * A null value writes neither the name nor the value, so the field is absent from the document
   * instead of being stored as BSON null.
   */
  def writeString(writer: BsonWriter, name: String, value: String): Unit = Option(value).foreach(writer.writeString(name, _))
  def writeBoolean(writer: BsonWriter, name: String, value: java.lang.Boolean) = Option(value).foreach(writer.writeBoolean(name, _))
  def writeInt32(writer: BsonWriter, name: String, value: Integer) = Option(value).foreach(writer.writeInt32(name, _))

  /** A document of string fields, read as a map of field name to value. */
  def readStringMap(reader: BsonReader): Map[String, String] = {
    val map = Map.newBuilder[String, String]
    reader.readStartDocument()
    // readBsonType moves to the next field and returns END_OF_DOCUMENT after the last one. Every
    // value must be a string, and a repeated name keeps its last value.
    while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
      map += reader.readName() -> reader.readString()
    }
    reader.readEndDocument()
    map.result()
  }

  /**
   * An empty map still writes an empty document.
   */
  def writeStringMap(writer: BsonWriter, map: Map[String, String]): Unit = {
    writer.writeStartDocument()
    map.foreach((name, value) => writer.writeString(name, value))
    writer.writeEndDocument()
  }
}
