package com.selleza.aliases

import com.fasterxml.jackson.databind.ObjectMapper
import com.selleza.aliases.exceptions.{AliasChangeException, AliasesSynchronizationException, IncorrectAliasException, ParsingException}
import com.selleza.aliases.xml.SenseXmlCreator
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.util.UUID

class AliasModelTest {

  private def config(file: String): String =
    new String(getClass.getResourceAsStream(s"/configs/$file").readAllBytes(), "UTF-8")

  private val pfSenseVersion = "2.7.2-RELEASE"

  private def host(name: String, addresses: String*) =
    HostAlias(AliasName(name), "", AddressCollection(addresses.map(Address(_)): _*), "")

  @Test
  def pfSenseChangesFromRestJsonAreWrittenBackToTheConfig(): Unit = {
    val changes = new ObjectMapper().readValue(
      """{"changes":[
        |{"$type":"Add","alias":{"$type":"network","name":"lan_nets","description":"LANs",
        |  "addressCol":{"addresses":[{"value":"10.1.0.0/16","detail":"office"}]},"categories":""}},
        |{"$type":"Modify","name":"web_servers","alias":{"$type":"host","name":"www","description":"Web servers",
        |  "addressCol":{"addresses":[{"value":"192.168.1.10"},{"value":"192.168.1.12"}]},"categories":""}},
        |{"$type":"Delete","name":"old_hosts"}]}""".stripMargin, classOf[AliasChangeList])

    val updated = ConfigContextFullXml(config("pfsense-config.xml"), pfSenseVersion).createAliasCollection.applyChanges(changes)
    val reread = ConfigContextFullXml(SenseXmlCreator.createXmlString(updated.getConfigWithMergedAliases), pfSenseVersion)

    val aliases = reread.createAliasCollection
    assertEquals(Set("lan_nets", "www", "web_ports"), aliases.getAll.map(_.name.value))
    assertEquals(Seq(Address("10.1.0.0/16", "office")), aliases.get(AliasName("lan_nets")).get.asInstanceOf[NetworkAlias].addressCol.addresses)
    assertEquals(Seq("192.168.1.10", "192.168.1.12"), aliases.get(AliasName("www")).get.asInstanceOf[HostAlias].addressCol.addresses.map(_.value))
    // the rename follows into the rule that used the old name
    assertEquals("www", reread.createRuleCollection.get(0).destination.address)
  }

  @Test
  def opnsenseAliasModelKeepsUuidsAndIsWrittenBack(): Unit = {
    val context = ConfigContextFullXml(config("opnsense-config.xml"), "23.7.1")
    val updated = context.createAliasCollection.applyChanges(AliasChangeList(Seq(
      AddOrMerge(host("dns_servers", "8.8.8.8")),
      Add(PortAlias(AliasName("mail_ports"), "Mail", AddressCollection(Address("25"), Address("587")), "")))))

    val xml = SenseXmlCreator.createXmlString(updated.getConfigWithMergedAliases)
    val reread = ConfigContextFullXml(xml, "23.7.1").createAliasCollection

    val dns = reread.get(AliasName("dns_servers")).get.asInstanceOf[HostAlias]
    assertEquals(Seq("1.1.1.1", "9.9.9.9", "8.8.8.8"), dns.addressCol.addresses.map(_.value))
    assertEquals(Some(UUID.fromString("0b1c2d3e-0000-4000-8000-000000000001")), dns.uuid)
    assertEquals(Some(true), reread.get(AliasName("mail_ports")).get.enabled)
    assertEquals(Protos(Proto.IPv4, Proto.IPv6), reread.get(AliasName("blocked_countries")).get.asInstanceOf[GeoIpAlias].proto)
    assertTrue(xml.contains("<Alias version=\"1.0.1\">"))
  }

  @Test
  def incorrectMissingAndUsedAliasChangesAreRefused(): Unit = {
    val aliases = ConfigContextFullXml(config("pfsense-config.xml"), pfSenseVersion).createAliasCollection

    val incorrect = assertThrows(classOf[AliasChangeException], () => aliases.applyChange(Add(host("bad", "not a host!"))))
    assertTrue(incorrect.getCause.isInstanceOf[IncorrectAliasException])

    val missing = assertThrows(classOf[AliasChangeException], () => aliases.applyChange(Delete(AliasName("missing"))))
    assertTrue(missing.getCauseMessage.contains("[missing]"), missing.getCauseMessage)

    val used = assertThrows(classOf[AliasChangeException], () => aliases.applyChange(Delete(AliasName("web_ports"))))
    assertTrue(used.getCauseMessage.contains("Firewall rule [Allow web]"), used.getCauseMessage)
  }

  @Test
  def synchronizingWithCyclicAliasesReportsTheCycle(): Unit = {
    val aliases = ConfigContextFullXml(config("pfsense-config.xml"), pfSenseVersion).createAliasCollection
    val master = AliasCollectionStandalone(Set[Alias](host("cyc_a", "cyc_b"), host("cyc_b", "cyc_a")))
    val options = AliasCollectionSynchronizationOptions(PresentInMaster.AddAlias, PresentInDevice.SkipDeleteAlias, PresentInBoth.ReplaceAlias)

    val e = assertThrows(classOf[AliasesSynchronizationException], () => aliases.synchronizeWith(master, options))
    assertEquals(Set("cyc_a", "cyc_b"), e.conflictingNames.keySet)
    assertTrue(e.conflictingNames("cyc_a").startsWith("Cycle detected"))
  }

  @Test
  def modifyIfPresentAndDeleteNotUsedFollowTheChangedCollection(): Unit = {
    val aliases = ConfigContextFullXml(config("pfsense-config.xml"), pfSenseVersion).createAliasCollection
    val renamed = aliases.applyChange(ModifyIfPresent(host("www", "192.168.1.10"), AliasName("web_servers")))
    assertEquals(Set("www", "web_ports", "old_hosts"), renamed.getAll.map(_.name.value))

    // an alias that the specific changes add and the master lacks is deleted as not used
    val options = AliasCollectionSynchronizationOptions(PresentInMaster.SkipAddAlias, PresentInDevice.DeleteNotUsedAlias, PresentInBoth.SkipModifyAlias)
    val synchronized = aliases.synchronizeWith(AliasCollectionStandalone(aliases.getAll), options, AliasChangeList(Seq(Add(host("extra", "10.0.0.9")))))
    assertEquals(Set("web_servers", "web_ports", "old_hosts"), synchronized.getAll.map(_.name.value))
  }

  @Test
  def configXmlIsConvertedToAliasJson(): Unit = {
    val aliases = upickle.default.read[List[Alias]](XmlToJsonConverter.aliasesJsonFromXml(config("opnsense-config.xml")))
    assertEquals(List("blocked_countries", "dns_servers"), aliases.map(_.name.value))
    assertThrows(classOf[ParsingException], () => XmlToJsonConverter.aliasesJsonFromXml("<not-xml"))
  }
}
