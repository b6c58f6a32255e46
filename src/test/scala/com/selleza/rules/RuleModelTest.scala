/*
 * Checks the rule model without a device. Bundled config XML resources are loaded into
 * ConfigContextFullXml, and RuleChangeList changes are applied to its rule collection.
 * writtenAndReread then serialises the merged config with SenseXmlCreator and parses it again for
 * the given OS version, so assertions see what would survive a real write. Tests cover a pfSense
 * add/delete/reorder, an OPNsense modify that must keep the rule uuid, and a change to a rule
 * index that is absent.
 */
package com.selleza.rules

import com.selleza.aliases.ConfigContextFullXml
import com.selleza.aliases.xml.SenseXmlCreator
import com.selleza.rules.exceptions.RuleChangeException
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RuleModelTest {

  private def config(file: String): String =
    // Reads a classpath resource under /configs as UTF-8; a missing resource makes
    // getResourceAsStream return null and this line fail.
    new String(getClass.getResourceAsStream(s"/configs/$file").readAllBytes(), "UTF-8")

  private def writtenAndReread(context: ConfigContextFullXml, changes: RuleChangeList, osVersion: String): Vector[Rule] = {
    // Applies the changes, then takes the whole config with the changed rules merged in, which is
    // what gets serialised.
    val merged = context.createRuleCollection.applyChanges(changes).getConfigWithMergedRules
    ConfigContextFullXml(SenseXmlCreator.createXmlString(merged), osVersion).createRuleCollection.getAll
  }

  @Test
  def pfSenseRuleChangesAreWrittenBackToTheConfig(): Unit = {
    val context = ConfigContextFullXml(config("pfsense-config.xml"), "2.7.2-RELEASE")
    val dns = context.createRuleCollection.newRule().copy(`type` = "pass", interface = "lan", ipprotocol = "inet",
      protocol = "udp", destination = SourceDest(address = "192.168.1.53", port = "53"), log = true, descr = "Allow DNS")

    // After the add, delete and reorder, the reread list must be exactly Allow web followed by
    // Allow DNS.
    val rules = writtenAndReread(context, RuleChangeList(Seq(Add(dns, 0), Delete(2), Reorder(0, 1))), "2.7.2-RELEASE")

    assertEquals(Seq("Allow web", "Allow DNS"), rules.map(_.descr))
    // The existing rule keeps its tracker, and the new rule keeps the one newRule gave it.
    assertEquals("1600000001", rules(0).tracker)
    assertEquals(dns.tracker, rules(1).tracker)
    assertEquals(SourceDest(address = "192.168.1.53", port = "53"), rules(1).destination)
    assertEquals(java.lang.Boolean.TRUE, rules(1).log)
    // indexInConfig is read from the rule's position in the rewritten config.
    assertEquals(Integer.valueOf(1), rules(1).indexInConfig)
  }

  @Test
  def opnsenseRuleChangesKeepTheUuid(): Unit = {
    val context = ConfigContextFullXml(config("opnsense-config.xml"), "23.7.1")
    val rule = context.createRuleCollection.get(0).copy(descr = "Allow DNS (off)", disabled = true)

    val rules = writtenAndReread(context, RuleChangeList(Seq(Modify(rule, 0))), "23.7.1")

    assertEquals(1, rules.size)
    // Modify must keep the rule's uuid through the rewrite.
    assertEquals("5f1a2b3c-0000-4000-8000-000000000001", rules(0).uuid)
    assertEquals("Allow DNS (off)", rules(0).descr)
    assertEquals(java.lang.Boolean.TRUE, rules(0).disabled)
    // Fields the copy didn't touch, such as a destination alias name, survive unchanged.
    assertEquals("dns_servers", rules(0).destination.address)
  }

  @Test
  def changeOfAMissingRuleIsRefused(): Unit = {
    val rules = ConfigContextFullXml(config("pfsense-config.xml"), "2.7.2-RELEASE").createRuleCollection
    // Delete(5) must be refused with RuleChangeException, which reports the very change that
    // failed.
    val e = assertThrows(classOf[RuleChangeException], () => rules.applyChanges(RuleChangeList(Seq(Delete(5)))))
    assertEquals(Delete(5), e.failedChange)
  }
}
