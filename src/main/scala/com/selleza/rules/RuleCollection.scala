package com.selleza.rules

import scala.annotation.tailrec
import scala.collection.immutable.Vector
import scala.xml.Node

import com.selleza.aliases.Distro
import com.selleza.rules.exceptions.RuleChangeException
import com.selleza.rules.xml.RuleXmlSerializer

object RuleCollection {

  /** Exports a collection of rules to xml. */
  def rulesXml(rules: Vector[Rule], distro: Distro): Node =

    <filter>
      {rules.toList.map(RuleXmlSerializer.toXml(_,distro))}
    </filter>

}

abstract class RuleCollection[ RC <: RuleCollection[RC] ](

    protected val rules: Vector[Rule]
){

    /** Retrieves a rule at the given index, throws if index isn't valid. */
    def get(index: Int) : Rule = rules(index)

    /** Retrieve all the rules. */
    def getAll : Vector[Rule] = rules

    /** Apply various modification operations to the rules, in the order they are presented. */
    def applyChanges(changeList: RuleChangeList) : RC = applyChanges(changeList.changes)

    /** Apply various modification operations to the rules, in the order they are presented. */
    @tailrec
    final def applyChanges(ops: Seq[RuleChange]) : RC = ops match {

        case op +: tail =>  //Pattern for a non-empty sequence, op is "head"

            applyChange(op).applyChanges(tail)

        case Seq() => this.asInstanceOf[RC] //Empty sequence

    }

    /** Apply a single operation to the rule collection.
     *  @throws RuleChangeException
     */
    def applyChange(op: RuleChange): RC = try {
        op match {
            case Add(rule, index) => 
                addRule(rule, index)
            case Modify(rule, index) => 
                modifyRule(rule, index)
            case Delete(index) => 
                deleteRule(index)
            case Reorder(index, newIndex) =>
                reorderRule(index, newIndex)
            case _ =>
                throw new RuleChangeException(op, new UnsupportedOperationException())
        }
    } catch {
      case ex: Exception => throw new RuleChangeException(op, ex)
    }

    /** Create a new instance with an alternate list of rules. */
    protected def withRules(rules: Vector[Rule]) : RC

    /** Insert the rule in the collection. */
    protected def addRule(rule: Rule, index: Int): RC = 
        withRules(rebuildIndices(rules.patch(index,Seq(rule),0)))

    /** Replace the existing rule at the given position with the new rule. Order isn't changed. */
    protected def modifyRule(rule: Rule, index: Int): RC = rules.lift(index) match {
        case None => 
            throw new IllegalArgumentException(s"This collection doesn't contain a rule at index [$index].")
        case Some(_) => 
            withRules(rebuildIndices(rules.updated(index,rule)))
    }

    /** Remove the rule at the given index.
     *  @throws IllegalArgumentException if the index is invalid.
     */
    protected def deleteRule(index: Int): RC = 
        if (index < 0 || index >= rules.length) {
            throw new IllegalArgumentException(
                s"Index $index out of bounds for rule collection of length ${rules.length}."
            )
        } else {
            withRules(rebuildIndices(rules.patch(index,Nil,1)))
        } 
        
    /** Move the rule at the given index to the new index, shifting the rules in between. */
    protected def reorderRule(index: Int, newIndex: Int): RC = {

        require(index >= 0 && index < rules.length, 
            s"Index ${index} out of bounds for rule collection of length ${rules.length}"
        )
        require(newIndex >= 0 && newIndex < rules.length, 
            s"New index ${newIndex} out of bounds for rule collection of length ${rules.length}"
        )

        if (index == newIndex) {
            this.asInstanceOf[RC]
        } else {
            withRules(rebuildIndices(
                reorder(
                    rules(newIndex), 
                    rules(index),
                    newIndex,
                    index
                )
            ))
        }

    }

    /** Update collection of rules with proper index (relative to config). */
    protected def rebuildIndices(rs: Vector[Rule]) = rs.zipWithIndex.map({ 
        case (rule, idx) => rule.setIndexInConfig(idx) 
    })

    /** First patch puts the rule at the new index back in place. Second patch removes the rule 
     *  at the old index. Final patch inserts the rule to reorder at the new index.  
     */
    private def reorder(ruleAtNewIndex: Rule, ruleToReorder: Rule, newIndex: Int, index: Int): Vector[Rule] = 
        rules.patch(newIndex, Seq(ruleAtNewIndex),1)
                .patch(index, Seq(),1)
                .patch(newIndex, Seq(ruleToReorder),0)

  
}
