package com.selleza.aliases

import scala.scalajs.js.annotation._
import upickle.default.{ReadWriter, macroRW}

import com.selleza.rules.Rule

object ConfigContextThin {
  implicit def rw: ReadWriter[ConfigContextThin] = macroRW
}

/**Holds the distro version and all the names in use */
case class ConfigContextThin(
  /**Version of the distro to target */
  val distroVersion: DistroVersion,
  /**Words from this set cannot be used for the alias name */
  override val restrictedAliasNames: Set[String],
  /**Map of used alias names and the description of their usage */
  val usedAliasNames: Map[AliasName, Set[String]],
  /**Names of aliases that are defined */
  override val definedAliasNames: Set[String] = Set.empty,
  override val referableInterfaceNames: Set[String] = Set.empty,
  override val definedScheduleNames: Set[String] = Set.empty,
  override val definedCategoryNames: Set[String] = Set.empty,
  override val definedGatewayNames: Set[String] = Set.empty

) extends ConfigContext[ConfigContextThin] {
  /**
   * The thin context ignores merged aliases and returns itself.
   */
  override def mergeAliases(aliases: Set[Alias]): ConfigContextThin = this

  override def mergeRules(rules: Vector[Rule]): ConfigContextThin = this

  /**Checks if new alias name is usable and performs the alias renaming operation here */
  @JSExport
  override def handleAliasRename(oldAliasName: AliasName, newAliasName: AliasName): ConfigContextThin = {
    // This check runs before the lookup, so a restricted new name is rejected with
    // IllegalArgumentException even when the old name has no recorded usages.
    require(!restrictedAliasNames.contains(newAliasName.value), s"New name ${newAliasName.value} is a restricted name.")

    // An unused old name leaves the context unchanged.
    if (!usedAliasNames.contains(oldAliasName)) this
    else {
      val desc = usedAliasNames(oldAliasName)
      // If the new name already has usages, they are replaced by the old name's set, not merged.
      val newUsedAliasNames = (usedAliasNames - oldAliasName) + ((newAliasName, desc))

      this.copy(usedAliasNames = newUsedAliasNames)
    }
  }

  @JSExport
  override def usedIn(aliasName: AliasName): Set[String] = usedAliasNames.get(aliasName) match {
    case None         => Set.empty
    case Some(usages) => usages
  }

  def createAliasCollection(aliases: Set[Alias]): AliasCollectionThinContext
    = AliasCollectionWithConfigContext(this, aliases)

  @JSExport
  override def exportThinContext: ConfigContextThin = this
}
