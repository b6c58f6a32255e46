/*
 * Checks a SourceDest for conflicting or malformed fields and returns each problem as an error key
 * string, so isValid is true only when no key is produced.
 */
package com.selleza.rules

/**
 * Helpers for validating SourceDest objects from the rule model.
 */
object SourceDestSpec {

  val ErrAnyWithSpecific = "rule_sourceDest_anyWithSpecific"
  val ErrNotWithAny = "rule_sourceDest_notWithAny" 
  val ErrAddressAndNetwork = "rule_sourceDest_addressAndNetwork"
  val ErrInvalidPort = "rule_sourceDest_invalidPort"

  def portOf (sd: SourceDest): PortSpec = {
    // A null SourceDest gives PortSpec.Empty instead of being parsed.
    if (sd != null) return PortSpec.parse(sd.port)
    PortSpec.Empty
  }

  def validate (sd: SourceDest): Seq[String] = {
    if (sd == null) return Nil
    import scala.collection.mutable.ListBuffer
    val issues = new ListBuffer[String]
    val hasAddress = nonEmpty(sd.address)
    val hasNetwork = nonEmpty(sd.network)
    val isAny = sd.any != null && sd.any
    val isNot = sd.not != null && sd.not
    if (isAny && (hasAddress || hasNetwork)) issues += ErrAnyWithSpecific
    if (isNot && isAny) issues += ErrNotWithAny
    if (hasAddress && hasNetwork) issues += ErrAddressAndNetwork
    // A null or empty port is never checked, so it cannot raise ErrInvalidPort.
    if (nonEmpty(sd.port) && !PortSpec.isValid(sd.port)) issues += ErrInvalidPort
    issues.toList
  }

  def isValid (sd: SourceDest): Boolean = validate(sd).isEmpty

  private def nonEmpty (s: String): Boolean = s != null && s.nonEmpty
}
