package com.selleza.rules

import com.selleza.aliases.{ConfigContext, pfSense}
import com.selleza.rules.RuleOps.*

import scala.collection.mutable

/**
 * Config-context-aware validation of a firewall [[Rule]].
 *
 * This object checks *cross-object references*: an alias named in a source, destination or
 * port, an interface the rule is attached to, a schedule, a category, a gateway. Those are
 * resolved against the target [[ConfigContext]].
 *
 * Error codes are message *keys* with no spaces and a neutral `rule_` prefix. All variants are
 * collected; duplicates are removed so a mistake repeated across source/destination is reported
 * once. A reference check runs only when the matching namespace has entries on the context:
 * there's no point checking schedule references against an empty schedule set.
 */
object RuleContextChecker {

  /** A source/destination address, network or named port that is not a defined alias. */
  val ErrUnknownAlias = "rule_unknownAlias"

  /** The rule is attached to an interface that is not referable in the context. */
  val ErrUnknownInterface = "rule_unknownInterface"

  /** A non-floating rule has no interface at all. */
  val ErrMissingInterface = "rule_missingInterface"

  /** The rule's schedule is not a defined schedule. */
  val ErrUnknownSchedule = "rule_unknownSchedule"

  /** The rule references a category that is not a defined category. */
  val ErrUnknownCategory = "rule_unknownCategory"

  /** The rule's gateway is neither a defined gateway nor the `*` default-gateway keyword. */
  val ErrUnknownGateway = "rule_unknownGateway"

  /** The protocol belongs to the opposite address family (IPv4 icmp vs ipv6-icmp). */
  val ErrIcmpTypeProtocolMismatch = "rule_icmpTypeProtocolMismatch"

  /** The `*` keyword meaning “the default gateway”. */
  val DefaultGatewayKeyword = "*"

  /**
   * Network keywords that resolve like aliases during validation but are *not*
   * user-defined aliases — they are always valid. Taken from [[RuleNetworkKeywords]].
   */
  val BuiltinNetworkKeywords: Set[String] = RuleNetworkKeywords.all

  /** The keyword that matches any interface. */
  val AnyInterfaceKeyword = "any"

  /**
   * Returns the distinct context-related issues for `rule` against `ctx`.
   *
   * A null `rule` or `ctx` yields "no issues".
   */
  def check(rule: Rule, ctx: ConfigContext[?]): Seq[String] =
    if (rule != null && ctx != null) {
    val issues = mutable.ListBuffer.empty[String]

    // The ICMP-family check does not depend on any namespace of the context, so it always runs.
    checkIcmpFamily(rule, ctx, issues)

    if (ctx.definedAliasNames.nonEmpty) {
      checkSourceDest(rule.source, ctx, issues)
      checkSourceDest(rule.destination, ctx, issues)
    }
    // With no referable interfaces on the context this check is skipped entirely, so even a
    // missing interface on a non-floating rule goes unreported.
    if (ctx.referableInterfaceNames.nonEmpty) checkInterface(rule.interface, isFloating(rule), ctx, issues)
    if (ctx.definedScheduleNames.nonEmpty) checkSchedule(rule.sched, ctx, issues)
    if (ctx.definedCategoryNames.nonEmpty) checkCategory(rule.category, ctx, issues)
    if (ctx.definedGatewayNames.nonEmpty) checkGateway(rule.gateway, ctx, issues)

    // Source and destination can each add the unknown-alias code more than once. `distinct` keeps
    // the first of each, in check order.
    issues.distinct.toList
  } else Nil

  /** True when the rule has no context-related issues. */
  def isValid(rule: Rule, ctx: ConfigContext[?]): Boolean = check(rule, ctx).isEmpty

  /**
   * Flags address/network tokens and a named port that are not defined aliases.
   */
  private def checkSourceDest(sd: SourceDest, ctx: ConfigContext[?], issues: mutable.ListBuffer[String]): Unit =
    if (sd != null) {
      // A word-like token that is not a number, a built-in network keyword or an interface token
      // must resolve to a defined alias.
      List(sd.address, sd.network).foreach { token =>
        if (isAliasReference(token, ctx) && !ctx.definedAliasNames.contains(token))
          issues += ErrUnknownAlias
      }
      // A named port is a reference to an alias; validate it like the address/network tokens.
      SourceDestSpec.portOf(sd) match {
        // A named port must be a defined alias itself; unlike address tokens, it gets no exemption
        // for built-in keywords or interface names.
        case PortSpec.Named(name) if !ctx.definedAliasNames.contains(name) => issues += ErrUnknownAlias
        case _ => ()
      }
    }

  /** True when `token` should be checked as an alias reference (and may be reported unknown). */
  private def isAliasReference(token: String, ctx: ConfigContext[?]): Boolean =
    token != null &&
      token.matches("\\w+") && // only word-like tokens can be alias names
      !token.matches("\\d+") && // bare numbers are port-ish, not aliases
      !BuiltinNetworkKeywords.contains(token) &&
      !isInterfaceToken(token, ctx)

  /** True for a referable interface name, or such a name followed by `ip`. */
  private def isInterfaceToken(token: String, ctx: ConfigContext[?]): Boolean = {
    val ifs = ctx.referableInterfaceNames
    // An `ip` suffix names the interface's own address: with `lan` referable, `lanip` counts as an
    // interface token and is never treated as an alias, even when no alias `lanip` exists.
    ifs.contains(token) || (token.endsWith("ip") && ifs.contains(token.dropRight(2)))
  }

  /**
   * Flags a bound interface that is neither referable in the context nor the `any` keyword.
   * A floating rule may legitimately have no interface, so an empty interface is only an
   * issue when the rule is NOT floating. A rule may carry several comma-separated interfaces.
   */
  private def checkInterface(interface: String, floating: Boolean, ctx: ConfigContext[?], issues: mutable.ListBuffer[String]): Unit = {
    // For example, `"lan, ,wan"` yields `lan` and `wan`; null, empty or `" , "` yields nothing and
    // counts as no interface.
    val parts = Option(interface).map(_.split(",").map(_.trim).filter(_.nonEmpty).toSeq).getOrElse(Seq.empty)
    if (parts.isEmpty) {
      if (!floating) issues += ErrMissingInterface
    } else if (parts.exists(p => p != AnyInterfaceKeyword && !ctx.referableInterfaceNames.contains(p)))
      issues += ErrUnknownInterface
  }

  /** Whether the rule is a floating rule; an unset flag counts as not floating. */
  private def isFloating(rule: Rule): Boolean =
    rule.floating != null && rule.floating.booleanValue

  /** The vocabulary branch to use for the ICMP-family check, derived from the context's distro. */
  private def vocabularyBranch(ctx: ConfigContext[?]): String =
    ctx.distroVersion.distro match {
      case `pfSense` => RuleVocabularies.BranchPfSense
      // Any distro other than pfSense, including an unrecognised one, uses the OPNsense
      // vocabulary.
      case _ => RuleVocabularies.BranchOPNsense
    }

  /**
   * Flags a rule whose protocol and typed ip-protocol belong to opposite address families:
   * an IPv4 `icmp` carrying an IPv6 family, or an `ipv6-icmp` carrying an IPv4 family. Matching
   * or unset families are fine.
   *
   * The `icmp` with IPv6 family case is only flagged where the branch's protocol vocabulary
   * lists `ipv6-icmp` as a distinct protocol.
   */
  private def checkIcmpFamily(rule: Rule, ctx: ConfigContext[?], issues: mutable.ListBuffer[String]): Unit = {
    val icmpv6IsDistinctProtocol = RuleVocabularies.protocols(vocabularyBranch(ctx)).contains("ipv6-icmp")
    rule.protocol match {
      // This case depends on the distro's vocabulary, while `ipv6-icmp` carrying IPv4 is flagged
      // on every branch.
      case "icmp" if icmpv6IsDistinctProtocol && rule.ipProtocolTyped.contains(IpProtocol.Inet6) =>
        issues += ErrIcmpTypeProtocolMismatch
      case "ipv6-icmp" if rule.ipProtocolTyped.contains(IpProtocol.Inet) =>
        issues += ErrIcmpTypeProtocolMismatch
      case _ => ()
    }
  }

  private def checkSchedule(sched: String, ctx: ConfigContext[?], issues: mutable.ListBuffer[String]): Unit = {
    val name = Option(sched).map(_.trim).filter(_.nonEmpty)
    // Whitespace-only counts as unset; a set name is compared after trimming.
    if (name.exists(n => !ctx.definedScheduleNames.contains(n))) issues += ErrUnknownSchedule
  }

  private def checkCategory(category: String, ctx: ConfigContext[?], issues: mutable.ListBuffer[String]): Unit =
    // Each comma-separated category must be defined; blank parts are dropped.
    Option(category).map(_.trim).filter(_.nonEmpty).map(_.split(",").map(_.trim).filter(_.nonEmpty).toSeq).foreach { parts =>
      if (parts.exists(p => !ctx.definedCategoryNames.contains(p))) issues += ErrUnknownCategory
    }

  private def checkGateway(gateway: String, ctx: ConfigContext[?], issues: mutable.ListBuffer[String]): Unit = {
    val name = Option(gateway).map(_.trim).filter(_.nonEmpty)
    val ok = name.exists(n => n == DefaultGatewayKeyword || ctx.definedGatewayNames.contains(n))
    // An unset or blank gateway is not an issue. `*` passes even when no gateway of that name is
    // defined.
    if (name.isDefined && !ok) issues += ErrUnknownGateway
  }
}
