package com.selleza.aliases

import java.util.UUID

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonNode, JsonSerializer, SerializerProvider}
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import com.selleza.Serializer
import upickle.default.*

/**
 * A firewall alias: a named list of addresses, ports, URLs or other aliases that rules refer to by name.
 * uuid and enabled are set only for aliases of the OPNsense alias model.
 */
@JsonSerialize(`using` = classOf[AliasSerializer])
@JsonDeserialize(`using` = classOf[AliasDeserializer])
abstract class Alias(
    val aliasType: AliasType,
    val name: AliasName,
    val description: String,
    val categories: String,
    val uuid: Option[UUID],
    val enabled: Option[Boolean]) {

  def copyWithNewName(newName: AliasName): Alias

  def copyWithNewDescription(description: String): Alias
}

object Alias {

  /** JSON of the concrete alias with its type name (e.g. "host") in "$type". */
  implicit def rw: ReadWriter[Alias] = Serializer.tagged[Alias](_.aliasType.toString, tag => AliasType.valueOf(tag) match {
    case `host` => HostAlias.rw
    case `port` => PortAlias.rw
    case `network` => NetworkAlias.rw
    case `url` => UrlAlias.rw
    case `url_ports` => UrlPortsAlias.rw
    case `urltable` => UrlTableAlias.rw
    case `urltable_ports` => UrlTablePortsAlias.rw
    case `geoip` => GeoIpAlias.rw
    case `external` => ExternalAlias.rw
    case `mac` => MacAlias.rw
    case `dynipv6host` => DynIPV6HostAlias.rw
    case `networkgroup` => NetworkGroupAlias.rw
    case `asn` => AsnAlias.rw
  })
}

/** Jackson writes aliases in their upickle form, so the REST API and the model share one format. */
class AliasSerializer extends JsonSerializer[Alias] {
  override def serialize(value: Alias, gen: JsonGenerator, serializers: SerializerProvider): Unit =
    gen.writeRawValue(write[Alias](value))
}

class AliasDeserializer extends JsonDeserializer[Alias] {
  override def deserialize(parser: JsonParser, ctxt: DeserializationContext): Alias =
    read[Alias](parser.getCodec.readTree[JsonNode](parser).toString)
}
