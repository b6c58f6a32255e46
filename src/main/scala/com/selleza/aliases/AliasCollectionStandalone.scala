/*
 * Holds a set of aliases and applies changes by building a new AliasCollectionStandalone from an
 * altered set rather than changing the current one. The public change and query methods delegate
 * to the AliasCollection base. The protected add, remove, update and rename methods each validate
 * and then wrap the resulting set. The companion builds instances from an aliases XML node via
 * AliasParser, from a ConfigContextFullXml's aliasesNode, from a ready set, or empty. @JSExportAll
 * makes the members callable from Scala.js JavaScript code.
 */
package com.selleza.aliases

import scala.scalajs.js.annotation._
import upickle.default.write

@JSExportAll
class AliasCollectionStandalone protected (
  aliases: Set[Alias]
) extends AliasCollection[AliasCollectionStandalone](aliases) {

  override def applyChange(op: AliasChange): AliasCollectionStandalone = super.applyChange(op)

  override def applyChanges(list: AliasChangeList): AliasCollectionStandalone = super.applyChanges(list.changes)

  override def getNamesForTypes: Map[AliasType, Set[AliasName]] = super.getNamesForTypes

  override def getNamesForType(at: AliasType): Set[AliasName]   = super.getNamesForType(at)

  def asJsonString: String = {
    // Sorting with AliasCollection.compareAliases gives the JSON a fixed order, since a Set has no
    // defined iteration order.
    val list = aliases.toList.sortWith(AliasCollection.compareAliases)
    write(list)
  }

  protected def addAlias(a: Alias): AliasCollectionStandalone = {
    verifyCanBeAdded(a)
    new AliasCollectionStandalone(aliases + a)
  }

  protected override def removeAlias(name: AliasName): AliasCollectionStandalone = {
    // Looks the alias up by name only, whatever its type; removal fails if it is absent or if
    // referencingAliases finds anything pointing at it.
    val maybeAlias = aliases.find(e => e.name == name)
    if (maybeAlias.isDefined) {
      val refs = referencingAliases(maybeAlias.get)
      if (refs.nonEmpty) {
        throw new IllegalArgumentException("Cannot remove the alias, because it is referenced by other one(s).")
      } else {
        new AliasCollectionStandalone(aliases - maybeAlias.get)
      }
    } else {
      throw new IllegalArgumentException(s"This collection does not contain an alias with name ${name.value}.")
    }
  }

  protected override def updateAliasValue(a: Alias): AliasCollectionStandalone = {
    // Both name and type must match, so an alias with the same name but another type is reported
    // as not found.
    val oldAlias = aliases.find(existing => existing.name == a.name && existing.aliasType == a.aliasType) match {
      case None           => throw new IllegalArgumentException(s"This collection does not contain an alias with name ${a.name.value}.")
      case Some(oldAlias) => oldAlias
    }
    checkAddressesAndUrlsCorrect(a)
    new AliasCollectionStandalone((aliases - oldAlias) + a)
  }

  protected override def renameAlias(oldName: AliasName, newName: AliasName): AliasCollectionStandalone = {
    val newAliases = getAliasesWithRenamedAlias(oldName, newName)
    new AliasCollectionStandalone(newAliases)
  }
}

object AliasCollectionStandalone {

  def apply(aliasesNode: scala.xml.Node): AliasCollectionStandalone =
    new AliasCollectionStandalone(AliasParser.parse(aliasesNode))

  def apply(configContextForAliases: ConfigContextFullXml): AliasCollectionStandalone =
    AliasCollectionStandalone(configContextForAliases.aliasesNode)

  def apply(aliases: Set[Alias]): AliasCollectionStandalone = new AliasCollectionStandalone(aliases)

  @JSExport
  def empty: AliasCollectionStandalone = new AliasCollectionStandalone(Set.empty)

}
