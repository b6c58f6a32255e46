/*
 * Checks alias entries locally, with one checker object per kind of entry: ports, networks, MAC
 * addresses, ASNs, hosts, country codes and partial IPv6 addresses. Each checker's
 * addressesIncorrectLocally keeps only the rejected entries, in input order, and
 * allAddressesCorrectLocally is true when that list is empty. The port, network and host checkers
 * also offer a strict variant that rejects empty values; the strict network variant also rejects
 * host names. Network checks reuse HostAddressChecker's IP-literal and host-name tests.
 */
package com.selleza.aliases

import com.selleza.aliases.HostAddressChecker.{isPfSenseDomain, isSingleIpAddress}
import com.selleza.rules.PortSpec

import scala.collection.immutable.Seq
import scala.util.control.Exception._

sealed trait AddressChecker {
  /**
   * An empty sequence yields true, since nothing can be rejected.
   */
  def allAddressesCorrectLocally(addresses: Seq[Address]): Boolean = {
    addressesIncorrectLocally(addresses).isEmpty
  }

  def addressesIncorrectLocally(addresses: Seq[Address]): Seq[Address]
}

object PortAddressChecker extends AddressChecker {

  override def addressesIncorrectLocally(addresses: Seq[Address]): Seq[Address] =
    addresses.filterNot(portAddressCorrect)

  def addressesIncorrectLocallyStrictOpnSense(addresses: Seq[Address]): Seq[Address] =
    addresses.filterNot(portAddressCorrectStrictOpnSense)

  def portAddressCorrect(address: Address): Boolean = {
    (address.value != null) && (address.value.isEmpty || isPort(address.value) || isPortRange(address.value))
  }

  def portAddressCorrectStrictOpnSense(address: Address): Boolean = {
    (address.value != null) && (isPort(address.value) || isPortRange(address.value))
  }

  def isPort(addressValue: String): Boolean = {
    // A numeric value must lie within PortSpec.MinPort to MaxPort. Any text that does not parse as
    // an Int passes only if it appears in IanaDefs.serviceNames.
    allCatch opt addressValue.toInt match {
      case Some(port) => port >= PortSpec.MinPort && port <= PortSpec.MaxPort
      case None => IanaDefs.serviceNames.contains(addressValue)
    }
  }
  def isPortRange(value: String): Boolean = {
    // "80:90" splits into two parts, and each part must pass isPort. "1:2:3" has three parts and
    // fails. "80:" also fails, because Java's split drops trailing empty strings and leaves one
    // part.
    val split = value.split(":")
    (split.size == 2) && isPort(split(0)) && isPort(split(1))
  }
}

object NetworkAddressChecker extends AddressChecker {

  /**
   * The groups hold IPv4-shaped text, IPv6-shaped text and the prefix length after the slash. The
   * character classes only shape the match, and isSubnet checks the address itself with
   * isSingleIpAddress.
   */
  val subnetRegex = """(?i)^(?:([0-9.]{7,15})|([0-9a-f:]{2,39}))\/(\d{1,3})$""".r

  override def addressesIncorrectLocally(addresses: Seq[Address]): Seq[Address] =
    addresses.filterNot(networkAddressCorrect)

  def addressesIncorrectLocallyStrictOpnSense(addresses: Seq[Address]): Seq[Address] =
    addresses.filterNot(networkAddressCorrectStrictOpnSense)

  def networkAddressCorrect(address: Address): Boolean = {
    (address.value != null) && (address.value.isEmpty || isSingleIpAddress(address.value) || isSubnet(
      address.value
    ) || isIpRange(address.value) || isPfSenseDomain(address.value))
  }

  def networkAddressCorrectStrictOpnSense(address: Address): Boolean = {
    (address.value != null) && (isSingleIpAddress(address.value) || isSubnet(address.value) || isIpRange(address.value))
  }

  private def isSubnet(value: String): Boolean = {
    value match {
      case subnetRegex(ipv4, ipv6, bits) =>
        val bitCount = allCatch opt bits.toInt getOrElse -1
        (bitCount >= 0 && ipv4 != null && isSingleIpAddress(ipv4) && bitCount <= 32) ||
        (ipv6 != null && isSingleIpAddress(ipv6) && bitCount <= 128)
      case _ => false
    }
  }

  private def isIpRange(str: String): Boolean = {
    val parts = str.split("-")
    parts.length == 2 && isSingleIpAddress(parts(0)) && isSingleIpAddress(parts(1))
  }
}

object EmptyAddressChecker extends AddressChecker {

  // any given address is incorrect here
  override def addressesIncorrectLocally(addresses: Seq[Address]): Seq[Address] =
    // A null or empty input gives an empty result. Any non-empty input is returned whole, so every
    // entry counts as incorrect.
    Option(addresses).filterNot(_.isEmpty).getOrElse(Seq.empty)
}

object MacAddressChecker extends AddressChecker {

  val macRegex = "^[0-9A-Fa-f]{2}(?:[:][0-9A-Fa-f]{2}){1,5}$".r

  def macAddressCorrect(macCandidate: Address): Boolean =
    // A null candidate, null value or blank value fails. Otherwise the anchored regex needs two to
    // six colon-separated hex pairs, so "aa:bb" passes and "aabb" fails.
    Option(macCandidate).exists(mc => Option(mc.value).exists(_.trim.nonEmpty) && macRegex.findFirstIn(mc.value).isDefined)

  override def addressesIncorrectLocally(macAddresses: Seq[Address]): Seq[Address] =
    macAddresses.filterNot(macAddressCorrect)
}

object AsnAddressChecker extends AddressChecker {

  def asnAddressCorrect(asnCandidate: Address): Boolean =
    // The value must parse as a Long from 1 to 4294967295, the unsigned 32-bit range. "0",
    // non-numeric text and a null value fail, because allCatch turns the thrown exception into
    // None.
    allCatch.opt(asnCandidate.value.toLong) match {
      case Some(asn) if asn < 1 || asn > 4294967295L => false
      case Some(asn) => true
      case _ => false
    }

  override def addressesIncorrectLocally(asnAddresses: Seq[Address]): Seq[Address] =
    asnAddresses.filterNot(asnAddressCorrect)
}

object HostAddressChecker extends AddressChecker {

  /** Host names as pfSense accepts them: dot-separated labels of letters, digits, "_" and inner "-". */
  private val domainRegex = """(?i)^(?:(?:[a-z0-9_]|[a-z0-9_][a-z0-9_-]*[a-z0-9_])\.)*(?:[a-z0-9_]|[a-z0-9_][a-z0-9_-]*[a-z0-9_])\.?$""".r

  override def addressesIncorrectLocally(addresses: Seq[Address]): Seq[Address] =
    addresses.filterNot(hostAddressCorrect)

  def addressesIncorrectLocallyStrictOpnSense(addresses: Seq[Address]): Seq[Address] =
    // Rejects null and empty values in addition to everything hostAddressCorrect rejects.
    addresses.filterNot(a => a.value != null && a.value.nonEmpty && hostAddressCorrect(a))

  /** An IP address, an IP range ("a-b") or a host name; empty is allowed. */
  def hostAddressCorrect(address: Address): Boolean =
    (address.value != null) && (address.value.isEmpty || isSingleIpAddress(address.value) ||
      isIpRange(address.value) || isPfSenseDomain(address.value))

  /** An IPv4 or IPv6 address literal; nothing is looked up. */
  def isSingleIpAddress(value: String): Boolean =
    value != null && com.google.common.net.InetAddresses.isInetAddress(value)

  def isPfSenseDomain(value: String): Boolean =
    // The 255-character cap is checked before the regex runs.
    value != null && value.length <= 255 && domainRegex.matches(value)

  private def isIpRange(value: String): Boolean = {
    val parts = value.split("-")
    parts.length == 2 && isSingleIpAddress(parts(0)) && isSingleIpAddress(parts(1))
  }
}

object GeoipAddressChecker extends AddressChecker {

  /** GeoIP aliases list countries by their two-letter ISO 3166 codes, e.g. "NL". */
  override def addressesIncorrectLocally(addresses: Seq[Address]): Seq[Address] =
    addresses.filterNot(a => a.value != null && a.value.matches("^[A-Za-z]{2}$"))
}

object Ipv6PartialAddressChecker extends AddressChecker {

  /** Dynamic IPv6 hosts hold only the interface-identifier part of an address, e.g. "::1:2:3:4". */
  override def addressesIncorrectLocally(addresses: Seq[Address]): Seq[Address] =
    // The value must start with "::" and also parse as a full IPv6 literal. "::1:2:3:4" passes,
    // while "1::2" fails the prefix test.
    addresses.filterNot(a => a.value != null && a.value.startsWith("::") && HostAddressChecker.isSingleIpAddress(a.value))
}
