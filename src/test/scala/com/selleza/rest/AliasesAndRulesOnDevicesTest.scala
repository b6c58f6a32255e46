/*
 * Drives the running program over HTTP against three FirewallDeviceStandIn devices: one pfSense,
 * one OPNsense, and one OPNsense that reports version 18.1.13. Each device serves its own
 * temporary directory on a free local port. Construction order matters: standIn fills the dirs
 * map, which create later searches by directory, and every device is registered and its first
 * alias read awaited before any test runs. Tests post alias changes, bulk updates, and alias and
 * rule collections. They then poll JSON:API status resources through finished and inspect the
 * config.xml written into each directory. PER_CLASS gives one shared instance, so the devices are
 * created once and deleted once after all tests.
 */
package com.selleza.rest

import com.mongodb.client.model.Filters
import com.selleza.TestServer.{adminToken, call, freePort}
import com.selleza.services.ProgramServices
import com.selleza.stubs.FirewallDeviceStandIn
import org.bson.Document
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.net.http.HttpResponse
import java.nio.file.{Files, Path}
import java.util.UUID

/** Aliases and rules through the running program on stand-in devices: pfSense, OPNsense and OPNsense before 18.7.6. */
@TestInstance(Lifecycle.PER_CLASS)
class AliasesAndRulesOnDevicesTest:

  /**
   * Makes a temporary directory as the device's file system. When a version is given, it writes
   * the OPNsense version JSON at usr/local/opnsense/version/opnsense inside it. It then starts the
   * device on a fresh port with user root and password secret, and records port -> directory
   * before returning.
   */
  private def standIn(kind: String, version: Option[String] = None): Path =
    val dir = Files.createTempDirectory("fw-" + kind)
    version.foreach { v =>
      val file = dir.resolve("usr/local/opnsense/version/opnsense")
      Files.createDirectories(file.getParent)
      Files.writeString(file, s"""{"product_name":"OPNsense","product_version":"$v"}""")
    }
    val port = freePort()
    new FirewallDeviceStandIn(kind, dir, "root").start(port, "secret")
    dirs(port) = dir
    dir

  /**
   * Scala initialises vals in declaration order, so this map must stay above the directories' val;
   * otherwise standIn would write into a map that is still null.
   */
  private val dirs = scala.collection.mutable.Map[Int, Path]()
  /**
   * Started once per class instance: pfSense, current OPNsense, and OPNsense at 18.1.13, which the
   * bulk test treats as the old layout.
   */
  private val (pfDir, opnDir, legacyDir) = (standIn("pfsense"), standIn("opnsense"), standIn("opnsense", Some("18.1.13")))

  private def create(dir: Path): String =
    // Reverse lookup of the port by directory; .get throws if the directory was never started by
    // standIn.
    val port = dirs.find(_._2 == dir).get._1
    // Registers the device at the local port with password authentication that matches the secret
    // standIn started it with.
    val created = call("POST", "/devices", s"""{"connectionAddress":{"address":"127.0.0.1","port":$port},
      "sshConfig":{"username":"root","authType":"PASSWORD","secret":"secret"}}""", adminToken)
    assertEquals(201, created.statusCode(), created.body())
    val id = idOf(created)
    // Polls the device's alias endpoint until it answers 200, which the tests rely on as the first
    // config having been read; waitFor fails after 30 seconds.
    waitFor(s"config of $id")(call("GET", s"/aliases/device/$id", token = adminToken).statusCode() == 200)
    id

  /**
   * Needs the three directories above, so it has to be declared after them.
   */
  private val (pf, opn, legacy) = (create(pfDir), create(opnDir), create(legacyDir))

  @AfterAll def deleteDevices(): Unit =
    Seq(pf, opn, legacy).foreach(id => call("DELETE", s"/devices/$id", token = adminToken))
    // Deletes are all sent first, then each device's GET is polled until it no longer returns 200.
    Seq(pf, opn, legacy).foreach(id => waitFor(s"deletion of $id")(call("GET", s"/devices/$id", token = adminToken).statusCode() != 200))

  private def idOf(response: HttpResponse[String]): String =
    // Takes the last path segment of the Location header, e.g. /devices/abc -> abc; orElseThrow
    // fails if the header is missing.
    response.headers().firstValue("Location").orElseThrow().split('/').last

  /**
   * done is a by-name block, re-evaluated every 200 ms. The deadline is only checked after a false
   * result, so done always runs at least once.
   */
  private def waitFor(what: String)(done: => Boolean): Unit =
    val until = System.currentTimeMillis() + 30000
    while !done do
      if System.currentTimeMillis() > until then fail(s"timed out waiting for $what")
      Thread.sleep(200)

  private def json(response: HttpResponse[String]): ujson.Value = ujson.read(response.body())

  /** The attributes of a JSON:API resource once its status is final. */
  private def finished(resource: String): ujson.Value =
    // Assigned by each poll so that the last attributes read are what the method returns.
    var attributes: ujson.Value = null
    waitFor(resource) {
      attributes = json(call("GET", s"/jsonapi/$resource", token = adminToken))("data")("attributes")
      // Only REQUESTED and STARTED count as pending; any other status, including failures, ends
      // the wait.
      !Set("REQUESTED", "STARTED").contains(attributes("status").str)
    }
    attributes

  /** The aliases the program reads from the device's latest config: name -> addresses. */
  private def aliasesOf(device: String): Map[String, Seq[String]] =
    json(call("GET", s"/aliases/device/$device", token = adminToken))("aliases").arr
      .map(a => a("name").str -> a("addressCol")("addresses").arr.map(_("value").str).toSeq).toMap

  private def config(dir: Path): String = Files.readString(dir.resolve("conf/config.xml"))

  private def host(name: String, addresses: String*): String =
    // $$ yields a literal $, so the JSON carries the $type discriminator. host("a", "x", "y")
    // gives addresses [{"value":"x"},{"value":"y"}]. Values may also be other alias names, as the
    // cycle test uses.
    s"""{"$$type":"host","name":"$name","description":"","addressCol":{"addresses":[${addresses.map(a => s"""{"value":"$a"}""").mkString(",")}]},"categories":""}"""

  /**
   * changes("a", "b") gives {"changes":[a,b]}; with no arguments the list is empty, which
   * synchronization-only requests use.
   */
  private def changes(list: String*): String = list.mkString("""{"changes":[""", ",", "]}")

  private def bulk(devices: Seq[String], changeList: String, master: String = null, options: String = null): ujson.Value =
    // masterAliases and synchronizationOptions are appended only when master is given; options is
    // inserted as raw JSON.
    val extra = if master == null then "" else s""","masterAliases":$master,"synchronizationOptions":$options"""
    // Device ids are quoted and comma-joined. The tests read accepted (device id -> update id),
    // rejected and requestId from the reply.
    val response = call("POST", "/aliases", s"""{"deviceIds":[${devices.map(d => s"\"$d\"").mkString(",")}],"changeList":$changeList$extra}""", adminToken)
    assertEquals(200, response.statusCode(), response.body())
    json(response)

  @Test def deviceAliasChangesAreWrittenToTheDevice(): Unit =
    val add = call("POST", s"/aliases/device/$pf", changes(s"""{"$$type":"Add","alias":${host("www", "192.168.1.10")}}""",
      s"""{"$$type":"Add","alias":${host("old", "10.0.0.1")}}"""), adminToken)
    // The update runs asynchronously; finished waits for it to leave REQUESTED/STARTED before
    // SUCCESSFUL is required.
    assertEquals("SUCCESSFUL", finished(s"aliasUpdates/${idOf(add)}")("status").str)
    // changes are checked against the config the program holds, read back after the update has finished
    waitFor("the config read back")(aliasesOf(pf).contains("www"))
    // Modify renames www to web with a new address and Delete removes old. DeleteIfPresent on a
    // name never added must not make the update fail.
    val change = call("POST", s"/aliases/device/$pf", changes(s"""{"$$type":"Modify","name":"www","alias":${host("web", "192.168.1.11")}}""",
      s"""{"$$type":"Delete","name":"old"}""", s"""{"$$type":"DeleteIfPresent","name":"never_there"}"""), adminToken)
    // The plain update endpoint must link the update back to the pfSense device.
    val update = call("GET", s"/aliases/update/${idOf(change)}", token = adminToken)
    assertEquals(pf, json(update)("device")("id").str)
    assertEquals("SUCCESSFUL", finished(s"aliasUpdates/${idOf(change)}")("status").str)

    // The pfSense layout writes the name element immediately followed by the address element.
    assertTrue(config(pfDir).contains("<name>web</name><address>192.168.1.11</address>"), config(pfDir))
    assertFalse(config(pfDir).contains("<name>old</name>"))
    // The program's view follows the device file with a delay, so the rename is awaited before
    // checking that www is gone.
    waitFor("the config read back")(aliasesOf(pf).contains("web"))
    assertFalse(aliasesOf(pf).contains("www"))

  @Test def invalidAliasChangesAreRefusedAndTheConfigKept(): Unit =
    // Snapshot used at the end to show that none of the refused changes reached the device.
    val before = config(opnDir)
    // An invalid address is refused at once with 400 and a conflicts map keyed by alias name.
    val badAddress = call("POST", s"/aliases/device/$opn", changes(s"""{"$$type":"Add","alias":${host("bad", "not a host!")}}"""), adminToken)
    assertEquals(400, badAddress.statusCode())
    assertTrue(json(badAddress)("conflicts")("bad").str.contains("Incorrect address"), badAddress.body())
    // Deleting a name the held config lacks is also refused before anything is sent.
    val unknown = call("POST", s"/aliases/device/$opn", changes("""{"$type":"Delete","name":"unknown"}"""), adminToken)
    assertEquals(400, unknown.statusCode())
    assertTrue(json(unknown)("conflicts")("unknown").str.contains("doesn't contain"), unknown.body())
    // a cycle comes in through synchronization: the update is not applicable and names both aliases
    val cycle = bulk(Seq(opn), changes(), s"[${host("cyc_a", "cyc_b")},${host("cyc_b", "cyc_a")}]",
      """{"presentInMaster":"AddAlias","presentInDevice":"SkipDeleteAlias","presentInBoth":"ReplaceAlias"}""")
    // accepted maps each device id to its update id, which names the JSON:API resource to poll.
    val attributes = finished(s"aliasUpdates/${cycle("accepted")(opn).str}")
    assertEquals("NOT_APPLICABLE", attributes("status").str)
    assertTrue(attributes("failure")("conflicts")("cyc_a").str.startsWith("Cycle detected"), attributes.toString)
    assertEquals(before, config(opnDir))
    // a device whose OS version isn't known yet is rejected in a bulk update, and nothing is sent to it
    val devices = ProgramServices.database.getCollection("devices")
    // Device documents are keyed by the UUID, stored in the STANDARD representation set up by
    // ProgramServices.database.
    val legacyDocument = new Document("_id", UUID.fromString(legacy))
    // Saved so the real version can be restored afterwards.
    val version = devices.find(legacyDocument).first().getString("osVersion")
    val legacyBefore = config(legacyDir)
    // Overwrites the stored OS version directly in the database, bypassing the API.
    devices.updateOne(legacyDocument, new Document("$set", new Document("osVersion", "ver. unknown")))
    // The finally restores the saved version even if bulk's status assertion fails, so the other
    // tests still see the device at its real version.
    val unknownVersion = try bulk(Seq(legacy), changes(s"""{"$$type":"AddOrMerge","alias":${host("not_sent", "10.9.9.8")}}"""))
    finally devices.updateOne(legacyDocument, new Document("$set", new Document("osVersion", version)))
    // rejected is an object keyed by device id, and the device's file must be unchanged.
    assertTrue(unknownVersion("rejected").obj.contains(legacy), unknownVersion.toString)
    assertEquals(legacyBefore, config(legacyDir))

  @Test def bulkAliasUpdatesGoThroughEachDistrosStrategy(): Unit =
    // A single AddOrMerge of one alias, sent to all three devices in one request.
    val response = bulk(Seq(pf, opn, legacy), changes(s"""{"$$type":"AddOrMerge","alias":${host("bulk_h", "10.9.9.9")}}"""))
    for device <- Seq(pf, opn, legacy) do
      assertEquals("SUCCESSFUL", finished(s"aliasUpdates/${response("accepted")(device).str}")("status").str)
    // The request as a whole has its own status and counts its per-device updates, here 3.
    val request = finished(s"aliasUpdateRequests/${response("requestId").str}")
    assertEquals("REQUEST_FINISHED", request("status").str)
    assertEquals(3, request("totalUpdatesCount").num.toInt)
    // pfSense and OPNsense before 18.7.6 keep <aliases> under the root, OPNsense the alias model
    for (dir, path) <- Seq(pfDir -> "/pfsense/aliases/alias", legacyDir -> "/opnsense/aliases/alias",
                           opnDir -> "/opnsense/OPNsense/Firewall/Alias/aliases/alias") do
      // Selects the address or content child of the alias named bulk_h under each layout's path;
      // evaluate returns that node's text, compared with the raw address.
      val names = javax.xml.xpath.XPathFactory.newInstance().newXPath()
        .evaluate(s"$path[name='bulk_h']/*[name()='address' or name()='content']", org.xml.sax.InputSource(dir.resolve("conf/config.xml").toUri.toString))
      assertEquals("10.9.9.9", names, dir.toString)

  @Test def aliasCollectionsAreKeptConvertedAndSynchronized(): Unit =
    // Creates collection office holding dns = 9.9.9.9.
    val created = call("POST", "/aliasCollections", s"""{"name":"office","collection":[${host("dns", "9.9.9.9")}]}""", adminToken)
    assertEquals(201, created.statusCode(), created.body())
    val id = idOf(created)
    // A second collection with the same name is refused with 400.
    assertEquals(400, call("POST", "/aliasCollections", """{"name":"office","collection":[]}""", adminToken).statusCode())
    assertEquals(200, call("POST", s"/aliasCollections/$id", s"""{"name":"office2","collection":[${host("dns", "1.0.0.1")},${host("new_h", "10.0.0.5")}]}""", adminToken).statusCode())
    val collection = json(call("GET", s"/aliasCollections/$id", token = adminToken))
    assertEquals("office2", collection("name").str)

    val added = call("POST", s"/aliases/device/$opn", changes(s"""{"$$type":"Add","alias":${host("dns", "9.9.9.9")}}""",
      s"""{"$$type":"Add","alias":${host("gone", "10.7.7.7")}}"""), adminToken)
    assertEquals("SUCCESSFUL", finished(s"aliasUpdates/${idOf(added)}")("status").str)
    waitFor("the config read back")(aliasesOf(opn).contains("gone"))
    // convert takes raw config XML and answers with the aliases as a JSON array; malformed XML
    // gives 400.
    val converted = json(call("POST", "/aliasCollections/convert", config(opnDir), adminToken))
    assertEquals(Seq("10.7.7.7"), converted.arr.find(_("name").str == "gone").get("addressCol")("addresses").arr.map(_("value").str).toSeq)
    assertEquals(400, call("POST", "/aliasCollections/convert", "<not-xml", adminToken).statusCode())

    def synchronize(options: String) =
      // Synchronizes the device to the collection with an empty change list, and returns the
      // finished update's attributes.
      finished(s"aliasUpdates/${bulk(Seq(opn), changes(), collection("collection").render(), options)("accepted")(opn).str}")
    // ErrorAddAlias makes new_h, present only in the collection, a conflict, so the whole update
    // is not applicable.
    val refused = synchronize("""{"presentInMaster":"ErrorAddAlias","presentInDevice":"SkipDeleteAlias","presentInBoth":"SkipModifyAlias"}""")
    assertEquals("NOT_APPLICABLE", refused("status").str)
    assertEquals("The alias should exist in the device too.", refused("failure")("conflicts")("new_h").str)
    val merged = synchronize("""{"presentInMaster":"AddAlias","presentInDevice":"DeleteNotUsedAlias","presentInBoth":"MergeAlias"}""")
    assertEquals("SUCCESSFUL", merged("status").str)
    waitFor("the config read back")(aliasesOf(opn).contains("new_h"))
    val aliases = aliasesOf(opn)
    assertEquals(Seq("9.9.9.9", "1.0.0.1"), aliases("dns"))
    assertEquals(Seq("10.0.0.5"), aliases("new_h"))
    assertFalse(aliases.contains("gone"))

    assertEquals(200, call("DELETE", s"/aliasCollections/$id", token = adminToken).statusCode())
    // A deleted collection reads back as 204, not 404.
    assertEquals(204, call("GET", s"/aliasCollections/$id", token = adminToken).statusCode())

  @Test def rulesAreFetchedFromANewDevice(): Unit =
    // The device's latest record must include rulesCheck after registration.
    assertTrue(json(call("GET", s"/devices/$pf/latest", token = adminToken)).obj.contains("rulesCheck"))
    // The first rules document stored for the pfSense device, matched by its UUID.
    val rules = ProgramServices.database.getCollection("rules")
      .find(Filters.eq("device", UUID.fromString(pf))).first()
    assertTrue(rules.getString("content").contains("Anti-Lockout Rule"), String.valueOf(rules))

  @Test def ruleCollectionsAreKeptAndSynchronizedToDevices(): Unit =
    // The tracker 1700000001 identifies this rule on the device and in conflict maps.
    val rule = """{"tracker":"1700000001","type":"pass","ipprotocol":"inet","protocol":"tcp","source":{"any":true},"destination":{"address":"192.168.1.10","port":"443"},"descr":"Allow https"}"""
    val created = call("POST", "/ruleCollections", s"""{"name":"web","targetDistro":"pfSense","rules":[$rule]}""", adminToken)
    assertEquals(201, created.statusCode(), created.body())
    val id = idOf(created)
    // Names are compared ignoring case, so WEB clashes with web and gets errorCode ALREADY_EXISTS.
    assertEquals("ALREADY_EXISTS", json(call("POST", "/ruleCollections", """{"name":"WEB","targetDistro":"pfSense"}""", adminToken))("errorCode").str)
    // A targetDistro that isn't a supported firewall is refused.
    assertEquals(400, call("POST", "/ruleCollections", """{"name":"other","targetDistro":"Windows"}""", adminToken).statusCode())
    assertEquals(200, call("POST", s"/ruleCollections/$id", """{"name":"Web"}""", adminToken).statusCode())
    assertEquals("Web", json(call("GET", s"/ruleCollections/$id", token = adminToken))("name").str)

    def synchronize(body: String) = call("POST", s"/ruleCollections/$id/synchronize", body, adminToken)
    // A body with only deviceIds is refused, as is one naming interface opt9.
    assertEquals(400, synchronize(s"""{"deviceIds":["$opn"]}""").statusCode())
    assertEquals(400, synchronize(s"""{"interfaceByDevice":{"$pf":"opt9"}}""").statusCode())
    // Prepend on lan; the written rule must hold tracker, type and interface in that order.
    val synced = json(synchronize(s"""{"interfaceByDevice":{"$pf":"lan"},"placementByDevice":{"$pf":"Prepend"}}"""))
    assertEquals("SUCCESSFUL", finished(s"rulesUpdates/${synced("accepted")(pf).str}")("status").str)
    assertEquals("REQUEST_FINISHED", finished(s"rulesUpdateRequests/${synced("requestId").str}")("status").str)
    assertTrue(config(pfDir).contains("<tracker>1700000001</tracker><type>pass</type><interface>lan</interface>"), config(pfDir))

    // Second collection whose rule differs only in tracker. The first rule is now on the device,
    // so ErrorRule for presentInDeviceOnly makes tracker 1700000001 a conflict.
    val other = idOf(call("POST", "/ruleCollections", s"""{"name":"other","targetDistro":"pfSense","rules":[${rule.replace("1700000001", "1700000002")}]}""", adminToken))
    val refused = json(call("POST", s"/ruleCollections/$other/synchronize", s"""{"interfaceByDevice":{"$pf":"lan"},"synchronizationOptions":
      {"presentInCollectionOnly":"AddRule","presentInDeviceOnly":"ErrorRule","presentInBoth":"ReplaceRule","placement":"Append"}}""", adminToken))
    val failed = finished(s"rulesUpdates/${refused("accepted")(pf).str}")
    assertEquals("NOT_APPLICABLE", failed("status").str)
    assertEquals("Rule is on device but not in collection", failed("failure")("conflicts")("1700000001").str)

    assertEquals(200, call("DELETE", s"/ruleCollections/$id", token = adminToken).statusCode())
    // As with alias collections, a deleted rule collection reads back as 204.
    assertEquals(204, call("GET", s"/ruleCollections/$id", token = adminToken).statusCode())
