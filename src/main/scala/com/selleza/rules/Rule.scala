package com.selleza.rules

import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import upickle.default.{ReadWriter, read, readwriter, writeJs}

import scala.deriving.Mirror
import scala.scalajs.js.annotation.JSExportAll

/**
 * A firewall rule as pfSense and OPNsense store it in config.xml (filter/rule). Fields keep the config's text;
 * an unset field is null, and flags are boxed so that unset differs from false. The field order is the one
 * RuleCodec passes to the constructor.
 *
 * @param label         OPNsense's rule label (pfSense rules are named by tracker)
 * @param restricted    set when the rule is hidden from users without the right to read restricted rules
 * @param indexInConfig position in the config's rule list, when read from a config
 */
@JSExportAll
@JsonSerialize(`using` = classOf[RuleSerializer])
@JsonDeserialize(`using` = classOf[RuleDeserializer])
case class Rule(
    uuid: String = null,
    tracker: String = null,
    label: String = null,
    restricted: java.lang.Boolean = null,
    indexInConfig: Integer = null,
    created: RuleModification = null,
    updated: RuleModification = null,
    origin: String = null,
    floating: java.lang.Boolean = null,
    `type`: String = null,
    disabled: java.lang.Boolean = null,
    quick: java.lang.Boolean = null,
    interface: String = null,
    direction: String = null,
    ipprotocol: String = null,
    protocol: String = null,
    icmptype: String = null,
    source: SourceDest = null,
    destination: SourceDest = null,
    log: java.lang.Boolean = null,
    category: String = null,
    descr: String = null,
    nosync: java.lang.Boolean = null,
    sched: String = null,
    gateway: String = null,
    os: String = null,
    dscp: String = null,
    allowopts: java.lang.Boolean = null,
    disablereplyto: java.lang.Boolean = null,
    tag: String = null,
    tagged: String = null,
    nottagged: java.lang.Boolean = null,
    max: String = null,
    maxsrcnodes: String = null,
    maxsrcconn: String = null,
    maxsrcstates: String = null,
    maxsrcconnrate: String = null,
    maxsrcconnrates: String = null,
    statetimeout: String = null,
    tcpflagsset: String = null,
    tcpflagsoutof: String = null,
    tcpflagsany: java.lang.Boolean = null,
    nopfsync: java.lang.Boolean = null,
    statetype: String = null,
    statepolicy: String = null,
    vlanprio: String = null,
    vlanprioset: String = null,
    adaptivestart: String = null,
    adaptiveend: String = null,
    overload: String = null,
    replyto: String = null,
    setprio: String = null,
    setpriolow: String = null,
    prio: String = null,
    tos: String = null,
    ackqueue: String = null,
    defaultqueue: String = null,
    dnpipe: String = null,
    pdnpipe: String = null
) {

  /** The interface field under a name that is no keyword in JavaScript. */
  def interface_ : String = interface

  def setIndexInConfig(index: Int): Rule = copy(indexInConfig = index)

  def restrictRule(): Rule = copy(restricted = true)

  /**
   * A copy with one field, named as in the constructor, set to value.
   *
   * @throws IllegalArgumentException for an unknown field name
   */
  def modifyField(field: String, value: Any): Rule = {
    val index = productElementNames.indexOf(field)
    require(index >= 0, s"Rule has no field [$field].")
    val values = productIterator.toArray[Any].updated(index, value)
    summon[Mirror.ProductOf[Rule]].fromProduct(Tuple.fromArray(values.map(_.asInstanceOf[Object])))
  }
}

object Rule {
  private val booleanFields = Set("restricted", "floating", "disabled", "quick", "log", "nosync", "allowopts",
    "disablereplyto", "nottagged", "tcpflagsany", "nopfsync")

  private lazy val fieldNames: Seq[String] = Rule().productElementNames.toSeq

  /**
   * JSON object of the set fields, the form macroRW gives (the macro itself exceeds the compiler's inline limit
   * for this many fields). Missing and null fields read as null.
   */
  implicit val rw: ReadWriter[Rule] = readwriter[ujson.Value].bimap[Rule](
    rule => ujson.Obj.from(rule.productElementNames.zip(rule.productIterator).collect {
      case (name, value) if value != null => name -> (value match {
        case v: RuleModification => writeJs(v)
        case v: SourceDest => writeJs(v)
        case v: java.lang.Boolean => ujson.Bool(v)
        case v: Integer => ujson.Num(v.doubleValue)
        case v => ujson.Str(v.toString)
      })
    }.toSeq),
    json => {
      val fields = json.obj
      val values = fieldNames.map(name => fields.get(name).filterNot(_.isNull).map[Object](v => name match {
        case "created" | "updated" => read[RuleModification](v)
        case "source" | "destination" => read[SourceDest](v)
        case "indexInConfig" => Integer.valueOf(v.num.toInt)
        case flag if booleanFields(flag) => java.lang.Boolean.valueOf(v.bool)
        case _ => v.str
      }).orNull)
      summon[Mirror.ProductOf[Rule]].fromProduct(Tuple.fromArray(values.toArray))
    })
}
