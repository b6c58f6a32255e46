/*
 * Holds two fixed tables keyed by branch identifier, one of allowed ICMP type strings and one of
 * allowed protocol strings, and gives a lookup function for each. Both lookups match the branch
 * key exactly, so callers should pass one of the two branch constants. Any other string, including
 * a different capitalisation, returns an empty sequence rather than failing. The tables are
 * immutable vals built when the object is first used, so no call order matters, and each sequence
 * keeps the order in which it is written.
 */
package com.selleza.rules

/**
  * Branch-keyed vocabulary of values that are valid for the `protocol`
  * / `icmptype` fields of rules.
  *
  * The branch identifiers are "pfsense" and "opnsense".
  */
object RuleVocabularies {

  /**
   * Shared keys for both maps. Lookups compare strings case-sensitively, so referring to these
   * constants rather than retyping literals keeps callers matched to the map keys.
   */
  val BranchPfSense: String = "pfsense"
  val BranchOPNsense: String = "opnsense"

  // ---------------------------------------------------------------------------
  // icmp types
  // ---------------------------------------------------------------------------

  val icmpTypesByBranch: Map[String, Seq[String]] = Map(
    BranchPfSense -> Seq(
      "any",
      "althost",
      "dataconv",
      "echorep",
      "echoreq",
      "inforep",
      "inforeq",
      "ipv6-here",
      "ipv6-where",
      "maskrep",
      "maskreq",
      "mobredir",
      "mobregrep",
      "mobreqrep",
      "paramprob",
      "photuris",
      "redir",
      "routeradv",
      "routersol",
      "skip",
      "squench",
      "timerep",
      "timereq",
      "timex",
      "trace",
      "unreach",
    ),
    BranchOPNsense -> Seq(
      "",
      "echoreq",
      "echorep",
      "unreach",
      "squench",
      "redir",
      "althost",
      "routeradv",
      "routersol",
      "timex",
      "paramprob",
      "timereq",
      "timerep",
      "inforeq",
      "inforep",
      "maskreq",
      "maskrep",
    ),
  )

  /**
   * Falls back to an empty Seq for an unknown branch, so icmpTypes("pfSense") is empty because the
   * key is "pfsense". Callers cannot tell an unrecognised branch from a branch with no entries.
   */
  def icmpTypes(branch: String): Seq[String] = icmpTypesByBranch.getOrElse(branch, Seq.empty)

  // ---------------------------------------------------------------------------
  // protocols
  // ---------------------------------------------------------------------------

  val protocolsByBranch: Map[String, Seq[String]] = Map(
    BranchPfSense -> Seq(
      "any",
      "tcp",
      "udp",
      "tcp/udp",
      "icmp",
      "esp",
      "ah",
      "gre",
      "etherip",
      "ipv6",
      "igmp",
      "pim",
      "ospf",
      "sctp",
      "carp",
      "pfsync",
    ),
    BranchOPNsense -> Seq(
      "any",
      "tcp",
      "udp",
      "tcp/udp",
      "icmp",
      "esp",
      "ah",
      "gre",
      "igmp",
      "pim",
      "ospf",
      "ggp",
      "ipencap",
      "st2",
      "cbt",
      "egp",
      "igp",
      "bbn-rcc",
      "nvp",
      "pup",
      "argus",
      "emcon",
      "xnet",
      "chaos",
      "mux",
      "dcn",
      "hmp",
      "prm",
      "xns-idp",
      "trunk-1",
      "trunk-2",
      "leaf-1",
      "leaf-2",
      "rdp",
      "irtp",
      "iso-tp4",
      "netblt",
      "mfe-nsp",
      "merit-inp",
      "dccp",
      "3pc",
      "idpr",
      "xtp",
      "ddp",
      "idpr-cmtp",
      "tp++",
      "il",
      "ipv6",
      "sdrp",
      "idrp",
      "rsvp",
      "dsr",
      "bna",
      "i-nlsp",
      "swipe",
      "narp",
      "mobile",
      "tlsp",
      "skip",
      "ipv6-icmp",
      "cftp",
      "sat-expak",
      "kryptolan",
      "rvd",
      "ippc",
      "sat-mon",
      "visa",
      "ipcv",
      "cpnx",
      "cphb",
      "wsn",
      "pvp",
      "br-sat-mon",
      "sun-nd",
      "wb-mon",
      "wb-expak",
      "iso-ip",
      "vmtp",
      "secure-vmtp",
      "vines",
      "ttp",
      "nsfnet-igp",
      "dgp",
      "tcf",
      "eigrp",
      "sprite-rpc",
      "larp",
      "mtp",
      "ax.25",
      "ipip",
      "micp",
      "scc-sp",
      "etherip",
      "encap",
      "gmtp",
      "ifmp",
      "pnni",
      "aris",
      "scps",
      "qnx",
      "a/n",
      "ipcomp",
      "snp",
      "compaq-peer",
      "ipx-in-ip",
      "carp",
      "pgm",
      "l2tp",
      "ddx",
      "iatp",
      "stp",
      "srp",
      "uti",
      "smp",
      "sm",
      "ptp",
      "isis",
      "crtp",
      "crudp",
      "sps",
      "pipe",
      "sctp",
      "fc",
      "rsvp-e2e-ignore",
      "udplite",
      "mpls-in-ip",
      "manet",
      "hip",
      "shim6",
      "wesp",
      "rohc",
      "pfsync",
      "divert",
    ),
  )

  /**
   * Uses the same empty fallback as icmpTypes. The two branches differ here, so
   * protocols("opnsense") contains "ggp" while protocols("pfsense") does not, and both contain
   * "tcp/udp".
   */
  def protocols(branch: String): Seq[String] = protocolsByBranch.getOrElse(branch, Seq.empty)

}
