/*
 * An immutable record of one rule's settings: mostly string and boolean fields, plus two
 * RuleModification values and two SourceDest values. Each field gets a JavaBean-style getter from
 * @BeanProperty. Because the fields are vals, no bean setters are generated. The two methods in
 * the body each return an adjusted copy and leave the receiver untouched.
 */
package com.selleza.services.dto

import scala.beans.BeanProperty

/**
 * Case-class equality compares all fields, including the nested objects, so two rules that differ
 * only in id or restricted are not equal.
 */
case class Rule (
      @BeanProperty id: String,
      @BeanProperty uuid: String,
      @BeanProperty restricted: Boolean,
      @BeanProperty updated: RuleModification,
      @BeanProperty created: RuleModification,
      @BeanProperty origin: String,
      @BeanProperty floating: Boolean,
      @BeanProperty `type`: String,
      @BeanProperty disabled: Boolean,
      @BeanProperty quick: String,
      @BeanProperty interface: String,
      @BeanProperty direction: String,
      @BeanProperty ipprotocol: String,
      @BeanProperty protocol: String,
      @BeanProperty source: SourceDest,
      @BeanProperty destination: SourceDest,
      @BeanProperty log: Boolean,
      @BeanProperty category: String,
      @BeanProperty descr: String,
      @BeanProperty nosync: Boolean,
      @BeanProperty sched: String,
      @BeanProperty gateway: String,
      @BeanProperty os: String,
      @BeanProperty dscp: String,
      @BeanProperty allowopts: Boolean,
      @BeanProperty disablereplyto: Boolean,
      @BeanProperty tag: String,
      @BeanProperty tagged: String,
      @BeanProperty nottagged: Boolean,
      @BeanProperty max: String,
      @BeanProperty maxsrcnodes: String,
      @BeanProperty maxsrcconn: String,
      @BeanProperty maxsrcstates: String,
      @BeanProperty maxsrcconnrate: String,
      @BeanProperty maxsrcconnrates: String,
      @BeanProperty statetimeout: String,
      @BeanProperty tcpflagsset: String,
      @BeanProperty tcpflagsoutof: String,
      @BeanProperty nopfsync: Boolean,
      @BeanProperty statetype: String,
      @BeanProperty vlanprio: String,
      @BeanProperty vlanprioset: String,
      @BeanProperty adaptivestart: String,
      @BeanProperty adaptiveend: String,
      @BeanProperty overload: String,
      @BeanProperty replyto: String,
      @BeanProperty setprio: String,
      @BeanProperty setpriolow: String,
      @BeanProperty prio: String,
      @BeanProperty tos: String,
      @BeanProperty ackqueue: String,
      @BeanProperty defaultqueue: String,
      @BeanProperty dnpipe: String,
      @BeanProperty pdnpipe: String
    ) {
  /**
   * Returns a copy with restricted forced to true. Calling it on a rule that is already restricted
   * yields an equal copy.
   */
  def restrictRule(): Rule = this.copy(restricted = true)
  /**
   * Despite the setter-style name, this mutates nothing. Callers must use the returned Rule, or
   * the new id is lost.
   */
  def setId(newId: String): Rule = this.copy(id = newId)
}
