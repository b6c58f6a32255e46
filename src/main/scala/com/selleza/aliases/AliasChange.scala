package com.selleza.aliases

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.{JsonSerializer, SerializerProvider}
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.selleza.Serializer
import upickle.default.{ReadWriter, macroRW, write}

/** One change to an alias collection; name is the alias it acts on. */
@JsonSerialize(`using` = classOf[AliasChangeSerializer])
abstract class AliasChange {
  def name: AliasName
}

object AliasChange {

  /** JSON of the concrete change with its class name (e.g. "Add") in "$type". */
  implicit def rw: ReadWriter[AliasChange] = Serializer.tagged[AliasChange](_.getClass.getSimpleName, {
    case "Add" => Add.rw
    case "AddIfNotPresent" => AddIfNotPresent.rw
    case "AddOrReplace" => AddOrReplace.rw
    case "AddOrMerge" => AddOrMerge.rw
    case "Delete" => Delete.rw
    case "DeleteIfPresent" => DeleteIfPresent.rw
    case "Modify" => Modify.rw
    case "ModifyIfPresent" => ModifyIfPresent.rw
    case other => throw new IllegalArgumentException(s"Unknown alias change [$other]")
  })
}

/** Adds the alias; fails if the name is taken. */
case class Add(alias: Alias) extends AliasChange {
  override def name: AliasName = alias.name
}
object Add {
  implicit def rw: ReadWriter[Add] = macroRW
}

/** Adds the alias unless one of that name exists. */
case class AddIfNotPresent(alias: Alias) extends AliasChange {
  override def name: AliasName = alias.name
}
object AddIfNotPresent {
  implicit def rw: ReadWriter[AddIfNotPresent] = macroRW
}

/** Adds the alias, or replaces the value of the one of that name. */
case class AddOrReplace(alias: Alias) extends AliasChange {
  override def name: AliasName = alias.name
}
object AddOrReplace {
  implicit def rw: ReadWriter[AddOrReplace] = macroRW
}

/** Adds the alias, or merges its entries into the one of that name. */
case class AddOrMerge(alias: Alias) extends AliasChange {
  override def name: AliasName = alias.name
}
object AddOrMerge {
  implicit def rw: ReadWriter[AddOrMerge] = macroRW
}

/** Replaces the alias called name by alias, renaming it (and its references) when the names differ. */
case class Modify(alias: Alias, name: AliasName) extends AliasChange
object Modify {
  implicit def rw: ReadWriter[Modify] = macroRW
}

/** Like Modify, when an alias of that name exists. */
case class ModifyIfPresent(alias: Alias, name: AliasName) extends AliasChange
object ModifyIfPresent {
  implicit def rw: ReadWriter[ModifyIfPresent] = macroRW
}

class AliasChangeSerializer extends JsonSerializer[AliasChange] {
  override def serialize(value: AliasChange, gen: JsonGenerator, serializers: SerializerProvider): Unit =
    gen.writeRawValue(write[AliasChange](value))
}
