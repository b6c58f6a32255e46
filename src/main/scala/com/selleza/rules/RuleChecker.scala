package com.selleza.rules

import scala.collection.mutable.ListBuffer

import RuleOps.RuleTypedView

/** Cross-cutting validation for a [[Rule]].
  *
  * Returns a list of validation error tokens (empty when the rule is valid).
  * Error tokens are stable string keys.
  */
object RuleChecker:

    val ErrPortWithoutProtocol       = "rule_portWithoutProtocol"
    val ErrIcmpTypeWithoutIcmp       = "rule_icmpTypeWithoutIcmp"
    val ErrTcpFlagsWithoutTcp        = "rule_tcpFlagsWithoutTcp"
    val ErrGatewayWithInet46         = "rule_gatewayWithInet46"
    val ErrGatewayIpProtocolMismatch = "rule_gatewayIpProtocolMismatch"
    val ErrInvalidAction             = "rule_invalidAction"
    val ErrInvalidDirection          = "rule_invalidDirection"
    val ErrInvalidIpProtocol         = "rule_invalidIpProtocol"

    val ProtocolsWithPorts = Set("tcp", "udp", "tcp/udp", "sctp")
    val IcmpProtocols      = Set("icmp", "ipv6-icmp")
    private val DefaultGateway     = "*"

    def check(rule: Rule): Seq[String] =
        // A null rule yields no errors, so isValid(null) is true.
        if rule == null then return Seq.empty
        val issues = ListBuffer.empty[String]

        // Typed enum sanity: non-empty fields must parse to a known value.
        if nonEmpty(rule.`type`)      && rule.actionTyped.isEmpty     then issues += ErrInvalidAction
        if nonEmpty(rule.direction)   && rule.directionTyped.isEmpty  then issues += ErrInvalidDirection
        if nonEmpty(rule.ipprotocol)  && rule.ipProtocolTyped.isEmpty then issues += ErrInvalidIpProtocol

        // SourceDestSpec internal consistency.
        issues ++= SourceDestSpec.validate(rule.source)
        issues ++= SourceDestSpec.validate(rule.destination)

        // Port specified but protocol cannot carry it.
        val hasPort = SourceDestSpec.portOf(rule.source) != PortSpec.Empty || SourceDestSpec.portOf(rule.destination) != PortSpec.Empty
        // Matching is exact and case-sensitive; a null protocol with any port counts as an error.
        if hasPort && !ProtocolsWithPorts.contains(rule.protocol) then
            issues += ErrPortWithoutProtocol

        // ICMP type set but protocol isn't ICMP.
        if nonEmpty(rule.icmptype) && !IcmpProtocols.contains(rule.protocol) then
            issues += ErrIcmpTypeWithoutIcmp

        // TCP flags set/out-of but protocol isn't TCP.
        if (nonEmpty(rule.tcpflagsset) || nonEmpty(rule.tcpflagsoutof)) && rule.protocol != "tcp" then
            issues += ErrTcpFlagsWithoutTcp

        // Gateway is meaningless for inet46.
        if nonEmpty(rule.gateway) && rule.ipProtocolTyped.contains(IpProtocol.Inet46) then
            issues += ErrGatewayWithInet46

        // Gateway address family must match the rule's ip protocol family.
        if nonEmpty(rule.gateway) && rule.gateway.trim != DefaultGateway then
            // The family is inferred only from a trailing "6": "GW6" is IPv6, "GW" is IPv4.
            val gatewayIsV6 = rule.gateway.trim.endsWith("6")
            // Inet46 or an unparsed protocol adds nothing here.
            rule.ipProtocolTyped match
                case Some(IpProtocol.Inet6) if !gatewayIsV6 => issues += ErrGatewayIpProtocolMismatch
                case Some(IpProtocol.Inet)  if  gatewayIsV6 => issues += ErrGatewayIpProtocolMismatch
                case _                                       => ()

        issues.toList

    def isValid(rule: Rule): Boolean = check(rule).isEmpty

    private def nonEmpty(s: String): Boolean = s != null && s.nonEmpty
