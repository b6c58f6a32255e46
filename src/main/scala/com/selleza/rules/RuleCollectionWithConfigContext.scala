package com.selleza.rules

import com.selleza.aliases.ConfigContext
import com.selleza.aliases.ConfigContextFullXml
import com.selleza.aliases.ConfigContextThin
import com.selleza.aliases.pfSense
import com.selleza.rules.exceptions.RulesSynchronizationException

import scala.scalajs.js.annotation.JSExport

class RuleCollectionWithConfigContext[CC <: ConfigContext[CC]] private(private val config: ConfigContext[CC], rules: Vector[Rule])
  extends RuleCollection[RuleCollectionWithConfigContext[CC]](rules) {

    @JSExport
    override def applyChange(change: RuleChange) = super.applyChange(change)

    @JSExport
    override def applyChanges(changeList: RuleChangeList) = super.applyChanges(changeList)

    @JSExport
    def `export`(): RulesWithContext = RulesWithContext(rules = rules, context = config.exportThinContext)

    @JSExport
    override def get(index: Int) = super.get(index)

    @JSExport
    def newRule(): Rule = {
        if(pfSense == this.config.distroVersion.distro) {
            // Existing trackers are passed so the new one can avoid them. Null trackers are
            // dropped by Option.
            Rule(tracker = RuleId.newTracker(rules.flatMap { r => Option(r.tracker) }.toSet))
        }else {
            Rule(uuid = RuleId.newUuid())
        }
    }

    override protected def withRules(rules: Vector[Rule]) = new RuleCollectionWithConfigContext(config, rules)

    def getConfigWithMergedRules: CC = config.mergeRules(rules)

    /**
     * On pfSense rules are keyed by tracker, otherwise by uuid. A null or empty value yields no
     * id.
     */
    private def ruleId(rule: Rule): Option[String] = {
        if(pfSense == config.distroVersion.distro) {
            Option(rule.tracker).filter(_.nonEmpty)
        } else {
            Option(rule.uuid).filter(_.nonEmpty)
        }
    }

    /** Interfaces whose device-only rules are candidates for deletion
      * on this synchronization (those of the incoming master segment). */
    private def targetInterfaces(masterRules: Vector[Rule]): Set[String] =
        masterRules.flatMap(rule => Option(rule.interface_).filter(_.nonEmpty)).toSet

    /** A rule belongs to the device-only scope when it is not floating and its
      * interface is one of the targeted interfaces. */
    private def inDeviceOnlyScope(rule: Rule, scope: Set[String]): Boolean =
        (rule.floating == null || !rule.floating) &&
            Option(rule.interface_).exists(scope.contains)

    /** Static checks on every rule of the collection, keyed by rule id (rule@index when absent). */
    def check: Map[String, Seq[String]] =
        rules.zipWithIndex.flatMap { case (rule, index) =>
            val codes = RuleChecker.check(rule) ++ RuleContextChecker.check(rule, this.config)
            if(codes.nonEmpty) {
                // Rules without an id are keyed by their position, so the keys stay distinct.
                val id = ruleId(rule).getOrElse(s"rule@$index")
                Some(id -> codes)
            } else None
        }.toMap

    /** Checks only the rules that were touched, by comparing them to their state in base (before the change).
      * Newly created rules are checked as new; edited rules are checked against their previous state. */
    def checkChanges(base: RuleCollectionWithConfigContext[CC], touched: Set[Rule]): Map[String, Seq[String]] = {
        // Rules without a stable id cannot be reliably paired between before/after; skip them here
        // (they are still covered by the full check()).
        val beforeById: Map[String, Rule] = base.getAll.flatMap(r => ruleId(r).map(_ -> r)).toMap
        val afterById: Map[String, Rule] = rules.flatMap(r => ruleId(r).map(_ -> r)).toMap
        // Touched rules missing from this collection, such as deleted ones, produce no entry.
        touched.flatMap(rule => ruleId(rule)).flatMap { id =>
            afterById.get(id).flatMap { after =>
                val codes: Seq[String] = beforeById.get(id) match {
                    case Some(before) => RuleEditChecker.checkEdit(before, after, this.config)
                    case None => RuleEditChecker.checkNew(after, this.config)
                }
                if(codes.nonEmpty) Some(id -> codes) else None
            }
        }.toMap
    }

    def synchronizeWith(master: RuleCollectionStandalone, options: RuleCollectionSynchronizationOptions): RuleCollectionWithConfigContext[CC] = {
        val deviceRules = rules
        val masterRules = master.getAll

        val masterIds: Set[String] = masterRules.flatMap(rule => ruleId(rule)).toSet
        // If the device repeats an id, toMap keeps the last rule for it. This only affects which
        // ids exist, not which rules are rewritten.
        val deviceById: Map[String, Rule] = deviceRules.flatMap { r => ruleId(r).map(_ -> r) }.toMap

        var conflicts: Map[String, String] = Map.empty

        val interfaceScope = targetInterfaces(masterRules)

        // Rules without an id pass forall, so the master's id-less rules always count as
        // master-only and get added or reported like any new rule.
        val masterOnlyRules = masterRules.filter(r => ruleId(r).forall(id => !deviceById.contains(id)))
        val inBothMasterRules = masterRules.filter(r => ruleId(r).exists(id => deviceById.contains(id)))
        // Device-only rules are only considered within the scope of the synchronized
        // interfaces (floating rules are excluded).
        val deviceOnlyRules = deviceRules.filter(r => ruleId(r).exists(id => !masterIds.contains(id)) && inDeviceOnlyScope(r, interfaceScope))

        // Gather conflicts
        if(options.presentInCollectionOnly == PresentInCollectionOnly.ErrorRule) {
            masterOnlyRules.foreach{ r => conflicts += ruleId(r).getOrElse(Option(r.descr).getOrElse("unknown")) -> "Rule is in collection but not on device" }
        }

        if(options.presentInBoth == PresentInBoth.ErrorRule) {
            // The get always holds: inBothMasterRules only keeps rules whose id was found in
            // deviceById.
            inBothMasterRules.foreach{ r => conflicts += ruleId(r).get -> "Rule exists in both collection and device" }
        }

        if(options.presentInDeviceOnly == PresentInDeviceOnly.ErrorRule) {
            deviceOnlyRules.foreach{ r => conflicts += ruleId(r).getOrElse(s"rule@${r.indexInConfig}") -> "Rule is on device but not in collection" }
        }

        // Conflicts are gathered before anything is rewritten, so one ErrorRule hit rejects the
        // whole sync and leaves this collection unchanged. Entries sharing a key overwrite each
        // other, so the exception reports only one message per id.
        if(conflicts.nonEmpty) {
            throw new RulesSynchronizationException(conflicts)
        }

        // Apply synchronization: rewrite the existing device rules (device-only rules
        // outside the scope are kept), then insert the master-only rules according
        // to the requested placement.
        val newRules = {
            val deviceSegment: Vector[Rule] = deviceRules.flatMap { rule =>
                ruleId(rule) match {
                    // Device rules without an id cannot be matched to the master, so they are
                    // always kept as they are.
                    case None => Some(rule)
                    case Some(id) =>
                        if(masterIds.contains(id)) {
                            if(options.presentInBoth == PresentInBoth.ReplaceRule) {
                                // Always finds a rule because masterIds holds this id. If the
                                // master repeats an id, its first rule wins.
                                masterRules.find(mr => ruleId(mr).contains(id))
                            } else Some(rule)
                        } else {
                            if(options.presentInDeviceOnly == PresentInDeviceOnly.DeleteRule && inDeviceOnlyScope(rule, interfaceScope)) {
                                None
                            } else Some(rule)
                        }
                }
            }

            val masterOnlyToAdd: Vector[Rule] = if(options.presentInCollectionOnly == PresentInCollectionOnly.AddRule) {
                masterOnlyRules
            } else Vector.empty

            options.placement match {
                case RulePlacement.Append => deviceSegment ++ masterOnlyToAdd
                case RulePlacement.Prepend => masterOnlyToAdd ++ deviceSegment
                case RulePlacement.AfterRule(anchor) =>
                    // The anchor is searched after replacement and deletion, so a deleted anchor
                    // falls back to appending.
                    val i = deviceSegment.indexWhere(r => ruleId(r).contains(anchor))
                    if(i < 0) deviceSegment ++ masterOnlyToAdd
                    else deviceSegment.patch(i + 1, masterOnlyToAdd, 0)
                case RulePlacement.BeforeRule(anchor) =>
                    val i = deviceSegment.indexWhere(r => ruleId(r).contains(anchor))
                    // If the anchor is missing, rules are prepended, mirroring AfterRule's fallback
                    // to appending.
                    if(i < 0) masterOnlyToAdd ++ deviceSegment
                    else deviceSegment.patch(i, masterOnlyToAdd, 0)
            }
        }

        // Positions change after insertion and deletion, so indices are rebuilt before the new
        // collection is built.
        new RuleCollectionWithConfigContext(config, rebuildIndices(newRules))
    }
}


object RuleCollectionWithConfigContext {
    def apply(configContent: ConfigContextFullXml): RuleCollectionXmlContext = {
        val rules: Vector[Rule] = RuleParser.parse(configContent.rulesNode, true)
        new RuleCollectionWithConfigContext(configContent, rules)
    }

    def apply(configContext: ConfigContextThin, rules: Vector[Rule]): RuleCollectionThinContext = {
        new RuleCollectionWithConfigContext(configContext, rules)
    }
}
