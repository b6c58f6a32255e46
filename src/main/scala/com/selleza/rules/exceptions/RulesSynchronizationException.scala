package com.selleza.rules.exceptions

/**
 * Exception indicating that it was not possible to synchronize rules state with firewall
 * because of conflicting rules.
 */
class RulesSynchronizationException (val conflictingRules: Map[String,String]) extends
  RuntimeException(s"Rules synchronization failed due to conflicts: [${conflictingRules.map({case (k, v) => s"${k}: ${v}"}).mkString(", ")}]") {

}
