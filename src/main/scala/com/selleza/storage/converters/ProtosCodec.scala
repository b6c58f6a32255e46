package com.selleza.storage.converters

import com.selleza.aliases.{Proto, Protos}
import org.bson.codecs.{Codec, DecoderContext, EncoderContext, IterableCodec}
import org.bson.{BsonReader, BsonType, BsonWriter}

import scala.jdk.CollectionConverters.*

/**
 * Stores the protocols of a GeoIP or ASN alias as an array of their names, e.g. ["IPv4", "IPv6"],
 * through the driver's iterable codec. A BSON null decodes to no protocols.
 */
class ProtosCodec(iterableCodec: IterableCodec) extends Codec[Protos] {

  override def decode(reader: BsonReader, decoderContext: DecoderContext): Protos =
    if (reader.getCurrentBsonType == BsonType.NULL) {
      reader.readNull()
      new Protos(Seq.empty)
    } else {
      val names = iterableCodec.decode(reader, decoderContext).asInstanceOf[java.lang.Iterable[AnyRef]]
      new Protos(names.asScala.map(name => Proto.valueOf(String.valueOf(name))).toSeq)
    }

  override def encode(writer: BsonWriter, value: Protos, encoderContext: EncoderContext): Unit = {
    val names: java.lang.Iterable[String] = Option(value).map(_.col.map(_.toString)).getOrElse(Seq.empty).asJava
    iterableCodec.encode(writer, names, encoderContext)
  }

  override def getEncoderClass(): Class[Protos] = classOf[Protos]
}
