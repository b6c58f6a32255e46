/*
 * Converts Rule objects to and from a flat BSON document with one field per rule attribute. Nested
 * created and updated values go through the injected RuleModificationCodec, source and destination
 * go through SourceDestCodec, and scalar fields use the CodecTools helpers. Decoding accepts
 * fields in any order and skips unknown ones. It collects the values in local variables and then
 * calls the Rule constructor once. Encoding writes its listed attributes in a fixed order, and a
 * null rule maps to a BSON null in both directions.
 */
package com.selleza.storage.converters

import com.selleza.rules.{SourceDest, RuleModification, Rule}
import com.selleza.storage.converters.CodecTools.{readBooleanValue, readInt32Value, readStringValue, writeBoolean, writeString}
import org.bson.{BsonType, BsonWriter, BsonReader}
import org.bson.codecs._

class RuleCodec(ruleModificationCodec: RuleModificationCodec, sourceDestCodec: SourceDestCodec) extends Codec[Rule] {

  override def decode(reader: BsonReader, decoderContext: DecoderContext): Rule = {
    // A BSON null is consumed with readNull so the enclosing reader stays correctly positioned,
    // and the method returns null. Any other value must be a document.
    if(BsonType.NULL == reader.getCurrentBsonType) {
      reader.readNull()
      null
    } else {
      reader.readStartDocument()
      // Each attribute starts as null and stays null if its field is absent, so a document with
      // missing fields still decodes into a Rule with those attributes unset.
      var uuid: String = null
      var tracker: String = null
      var label: String = null
      // Flags and the index use boxed java.lang types so that an absent field can stay null, which
      // a Scala Boolean or Int cannot hold; a missing flag therefore decodes as null, not false.
      var restricted: java.lang.Boolean = null
      var indexInConfig: java.lang.Integer = null
      var created: RuleModification = null
      var updated: RuleModification = null
      var origin: String = null
      var floating: java.lang.Boolean = null
      var ruleType: String = null
      var disabled: java.lang.Boolean = null
      var quick: java.lang.Boolean = null
      var interfaceName: String = null
      var direction: String = null
      var ipprotocol: String = null
      var protocol: String = null
      var icmptype: String = null
      var source: SourceDest = null
      var destination: SourceDest = null
      var log: java.lang.Boolean = null
      var category: String = null
      var descr: String = null
      var nosync: java.lang.Boolean = null
      var sched: String = null
      var gateway: String = null
      var os: String = null
      var dscp: String = null
      var allowopts: java.lang.Boolean = null
      var disablereplyto: java.lang.Boolean = null
      var tag: String = null
      var tagged: String = null
      var nottagged: java.lang.Boolean = null
      var max: String = null
      var maxsrcnodes: String = null
      var maxsrcconn: String = null
      var maxsrcstates: String = null
      var maxsrcconnrate: String = null
      var maxsrcconnrates: String = null
      var statetimeout: String = null
      var tcpflagsset: String = null
      var tcpflagsoutof: String = null
      var tcpflagsany: java.lang.Boolean = null
      var nopfsync: java.lang.Boolean = null
      var statetype: String = null
      var statepolicy: String = null
      var vlanprio: String = null
      var vlanprioset: String = null
      var adaptivestart: String = null
      var adaptiveend: String = null
      var overload: String = null
      var replyto: String = null
      var setprio: String = null
      var setpriolow: String = null
      var prio: String = null
      var tos: String = null
      var ackqueue: String = null
      var defaultqueue: String = null
      var dnpipe: String = null
      var pdnpipe: String = null

      // readBsonType advances to the next element and reports its type, and END_OF_DOCUMENT ends
      // the loop. It is called again at the end of each pass because readName and the value read
      // must follow it.
      var bsonType = reader.readBsonType()
      while(bsonType != BsonType.END_OF_DOCUMENT) {
        // The match is on field name, so the order of fields in the document does not matter; a
        // document with "quick" before "uuid" fills both the same as the reverse order. If a name
        // appears twice, the later value overwrites the earlier one.
        reader.readName() match {
          case "uuid" => uuid = readStringValue(reader)
          case "tracker" => tracker = readStringValue(reader)
          case "label" => label = readStringValue(reader)
          case "restricted" => restricted = readBooleanValue(reader)
          case "indexInConfig" => indexInConfig = readInt32Value(reader)
          // The nested codec is called after readName, with the reader on the value itself.
          // Created and updated share one codec and differ only in which variable receives the
          // result.
          case "created" => created = ruleModificationCodec.decode(reader, decoderContext)
          case "updated" => updated = ruleModificationCodec.decode(reader, decoderContext)
          case "origin" => origin = readStringValue(reader)
          case "floating" => floating = readBooleanValue(reader)
          // Stored names that are reserved words map to other variable names: "type" goes to
          // ruleType here, and "interface" goes to interfaceName below.
          case "type" => ruleType = readStringValue(reader)
          case "disabled" => disabled = readBooleanValue(reader)
          case "quick" => quick = readBooleanValue(reader)
          case "interface" => interfaceName = readStringValue(reader)
          case "direction" => direction = readStringValue(reader)
          case "ipprotocol" => ipprotocol = readStringValue(reader)
          case "protocol" => protocol = readStringValue(reader)
          case "icmptype" => icmptype = readStringValue(reader)
          // Source and destination are decoded by SourceDestCodec in the same way as the
          // modification fields above.
          case "source" => source = sourceDestCodec.decode(reader, decoderContext)
          case "destination" => destination = sourceDestCodec.decode(reader, decoderContext)
          case "log" => log = readBooleanValue(reader)
          case "category" => category = readStringValue(reader)
          case "descr" => descr = readStringValue(reader)
          case "nosync" => nosync = readBooleanValue(reader)
          case "sched" => sched = readStringValue(reader)
          case "gateway" => gateway = readStringValue(reader)
          case "os" => os = readStringValue(reader)
          case "dscp" => dscp = readStringValue(reader)
          case "allowopts" => allowopts = readBooleanValue(reader)
          case "disablereplyto" => disablereplyto = readBooleanValue(reader)
          case "tag" => tag = readStringValue(reader)
          case "tagged" => tagged = readStringValue(reader)
          case "nottagged" => nottagged = readBooleanValue(reader)
          case "max" => max = readStringValue(reader)
          case "maxsrcnodes" => maxsrcnodes = readStringValue(reader)
          case "maxsrcconn"  => maxsrcconn = readStringValue(reader)
          case "maxsrcstates"  => maxsrcstates = readStringValue(reader)
          case "maxsrcconnrate"  => maxsrcconnrate = readStringValue(reader)
          case "maxsrcconnrates"  => maxsrcconnrates = readStringValue(reader)
          case "statetimeout"  => statetimeout = readStringValue(reader)
          case "tcpflagsset"  => tcpflagsset = readStringValue(reader)
          case "tcpflagsoutof"  => tcpflagsoutof = readStringValue(reader)
          case "tcpflagsany"  => tcpflagsany = readBooleanValue(reader)
          case "nopfsync"  => nopfsync = readBooleanValue(reader)
          case "statetype"  => statetype = readStringValue(reader)
          case "statepolicy"  => statepolicy = readStringValue(reader)
          case "vlanprio"  => vlanprio = readStringValue(reader)
          case "vlanprioset"  => vlanprioset = readStringValue(reader)
          case "adaptivestart"  => adaptivestart = readStringValue(reader)
          case "adaptiveend"  => adaptiveend = readStringValue(reader)
          case "overload"  => overload = readStringValue(reader)
          case "replyto"  => replyto = readStringValue(reader)
          case "setprio"  => setprio = readStringValue(reader)
          case "setpriolow"  => setpriolow = readStringValue(reader)
          case "prio"  => prio = readStringValue(reader)
          case "tos"  => tos = readStringValue(reader)
          case "ackqueue"  => ackqueue = readStringValue(reader)
          case "defaultqueue"  => defaultqueue = readStringValue(reader)
          case "dnpipe"  => dnpipe = readStringValue(reader)
          case "pdnpipe"  => pdnpipe = readStringValue(reader)
          // Unknown fields are skipped, not rejected, so documents with extra fields still decode.
          // skipValue consumes the value so that the next readBsonType can move past it.
          case _ => reader.skipValue()
        }

        bsonType = reader.readBsonType()
      }
      // Closes the document opened above; this is reached only after END_OF_DOCUMENT has been
      // read.
      reader.readEndDocument()

      // Arguments are positional, so their order must follow Rule's constructor parameters
      // exactly. Swapping two arguments of the same type, such as two Strings, still compiles but
      // stores each value in the wrong attribute.
      new Rule(uuid, tracker, label, restricted, indexInConfig, created, updated, origin, floating, ruleType, disabled, quick, interfaceName,
        direction, ipprotocol, protocol, icmptype, source, destination, log, category, descr, nosync, sched, gateway, os, dscp, allowopts,
        disablereplyto, tag, tagged, nottagged, max, maxsrcnodes, maxsrcconn, maxsrcstates, maxsrcconnrate, maxsrcconnrates, statetimeout,
        tcpflagsset, tcpflagsoutof, tcpflagsany, nopfsync, statetype, statepolicy, vlanprio, vlanprioset, adaptivestart, adaptiveend, overload,
        replyto, setprio, setpriolow, prio, tos, ackqueue, defaultqueue, dnpipe, pdnpipe)
    }
  }

  /**
   * Field names here are the ones decode recognises. The write order is fixed, but decode does not
   * depend on it.
   */
  override def encode(writer: BsonWriter, rule: Rule, encoderContext: EncoderContext): Unit = {
    rule match {
      // A null rule becomes a BSON null value, which decode turns back into null.
      case null => writer.writeNull()
      case rule : Rule =>
        writer.writeStartDocument()

        writeString(writer, "uuid", rule.uuid)
        writeString(writer, "tracker", rule.tracker)
        writeString(writer, "label", rule.label)
        writeBoolean(writer, "restricted", rule.restricted)
        // writeName comes first because the nested codec writes only a value under the name
        // already set. The same pattern holds for updated, source and destination.
        writer.writeName("created")
        ruleModificationCodec.encode(writer, rule.created, encoderContext)
        writer.writeName("updated")
        ruleModificationCodec.encode(writer, rule.updated, encoderContext)
        writeString(writer, "origin", rule.origin)
        writeBoolean(writer, "floating", rule.floating)
        // type is a Scala keyword, so the Rule member is accessed with backticks; it is stored
        // under the plain name "type".
        writeString(writer, "type", rule.`type`)
        writeBoolean(writer, "disabled", rule.disabled)
        writeBoolean(writer, "quick", rule.quick)
        writeString(writer, "interface", rule.interface)
        writeString(writer, "direction", rule.direction)
        writeString(writer, "ipprotocol", rule.ipprotocol)
        writeString(writer, "protocol", rule.protocol)
        writeString(writer, "icmptype", rule.icmptype)
        writer.writeName("source")
        sourceDestCodec.encode(writer, rule.source, encoderContext)
        writer.writeName("destination")
        sourceDestCodec.encode(writer, rule.destination, encoderContext)
        writeBoolean(writer, "log", rule.log)
        writeString(writer, "category", rule.category)
        writeString(writer, "descr", rule.descr)
        writeBoolean(writer, "nosync", rule.nosync)
        writeString(writer, "sched", rule.sched)
        writeString(writer, "gateway", rule.gateway)
        writeString(writer, "os", rule.os)
        writeString(writer, "dscp", rule.dscp)
        writeBoolean(writer, "allowopts", rule.allowopts)
        writeBoolean(writer, "disablereplyto", rule.disablereplyto)
        writeString(writer, "tag", rule.tag)
        writeString(writer, "tagged", rule.tagged)
        writeBoolean(writer, "nottagged", rule.nottagged)
        writeString(writer, "max", rule.max)
        writeString(writer, "maxsrcnodes", rule.maxsrcnodes)
        writeString(writer, "maxsrcconn", rule.maxsrcconn)
        writeString(writer, "maxsrcstates", rule.maxsrcstates)
        writeString(writer, "maxsrcconnrate", rule.maxsrcconnrate)
        writeString(writer, "maxsrcconnrates", rule.maxsrcconnrates)
        writeString(writer, "statetimeout", rule.statetimeout)
        writeString(writer, "tcpflagsset", rule.tcpflagsset)
        writeString(writer, "tcpflagsoutof", rule.tcpflagsoutof)
        writeBoolean(writer, "tcpflagsany", rule.tcpflagsany)
        writeBoolean(writer, "nopfsync", rule.nopfsync)
        writeString(writer, "statetype", rule.statetype)
        writeString(writer, "statepolicy", rule.statepolicy)
        writeString(writer, "vlanprio", rule.vlanprio)
        writeString(writer, "vlanprioset", rule.vlanprioset)
        writeString(writer, "adaptivestart", rule.adaptivestart)
        writeString(writer, "adaptiveend", rule.adaptiveend)
        writeString(writer, "overload", rule.overload)
        writeString(writer, "replyto", rule.replyto)
        writeString(writer, "setprio", rule.setprio)
        writeString(writer, "setpriolow", rule.setpriolow)
        writeString(writer, "prio", rule.prio)
        writeString(writer, "tos", rule.tos)
        writeString(writer, "ackqueue", rule.ackqueue)
        writeString(writer, "defaultqueue", rule.defaultqueue)
        writeString(writer, "dnpipe", rule.dnpipe)
        writeString(writer, "pdnpipe", rule.pdnpipe)

        // Closes the rule document and must pair with writeStartDocument above, or the writer is
        // left inside the document.
        writer.writeEndDocument()
    }
  }

  /**
   * Reports Rule as the class this codec handles, which a codec registry uses to select it.
   */
  override def getEncoderClass(): Class[Rule] = classOf[Rule]
}
