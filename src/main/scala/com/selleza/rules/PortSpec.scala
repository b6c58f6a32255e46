package com.selleza.rules

/**
 * A port field. The `raw` string accepts:
 *   - a single port:           "22", "443"
 *   - a range:                 "8000-8010"
 *   - a service/alias name:    "ssh", "http"
 *   - any free string (alias, named service, etc.).
 *
 * We model it as a sealed ADT internally so the editor can validate input and so consumers can
 * reason about the structure. `render` gives back the canonical string.
 */
sealed trait PortSpec:
  def render: String

object PortSpec:
  val MinPort: Int = 1
  val MaxPort: Int = 65535
  private val RangeSep: Char = '-'

  case object Empty extends PortSpec:
    override val render: String = ""

  final case class Single(port: Int) extends PortSpec:
    override def render: String = port.toString

  final case class Range(from: Int, to: Int) extends PortSpec:
    override def render: String = s"$from$RangeSep$to"

  final case class Named(name: String) extends PortSpec:
    override def render: String = name

  private val DigitsRe: String = "\\d+"
  private val RangeRe: scala.util.matching.Regex = "(\\d+)-(\\d+)".r

  def parse(raw: String): PortSpec =
    // Null and blank input both map to Empty, which isValid accepts.
    if raw == null then Empty
    else
      val s = raw.trim
      if s.isEmpty then Empty
      else
        s match
          // The regex extractor matches the whole trimmed string, so "8000 - 8010" or "80-90x"
          // stays Named.
          case RangeRe(a, b) =>
            // Digit runs too large for an Int fall back to a name
            (a.toIntOption, b.toIntOption) match
              case (Some(x), Some(y)) => Range(x, y)
              case _                  => Named(s)
          case _ if s.matches(DigitsRe) => s.toIntOption.map(Single(_)).getOrElse(Named(s))
          case _                        => Named(s)

  def isValid(raw: String): Boolean =
    parse(raw) match
      case Empty             => true
      case Single(p)         => inBounds(p)
      // Reversed bounds still parse as a Range but fail here: "8010-8000" is rejected, while
      // "22-22" is accepted.
      case Range(a, b)       => inBounds(a) && inBounds(b) && a <= b
      // Named: be lenient — accept any non-empty string that is not numeric (numbers
      // are typically `Single`).
      case Named(n)          => n.nonEmpty && !looksNumeric(n)

  private def inBounds(p: Int): Boolean = p >= MinPort && p <= MaxPort

  /**
   * After parse, digit-only names come only from Int overflow, so "99999999999" or "1-99999999999"
   * end up invalid here.
   */
  private def looksNumeric(n: String): Boolean = n.matches(DigitsRe) || n.matches("\\d+-\\d+")
