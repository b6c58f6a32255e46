/*
 * Holds an immutable set of aliases tied to a configuration context. Each change returns a new
 * instance that carries the same context, or an updated one after a rename. Before aliases are
 * accepted, they are checked against the distribution's supported types and address rules. Removal
 * is blocked while the config or another alias still references the alias. Synchronization first
 * applies any specific changes, then sorts device and master names into master-only, device-only
 * and both groups, and builds one ordered change list from the options; conflicts are gathered per
 * name into an AliasesSynchronizationException. The companion parses aliases from full XML with a
 * parser chosen by distribution and orders address aliases so a referenced alias comes before the
 * aliases referencing it.
 */
package com.selleza.aliases

import com.selleza.aliases.exceptions._

import scala.annotation.tailrec
import scala.collection.mutable
import scala.scalajs.js.annotation._

/**
 * The constructor is private, so instances come only from the companion's apply methods or from
 * the change methods below, each of which passes a context along.
 */
class AliasCollectionWithConfigContext[CC <: ConfigContext[CC]] private (private val config: ConfigContext[CC], aliases: Set[Alias])
  extends AliasCollection[AliasCollectionWithConfigContext[CC]](aliases) {
  // A null context fails here with IllegalArgumentException; the alias set itself is not checked
  // at construction.
  require(config != null)

  /**
   * This override, like the other pass-through overrides, only delegates to the parent so the
   * JavaScript export sees it with this subclass as the result type.
   */
  @JSExport
  override def applyChange(op: AliasChange): AliasCollectionWithConfigContext[CC] = super.applyChange(op)

  @JSExport
  override def getNamesForTypes: Map[AliasType, Set[AliasName]] = super.getNamesForTypes

  @JSExport
  override def applyChanges(list: AliasChangeList): AliasCollectionWithConfigContext[CC] = super.applyChanges(list.changes)

  @JSExport
  def asJsonString: String = {
    // Names are compared case-insensitively so the JSON order is independent of set iteration
    // order, e.g. "b", "A" is written as "A", "b".
    val list = aliases
      .toList.sortWith((x, y) => x.name.value.toLowerCase < y.name.value.toLowerCase)
    upickle.default.write[List[Alias]](list)
  }

  @JSExport
  def `export`(): AliasesWithContext = new AliasesWithContext(aliases, config.exportThinContext)

  /**
    * Returns only names of aliases that are of specified type.
    */
  @JSExport
  override def getNamesForType(at: AliasType): Set[AliasName] = super.getNamesForType(at)

  /**
    * Cached so that the distro version is not computed again for each alias type check.
    */
  lazy val distroVersion: DistroVersion = config.distroVersion

  /**
    * Add alias. It needs to have unique name out of all reserved names and aliases. Otherwise exception will be thrown
    */
  override protected def addAlias(a: Alias): AliasCollectionWithConfigContext[CC] = {
    // The distribution's type support is checked before the uniqueness check, so an unsupported
    // type is reported even when the name is also taken.
    ensureAliasTypeSupportedByDistro(a)
    verifyCanBeAdded(a)

    // The receiver is left unchanged; the addition exists only in the returned instance.
    new AliasCollectionWithConfigContext[CC](config, aliases + a)
  }

  private def ensureAliasTypeSupportedByDistro(a: Alias): Unit = {
    // The cached distroVersion decides which alias types this collection accepts.
    if (!distroVersion.supportedAliasTypes.contains(a.aliasType))
      throw new IncorrectAliasException(s"Distribution [${distroVersion}] does not support alias type [${a.aliasType}].")
  }

  /**
    * Remove alias. An exception is thrown if the alias is not found or is still referenced.
    *
    * Note: Aliases that are referenced in config.xml need to be removed from other places
    * before we can delete them.
    *
    * @param name alias name to be removed
    * @return collection without the alias
    */
  override protected def removeAlias(name: AliasName): AliasCollectionWithConfigContext[CC] = {
    // Config usage is checked before the alias is looked up, so a name used in the config but
    // missing from the collection reports the reference error, not "not found".
    val usedIn = config.usedIn(name.value)
    if (usedIn.nonEmpty)
      throw new IllegalArgumentException(s"Cannot delete, alias referenced by [${usedIn.mkString(", ")}]")

    val maybeAlias = aliases.find(e => e.name == name)
    if (maybeAlias.isDefined) {
      // Aliases whose addresses name this alias must be removed or changed first, otherwise the
      // removal fails.
      val refAliases = referencingAliases(maybeAlias.get)
      if (refAliases.nonEmpty)
        throw new IllegalArgumentException(s"Cannot remove the alias, because it's referenced by other aliases(s): [" +
          refAliases.map(a => a.name.value).mkString(", ") + "]")

      new AliasCollectionWithConfigContext[CC](config, aliases - maybeAlias.get)
    } else throw new IllegalArgumentException(s"This collection doesn't contain an alias with name [${name.value}].")
  }

  /**
    * Update the alias value (URL, or list of elements or description). Alias type cannot be modified with this method.
    * If the alias it not found, exception is thrown.
    *
    * @param a alias which is going to replace alias with the same name
    * @throws IncorrectAliasException if the new alias data is incorrect
    */
  override protected def updateAliasValue(a: Alias): AliasCollectionWithConfigContext[CC] = {
    // The lookup matches on type as well as name, so an update that changes the type reports the
    // alias as missing even though the name exists.
    aliases.find((existing: Alias) => existing.name == a.name && existing.aliasType == a.aliasType) match {
      case None => throw new IllegalArgumentException(s"This collection doesn't contain an alias with name [${a.name.value}].")
      case Some(oldAlias) =>
        // Validation runs while the old alias is still in the collection, so its name remains a
        // valid reference target for the new addresses.
        checkAddressesAndUrlsCorrect(a)
        // The old value is removed before the new one is added, so only one alias with this name
        // remains in the set.
        new AliasCollectionWithConfigContext[CC](config, aliases - oldAlias + a)
    }
  }

  /**
    * Update the alias name, and all aliases that used the old name
    *
    * @param oldName old alias name
    * @param newName new alias name
    */
  override protected def renameAlias(oldName: AliasName, newName: AliasName): AliasCollectionWithConfigContext[CC] =
    // The config and the aliases are renamed together, so config references and alias addresses
    // move to the new name in one new instance.
    new AliasCollectionWithConfigContext[CC](config.handleAliasRename(oldName, newName), getAliasesWithRenamedAlias(oldName, newName))

  /**
   * Names restricted by the config are added to the parent's reserved names and so count as taken.
   */
  override protected def reservedNames(): Set[String] = super.reservedNames() ++ config.restrictedAliasNames

  def getConfigWithMergedAliases: CC = {
    // Writes the current alias set into the configuration type handled by the context.
    config.mergeAliases(aliases)
  }

  /**
   * The legacy OPNsense rules cover only host, network, port and URL table aliases, plus the
   * non-empty address rule; MAC, IPv6 partial, group, ASN and description checks do not run here.
   */
  private def checkOpnSenseLegacyAliasesMoreStrictly(a: Alias): Unit = {
    a match {
      // Any alias that carries addresses must have at least one, before the type-specific checks
      // run.
      case a: AddressReferenceReplacer[_] =>
        if (a.addressCol.addresses.isEmpty) throw new IncorrectAliasException("Alias in OPNsense® must have at least one address defined.")
      case _ => ()
    }

    a match {
      case h: HostAlias =>
        val addresses = h.addressCol.addresses
        val allHostAndNetworkAliasNames = (getNamesForType(host) ++ getNamesForType(network)).map(_.value)
        val addressesWithoutReferencesToOtherAliases = addresses
          .filterNot(address => allHostAndNetworkAliasNames.contains(address.value))

        val incorrectAddresses = HostAddressChecker.addressesIncorrectLocallyStrictOpnSense(addressesWithoutReferencesToOtherAliases)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)

      case n: NetworkAlias =>
        val addresses = n.addressCol.addresses
        val allHostAndNetworkAliasNames = (getNamesForType(host) ++ getNamesForType(network)).map(_.value)
        val addressesWithoutReferencesToOtherAliases = addresses
          .filterNot(address => allHostAndNetworkAliasNames.contains(address.value))

        val incorrectAddresses = NetworkAddressChecker.addressesIncorrectLocallyStrictOpnSense(addressesWithoutReferencesToOtherAliases)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)

      case p: PortAlias =>
        val addresses = p.addressCol.addresses
        // A port alias may reference only other port aliases, so only port alias names are
        // excluded from the port check.
        val allPortAliasNames = getNamesForType(a.aliasType).map(_.value)
        val addressesWithoutReferencesToOtherAliases = addresses.filterNot(address => allPortAliasNames.contains(address.value))
        val incorrectAddresses = PortAddressChecker.addressesIncorrectLocallyStrictOpnSense(addressesWithoutReferencesToOtherAliases)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)

      case u: UrlTableAlias =>
        // A URL table alias needs a non-null, non-empty URL.
        if (u.url == null || u.url.value.isEmpty) throw new IncorrectAliasException("URL Table alias in OPNsense® must have the URL defined")

      case _ => ()
    }
  }

  /**
   * Newer OPNsense and SelleZaFirewall rules: the legacy checks plus MAC, partial IPv6, network
   * group, ASN and description checks.
   */
  private def checkOpnSenseAliasesMoreStrictly(a: Alias): Unit = {
    a match {
      case a: AddressReferenceReplacer[_] =>
        if (a.addressCol.addresses.isEmpty) throw new IncorrectAliasException("Alias in OPNsense® must have at least one address defined.")
      case _ => ()
    }

    a match {
      case h: HostAlias =>
        val addresses = h.addressCol.addresses
        val allHostAndNetworkAliasNames = (getNamesForType(host) ++ getNamesForType(network)).map(_.value)
        val addressesWithoutReferencesToOtherAliases = addresses
          .filterNot(address => allHostAndNetworkAliasNames.contains(address.value))

        val incorrectAddresses = HostAddressChecker.addressesIncorrectLocallyStrictOpnSense(addressesWithoutReferencesToOtherAliases)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)

      case n: NetworkAlias =>
        val addresses = n.addressCol.addresses
        val allHostAndNetworkAliasNames = (getNamesForType(host) ++ getNamesForType(network)).map(_.value)
        val addressesWithoutReferencesToOtherAliases = addresses
          .filterNot(address => allHostAndNetworkAliasNames.contains(address.value))

        val incorrectAddresses = NetworkAddressChecker.addressesIncorrectLocallyStrictOpnSense(addressesWithoutReferencesToOtherAliases)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)

      case p: PortAlias =>
        val addresses = p.addressCol.addresses
        val allPortAliasNames = getNamesForType(a.aliasType).map(_.value)
        val addressesWithoutReferencesToOtherAliases = addresses.filterNot(address => allPortAliasNames.contains(address.value))
        val incorrectAddresses = PortAddressChecker.addressesIncorrectLocallyStrictOpnSense(addressesWithoutReferencesToOtherAliases)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)

      case m: MacAlias =>
        val addresses = m.addressCol.addresses
        // MAC entries are checked as written, without excluding alias references.
        val incorrectAddresses = MacAddressChecker.addressesIncorrectLocally(addresses)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)

      case d: DynIPV6HostAlias =>
        val addresses = d.addressCol.addresses
        val incorrectAddresses = Ipv6PartialAddressChecker.addressesIncorrectLocally(addresses)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)

      case g: NetworkGroupAlias =>
        val addresses = g.addressCol.addresses

        // Groups may reference any alias type except port and external; remaining entries only
        // have to be non-empty, e.g. "web" (a host alias) is skipped while "ports1" (a port alias)
        // is checked as a plain entry.
        val disallowedReferenceTypes = List(port, external)
        val allowedReferencedAliases = getNamesForTypes.filterNot(x => disallowedReferenceTypes.contains(x._1))
          .values
          .flatten
        val addressesWithoutReferencesToOtherAliases = addresses
          .filterNot(address => allowedReferencedAliases.exists(aliasName => aliasName.value == address.value))

        val incorrectAddresses = EmptyAddressChecker.addressesIncorrectLocally(addressesWithoutReferencesToOtherAliases)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)

      case u: UrlTableAlias =>
        if (u.url == null || u.url.value.isEmpty) throw new IncorrectAliasException("URL Table alias in OPNsense® must have the URL defined")

      case as: AsnAlias =>
        val addresses = as.addressCol.addresses
        val incorrectAddresses = AsnAddressChecker.addressesIncorrectLocally(addresses)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)

      case _ => ()
    }

    // A null or empty description is accepted. Otherwise it must have 1 to 255 characters; because
    // '.' does not match a line break by default, any multi-line text also fails.
    if (a.description != null && a.description.nonEmpty) {
      if (!a.description.matches("^(.){1,255}$")){
        throw new IncorrectAliasException("Description is not correct, please use up to 255 characters.")
      }
    }
  }

  override protected def checkAddressesAndUrlsCorrect(a: Alias): Unit = {
    // The extra checks are chosen by distribution: pfSense adds none, and a distribution not
    // listed throws before the parent's checks run.
    this.distroVersion.distro match {
      case OPNsenseLegacy =>
        checkOpnSenseLegacyAliasesMoreStrictly(a)
      case OPNsense | SelleZaFirewall =>
        checkOpnSenseAliasesMoreStrictly(a)
      case `pfSense` =>
        ()
      case other =>
        throw new RuntimeException(s"Implementation for ${other} is missing.")
    }

    // The parent's own checks run only after the distribution-specific ones pass.
    super.checkAddressesAndUrlsCorrect(a)
  }

  @JSExport
  def synchronizeWith(master: AliasCollection[_], options: AliasCollectionSynchronizationOptions, specificChanges: AliasChangeList = AliasChangeList(List())):
  AliasCollectionWithConfigContext[CC] = {
    require(master != null, "Master collection cannot be null")
    require(options != null, "Synchronization options cannot be null")
    require(specificChanges != null, "Change list cannot be null")

    // Conflicts are keyed by alias name, so a later message for the same name replaces an earlier
    // one.
    val conflictingAliasesNames = new mutable.HashMap[String, String]()
    try {
      // Specific changes are applied first; a failing change surfaces as AliasChangeException and
      // is caught below.
      val middleManCollection = applyChanges(specificChanges)

      // Each side is sorted with compareAliases and then put in dependency order; a reference
      // cycle throws AliasCyclesDetectedException, which is caught below.
      val deviceNames = AliasCollectionWithConfigContext
        .sortAliasesForSynchronization(middleManCollection.aliases.toList.sortWith(AliasCollection.compareAliases))
        .map(a => a.name)
      val masterNames = AliasCollectionWithConfigContext
        .sortAliasesForSynchronization(master.getAll.toList.sortWith(AliasCollection.compareAliases))
        .map(a => a.name)

      // diff and intersect keep the left list's order, so master-only adds follow the master's
      // dependency order and names in both follow the device order.
      val namesPresentInMasterOnly = masterNames.diff(deviceNames)
      val namesPresentInDeviceOnly = deviceNames.diff(masterNames)
      val namesPresentInBoth = deviceNames.intersect(masterNames)

      var changes: List[AliasChange] = Nil
      options.presentInMaster match {
        case PresentInMaster.AddAlias =>
          changes = changes ++ namesPresentInMasterOnly.map(name => Add(master.get(name).get))
        case PresentInMaster.SkipAddAlias => ()
        case PresentInMaster.ErrorAddAlias =>
          namesPresentInMasterOnly.foreach { name =>
            conflictingAliasesNames.put(name.value, "The alias should exist in the device too.")
          }
      }

      options.presentInDevice match {
        // The order is reversed so referencing aliases are deleted before the aliases they name,
        // e.g. device-only [net1, grp1] with grp1 referencing net1 gives Delete(grp1),
        // Delete(net1).
        case PresentInDevice.DeleteAlias => changes = changes ++ namesPresentInDeviceOnly.reverse.map(name => Delete(name))
        case PresentInDevice.DeleteNotUsedAlias => changes = changes ++
          middleManCollection.notUsedAndNotReferencedNames(namesPresentInDeviceOnly.reverse).map(name => Delete(name))
        case PresentInDevice.SkipDeleteAlias => ()
        case PresentInDevice.ErrorDeleteAlias => namesPresentInDeviceOnly.foreach { name =>
          conflictingAliasesNames.put(name.value, "The alias should not exist in the device.")
        }
      }

      options.presentInBoth match {
        case PresentInBoth.ReplaceAlias => changes = changes ++ namesPresentInBoth.map(name => AddOrReplace(master.get(name).get))
        case PresentInBoth.MergeAlias => changes = changes ++ namesPresentInBoth.map(name => AddOrMerge(master.get(name).get))
        case PresentInBoth.SkipModifyAlias => ()
        case PresentInBoth.ErrorModifyAlias =>
          namesPresentInBoth.foreach { name =>
            conflictingAliasesNames.put(name.value, "The alias should not exist in both the device and the collection to synchronize.")
          }
      }

      // Error options are reported together before any change is applied.
      if (conflictingAliasesNames.nonEmpty) throw new AliasesSynchronizationException(conflictingAliasesNames.toMap)

      // Changes run in this order: master-only additions, device-only deletions, then
      // modifications of names in both.
      middleManCollection.applyChanges(changes)
    } catch {
      case changeException: AliasChangeException =>
        // The failing change's name and cause are added to the conflicts already collected.
        conflictingAliasesNames.put(changeException.failedChange.name.value, changeException.getCauseMessage)
        throw new AliasesSynchronizationException(conflictingAliasesNames.toMap)
      case cycledEx: AliasCyclesDetectedException =>
        // Every member of each reported cycle gets a message listing all members of that cycle.
        cycledEx.cycled.foreach { cycledAliases =>
          val allCycledNames = cycledAliases.map(a => a.name.value).mkString("[", ", ", "]")
          cycledAliases.foreach { a =>
            conflictingAliasesNames.put(a.name.value, s"Cycle detected between aliases $allCycledNames")
          }
        }
        throw new AliasesSynchronizationException(conflictingAliasesNames.toMap)
    }
  }

  /** Returns the names that are neither used in the config nor referenced, directly or through other aliases,
   * by address aliases that are used in the config.
   */
  private def notUsedAndNotReferencedNames(names: List[AliasName]): List[AliasName] = {
    // Moves names referenced by the used aliases out of the candidates until nothing new gets referenced
    @tailrec
    def removeUsedAddressAliases(potentiallyDependent: List[AliasName], used: Set[AddressReferenceReplacer[_]]):
    List[AliasName] = {
      // Only port, host and network aliases are expected among the used aliases; any other type
      // throws.
      val (portAliases, hostAndNetworkAliases) = used.partition {
        case _: PortAlias => true
        case _: HostAlias => false
        case _: NetworkAlias => false
        case x => throw new IllegalArgumentException(s"Not expecting ${x.name} here")
      }

      val portAddresses = portAliases.flatMap(a => a.addressCol.addresses.map(address => address.value))
      val hostAndNetworkAddresses = hostAndNetworkAliases.flatMap(a => a.addressCol.addresses.map(address => address.value))

      // A candidate counts as referenced when its name appears among the addresses of used aliases
      // of its kind: port names in port addresses, host and network names in host and network
      // addresses.
      val (alreadyReferenced, notReferencedYet) = potentiallyDependent.partition { name =>
        this.get(name).get match {
          case portAlias: PortAlias => portAddresses.contains(portAlias.name.value)
          case hostAlias: HostAlias => hostAndNetworkAddresses.contains(hostAlias.name.value)
          case networkAlias: NetworkAlias => hostAndNetworkAddresses.contains(networkAlias.name.value)
          case _ => throw new IllegalArgumentException(s"Should not contain ${name} at this stage")
        }
      }

      // When a round finds no new reference, the remaining candidates are free to delete.
      if (alreadyReferenced.isEmpty) notReferencedYet
      else {
        // Newly referenced candidates join the used set, so their own references are found in the
        // next round, e.g. used h1 references n1 and n1 references n2: round one removes n1, round
        // two removes n2.
        removeUsedAddressAliases(notReferencedYet, used ++ aliases
          .filter(a => alreadyReferenced.contains(a.name))
          .map(_.asInstanceOf[AddressReferenceReplacer[_]]))
      }
    }

    // "Used" means the name is a key of the thin context's usedAliasNames.
    val usedAliasNames = this.config.exportThinContext.usedAliasNames.keySet
    val notUsedNames = names.filterNot(usedAliasNames)
    // GeoIP aliases and aliases without addresses cannot reference others, so being unused is
    // enough for them.
    val (safe, possiblyDependentAddressAliases) = notUsedNames
      .partition { name =>
        this.get(name).get match {
          case _: GeoIpAlias => true
          case _: AddressReferenceReplacer[_] => false
          case _ => true
        }
      }

    // Used address aliases, excluding GeoIP, seed the reference search.
    val usedAddressAliases = aliases
      .filter(a => usedAliasNames.contains(a.name) && !a.isInstanceOf[GeoIpAlias] && a.isInstanceOf[AddressReferenceReplacer[_]])
      .map(_.asInstanceOf[AddressReferenceReplacer[_]])

    val result = removeUsedAddressAliases(possiblyDependentAddressAliases, usedAddressAliases)

    safe ++ result
  }
}

object AliasCollectionWithConfigContext {
  def apply(configContent: ConfigContextFullXml): AliasCollectionXmlContext = {

    // The parser is chosen by distribution; with no default case, a distribution not listed raises
    // a MatchError.
    val parsedAliases = configContent.distroVersion.distro match {
      case `pfSense` => AliasParser.parse(configContent.aliasesNode)
      case `OPNsenseLegacy` => AliasParser.parse(configContent.aliasesNode)
      case OPNsense | SelleZaFirewall => AliasParserNew.parse(configContent.aliasesNode)
    }
    new AliasCollectionWithConfigContext(configContent, parsedAliases)
  }

  def apply(configContext: ConfigContextThin, aliases: Set[Alias]): AliasCollectionThinContext =
    new AliasCollectionWithConfigContext(configContext, aliases)

  /**
   * Returns the aliases that cannot reference other aliases first, followed by the address aliases ordered so that
   * a referenced alias comes before the aliases referencing it.
   */
  def sortAliasesForSynchronization(source: List[Alias]): List[Alias] = {
    // The GeoIpAlias case must come before the AddressReferenceReplacer case, so GeoIP aliases
    // land in the group that needs no ordering.
    val (safe, possiblyDependent) =
      source.partition {
        case _: GeoIpAlias => true
        case _: AddressReferenceReplacer[_] => false
        case _ => true
      }

    // This cast holds because the partition placed only AddressReferenceReplacer instances in this
    // group.
    val aliasesWithAddresses = possiblyDependent.map(_.asInstanceOf[AddressReferenceReplacer[_]])

    safe ++ sortedAliasesWithAddresses(mutable.ListBuffer[AddressReferenceReplacer[_]](), aliasesWithAddresses)
  }

  /**
   * Repeatedly moves the aliases that reference none of the remaining aliases to the sorted buffer. Port aliases
   * are checked against port alias names, all other types against host and network alias names. If every remaining
   * alias references another one, a cycle is reported.
   */
  @tailrec
  private def sortedAliasesWithAddresses(alreadySorted: mutable.ListBuffer[AddressReferenceReplacer[_]], toSort: List[AddressReferenceReplacer[_]]):
  List[Alias] = {
    if (toSort.isEmpty) alreadySorted.toList
    else {
      // Names are taken only from aliases not yet sorted, so references to already sorted aliases
      // no longer block an alias.
      val (portAliases, hostAndNetworkAliases) = toSort.partition(x => x.aliasType == port)
      val portNames = portAliases.map(_.name.value)
      val hostAndNetworkNames = hostAndNetworkAliases.map(_.name.value)

      // MAC, partial IPv6, group and ASN aliases are matched against host and network names; any
      // other type throws.
      def addressMatches(address: Address, alias: AddressReferenceReplacer[_]): Boolean = {
          val aliasType = alias.aliasType
          if (aliasType == port) portNames.contains(address.value)
          else if (aliasType == host) hostAndNetworkNames.contains(address.value)
          else if (aliasType == network) hostAndNetworkNames.contains(address.value)
          else if (aliasType == mac) hostAndNetworkNames.contains(address.value)
          else if (aliasType == dynipv6host) hostAndNetworkNames.contains(address.value)
          else if (aliasType == networkgroup) hostAndNetworkNames.contains(address.value)
          else if (aliasType == asn) hostAndNetworkNames.contains(address.value)
          else throw new IllegalArgumentException(s"AliasType $aliasType not expected when sorting for synchronization.")
        }

      val (referencing, nonReferencing) =
        toSort.partition(alias => alias.addressCol.addresses.exists(address => addressMatches(address, alias)))

      // When no alias is free, all remaining aliases are reported as one cycle, including those
      // that merely depend on it, e.g. a→b, b→a, c→a reports [a, b, c].
      if (referencing.size == toSort.size) throw new AliasCyclesDetectedException(List(referencing))
      else {
        // Free aliases are appended before the next round, e.g. n1 and g1 referencing n1: round
        // one appends n1, round two appends g1.
        alreadySorted.appendAll(nonReferencing)
        sortedAliasesWithAddresses(alreadySorted, referencing)
      }
    }
  }

}
