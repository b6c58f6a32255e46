/*
 * Turns a stored Rules record's XML content into a summary: filter rules from RuleParser, gateway
 * entries, and user rule labels keyed by uuid, plus an MD5 hash of the raw content. A null record
 * or null content gives empty collections and a null hash.
 */
package com.selleza.services.dto

import com.selleza.rules.{Rule, RuleParser}
import com.selleza.storage.entities.Rules
import org.apache.commons.codec.digest.DigestUtils

import scala.beans.BeanProperty
import scala.xml.XML

import scala.jdk.CollectionConverters.*

object InternalRules {
  def apply(rawRules: Rules): InternalRules = {
    if (rawRules == null || rawRules.getContent == null) {
      // The hash is null here, which separates a missing record from parsed content, and List.of
      // and Map.of return immutable empty collections.
      new InternalRules(null, java.util.List.of(), java.util.List.of(), java.util.Map.of())
    } else {
      // Parser that does not resolve external entities or DTDs
      val parserFactory = javax.xml.parsers.SAXParserFactory.newInstance()
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val xml = XML.withSAXParser(parserFactory.newSAXParser()).loadString(rawRules.getContent)
      val rules = RuleParser.parse((xml \ "filter" \ "rule"), includeIndex = false).asJava
      val gateways = (xml \ "gateways" \ "gateway_item").map(gateway =>
        Gateway((gateway \ "name").text, (gateway \ "descr").text, (gateway \ "interface").text, (gateway \ "gateway").text, (gateway \ "ipprotocol").text)
      ).asJava
      val opnUuidsToLabels = (xml \ "userRules" \ "rule")
        .map(rule => OpnRuleLabel((rule \ "uuid").text, (rule \ "label").text, (rule \ "seq").text))
        .map(rule => rule.uuid -> rule).toMap.asJava
      // getBytes uses the platform default charset, so hashes of non-ASCII content can differ
      // between JVMs.
      new InternalRules(DigestUtils.md5Hex(rawRules.getContent.getBytes), rules, gateways, opnUuidsToLabels)
    }
  }
}

case class InternalRules(
  @BeanProperty contentMd5: String,
  @BeanProperty rules: java.util.Collection[Rule],
  @BeanProperty gateways: java.util.Collection[Gateway],
  @BeanProperty opnUuidsToLabels: java.util.Map[String, OpnRuleLabel]
)

case class OpnRuleLabel(@BeanProperty uuid: String, @BeanProperty label: String, @BeanProperty seq: String)
