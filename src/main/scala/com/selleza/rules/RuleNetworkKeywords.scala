package com.selleza.rules

/** Per-platform special-network keywords offered by the rule UI's
 * Source / Destination network dropdown. PfSense and OpnSense each
 * ship a different built-in keyword set; "any" is universal; FreeBSD
 * `pptp` / `pppoe` etc. only appear on PfSense. */
object RuleNetworkKeywords {

  /** Keywords PfSense exposes in the network picker. */
  val pfSenseNetworkKeywords: Seq[String] = Seq("pptp", "pppoe", "l2tp")

  /** Keywords OpnSense exposes in the network picker. */
  val opnSenseNetworkKeywords: Seq[String] = Seq("(self)", "lo0")

  /** Universal keywords — same on both platforms. */
  val universalNetworkKeywords: Seq[String] = Seq("any")

  /** All keywords the UI knows about, regardless of platform. */
  val all: Set[String] =
    (pfSenseNetworkKeywords ++ opnSenseNetworkKeywords ++ universalNetworkKeywords).toSet
}
