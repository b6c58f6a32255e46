/*
 * Holds an immutable list of rules tied to a distro, and is exported to JavaScript. Any change
 * produces a new instance, because withRules rebuilds the collection with the same distro. newRule
 * picks the identifier scheme from the distro. asJsonString serializes the rules with upickle.
 */
package com.selleza.rules

import com.selleza.aliases._
import upickle.default.write

import scala.scalajs.js.annotation._

@JSExportAll
class RuleCollectionStandalone protected(val distro: Distro, rules: Vector[Rule]) extends RuleCollection[RuleCollectionStandalone](rules) {

  def newRule(): Rule = {
    distro match {
      case `pfSense` =>
        // Collects the trackers already present in the collection, with null trackers dropped
        // through Option, and gives them to newTracker as a set.
        Rule(tracker = RuleId.newTracker(rules.flatMap(r => Option(r.tracker)).toSet))
      case _ =>
        Rule(uuid = RuleId.newUuid())
    }
  }

  override protected def withRules(rules: Vector[Rule]): RuleCollectionStandalone = new RuleCollectionStandalone(distro, rules)

  override def get(index: Int): Rule = super.get(index)

  override def applyChanges(changeList: RuleChangeList): RuleCollectionStandalone = super.applyChanges(changeList)

  def asJsonString: String = write(rules)

}

object RuleCollectionStandalone {
  def apply(distro: Distro, rules: Vector[Rule]) = new RuleCollectionStandalone(distro, rules)
  def apply(distro: Distro) = new RuleCollectionStandalone(distro, Vector.empty)
  @JSExport
  def empty(distro: Distro) = new RuleCollectionStandalone(distro, Vector.empty)
}
