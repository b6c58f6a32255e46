/*
 * Converts an alias to and from a BSON document that starts with aliasType, name and description,
 * followed by fields that depend on the type. Those are an "address" collection, an "aliasUrl"
 * collection, or url, detail and updatefreq strings, with "proto" or "interface" added for some
 * types. Nested collections and protocol sets go to the three injected codecs. Decoding chooses
 * the alias class from aliasType and then reads the remaining fields by name in the same order
 * that encoding writes them, so both sides must change together.
 */
package com.selleza.storage.converters

import com.selleza.aliases._
import org.bson.codecs.{Codec, DecoderContext, EncoderContext}
import org.bson.{BsonReader, BsonWriter}

class AliasCodec(addressCollectionConverter: AddressCollectionCodec, urlAddressCollectionConverter: UrlAddressCollectionCodec, protosConverter: ProtosCodec) extends Codec[Alias] {

  override def decode(reader: BsonReader, decoderContext: DecoderContext): Alias = {
    reader.readStartDocument()
    implicit val r: BsonReader = reader
    implicit val dc: DecoderContext = decoderContext
    // The stored string is aliasType's toString, so valueOf has to accept exactly what encode
    // writes. Each backquoted case below compares against that value and does not bind a new
    // variable.
    val aliasType = AliasType.valueOf(reader.readString("aliasType"))
    val alias = aliasType match {
      // Constructor arguments are evaluated left to right, so the helper calls read name, then
      // description, then the type-specific fields in stored order. Reordering the arguments would
      // reorder the reads.
      case `host` => HostAlias(name, description, addressCollection, categories)
      case `port` => PortAlias(name, description, addressCollection, categories)
      case `network` => NetworkAlias(name, description, addressCollection, categories)
      case `geoip` => GeoIpAlias(name, description, addressCollection, { reader.readName("proto"); protosConverter.decode(reader, decoderContext) }, categories)
      // Only the aliasUrl collection is stored for URL aliases, so the fourth argument starts as
      // an empty ReadOnlyAddresses on every decode.
      case `url` => UrlAlias(name, description, urlAddressCollection, ReadOnlyAddresses.empty, categories)
      case `url_ports` => UrlPortsAlias(name, description, urlAddressCollection, ReadOnlyAddresses.empty, categories)
      case `urltable` => UrlTableAlias(name, description, UrlAddress(reader.readString("url"), reader.readString("detail")), reader.readString("updatefreq"), categories)
      case `urltable_ports` => UrlTablePortsAlias(name, description, UrlAddress(reader.readString("url"), reader.readString("detail")), reader.readString("updatefreq"), categories)
      case `external` => ExternalAlias(name, description, categories)
      case `mac` => MacAlias(name, description, addressCollection, categories)
      case `dynipv6host` =>
        DynIPV6HostAlias(name, description, addressCollection, reader.readString("interface"), categories)
      case `networkgroup` => NetworkGroupAlias(name, description, addressCollection, categories)
      case `asn` => AsnAlias(name, description, addressCollection, { reader.readName("proto"); protosConverter.decode(reader, decoderContext) }, categories)
    }
    reader.readEndDocument()
    alias
  }

  private def name(implicit reader: BsonReader): AliasName = AliasName(reader.readString("name"))
  private def description(implicit reader: BsonReader): String = reader.readString("description")
  /**
   * Reads nothing from the reader, so every decoded alias gets an empty categories string.
   */
  private def categories(implicit reader: BsonReader): String = "" // not present in database
  private def addressCollection(implicit reader: BsonReader, decoderContext: DecoderContext): AddressCollection = { reader.readName("address"); addressCollectionConverter.decode(reader, decoderContext) }
  private def urlAddressCollection(implicit reader: BsonReader, decoderContext: DecoderContext): UrlAddressCollection = { reader.readName("aliasUrl"); urlAddressCollectionConverter.decode(reader, decoderContext) }

  override def encode(writer: BsonWriter, value: Alias, encoderContext: EncoderContext): Unit = {
    if (value == null) {
      writer.writeNull()
    } else {
      writer.writeStartDocument()
      writer.writeString("aliasType", value.aliasType.toString)
      writer.writeString("name", value.name.value)
      writer.writeString("description", value.description)

      value match {
        // Cases are tried from top to bottom. Keeping these three above the
        // AddressReferenceReplacer case ensures their proto or interface field is written even if
        // they also match that case.
        case alias: GeoIpAlias => writer.writeName("address"); addressCollectionConverter.encode(writer, alias.addressCol, encoderContext); writer.writeName("proto"); protosConverter.encode(writer, alias.proto, encoderContext)
        case alias: AsnAlias => writer.writeName("address"); addressCollectionConverter.encode(writer, alias.addressCol, encoderContext); writer.writeName("proto"); protosConverter.encode(writer, alias.proto, encoderContext)
        case alias: DynIPV6HostAlias => writer.writeName("address"); addressCollectionConverter.encode(writer, alias.addressCol, encoderContext); writer.writeString("interface", alias.interface)
        case alias: AddressReferenceReplacer[_] => writer.writeName("address"); addressCollectionConverter.encode(writer, alias.addressCol, encoderContext)
        case alias: HasAliasUrl[_] => writer.writeName("aliasUrl"); urlAddressCollectionConverter.encode(writer, alias.aliasUrls, encoderContext)
        // Writes url, detail and updatefreq in the order the urltable and urltable_ports decode
        // cases read them.
        case alias: HasUrl => writer.writeString("url", alias.url.value); writer.writeString("detail", alias.url.detail); writer.writeString("updatefreq", alias.updateFreq)
        // An external alias stores nothing beyond the three common fields, which matches its
        // decode case.
        case _: ExternalAlias => ()
        case other => throw new IllegalArgumentException(s"Other alias type not supported: ${other}")
      }

      writer.writeEndDocument()
    }
  }

  override def getEncoderClass(): Class[Alias] = classOf[Alias]
}
