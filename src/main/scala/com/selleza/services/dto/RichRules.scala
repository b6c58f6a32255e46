/*
 * Turns a stored Rules record, whose content is XML, into a RichRules value that Java callers can
 * read. apply parses the content once, maps each filter rule, gateway item and user-rule entry
 * into flat DTOs, and takes an MD5 hex digest of the raw content. A null record or null content
 * gives an empty result with no digest.
 */
package com.selleza.services.dto

import java.util

import com.selleza.storage.entities.Rules
import javax.xml.parsers.SAXParserFactory
import scala.beans.BeanProperty
import org.apache.commons.codec.digest.DigestUtils
import scala.jdk.CollectionConverters._
import scala.xml.{Node, XML}

object RichRules {
  /**
   * A tracker element, even an empty one, takes precedence over label; for example tracker 42 with
   * label web yields 42, label web alone yields web.
   */
  def getRuleId(rule: Node): String = {
    val tracker = rule \ "tracker"
    if (tracker.nonEmpty) {
      return tracker.text
    }
    (rule \ "label").text
  }

  /**
   * Both the record and its content must be non-null to parse. Malformed XML is not caught here,
   * so the parser's exception reaches the caller.
   */
  def apply(rawRules: Rules): RichRules = {
    if (rawRules != null && rawRules.getContent != null) {
      // External entities and DTDs are never resolved while parsing the stored content
      val parserFactory = SAXParserFactory.newInstance()
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      // The features must be set on the factory before newSAXParser is called, because they only
      // affect parsers created afterwards.
      val xml = XML.withSAXParser(parserFactory.newSAXParser()).loadString(rawRules.getContent)
      // Only rule elements under the root's filter children are read. A missing element gives an
      // empty string for text fields, while boolean flags test only that the element exists, so an
      // empty disabled element still means disabled. restricted is always false here.
      val rules = ((xml \ "filter") \ "rule").map { rule =>
        Rule(
          id = getRuleId(rule),
          uuid = (rule \ "@uuid").text,
          restricted = false,
          created = RuleModification(
            username = (rule \ "created" \ "username").text,
            time = (rule \ "created" \ "time").text,
            description = (rule \ "created" \ "description").text
          ),
          updated = RuleModification(
            username = (rule \ "updated" \ "username").text,
            time = (rule \ "updated" \ "time").text,
            description = (rule \ "updated" \ "description").text
          ),
          origin = (rule \ "origin").text,
          floating = (rule \ "floating").nonEmpty,
          `type` = (rule \ "type").text,
          disabled = (rule \ "disabled").nonEmpty,
          quick = (rule \ "quick").text,
          interface = (rule \ "interface").text,
          direction = (rule \ "direction").text,
          ipprotocol = (rule \ "ipprotocol").text,
          protocol = (rule \ "protocol").text,
          source = SourceDest(
            any = (rule \ "source" \ "any").text,
            network = (rule \ "source" \ "network").text,
            address = (rule \ "source" \ "address").text,
            port = (rule \ "source" \ "port").text,
            not = (rule \ "source" \ "not").nonEmpty
          ),
          destination = SourceDest(
            any = (rule \ "destination" \ "any").text,
            network = (rule \ "destination" \ "network").text,
            address = (rule \ "destination" \ "address").text,
            port = (rule \ "destination" \ "port").text,
            not = (rule \ "destination" \ "not").nonEmpty
          ),
          log = (rule \ "log").nonEmpty,
          category = (rule \ "category").text,
          descr = (rule \ "descr").text,
          // Advanced
          nosync = (rule \ "nosync").nonEmpty,
          sched = (rule \ "sched").text,
          gateway = (rule \ "gateway").text,
          os = (rule \ "os").text,
          dscp = (rule \ "dscp").text,
          allowopts = (rule \ "allowopts").nonEmpty,
          disablereplyto = (rule \ "disablereplyto").nonEmpty,
          tag = (rule \ "tag").text,
          tagged = (rule \ "tagged").text,
          nottagged = (rule \ "nontagged").nonEmpty,
          max = (rule \ "max").text,
          maxsrcnodes = (rule \ "max-src-nodes").text,
          maxsrcconn = (rule \ "max-src-conn").text,
          maxsrcstates = (rule \ "max-src-states").text,
          maxsrcconnrate = (rule \ "max-src-conn-rate").text,
          maxsrcconnrates = (rule \ "max-src-conn-rates").text,
          statetimeout = (rule \ "statetimeout").text,
          statetype = (rule \ "statetype").text,
          nopfsync = (rule \ "nopfsync").nonEmpty,
          tcpflagsset = (rule \ "tcpflags1").text,
          tcpflagsoutof = (rule \ "tcpflags2").text,
          vlanprio = (rule \ "vlanprio").text,
          vlanprioset = (rule \ "vlanprioset").text,
          adaptivestart = (rule \ "adaptivestart").text,
          adaptiveend = (rule \ "adaptiveend").text,
          overload = (rule \ "overload").text,
          replyto = (rule \ "reply-to").text,
          setprio = (rule \ "set-prio").text,
          setpriolow = (rule \ "set-prio-low").text,
          prio = (rule \ "prio").text,
          tos = (rule \ "tos").text,
          ackqueue = (rule \ "ackqueue").text,
          defaultqueue = (rule \ "defaultqueue").text,
          dnpipe = (rule \ "dnpipe").text,
          pdnpipe = (rule \ "pdnpipe").text
        )
      }.asJava

      // Gateway fields are passed by position, in the order name, descr, interface, gateway,
      // ipprotocol.
      val gateways = ((xml \ "gateways") \ "gateway_item").map { gateway =>
        Gateway(
          (gateway \ "name").text,
          (gateway \ "descr").text,
          (gateway \ "interface").text,
          (gateway \ "gateway").text,
          (gateway \ "ipprotocol").text
        )
      }.asJava

      // Entries are keyed by uuid text; when two share a uuid, toMap keeps the later one.
      val opnUuidsToIds = ((xml \ "userRules") \ "rule").map { rule =>
        OpnRuleId(
          (rule \ "uuid").text,
          (rule \ "label").text,
          (rule \ "seq").text
        )
      }.map(rule => (rule.uuid, rule)).toMap.asJava

      // getBytes uses the platform default charset, so identical content always yields the same
      // 32-character hex digest.
      new RichRules(
        contentMd5 = DigestUtils.md5Hex(rawRules.getContent.getBytes),
        rules = rules,
        gateways = gateways,
        opnUuidsToIds = opnUuidsToIds
      )
    } else {
      // The empty collections are immutable and the digest is null, so callers must handle a null
      // contentMd5.
      new RichRules(
        contentMd5 = null,
        rules = util.List.of(),
        gateways = util.List.of(),
        opnUuidsToIds = util.Map.of()
      )
    }
  }
}

/**
 * BeanProperty adds Java-style getters such as getRules beside the Scala accessors.
 */
case class RichRules (
  @BeanProperty contentMd5: String,
  @BeanProperty rules: java.util.Collection[Rule],
  @BeanProperty gateways: java.util.Collection[Gateway],
  @BeanProperty opnUuidsToIds: java.util.Map[String, OpnRuleId]
)
