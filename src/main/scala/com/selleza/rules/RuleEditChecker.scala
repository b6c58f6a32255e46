package com.selleza.rules

import com.selleza.aliases.ConfigContext

/**
 * Field-dependency-aware rule-diff checker.
 *
 * Strategy: map each error code to the rule fields it depends on.
 * When checkEdit runs, only errors whose input fields changed
 * between the two snapshots are reported. Codes without an entry
 * depend on every field of the rule, so they are reported whenever
 * anything changed.
 */
object RuleEditChecker {

  /** Map each error code (RuleChecker, SourceDestSpec and
   *  RuleContextChecker codes) to the input fields whose current
   *  value determines the check. Field names use the raw rule field
   *  name (`floating`, `interface`, …) so checkEdit can compare
   *  against the rule snapshots' diff.
   *
   *  Codes NOT listed here fall back to `AllFields`. */
  private val fieldsByCode: Map[String, Set[String]] = Map(
    // Port-protocol coupling: when user edits `protocol` OR
    // either port field, the port can become orphaned.
    RuleChecker.ErrPortWithoutProtocol -> Set("source", "destination", "protocol"),
    // ICMP-type coupling: error if icmptype is edited OR
    // protocol changes such that icmptype no longer applies.
    RuleChecker.ErrIcmpTypeWithoutIcmp -> Set("icmptype", "protocol"),
    // TCP-flag coupling: same shape as ICMP — depends on
    // protocol and on the flag fields.
    RuleChecker.ErrTcpFlagsWithoutTcp -> Set("tcpflagsset", "tcpflagsoutof", "protocol"),
    // Gateway+inet46 won't compose at all; depends on
    // gateway and ipprotocol simultaneously.
    RuleChecker.ErrGatewayWithInet46 -> Set("gateway", "ipprotocol"),
    // Gateway IP family conflicts with the rule's
    // explicit ipprotocol — re-fires whenever either changes.
    RuleChecker.ErrGatewayIpProtocolMismatch -> Set("gateway", "ipprotocol"),
    // Parse failures of the raw value.
    RuleChecker.ErrInvalidAction -> Set("type"),
    RuleChecker.ErrInvalidDirection -> Set("direction"),
    RuleChecker.ErrInvalidIpProtocol -> Set("ipprotocol"),

    // SourceDestSpec validation — depends on the source/destination
    // shapes (any + port, not + any, address + network simultaneously).
    SourceDestSpec.ErrAnyWithSpecific -> Set("source", "destination"),
    SourceDestSpec.ErrNotWithAny -> Set("source", "destination"),
    SourceDestSpec.ErrAddressAndNetwork -> Set("source", "destination"),
    SourceDestSpec.ErrInvalidPort -> Set("source", "destination"),

    // RuleContextChecker codes
    RuleContextChecker.ErrUnknownAlias -> Set("source", "destination"),
    RuleContextChecker.ErrUnknownInterface -> Set("interface"),
    RuleContextChecker.ErrMissingInterface -> Set("interface", "floating"),
    RuleContextChecker.ErrUnknownSchedule -> Set("sched"),
    RuleContextChecker.ErrUnknownCategory -> Set("category"),
    RuleContextChecker.ErrUnknownGateway -> Set("gateway"),
    RuleContextChecker.ErrIcmpTypeProtocolMismatch -> Set("protocol", "ipprotocol")
  )

  /** Every field name of [[Rule]]. Used as the conservative
   *  fallback for any code not listed in `fieldsByCode`. */
  private[rules] val AllFields: Set[String] = Rule().productElementNames.toSet

  /** Fields the given error code depends on; `AllFields` for
   *  codes without a tight field set. */
  private[rules] def dependencyFields(code: String): Set[String] =
    // Unlisted codes fall back to every field, so they pass the filter on any change at all, but
    // are still silenced when nothing changed.
    fieldsByCode.getOrElse(code, AllFields)

  /** Snapshot field values from a rule into a name → value map
   *  reachable from the productElementNames reflection. Used to
   *  compute the set of field names whose values differ between
   *  two rules. */
  private def fieldValues(rule: Rule): Map[String, Any] =
    // A null rule snapshots as an empty map, so compared with a real rule every one of that rule's
    // fields counts as changed.
    if (rule == null) Map.empty
    else rule.productElementNames.zip(rule.productIterator)
      .toMap

  /** Compute the set of field names whose values differ between
   *  two rules. */
  private[rules] def changedFields(before: Rule, after: Rule): Set[String] = {
    // Values are compared with `!=`, i.e. each field's `equals`. The key union only matters when
    // one side is null, since two rules share the same field names.
    val b = fieldValues(before)
    val a = fieldValues(after)
    (b.keySet ++ a.keySet).filter { k => b.get(k) != a.get(k) }
  }

  /** Run RuleChecker.check + RuleContextChecker.check on a rule
   *  and collect the distinct error codes. Used by both checkNew
   *  and checkEdit. */
  private def codesOf(rule: Rule, ctx: ConfigContext[_]): Seq[String] =
    (RuleChecker.check(rule) ++ RuleContextChecker.check(rule, ctx)).distinct

  /** Check a brand-new rule being submitted. Returns every error
   *  emitted by either checker. */
  def checkNew(rule: Rule, ctx: ConfigContext[_]): Seq[String] = codesOf(rule, ctx)

  /** Check an edit of `before` → `after`. Only returns errors
   *  whose code depends on a field that actually changed; errors
   *  on unchanged fields are silenced.
   *
   *  Caller pattern:
   *  ```
   *  RuleEditChecker.checkEdit(persistedRule, draft, ctx) match {
   *    case Nil => enableSave()
   *    case errors => showInlineErrors(errors)
   *  }
   *  ```
   *
   *  When `before` is null (new rule), behaves identically to
   *  checkNew. */
  def checkEdit(before: Rule, after: Rule, ctx: ConfigContext[_]): Seq[String] = {
    // A null `before` means there is nothing to diff, so every code is reported.
    if (before == null) return checkNew(after, ctx)
    val changed = changedFields(before, after)
    // Codes come only from `after`: errors the edit fixed simply disappear, and `codesOf` has
    // already removed duplicates.
    codesOf(after, ctx).filter { code =>
      // Identical snapshots give an empty `changed` set, so even `AllFields` codes are dropped and
      // an unchanged rule reports nothing.
      val deps = dependencyFields(code)
      // Fire if any of the code's input fields changed.
      deps.exists(changed.contains)
    }
  }
}
