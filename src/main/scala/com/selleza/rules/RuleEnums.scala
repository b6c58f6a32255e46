/*
 * Defines string-backed enumerations for rule action, direction and IP protocol. A value's
 * identity is its toString text: RuleEnum compares and hashes by it, and each companion parses
 * text by searching its all list and supplies a uPickle ReadWriter that stores values as that
 * text.
 */
package com.selleza.rules

import upickle.default.{ReadWriter, readwriter}

import com.selleza.aliases.exceptions.ParsingException

abstract class RuleEnum {
  /**
   * Equality ignores the concrete class; only the strings are compared.
   */
  override def equals(obj: Any): Boolean = obj match {
    case re: RuleEnum => re.toString == this.toString
    case _            => false
  }
  override def hashCode(): Int = this.toString.hashCode
}

abstract class RuleEnumCompanion[T <: RuleEnum] {
  def all: Seq[T]
  protected def label: String

  /**
   * Null gives None; RuleAction.parse("block") gives Some(Block), but "Block" gives None because
   * matching is exact.
   */
  def parse(s: String): Option[T] = Option(s).flatMap(v => all.find(_.toString == v))
  def fromString(s: String): T = parse(s).getOrElse(throw new ParsingException(s"Unsupported $label value: [$s]"))

  /**
   * Reads through fromString, so an unknown string makes deserialization fail.
   */
  implicit def rw: ReadWriter[T] = readwriter[String].bimap[T](_.toString(), fromString(_))
}

sealed abstract class RuleAction extends RuleEnum
object RuleAction extends RuleEnumCompanion[RuleAction] {
  case object Pass extends RuleAction { override def toString() = "pass" }
  case object Block extends RuleAction { override def toString() = "block" }
  case object Reject extends RuleAction { override def toString() = "reject" }

  /**
   * A case object left out of all can never be parsed.
   */
  override val all: Seq[RuleAction] = Seq(Pass, Block, Reject)
  override protected val label = "RuleAction"
}

sealed abstract class RuleDirection extends RuleEnum
object RuleDirection extends RuleEnumCompanion[RuleDirection] {
  case object In extends RuleDirection { override def toString() = "in" }
  case object Out extends RuleDirection { override def toString() = "out" }
  case object Any extends RuleDirection { override def toString() = "any" }

  override val all: Seq[RuleDirection] = Seq(In, Out, Any)
  override protected val label = "RuleDirection"
}

sealed abstract class IpProtocol extends RuleEnum
object IpProtocol extends RuleEnumCompanion[IpProtocol] {
  case object Inet extends IpProtocol { override def toString() = "inet" }
  case object Inet6 extends IpProtocol { override def toString() = "inet6" }
  case object Inet46 extends IpProtocol { override def toString() = "inet46" }

  override val all: Seq[IpProtocol] = Seq(Inet, Inet6, Inet46)
  override protected val label = "IpProtocol"
}
