/*
 * Turns XML rule elements into Rule values. The Node overload selects the rule children and hands
 * them to the NodeSeq overload. That overload numbers each rule by position when includeIndex is
 * set and builds it with parseRule. parseRule reads every field from the first child of that name
 * and uses null when the child is absent. Nested created/updated and source/destination elements
 * become RuleModification and SourceDest values. Exceptions are wrapped in ParsingException, so a
 * failure reached through the Node overload ends up wrapped twice.
 */
package com.selleza.rules

import com.selleza.aliases.exceptions.ParsingException

import scala.xml.{Node, NodeSeq}

object RuleParser {

  def parse(node: Node, includeIndex: Boolean): Vector[Rule] = {
    try {
      val ruleNodes = node \ "rule"
      parse(ruleNodes, includeIndex)
    } catch {
      case e: Exception => throw new ParsingException("Cannot parse rules", e)
    }
  }

  def parse(ruleNodes: NodeSeq, includeIndex: Boolean): Vector[Rule] = {
    try {
      // zipWithIndex counts from 0 over ruleNodes, so an index is a position among the given rule
      // elements only.
      ruleNodes.zipWithIndex.map{case (ruleNode, index) => {
        // Uses Integer rather than Int so that null can mean "no index". For example, the third
        // rule gets 2 when includeIndex is true and null otherwise.
        val indexInConfig: Integer = if (includeIndex) index else null
        parseRule(ruleNode, indexInConfig)
      }
      }.toVector
    } catch {
      case e: Exception => throw new ParsingException("Cannot parse rules", e)
    }
  }

  private def parseRule(implicit ruleNode: Node, index: Integer) = {
    val uuid = textOrNull(ruleNode, "@uuid")
    val tracker = textOrNull(ruleNode, "tracker")
    val label = textOrNull(ruleNode, "label")
    val created = modification(ruleNode, "created")
    val updated = modification(ruleNode, "updated")
    val origin = textOrNull(ruleNode, "origin")
    val floating = booleanOrNull(ruleNode, "floating")
    val `type` = textOrNull(ruleNode, "type")
    val disabled = booleanOrNull(ruleNode, "disabled")
    val quick = booleanOrNull(ruleNode, "quick")
    val interface = textOrNull(ruleNode, "interface")
    val direction = textOrNull(ruleNode, "direction")
    val ipprotocol = textOrNull(ruleNode, "ipprotocol")
    val protocol = textOrNull(ruleNode, "protocol")
    val icmptype = textOrNull(ruleNode, "icmptype")
    val source = sourceDest(ruleNode, "source")
    val destination = sourceDest(ruleNode, "destination")
    val log = booleanOrNull(ruleNode, "log")
    val category = textOrNull(ruleNode, "category")
    val descr = textOrNull(ruleNode, "descr")
    val nosync = booleanOrNull(ruleNode, "nosync")
    val sched = textOrNull(ruleNode, "sched")
    val gateway = textOrNull(ruleNode, "gateway")
    val os = textOrNull(ruleNode, "os")
    val dscp = textOrNull(ruleNode, "dscp")
    val allowopts = booleanOrNull(ruleNode, "allowopts")
    val disablereplyto = booleanOrNull(ruleNode, "disablereplyto")
    val tag = textOrNull(ruleNode, "tag")
    val tagged = textOrNull(ruleNode, "tagged")
    val nottagged = booleanOrNull(ruleNode, "nottagged")
    val max = textOrNull(ruleNode, "max")
    // Hyphenated XML names map to the concatenated lowercase Rule parameters used in the
    // constructor call below.
    val maxSrcNodes = textOrNull(ruleNode, "max-src-nodes")
    val maxSrcConn = textOrNull(ruleNode, "max-src-conn")
    val maxSrcStates = textOrNull(ruleNode, "max-src-states")
    val maxSrcConnRate = textOrNull(ruleNode, "max-src-conn-rate")
    val maxSrcConnRates = textOrNull(ruleNode, "max-src-conn-rates")
    val statetimeout = textOrNull(ruleNode, "statetimeout")
    // tcpflags1 and tcpflags2 become the Rule fields tcpflagsset and tcpflagsoutof.
    val tcpflags1 = textOrNull(ruleNode, "tcpflags1")
    val tcpflags2 = textOrNull(ruleNode, "tcpflags2")
    val tcpflagsAny = booleanOrNull(ruleNode, "tcpflags_any")
    val nopfsync = booleanOrNull(ruleNode, "nopfsync")
    val statetype = textOrNull(ruleNode, "statetype")
    // Takes no arguments here, because the implicit ruleNode in scope fills statepolicy's implicit
    // parameter.
    val statePolicy = statepolicy
    val vlanprio = textOrNull(ruleNode, "vlanprio")
    val vlanprioset = textOrNull(ruleNode, "vlanprioset")
    val adaptivestart = textOrNull(ruleNode, "adaptivestart")
    val adaptiveend = textOrNull(ruleNode, "adaptiveend")
    val overload = textOrNull(ruleNode, "overload")
    val replyTo = textOrNull(ruleNode, "reply-to")
    val setPrio = textOrNull(ruleNode, "set-prio")
    val setPrioLow = textOrNull(ruleNode, "set-prio-low")
    val prio = textOrNull(ruleNode, "prio")
    val tos = textOrNull(ruleNode, "tos")
    val ackqueue = textOrNull(ruleNode, "ackqueue")
    val defaultqueue = textOrNull(ruleNode, "defaultqueue")
    val dnpipe = textOrNull(ruleNode, "dnpipe")
    val pdnpipe = textOrNull(ruleNode, "pdnpipe")
    Rule(uuid, tracker, label, indexInConfig = index, created = created, updated = updated, origin = origin,
      floating = floating, `type` = `type`, disabled = disabled, quick = quick, interface = interface,
      direction = direction, ipprotocol = ipprotocol, protocol = protocol, icmptype = icmptype,
      source = source, destination = destination, log = log, category = category, descr = descr,
      nosync = nosync, sched = sched, gateway = gateway, os = os, dscp = dscp,
      allowopts = allowopts, disablereplyto = disablereplyto, tag = tag, tagged = tagged,
      nottagged = nottagged, max = max, maxsrcnodes = maxSrcNodes,
      maxsrcconn = maxSrcConn, maxsrcstates = maxSrcStates, maxsrcconnrate = maxSrcConnRate,
      maxsrcconnrates = maxSrcConnRates, statetimeout = statetimeout,
      tcpflagsset = tcpflags1, tcpflagsoutof = tcpflags2, tcpflagsany = tcpflagsAny, nopfsync = nopfsync,
      statetype = statetype, statepolicy = statePolicy,
      vlanprio = vlanprio, vlanprioset = vlanprioset, adaptivestart = adaptivestart,
      adaptiveend = adaptiveend, overload = overload, replyto = replyTo, setprio = setPrio,
      setpriolow = setPrioLow, prio = prio, tos = tos, ackqueue = ackqueue, defaultqueue = defaultqueue,
      dnpipe = dnpipe, pdnpipe = pdnpipe)
  }

  /**
   * Prefers the state-policy element and falls back to statepolicy only when the first is missing.
   * An empty state-policy element gives an empty string and still wins.
   */
  private def statepolicy(implicit ruleNode: Node) = {
    val statePolicy = textOrNull(ruleNode, "state-policy")
    if (statePolicy != null) statePolicy else textOrNull(ruleNode, "statepolicy")
  }

  /**
   * Reads only the first matching child. With no such child the result is null, not a
   * RuleModification with null fields.
   */
  private def modification(implicit ruleNode: Node, modType: String) = {
    (ruleNode \ modType).headOption.map ( node => RuleModification(
      username = textOrNull(node, "username"),
      time = textOrNull(node, "time"),
      description = textOrNull(node, "description")
    )).orNull
  }

  /**
   * any and not go through booleanOrNull, so an empty any element counts as true.
   */
  private def sourceDest(implicit ruleNode: Node, sdType: String) = {
    (ruleNode \ sdType).headOption.map(node => {
      SourceDest(
        any = booleanOrNull(node, "any"),
        network = textOrNull(node, "network"),
        address = textOrNull(node, "address"),
        port = textOrNull(node, "port"),
        not = booleanOrNull(node, "not")
      )
    }).orNull
  }

  /**
   * Returns the first matching child's text without trimming, or null when there is no such child.
   * An empty element gives an empty string, not null.
   */
  private def textOrNull(ruleNode: Node, name: String): String = (ruleNode \ name).headOption.map(_.text).orNull

  /**
   * Reads a flag element. An empty or whitespace-only element counts as true, so an empty disabled
   * element means disabled. "1" or "yes" gives true and "0" gives false. Any other text, such as
   * "true" or "no", gives null, the same as a missing element.
   */
  private def booleanOrNull(ruleNode: Node, name: String): java.lang.Boolean = (ruleNode \ name).headOption match {
    case None => null
    case Some(parsedNode) => {
      val text = parsedNode.text.trim
      if (text.isEmpty) true
      else if (text == "1" || text == "yes") true
      else if (text == "0") false
      else null
    }
  }

}
