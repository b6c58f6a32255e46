package com.selleza.rules

/** Typed views over [[Rule]]'s wire-form fields. The wire fields stay
 * `String`; these extensions surface the typed forms for consumers
 * that prefer pattern-matching over matching on bare strings. */
object RuleOps {

  /**
   * A value class over a private field, so the wrapper adds no public member and most calls avoid
   * allocation.
   */
  implicit class RuleTypedView(private val rule: Rule) extends AnyVal {

    /** Typed `type` / action. `None` for malformed wire values. */
    def actionTyped: Option[RuleAction] = RuleAction.parse(rule.`type`)

    /** Typed `direction`. `None` for malformed wire values. */
    def directionTyped: Option[RuleDirection] = RuleDirection.parse(rule.direction)

    /** Typed `ipprotocol`. `None` for malformed wire values. */
    def ipProtocolTyped: Option[IpProtocol] = IpProtocol.parse(rule.ipprotocol)
  }
}
