package com.selleza.rules.xml

import com.selleza.rules.{Rule, SourceDest, RuleModification}
import com.selleza.aliases.{Distro, pfSense, OPNsense, SelleZaFirewall}

import scala.xml.{Elem, Node}

object RuleXmlSerializer {
  
  def toXml(rule: Rule, distro: Distro): Node = {
    val sub = new scala.xml.NodeBuffer

    distro match {
      case `pfSense` =>
        addPfSenseNodes(rule, sub)
        <rule>
          {sub}
        </rule>

      case OPNsense | SelleZaFirewall =>
        addOpnsenseNodes(rule, sub)
        if (!isNullOrEmpty(rule.uuid)) {
          <rule uuid={rule.uuid}>
            {sub}
          </rule>
        }
        else
          <rule>
            {sub}
          </rule>
      case _ => throw new NotImplementedError()
    }
  }

  private def addOpnsenseNodes(rule: Rule, sub: scala.xml.NodeBuffer): Unit = {
    def addSourceDest(srcDest: SourceDest, tag: String): Unit = {
      val v = Option(srcDest) match {
        case None =>
           Seq(<any>1</any>)
        case _ =>
          val ops = optTag("network", srcDest.network) ++
          optTag("address", srcDest.address) ++
          (if (isNullOrEmpty(srcDest.network) && isNullOrEmpty(srcDest.address))
            Seq(<any>1</any>)
          else Nil) ++
          optTag("port", srcDest.port)
  
          ops ++ (if (srcDest.not != null && srcDest.not) Seq(<not>1</not>)
          else Seq.empty)
      }
      sub += scala.xml.Elem(null, tag, scala.xml.Null, scala.xml.TopScope, false, v: _*)
    }

    def addModification(mod: RuleModification, tag: String): Unit = {
      if (mod != null) {
        val buff = new scala.xml.NodeBuffer
        buff += xml.Text("\n          ")
        buff += <username>{mod.username}</username>
        buff += xml.Text("\n          ")
        buff += <time>{mod.time}</time>
        buff += xml.Text("\n          ")
        buff += <description>{mod.description}</description>
        buff += xml.Text("\n        ")     
        sub += scala.xml.Elem(null, tag, scala.xml.Null, scala.xml.TopScope, false, buff: _*)
      }
    }

    sub += <type>{rule.`type`}</type>
    addOpt("interface", rule.interface_, sub)
    addOpt("ipprotocol", rule.ipprotocol, sub)
    addOpt("tag", rule.tag, sub)
    addOpt("tagged", rule.tagged, sub)
    addOpt("max", rule.max, sub)
    addOpt("max-src-nodes", rule.maxsrcnodes, sub)
    addOpt("max-src-conn", rule.maxsrcconn, sub)
    addOpt("max-src-states", rule.maxsrcstates, sub)
    addOpt("statetimeout", rule.statetimeout, sub)
    addOpt("statetype", rule.statetype, sub)
    addOpt("os", rule.os, sub)
    addOpt("gateway", rule.gateway, sub)
    addOpt("sched", rule.sched, sub)
    addOpt("descr", rule.descr, sub)
    addOpt("direction", rule.direction, sub)
    addFlag("floating", rule.floating, sub, "yes")
    addOpt("state-policy", rule.statepolicy, sub)
    addOpt("max-src-conn-rate", rule.maxsrcconnrate, sub)
    addOpt("max-src-conn-rates", rule.maxsrcconnrates, sub)
    addOpt("adaptivestart", rule.adaptivestart, sub)
    addOpt("adaptiveend", rule.adaptiveend, sub)
    addOpt("overload", rule.overload, sub)
    addOpt("tcpflags2", rule.tcpflagsoutof, sub)
    addOpt("tcpflags1", rule.tcpflagsset, sub)
    addFlag("allowopts", rule.allowopts, sub, "1")
    addOpt("reply-to", rule.replyto, sub)
    addFlag("nopfsync", rule.nopfsync, sub, "1")
    addOpt("set-prio", rule.setprio, sub)
    addOpt("set-prio-low", rule.setpriolow, sub)
    addOpt("prio", rule.prio, sub)
    addOpt("tos", rule.tos, sub)
    addOpt("category", rule.category, sub)    
    addFlag("nosync", rule.nosync, sub, "1")
    addFlag("disabled", rule.disabled, sub, "1")
    addFlag("log", rule.log, sub, "1")
    addFlag("disablereplyto", rule.disablereplyto, sub, "1")
    addFlag("tcpflags_any", rule.tcpflagsany, sub, "1")
    if (rule.quick != null) {
      if (rule.quick)
        sub += <quick>1</quick>
      else
        sub += <quick>0</quick>
    }
    addOpt("protocol", rule.protocol, sub)
    addOpt("icmptype", rule.icmptype, sub)

    addSourceDest(rule.source, "source")
    addSourceDest(rule.destination, "destination")
    addModification(rule.updated, "updated")
    addModification(rule.created, "created")
  }

  private def addPfSenseNodes(rule: Rule, sub: scala.xml.NodeBuffer): Unit = {
    def addSourceDest(srcDest: SourceDest, tag: String): Unit = {
      val v = Option(srcDest) match {
        case None =>
          Seq(<any></any>)

        case _ =>
          (
            optTag("network", srcDest.network) ++
            optTag("address", srcDest.address) ++
            (if (isNullOrEmpty(srcDest.network) && isNullOrEmpty(srcDest.address))
              Seq(<any></any>)
            else Nil) ++
            (if (srcDest.not != null && srcDest.not) Seq(<not></not>)
              else Nil)
          ) ++ optTag("port", srcDest.port)
      }
      sub += scala.xml.Elem(null, tag, scala.xml.Null, scala.xml.TopScope, false, v: _*)
    }

    def addModification(mod: RuleModification, tag: String): Unit = {
      Option(mod) match {
        case Some(_) =>
          val buff = new scala.xml.NodeBuffer
          buff += xml.Text("\n          ")
          buff += <time>{mod.time}</time>
          buff += xml.Text("\n          ")
          buff += <username>{scala.xml.PCData(mod.username)}</username>
          buff += xml.Text("\n        ")     
          sub += scala.xml.Elem(null, tag, scala.xml.Null, scala.xml.TopScope, false, buff: _*)

        case None =>
      }
    }

    addOpt("tracker", rule.tracker, sub)
    addOpt("type", rule.`type`, sub)
    addOpt("interface", rule.interface_, sub)
    addOpt("ipprotocol", rule.ipprotocol, sub)
    addFlag("tcpflags_any", rule.tcpflagsany, sub)
    addOpt("tcpflags2", rule.tcpflagsoutof, sub)
    addOpt("tcpflags1", rule.tcpflagsset, sub)
    addOpt("tag", rule.tag, sub)
    addOpt("tagged", rule.tagged, sub)
    addFlag("allowopts", rule.allowopts, sub)
    addFlag("disablereplyto", rule.disablereplyto, sub)
    addFlag("nottagged", rule.nottagged, sub)
    addOpt("direction", rule.direction, sub)
    addFlag("floating", rule.floating, sub, "yes")
    addOpt("max", rule.max, sub)
    addOpt("max-src-nodes", rule.maxsrcnodes, sub)
    addOpt("max-src-conn", rule.maxsrcconn, sub)
    addOpt("max-src-states", rule.maxsrcstates, sub)
    addOpt("statetimeout", rule.statetimeout, sub, true)
    addOpt("statepolicy", rule.statepolicy, sub, true)
    addOpt("statetype", rule.statetype, sub, true)
    addOpt("os", rule.os, sub)
    addFlag("nopfsync", rule.nopfsync, sub)
    addFlag("nosync", rule.nosync, sub)
    addOpt("max-src-conn-rate", rule.maxsrcconnrate, sub)
    addOpt("max-src-conn-rates", rule.maxsrcconnrates, sub)
    addOpt("adaptivestart", rule.adaptivestart, sub)
    addOpt("adaptiveend", rule.adaptiveend, sub)
    addOpt("overload", rule.overload, sub)
    addOpt("reply-to", rule.replyto, sub)
    addOpt("set-prio", rule.setprio, sub)
    addOpt("set-prio-low", rule.setpriolow, sub)
    addOpt("prio", rule.prio, sub)
    addOpt("tos", rule.tos, sub)
    addOpt("category", rule.category, sub)    
    addFlag("quick", rule.quick, sub, "1")
    addOpt("protocol", rule.protocol, sub)
    addOpt("icmptype", rule.icmptype, sub)

    addSourceDest(rule.source, "source")
    addSourceDest(rule.destination, "destination")
    addFlag("disabled", rule.disabled, sub)
    addOpt("dscp", rule.dscp, sub)
    addFlag("log", rule.log, sub)
    addOpt("descr", rule.descr, sub, true)
    addOpt("gateway", rule.gateway, sub)
    addOpt("defaultqueue", rule.defaultqueue, sub)
    addOpt("ackqueue", rule.ackqueue, sub)
    addOpt("dnpipe", rule.dnpipe, sub)
    addOpt("pdnpipe", rule.pdnpipe, sub)
    addOpt("sched", rule.sched, sub)
    addOpt("vlanprio", rule.vlanprio, sub)
    addOpt("vlanprioset", rule.vlanprioset, sub)
    addModification(rule.updated, "updated")
    addModification(rule.created, "created")
  }

  private def addOpt(tag: String, value: Any, sub: scala.xml.NodeBuffer, pcdata: Boolean = false): Unit = {
    Option(value) match {
      case Some(v) =>
        val element =
          if (!isNullOrEmpty(v) && pcdata)
            <tag>{scala.xml.PCData(v.toString())}</tag>.copy(label = tag)
          else
            <tag>{v.toString()}</tag>.copy(label = tag)
        sub += element

      case _ =>
    }
  }

  private def addFlag(tag: String, enabled: Boolean, sub: scala.xml.NodeBuffer, value: String = ""): Unit = {
    if (enabled) {
      val safeValue = Option(value).getOrElse("")
      val element =
        if (safeValue.nonEmpty)
          <tag>{safeValue}</tag>.copy(label = tag)
        else
          <tag></tag>.copy(label = tag)

      sub += element
    }      
  }

  private def optTag(tag: String, value: Any): Seq[Elem] = {
    Option(value) match {
      case Some(_) if !isNullOrEmpty(value) =>
        Seq(<tag>{value.toString()}</tag>.copy(label = tag))

      case _ => Seq()
    }
  }

  private def isNullOrEmpty(s: Any): Boolean =
    s == null || s.toString.isEmpty
}
