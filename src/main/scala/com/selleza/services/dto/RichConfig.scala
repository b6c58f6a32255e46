/*
 * Turns a device's stored configuration XML into a RichConfig snapshot made of plain case classes,
 * with Java getters and Java collections for bean-style consumers. The apply method on the
 * companion object does all the work in one pass. It rejects null or very short content, parses
 * the XML, and infers the OS from the root label and theme. It then reads each section (system,
 * IPsec, OpenVPN, gateways, VLANs, interfaces, filter rules via RuleParser, schedules, virtual
 * IPs, HA sync, categories) and ends by hashing the raw content. Interfaces must be parsed before
 * virtual IPs, because each virtual IP looks up its device name among the parsed interfaces.
 */
package com.selleza.services.dto

import java.util.{Collections, UUID}

import com.selleza.rules.RuleParser
import com.selleza.storage.entities.Device.DeviceOs
import com.selleza.storage.entities.Config
import org.apache.commons.codec.digest.DigestUtils

import scala.beans.BeanProperty
import scala.jdk.CollectionConverters._
import scala.xml.{Elem, Node, XML}

/**
 * Parsed view of one device config, built by the companion apply. contentMd5 is the hex MD5 of the
 * raw XML text, so two parses of identical content give the same value. haSync is null when the
 * XML has no hasync element. Every collection is a Java view over an immutable Scala sequence, or
 * an empty Java list, so callers should not try to mutate it.
 */
case class RichConfig(
    @BeanProperty configId: UUID,
    @BeanProperty contentMd5: String,
    @BeanProperty os: DeviceOs,
    @BeanProperty domain: String,
    @BeanProperty hostname: String,
    @BeanProperty dvSettings: DirectViewSettings,
    @BeanProperty ipsecConfig: IpsecConfig,
    @BeanProperty vpnConfigs: java.util.Collection[VpnConfig],
    @BeanProperty gateways: java.util.Collection[Gateway],
    @BeanProperty vlans: java.util.Collection[Vlan],
    @BeanProperty interfaces: java.util.Collection[Interface],
    @BeanProperty rules: java.util.Collection[com.selleza.rules.Rule],
    @BeanProperty schedules: java.util.Collection[Schedule],
    @BeanProperty virtualIps: java.util.Collection[VirtualIp],
    @BeanProperty haSync: HASync,
    @BeanProperty categories: java.util.Collection[Category]) {
}

/**
 * Built last in apply from system/webgui, so a config with no webgui protocol element yields ""
 * here and the whole parse fails with IllegalArgumentException. The check ignores case, so "HTTPS"
 * passes, and port is never checked.
 */
case class DirectViewSettings(@BeanProperty protocol: String, @BeanProperty port: String) {
  require(protocol != null && (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")), "Protocol can only be http(s).")
}
/**
 * Both lists keep the document order of the phase1 and phase2 elements, and are empty when the
 * ipsec element is absent.
 */
case class IpsecConfig(@BeanProperty phases1: java.util.List[IpsecPhase1], @BeanProperty phases2: java.util.List[IpsecPhase2])
/**
 * disabled is true whenever a disabled child element exists, whatever its text. Every other field
 * is the child's text, or "" when that child is missing.
 */
case class IpsecPhase1(@BeanProperty ikeId: String, @BeanProperty description: String, @BeanProperty `interface`: String, @BeanProperty protocol: String,
                       @BeanProperty iketype: String, @BeanProperty disabled: Boolean, @BeanProperty remoteGW: String,
                       @BeanProperty authentication_method: String)
/**
 * localId and remoteId hold getPhase2Id output. encryption and auth are comma-joined lists of
 * several option elements, not single values.
 */
case class IpsecPhase2(@BeanProperty ikeId: String, @BeanProperty mode: String, @BeanProperty protocol: String, @BeanProperty localId: String, @BeanProperty remoteId: String,
                       @BeanProperty encryption: String, @BeanProperty auth: String, @BeanProperty pfsgroup: String)
/**
 * vpnType is set by apply to "client" or "server", from which openvpn child list the entry came,
 * and is not read from the entry's own XML.
 */
case class VpnConfig(@BeanProperty vpnid: String, @BeanProperty vpnType: String, @BeanProperty description: String, @BeanProperty mode: String, @BeanProperty protocol: String,
                     @BeanProperty dev_mode: String, @BeanProperty local_port: String, @BeanProperty tunnel_network: String, @BeanProperty local_network: String,
                     @BeanProperty `interface`: String)
case class Gateway(@BeanProperty name: String, @BeanProperty descr: String, @BeanProperty `interface`: String, @BeanProperty gateway: String, @BeanProperty ipprotocol: String)
/**
 * `if` is a Scala keyword and needs backquotes, and BeanProperty still generates getIf for bean
 * consumers.
 */
case class Vlan(@BeanProperty `if`: String, @BeanProperty descr: String, @BeanProperty vlanif: String, @BeanProperty tag: String)
/**
 * name is the element label under interfaces, not a child's text. The six address fields are null
 * rather than "" when missing or empty, and enable reflects only whether an enable element exists.
 */
case class Interface(@BeanProperty name: String, @BeanProperty descr: String,
                     @BeanProperty `if`: String,
                     @BeanProperty ipaddr: String, @BeanProperty subnet: String, @BeanProperty gateway: String,
                     @BeanProperty ipaddrv6: String, @BeanProperty subnetv6: String, @BeanProperty gatewayv6: String,
                     @BeanProperty enable: Boolean)
/**
 * timeranges keeps the document order of the schedule's timerange children and may be empty.
 */
case class Schedule(@BeanProperty name: String, @BeanProperty descr: String, @BeanProperty timeranges: java.util.List[Timerange])
case class Timerange(@BeanProperty month: String, @BeanProperty day: String, @BeanProperty hour: String, @BeanProperty position: String, @BeanProperty rangedescr: String)
/**
 * interface is the logical interface name from the XML. `if` is the device name copied from the
 * matching Interface, or null when no interface name matches.
 */
case class VirtualIp(@BeanProperty interface: String, @BeanProperty `if`: String, @BeanProperty mode: String, @BeanProperty subnet: String, @BeanProperty subnet_bits: String,
                     @BeanProperty gateway: String, @BeanProperty vhid: String, @BeanProperty descr: String, @BeanProperty advbase: String, @BeanProperty uniqid: String)
/**
 * All fields are raw text from the hasync children, and a missing child gives "", not null.
 * Parameters are positional and all Strings, so reordering them here without changing apply would
 * compile but swap values silently.
 */
case class HASync(@BeanProperty disablePreempt: String, @BeanProperty disconnectPPPs: String, @BeanProperty pfSyncEnabled: String, @BeanProperty pfSyncInterface: String, @BeanProperty pfSyncPeerIp: String,
                  @BeanProperty synchronizeToIp: String, @BeanProperty synchronizeWidgets: String, @BeanProperty synchronizeUsers: String, @BeanProperty synchronizeAuthServers: String, @BeanProperty synchronizeCerts: String,
                  @BeanProperty synchronizeDHCPD: String, @BeanProperty synchronizeDHCPRelay: String, @BeanProperty synchronizeDHCPDV6: String, @BeanProperty synchronizeDHCPV6Relay: String, @BeanProperty synchronizeVirtualIp: String, @BeanProperty synchronizeStaticRoutes: String,
                  @BeanProperty synchronizeNTPD: String, @BeanProperty synchronizeSyslog: String, @BeanProperty synchronizeCron: String, @BeanProperty synchronizeSysctl: String, @BeanProperty synchronizeWebGUI: String,
                  @BeanProperty synchronizeDNSForwarder: String, @BeanProperty synchronizeShaper: String, @BeanProperty synchronizeCaptivePortal: String, @BeanProperty synchronizeIPSec: String, @BeanProperty synchronizeKEA: String, @BeanProperty synchronizeMonit: String,
                  @BeanProperty synchronizeSSH: String, @BeanProperty synchronizeOpenVPN: String, @BeanProperty synchronizeIFGroups: String, @BeanProperty synchronizeRules: String, @BeanProperty synchronizeSchedules: String,
                  @BeanProperty synchronizeCategories: String, @BeanProperty synchronizeLVTemplate: String, @BeanProperty synchronizeAliases: String, @BeanProperty synchronizeNAT: String,
                  @BeanProperty synchronizeSuricata: String, @BeanProperty synchronizeDNSResolver: String, @BeanProperty synchronizeWireguard: String, @BeanProperty synchronizeWoL: String,
                  @BeanProperty synchronizeTrafficShaper: String, @BeanProperty synchronizeTrafficShaperLimiter: String, @BeanProperty adminSync: String)
/**
 * apply reads these from OPNsense/Firewall/Category/categories/category. uuid comes from the
 * element's uuid attribute, and the other fields come from child elements.
 */
case class Category(@BeanProperty uuid: String, @BeanProperty name: String, @BeanProperty auto: String, @BeanProperty color: String)

object RichConfig {
  // "address/netbits" when an address is set, otherwise the id type
  def getPhase2Id(id: Node): String = {
    val address = id \ "address"
    if (address.nonEmpty)
      s"${address.text}/${(id \ "netbits").text}"
    else
      s"${(id \ "type").text}"
  }

  /**
   * Throws IllegalArgumentException for null or short content, for a root label DeviceOs cannot
   * map, or for an invalid webgui protocol. XML.loadString throws its own parse exception on
   * malformed XML.
   */
  def apply(config: Config): RichConfig = {
    // Content of 0 to 19 characters is rejected before parsing, and the message includes the raw
    // content and device id to help diagnosis.
    if (config.getContent == null || config.getContent.length < 20)
      throw new IllegalArgumentException(s"It seems that the config of device [${config.getDevice.getId}] is missing or too short: [${config.getContent}]. Please verify the the file /conf/config.xml is not corrupted.")

    // The root element's label is the OS marker, and every later lookup is relative to this root.
    val xml: Elem = XML.loadString(config.getContent())

    // A var because the OS read from the root element label may be switched to SelleZaFirewall
    // below.
    var os = DeviceOs.fromString(xml.label)
      .orElseThrow(() => new IllegalArgumentException(s"Cannot infer device OS from [${xml.label}]"))

    // OPNsense identifies itself as OPNsense, but we can have SelleZa Firewalls only
    // if the theme is "selleza".
    val theme = (xml \ "theme").text
    // Only an OPNsense root with theme exactly "selleza" (case-sensitive) is reclassified. Other OS
    // values keep what the label gave.
    if (DeviceOs.OPNsense == os && theme == "selleza") {
      os = DeviceOs.SelleZaFirewall
    }

    // The backslash operator only matches direct children, so a missing system or domain element
    // yields "" rather than an error.
    val domain = (xml \ "system" \ "domain").text
    val hostname = (xml \ "system" \ "hostname").text

    // protocol and port are passed on unchanged to DirectViewSettings at the end, so an invalid
    // protocol only fails after every other section has parsed.
    val webgui = (xml \ "system" \ "webgui")
    val protocol = (webgui \ "protocol").text
    val port = (webgui \ "port").text

    // - IPSEC -------------------------------------------------------------------------------------------------------->
    val ipsecdef = xml \ "ipsec"

    // One IpsecPhase1 per phase1 element, in document order, and an absent ipsec element gives an
    // empty list.
    val phases1 = (ipsecdef \ "phase1")
      .map(details => IpsecPhase1(
        (details \ "ikeid").text,
        (details \ "descr").text,
        (details \ "interface").text,
        (details \ "protocol").text,
        (details \ "iketype").text,
        (details \ "disabled").nonEmpty,
        (details \ "remote-gateway").text,
        (details \ "authentication_method").text
      ))
      .asJava

    // Only the first localid and remoteid child is used, and a missing one becomes "". Two
    // encryption option names "a" and "b" become "a, b", and each hash-algorithm-option's text is
    // joined the same way.
    val phases2 = (ipsecdef \ "phase2")
      .map(details => IpsecPhase2(
        (details \ "ikeid").text,
        (details \ "mode").text,
        (details \ "protocol").text,
        (details \ "localid").headOption.map(id => getPhase2Id(id)).getOrElse(""),
        (details \ "remoteid").headOption.map(id => getPhase2Id(id)).getOrElse(""),
        (details \ "encryption-algorithm-option" \ "name").map(_.text).mkString(", "),
        (details \ "hash-algorithm-option").map(_.text).mkString(", "),
        (details \ "pfsgroup").text))
      .asJava

    val ipsecConfig = IpsecConfig(phases1, phases2)
    // - IPSEC -------------------------------------------------------------------------------------------------------<

    // - OPENVPN ------------------------------------------------------------------------------------------------------>
    val vpnConfigs = List("client", "server")
      .flatMap(vpntype => {
        (xml \ "openvpn" \ s"openvpn-$vpntype")
          .map(details =>
            VpnConfig(
              (details \ "vpnid").text,
              vpntype,
              (details \ "description").text,
              (details \ "mode").text,
              (details \ "protocol").text,
              (details \ "dev_mode").text,
              (details \ "local_port").text,
              (details \ "tunnel_network").text,
              (details \ "local_network").text,
              (details \ "interface").text,
            ))
      })
      .asJava
      // - OPENVPN ------------------------------------------------------------------------------------------------------<

      // - Gateways ----------------------------------------------------------------------------------------------------->
      val gateways = (xml \ "gateways" \ "gateway_item")
      .map(gateway =>
        Gateway(
          (gateway \ "name").text,
          (gateway \ "descr").text,
          (gateway \ "interface").text,
          (gateway \ "gateway").text,
          (gateway \ "ipprotocol").text))
      .asJava
      // - Gateways -----------------------------------------------------------------------------------------------------<

      // - VLANS -------------------------------------------------------------------------------------------------------->
      val vlans = (xml \ "vlans" \ "vlan")
      .map(vlan =>
        Vlan(
          (vlan \ "if").text,
          (vlan \ "descr").text,
          (vlan \ "vlanif").text,
          (vlan \ "tag").text))
      .asJava
      // - VLANS --------------------------------------------------------------------------------------------------------<

      // - Interfaces --------------------------------------------------------------------------------------------------->
      def nullWhenEmpty(value: String): String = if ("".equals(value)) null else value

      // The "_" wildcard selects every child element of interfaces whatever its tag, and the tag
      // becomes the name. nullWhenEmpty maps both a missing and an empty address tag to null. The
      // other fields keep "". The resulting list is searched again for virtual IPs.
      val interfaces = (xml \ "interfaces" \ "_")
      .map(node =>
        Interface(node.label,
          (node \ "descr").text,
          (node \ "if").text,
          nullWhenEmpty((node \ "ipaddr").text),
          nullWhenEmpty((node \ "subnet").text),
          nullWhenEmpty((node \ "gateway").text),
          nullWhenEmpty((node \ "ipaddrv6").text),
          nullWhenEmpty((node \ "subnetv6").text),
          nullWhenEmpty((node \ "gatewayv6").text),
          (node \ "enable").nonEmpty))
      .asJava
      // - Interfaces ---------------------------------------------------------------------------------------------------<

      // - Rules ---------------------------------------------------------------------------------------------------<
      val rules = RuleParser.parse(xml \ "filter" \ "rule", true).asJava
      // - Rules ---------------------------------------------------------------------------------------------------<

      // - Schedules ----------------------------------------------------------------------------------------------->
      val schedules = (xml \ "schedules" \ "schedule")
      .map(schedule => {
        // Built per schedule, and a schedule with no timerange children gets an empty list.
        val timeranges = (schedule \ "timerange")
          .map(timerange =>
            Timerange((timerange \ "month").text,
              (timerange \ "day").text,
              (timerange \ "hour").text,
              (timerange \ "position").text,
              (timerange \ "rangedescr").text))
          .asJava

        // name and descr are "" when missing, so two unnamed schedules both end up with an empty
        // name.
        Schedule((schedule \ "name").text,
          (schedule \ "descr").text,
          timeranges)
      })
      .asJava
      // - Schedules ----------------------------------------------------------------------------------------------<

      // - Virtual IPs --------------------------------------------------------------------------------------------->
      val virtualIpsExist = (xml \ "virtualip" \ "vip").nonEmpty
      // With no vip elements this returns a shared empty Java list. Otherwise each vip is mapped
      // and then dropped when its subnet is empty or whitespace-only, so the result can still be
      // empty.
      val virtualIps = if (virtualIpsExist)
        (xml \ "virtualip" \ "vip")
        .map(virtualIp => {
          // This name is also kept as the VirtualIp's interface field, even when no interface
          // matches it.
          val interfaceName = (virtualIp \ "interface").text
          // A linear scan over the parsed interfaces, matched without case, so "LAN" finds an
          // interface labelled "lan". With duplicate labels the first in document order wins.
          val iface = interfaces.stream()
              .filter(item => interfaceName.equalsIgnoreCase(item.name))
              .findFirst()
          
          // When a match exists, its `if` text, which may be "", is copied. Otherwise the field is
          // null.
          VirtualIp(interfaceName,
            if (iface.isPresent) iface.get().`if` else null,
            (virtualIp \ "mode").text,
            (virtualIp \ "subnet").text,
            (virtualIp \ "subnet_bits").text,
            (virtualIp \ "gateway").text,
            (virtualIp \ "vhid").text,
            (virtualIp \ "descr").text,
            (virtualIp \ "advbase").text,
            (virtualIp \ "uniqid").text)
        })
        .filterNot(_.subnet.isBlank)
        .asJava
      else
        // The list from Collections.emptyList is immutable and shared, so callers adding to it get
        // an UnsupportedOperationException.
        Collections.emptyList[VirtualIp]()
      // - Virtual IPs ---------------------------------------------------------------------------------------------<

      // - HA Sync -------------------------------------------------------------------------------------------------->
      val haConfExists = (xml \ "hasync").nonEmpty
      // Null rather than an HASync full of "" when the hasync element is missing, so consumers
      // must null-check. When the element exists, each missing child still reads as "".
      val haSync: HASync = if (haConfExists)
        // Arguments are positional and must follow the HASync parameter order exactly. Each one is
        // looked up again from the root by its lowercase element name.
        HASync((xml \ "hasync" \ "disablepreempt").text,
          (xml \ "hasync" \ "disconnectppps").text,
          (xml \ "hasync" \ "pfsyncenabled").text,
          (xml \ "hasync" \ "pfsyncinterface").text,
          (xml \ "hasync" \ "pfsyncpeerip").text,
          (xml \ "hasync" \ "synchronizetoip").text,
          (xml \ "hasync" \ "synchronizewidgets").text,
          (xml \ "hasync" \ "synchronizeusers").text,
          (xml \ "hasync" \ "synchronizeauthservers").text,
          (xml \ "hasync" \ "synchronizecerts").text,
          (xml \ "hasync" \ "synchronizedhcpd").text,
          (xml \ "hasync" \ "synchronizedhcrelay").text,
          (xml \ "hasync" \ "synchronizedhcpdv6").text,
          (xml \ "hasync" \ "synchronizedhcrelay6").text,
          (xml \ "hasync" \ "synchronizevirtualip").text,
          (xml \ "hasync" \ "synchronizestaticroutes").text,
          (xml \ "hasync" \ "synchronizentpd").text,
          (xml \ "hasync" \ "synchronizesyslog").text,
          (xml \ "hasync" \ "synchronizecron").text,
          (xml \ "hasync" \ "synchronizesysctl").text,
          (xml \ "hasync" \ "synchronizewebgui").text,
          (xml \ "hasync" \ "synchronizednsforwarder").text,
          (xml \ "hasync" \ "synchronizeshaper").text,
          (xml \ "hasync" \ "synchronizecaptiveportal").text,
          (xml \ "hasync" \ "synchronizeipsec").text,
          (xml \ "hasync" \ "synchronizekea").text,
          (xml \ "hasync" \ "synchronizemonit").text,
          (xml \ "hasync" \ "synchronizessh").text,
          (xml \ "hasync" \ "synchronizeopenvpn").text,
          (xml \ "hasync" \ "synchronizeifgroups").text,
          (xml \ "hasync" \ "synchronizerules").text,
          (xml \ "hasync" \ "synchronizeschedules").text,
          (xml \ "hasync" \ "synchronizecategories").text,
          (xml \ "hasync" \ "synchronizelvtemplate").text,
          (xml \ "hasync" \ "synchronizealiases").text,
          (xml \ "hasync" \ "synchronizenat").text,
          (xml \ "hasync" \ "synchronizesuricata").text,
          (xml \ "hasync" \ "synchronizednsresolver").text,
          (xml \ "hasync" \ "synchronizewireguard").text,
          (xml \ "hasync" \ "synchronizewol").text,
          (xml \ "hasync" \ "synchronizetrafficshaper").text,
          (xml \ "hasync" \ "synchronizetrafficshaperlimiter").text,
          (xml \ "hasync" \ "adminsync").text)
      else null
      // - HA Sync -------------------------------------------------------------------------------------------------<

      val categories = (xml \ "OPNsense" \ "Firewall" \ "Category" \ "categories" \ "category")
        .map(category => Category((category \ "@uuid").text,
          (category \ "name").text,
          (category \ "auto").text,
          (category \ "color").text))
        .asJava

      // The MD5 uses String.getBytes() with no argument, so the bytes follow the JVM's default
      // charset. The DirectViewSettings constructor runs its protocol check here, and that check
      // can still throw.
      RichConfig(config.getId(),
        DigestUtils.md5Hex(config.getContent().getBytes()),
        os,
        domain,
        hostname,
        DirectViewSettings(protocol, port),
        ipsecConfig,
        vpnConfigs,
        gateways,
        vlans,
        interfaces,
        rules,
        schedules,
        virtualIps,
        haSync,
        categories)
  }
}
