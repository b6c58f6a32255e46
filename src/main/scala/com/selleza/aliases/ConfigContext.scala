package com.selleza.aliases

import com.selleza.rules.Rule

/**
 * What the alias and rule collections need to know of the config they belong to: the distribution, the names
 * that are taken or defined, and where alias names are used. Changes return a new context of the same kind.
 */
trait ConfigContext[CC <: ConfigContext[CC]] {

  def distroVersion: DistroVersion

  /** Names an alias cannot take (interfaces and their groups). */
  def restrictedAliasNames: Set[String]

  def definedAliasNames: Set[String]

  def referableInterfaceNames: Set[String]

  def definedScheduleNames: Set[String]

  def definedCategoryNames: Set[String]

  def definedGatewayNames: Set[String]

  /** Descriptions of the places (outside the aliases) that refer to the alias; empty when unused. */
  def usedIn(aliasName: AliasName): Set[String]

  /** The context with references to oldAliasName turned into newAliasName. */
  def handleAliasRename(oldAliasName: AliasName, newAliasName: AliasName): CC

  /** The context with its aliases replaced by the given ones. */
  def mergeAliases(aliases: Set[Alias]): CC

  /** The context with its firewall rules replaced by the given ones. */
  def mergeRules(rules: Vector[Rule]): CC

  def exportThinContext: ConfigContextThin
}
