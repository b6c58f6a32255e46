package com.selleza.aliases

import com.selleza.aliases.exceptions.ParsingException
import com.selleza.rules.{Rule, RuleCollection, RuleCollectionWithConfigContext, RuleCollectionXmlContext}

import scala.jdk.CollectionConverters.*
import scala.xml.{Elem, Node, NodeSeq, Null, Text, TopScope, XML}

/**
 * A whole pfSense or OPNsense config.xml. Alias and rule collections are read from it, and merging them back, or
 * renaming an alias, gives a new context holding the changed config.
 *
 * @param config                root element of the config
 * @param gatewayNamesFromRules gateway names known from the device's fetched rules, besides those in the config
 */
class ConfigContextFullXml private (
    val config: Elem,
    override val distroVersion: DistroVersion,
    gatewayNamesFromRules: Set[String])
  extends ConfigContext[ConfigContextFullXml] {

  import ConfigContextFullXml.*

  /** OPNsense from 18.7.6 keeps its aliases in the alias model (OPNsense/Firewall/Alias), not in <aliases>. */
  private def usesAliasModel: Boolean = distroVersion.distro match {
    case OPNsense | SelleZaFirewall => true
    case _ => false
  }

  private def aliasesPath: Seq[String] = if (usesAliasModel) AliasModelPath else Seq("aliases")

  /** The element the alias parser of this distribution reads: <aliases>, or the alias model's <Alias>. */
  def aliasesNode: Node =
    nodesAt(config, if (usesAliasModel) AliasModelPath.init else aliasesPath).headOption
      .getOrElse(if (usesAliasModel) <Alias><aliases/></Alias> else <aliases/>)

  /** The <filter> element holding the firewall rules. */
  def rulesNode: Node = (config \ "filter").headOption.getOrElse(<filter/>)

  def createAliasCollection: AliasCollectionXmlContext = AliasCollectionWithConfigContext(this)

  def createRuleCollection: RuleCollectionXmlContext = RuleCollectionWithConfigContext(this)

  private lazy val interfaceNames: Set[String] =
    (config \ "interfaces" \ "_").map(_.label).toSet ++ texts(config \ "ifgroups" \ "ifgroupentry" \ "ifname")

  override lazy val restrictedAliasNames: Set[String] = interfaceNames

  override lazy val definedAliasNames: Set[String] = texts(nodesAt(config, aliasesPath) \ "alias" \ "name")

  /** Interfaces and groups, plus the OpenVPN and IPsec (enc0) rule tabs when those are configured. */
  override lazy val referableInterfaceNames: Set[String] = interfaceNames ++
    (if ((config \ "openvpn").nonEmpty) Set("openvpn") else Set.empty) ++
    (if ((config \ "ipsec").nonEmpty) Set("enc0") else Set.empty)

  override lazy val definedScheduleNames: Set[String] = texts(config \ "schedules" \ "schedule" \ "name")

  override lazy val definedCategoryNames: Set[String] =
    texts(config \ "OPNsense" \ "Firewall" \ "Category" \ "categories" \ "category" \ "name")

  override lazy val definedGatewayNames: Set[String] =
    texts(config \ "gateways" \ "gateway_item" \ "name") ++
      texts(config \ "OPNsense" \ "Gateways" \ "gateway_item" \ "name") ++ gatewayNamesFromRules

  /** Referenced value -> descriptions of the rules referring to it, e.g. "Firewall rule [Allow web]". */
  private lazy val references: Map[String, Set[String]] =
    ReferringSections.flatMap { case (path, kind) =>
      nodesAt(config, path).zipWithIndex.flatMap { case (node, index) =>
        val descr = ((node \ "descr") ++ (node \ "description")).map(_.text.trim).find(_.nonEmpty)
        val usage = s"$kind [${descr.getOrElse("#" + (index + 1))}]"
        referenceLeaves(node).map(_.text.trim).distinct.map(_ -> usage)
      }
    }.groupMap(_._1)(_._2).view.mapValues(_.toSet).toMap

  override def usedIn(aliasName: AliasName): Set[String] = references.getOrElse(aliasName.value, Set.empty)

  override def handleAliasRename(oldAliasName: AliasName, newAliasName: AliasName): ConfigContextFullXml = {
    require(!restrictedAliasNames.contains(newAliasName.value), s"New name ${newAliasName.value} is a restricted name.")
    def rename(node: Node): Node = node match {
      case e: Elem if isReferenceLeaf(e) && e.text.trim == oldAliasName.value => e.copy(child = Text(newAliasName.value))
      case e: Elem => e.copy(child = e.child.map(rename))
      case other => other
    }
    withConfig(ReferringSections.foldLeft(config) { case (root, (path, _)) => transformAt(root, path, rename) })
  }

  override def mergeAliases(aliases: Set[Alias]): ConfigContextFullXml =
    withConfig(replaceAt(config, aliasesPath, AliasCollection.aliasesXml(aliases, distroVersion.distro)))

  /** Replaces the <rule> elements of <filter>; its other children (e.g. separators) stay. */
  override def mergeRules(rules: Vector[Rule]): ConfigContextFullXml = {
    val filter = rulesNode match {
      case e: Elem => e
      case _ => <filter/>
    }
    // Older OPNsense versions keep their rules in the same form as the current ones.
    val rulesDistro = if (distroVersion.distro == OPNsenseLegacy) OPNsense else distroVersion.distro
    val newRules = RuleCollection.rulesXml(rules, rulesDistro).child
    withConfig(replaceAt(config, Seq("filter"), filter.copy(child = filter.child.filterNot(c => c.label == "rule" || (c.isAtom && c.text.isBlank)) ++ newRules)))
  }

  override lazy val exportThinContext: ConfigContextThin = ConfigContextThin(
    distroVersion,
    restrictedAliasNames,
    definedAliasNames.filter(references.contains).map(name => AliasName(name) -> references(name)).toMap,
    definedAliasNames,
    referableInterfaceNames,
    definedScheduleNames,
    definedCategoryNames,
    definedGatewayNames)

  private def withConfig(newConfig: Elem) = new ConfigContextFullXml(newConfig, distroVersion, gatewayNamesFromRules)
}

object ConfigContextFullXml {

  def apply(content: String, osVersion: String): ConfigContextFullXml = apply(content, osVersion, java.util.Set.of[String]())

  /**
   * @param content     the config.xml text
   * @param osVersion   the device's OS version; an OPNsense config is of the alias model from 18.7.6 on (when the
   *                    version is unknown, when it holds the model)
   * @throws ParsingException when the text is no pfSense or OPNsense config
   */
  def apply(content: String, osVersion: String, gatewayNames: java.util.Set[String]): ConfigContextFullXml = {
    val config = loadXml(content)
    val distro = config.label.toLowerCase match {
      case "pfsense" => pfSense
      case "opnsense" =>
        val aliasModel = DistroVersion.isAtLeast(osVersion, 18, 7, 6)
          .getOrElse(nodesAt(config, AliasModelPath.init).nonEmpty)
        if (aliasModel) OPNsense else OPNsenseLegacy
      case other => throw new ParsingException(s"Not a pfSense or OPNsense config, root element [$other].")
    }
    val gateways = Option(gatewayNames).map(_.asScala.toSet).getOrElse(Set.empty)
    new ConfigContextFullXml(config, DistroVersion(distro, osVersion), gateways)
  }

  /** Parses XML without resolving external entities or DTDs. */
  private[aliases] def loadXml(content: String): Elem = {
    try {
      val parserFactory = javax.xml.parsers.SAXParserFactory.newInstance()
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      XML.withSAXParser(parserFactory.newSAXParser()).loadString(content)
    } catch {
      case e: Exception => throw new ParsingException("Cannot parse the config XML", e)
    }
  }

  private val AliasModelPath = Seq("OPNsense", "Firewall", "Alias", "aliases")

  /** Rule lists whose entries may name aliases, with how a usage is described. */
  private val ReferringSections: Seq[(Seq[String], String)] = Seq(
    Seq("filter", "rule") -> "Firewall rule",
    Seq("nat", "rule") -> "NAT port forward rule",
    Seq("nat", "outbound", "rule") -> "NAT outbound rule",
    Seq("nat", "onetoone") -> "NAT 1:1 rule",
    Seq("OPNsense", "Firewall", "Filter", "rules", "rule") -> "Firewall automation rule")

  /** Rule fields that hold an address, network or port, and so may hold an alias name. */
  private val ReferenceLabels = Set("address", "network", "port", "target", "local-port", "sourceport", "dstport",
    "source_net", "destination_net", "source_port", "destination_port")

  private def isReferenceLeaf(e: Elem): Boolean = ReferenceLabels(e.label) && !e.child.exists(_.isInstanceOf[Elem])

  private def referenceLeaves(node: Node): Seq[Elem] = node.descendant.collect { case e: Elem if isReferenceLeaf(e) => e }

  private def texts(nodes: NodeSeq): Set[String] = nodes.map(_.text.trim).filter(_.nonEmpty).toSet

  private def nodesAt(root: Node, path: Seq[String]): NodeSeq = path.foldLeft(root: NodeSeq)(_ \ _)

  /** Applies f to the elements at path below parent. */
  private def transformAt(parent: Elem, path: Seq[String], f: Node => Node): Elem =
    parent.copy(child = parent.child.map {
      case e: Elem if e.label == path.head => if (path.size == 1) f(e) else transformAt(e, path.tail, f)
      case other => other
    })

  /** Puts node at path below parent, replacing what is there and creating missing elements on the way. */
  private def replaceAt(parent: Elem, path: Seq[String], node: Node): Elem = {
    def placed(existing: Elem): Node = if (path.size == 1) node else replaceAt(existing, path.tail, node)
    if (parent.child.exists(_.label == path.head))
      parent.copy(child = parent.child.map {
        case e: Elem if e.label == path.head => placed(e)
        case other => other
      })
    else parent.copy(child = parent.child :+ placed(Elem(null, path.head, Null, TopScope, true)))
  }
}
