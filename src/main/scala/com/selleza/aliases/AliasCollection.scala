package com.selleza.aliases
import com.selleza.aliases.exceptions.{AliasChangeException, IncorrectAliasException, ParsingException}
import com.selleza.aliases.xml.AliasXmlSerializer

import scala.annotation.varargs
import scala.xml.Node

object AliasCollection {
  def aliasesXml(aliases: Set[Alias], distro: Distro): Node = {
    val list = aliases.toList.sortWith(AliasCollection.compareAliases).map(AliasXmlSerializer.toXml(_, distro))
    <aliases>
      {list}
    </aliases>
  }

  def compareAliases(a: Alias, b: Alias): Boolean =
    AliasCollection.compareAliasNames(a.name, b.name)

  def compareAliasNames(a: AliasName, b: AliasName): Boolean = a.value.toLowerCase < b.value.toLowerCase

}

/** Collection of firewall aliases.
  * Performs syntactic and semantic verification of aliases when needed before performing changes to the collection.
  * Changes to the collection create a new instance, they don't change the existing one.
  *
  * @param aliases Current firewall aliases
  * @tparam AC Concrete AliasCollection this builder returns when the changes are performed.
  */
abstract class AliasCollection[AC <: AliasCollection[AC]] protected (protected val aliases: Set[Alias]) {

  /** Returns alias with given name.
   *
   * @param name name of the alias to find.
   * @return Some(alias) if found, None otherwise
   */
  def get(name: AliasName): Option[Alias] =
    aliases.find( a => a.name == name)

  /** Returns all aliases in this collection */
  def getAll: Set[Alias] = aliases

  /** Atomically changes the collection
   * according to the given change operation.
   *
   * @param op operation to perform
   * @return New AliasCollection instance if the change has been applied.
   */
  def applyChange(op: AliasChange): AC = {
    try {
      op match {
        case Add(alias) => addAlias(alias)
        case Delete(name) => removeAlias(name)
        case Modify(alias, name) => modifyAlias(alias, name)
        case AddIfNotPresent(alias) => addIfNotPresent(alias)
        case DeleteIfPresent(name) => removeAliasIfPresent(name)
        case ModifyIfPresent(alias, name) => modifyIfPresent(alias, name)
        case AddOrReplace(alias) => addOrReplace(alias)
        case AddOrMerge(alias) => addOrMerge(alias)
        case _ => throw new AliasChangeException(op, new UnsupportedOperationException())
      }
    } catch {
      case e: Exception => throw new AliasChangeException(op, e)
    }
  }

  /**
    * Replaces existing alias.
    *
    * @param a alias to replace with
    * @param name name of the alias to replace
    * @return AliasCollection instance with changed alias
    */
  protected def modifyAlias(a: Alias, name: AliasName): AC = renameBeforeUpdateIfNeeded(name, a).updateAliasValue(a)

  private def renameBeforeUpdateIfNeeded(name: AliasName, a: Alias): AC = {
    if (name != a.name) {
      renameAlias(name, a.name)
    } else {
      this.asInstanceOf[AC]
    }
  }

  /** Applies changes to collection.
    * Changes are processed sequentially in the left to right order.
    */
  def applyChanges(list: AliasChangeList): AC =
    applyChanges(list.changes)

  @varargs
  def applyChs(ops: AliasChange*): AC =
    applyChanges(ops)

  /** Applies changes to collection.
    * Changes are processed sequentially in the left to right order.
    */
  @annotation.tailrec
  final def applyChanges(ops: Seq[AliasChange]): AC = {
    ops match {
      case Seq() => this.asInstanceOf[AC]
      case op +: rest => applyChange(op).applyChanges(rest)
    }
  }

  protected def addAlias(a: Alias): AC

  protected def addIfNotPresent(alias: Alias): AC = {
    aliases.find(p => p.name == alias.name) match {
      case Some(_) => this.asInstanceOf[AC]
      case None => addAlias(alias)
    }
  }

  protected def removeAlias(name: AliasName): AC

  protected def removeAliasIfPresent(name: AliasName): AC = {
    aliases.find(p => p.name == name) match {
      case None => this.asInstanceOf[AC]
      case Some(_) => removeAlias(name)
    }
  }

  protected def modifyIfPresent(alias: Alias, name: AliasName): AC = {
    aliases.find(p => p.name == name) match {
      case None => this.asInstanceOf[AC]
      case Some(_) => modifyAlias(alias, name)
    }
  }

  protected def addOrReplace(alias: Alias): AC = {
    aliases.find(p => p.name == alias.name) match {
      case None => addAlias(alias)
      case Some(_) => updateAliasValue(alias)
    }
  }

  protected def addOrMerge(alias: Alias): AC = {
    aliases.find(p => p.name == alias.name) match {
      case None => addAlias(alias)
      case Some(_) => mergeAliasValue(alias)
    }
  }

  protected def updateAliasValue(a: Alias): AC

  protected def mergeAliasValue(alias: Alias): AC = {
    aliases.find(p => p.name == alias.name) match {
      case None => throw new IllegalArgumentException(s"Cannot merge values because the alias ${alias.name} has not been found.")
      case Some(foundAlias) => {
        foundAlias match {
          case baseAlias: AddressReferenceReplacer[_] => {
            val mergedAlias = mergeAddressAlias(baseAlias, alias.asInstanceOf[AddressReferenceReplacer[_]])

            val mergedAliasWithProtos = mergedAlias match {
              case geoip: GeoIpAlias =>
                // GeoIpAliases may contain a protocol definition, so when merging, we want to keep it.
                val mergedProtos = Protos((geoip.proto.col ++ alias.asInstanceOf[GeoIpAlias].proto.col).distinct)
                geoip.copy(proto = mergedProtos)
              case _ =>
                mergedAlias
            }

            updateAliasValue(mergedAliasWithProtos)
          }
          case baseAlias: HasAliasUrl[_] => {
            val mergedAlias = mergeUrlAddressAlias(baseAlias, alias.asInstanceOf[HasAliasUrl[_]])

            updateAliasValue(mergedAlias)
          }
          case _: ExternalAlias => {
            // We don't keep any information in External Aliases, no merge applicable.
            this.asInstanceOf[AC]
          }
          case baseAlias: UrlTableAlias => {
            val typedAlias = alias.asInstanceOf[UrlTableAlias]
            if (typedAlias.url.value != baseAlias.url.value || typedAlias.updateFreq != baseAlias.updateFreq) {
              throw new IllegalArgumentException(s"Cannot apply merge operation with ${alias.name}, merge operation is impossible for alias type ${alias.aliasType} if the URL and frequency are different.")
            }
            this.asInstanceOf[AC]
          }
          case baseAlias: UrlTablePortsAlias => {
            val typedAlias = alias.asInstanceOf[UrlTablePortsAlias]
            if (typedAlias.url.value != baseAlias.url.value || typedAlias.updateFreq != baseAlias.updateFreq) {
              throw new IllegalArgumentException(s"Cannot apply merge operation with ${alias.name}, merge operation is impossible for alias type ${alias.aliasType} if the URL and frequency are different.")
            }
            this.asInstanceOf[AC]
          }
          case _ => {
            // This would mean someone has added another alias type without taking into account the merge operation.
            throw new IllegalArgumentException(s"Cannot apply merge operation with ${alias.name}, merge operation is impossible for alias type ${alias.aliasType}.")
          }
        }
      }
    }
  }

  private def mergeAddressAlias(baseAlias: AddressReferenceReplacer[_], extraAlias: AddressReferenceReplacer[_]): Alias = {
    overwriteDescriptionWhenEmpty(
      baseAlias.copyWithAddress(baseAlias.addressCol.addNotPresentAddresses(extraAlias.addressCol))
        .asInstanceOf[Alias],
      extraAlias.description)
  }

  private def mergeUrlAddressAlias(baseAlias: HasAliasUrl[_], extraAlias: HasAliasUrl[_]): Alias = {
    overwriteDescriptionWhenEmpty(
      baseAlias.copyWithAliasUrls(baseAlias.aliasUrls.addNotPresentAddresses(extraAlias.aliasUrls))
        .asInstanceOf[Alias],
      extraAlias.description)
  }

  private def overwriteDescriptionWhenEmpty(alias: Alias, newDescription: String): Alias = {
    if (alias.description != null && !alias.description.isEmpty) {
      alias
    } else {
      alias.copyWithNewDescription(newDescription)
    }
  }

  protected def renameAlias(oldName: AliasName, newName: AliasName): AC

  protected def reservedNames(): Set[String] = Set("wan", "lan", "opt1") ++ SenseDefs.reservedTableNames

  protected def getAliasesWithRenamedAlias(oldName: AliasName, newName: AliasName): Set[Alias] = {
    if (containsName(newName)) {
      throw new IllegalArgumentException(s"Cannot rename to ${newName.value}, such name is already in use.")
    }
    if (reservedNames().contains(newName.value)) {
      throw new IllegalArgumentException(s"Cannot rename to ${newName.value}, such name is restricted.")
    }
    val maybeAlias = get(oldName)
    if (maybeAlias.isEmpty) {
      throw new IllegalArgumentException(s"No alias with ${oldName.value} name found.")
    }
    val a = maybeAlias.get
    val renamedRemainingAliases = (aliases - a).map {
      case alias: AddressReferenceReplacer[_] =>
        // Update all aliases, that reference the one that is renamed.
        alias.copyWithRenamedAddress(oldName.value, newName.value).asInstanceOf[Alias]
      case alias => alias
    }

    renamedRemainingAliases + a.copyWithNewName(newName)
  }

  /**
   * Returns true if collection contains alias with given name.
    *
    * @param n name of the alias
   */
  def containsName(n: AliasName): Boolean = aliases.exists(p => p.name == n)
  def getNamesForTypes: Map[AliasType, Set[AliasName]] = aliases.groupMap(a => a.aliasType)(a => a.name)
  def getNamesForType(at: AliasType): Set[AliasName] = aliases.filter(a => a.aliasType == at).map(a => a.name)

  def referencingAliases(a: Alias): Set[Alias] = getAliasesWithAddressValue(a.name.value)

  def getAliasesWithAddressValue(v: String): Set[Alias] = {
    aliases.filter( a =>
      a match {
        case x: AddressReferenceReplacer[_] => x.addressCol.existsAddressValue(v)
        case _ => false
      }
    )
  }

  /**
   * Verifies if an alias can be added to the collection.
    *
    * @param a alias to verify
    * @throws exceptions.IncorrectAliasException if the alias cannot be added.
   */
  def verifyCanBeAdded(a: Alias): Unit = {
    if (containsName(a.name)) {
      throw new IncorrectAliasException(s"Alias with name [${a.name.value}] already exists.")
    }
    verifyCanBeAddedIfNotPresent(a)
  }

  /**
    * Verifies if an alias can be added to the collection if a name of the alias isn't present.
    *
    * @param a alias to verify
    * @throws exceptions.IncorrectAliasException if the alias cannot be added.
    */
  def verifyCanBeAddedIfNotPresent(a: Alias): Unit = {
    checkAddressesAndUrlsCorrect(a)
    if (reservedNames().contains(a.name.value)) {
      throw new IncorrectAliasException(s"Alias name [${a.name.value}] is a reserved name.")
    }
  }

  /**
   * Verifies correctness of alias addresses without taking into account alias names.
    *
    * @param a alias to verify
    * @throws exceptions.IncorrectAliasException if the alias has incorrect addresses or URLs.
   */
  protected def checkAddressesAndUrlsCorrect(a: Alias): Unit = {
    a match {
      case na: NetworkGroupAlias =>
        val addresses = na.addressCol.addresses

        val disallowedReferenceTypes = List(port, external)
        val allowedReferencedAliases = getNamesForTypes.filterNot(x => disallowedReferenceTypes.contains(x._1)).values.flatten
        val addressesWithoutReferencesToOtherAliases = addresses.filterNot(a => allowedReferencedAliases.exists(_.value == a.value))
        val incorrectAddresses = addressChecker(a.aliasType).addressesIncorrectLocally(addressesWithoutReferencesToOtherAliases)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)
      case aa: AddressReferenceReplacer[_] =>
        val availableReferences = getNamesForType(a.aliasType)
        val (used, unused) = aa.addressCol.presentAndNotPresentAddresses(availableReferences)
        if (used.exists(p => p.value == a.name.value)) {
          throw new IncorrectAliasException(s"Alias with name [${a.name.value}] already exists.")
        }

        val incorrectAddresses = addressChecker(a.aliasType).addressesIncorrectLocally(unused)
        throwIfAnyAddressIncorrect(a, incorrectAddresses)
      case ua: HasAliasUrl[_] =>
        val incorrectUrls = UrlChecker.urlAddressesIncorrectLocally(ua.aliasUrls.urls)
        if (incorrectUrls.nonEmpty) {
          throw new IncorrectAliasException(s"Incorrect URL(s) [${incorrectUrls.map(_.value).mkString(", ")}] for alias with name [${a.name.value}].")
        }
      case hu: HasUrl => {
        if (! UrlChecker.urlCorrect(hu.url.value)) {
          throw new IncorrectAliasException(s"Incorrect URL [${hu.url.value}] for alias with name [${a.name.value}].")
        }
      }
      case _ =>
    }
  }

  protected def throwIfAnyAddressIncorrect(a: Alias, incorrectAddresses: Seq[Address]): Unit = {
    if (incorrectAddresses.nonEmpty) {
      val portsOrAddresses = if (a.aliasType == port) "port(s)" else "address(es)"
      throw new IncorrectAliasException(s"Incorrect $portsOrAddresses [${incorrectAddresses.map(_.value).mkString(", ")}] for alias with name [${a.name.value}].")
    }
  }

  protected def addressChecker(at: AliasType): AddressChecker = at match {
    case `host` => HostAddressChecker
    case `port` => PortAddressChecker
    case `network` => NetworkAddressChecker
    case `geoip` => GeoipAddressChecker
    case `external` => EmptyAddressChecker
    case `urltable` => EmptyAddressChecker
    case `urltable_ports` => EmptyAddressChecker
    case `url` => EmptyAddressChecker
    case `url_ports` => EmptyAddressChecker
    case `mac` => MacAddressChecker
    case `networkgroup` => EmptyAddressChecker
    case `dynipv6host` => Ipv6PartialAddressChecker
    case `asn` => AsnAddressChecker
    case _ => throw new ParsingException("AliasType [" + at + "] not supported.")
  }
}
