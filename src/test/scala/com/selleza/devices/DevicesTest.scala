/*
 * Drives the device endpoints of the running TestServer as the administrator. It uses three
 * FirewallDeviceStandIn devices of different kinds, started in this JVM on free ports, and each is
 * registered through POST /devices the first time its lazy id is read. The tests run in @Order
 * sequence and build on each other's state: order 2 disables config restores that order 5 expects
 * to be rejected, order 4 backs up and restores configs, and order 10 deletes one device.
 * Background device tasks are awaited by polling with eventually. @AfterAll deletes every listed
 * device.
 */
package com.selleza.devices

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.selleza.TestServer
import com.selleza.TestServer.{adminToken, freePort}
import com.selleza.services.{DeviceService, ProgramServices}
import com.selleza.stubs.FirewallDeviceStandIn
import org.bson.Document
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation
import org.junit.jupiter.api.{AfterAll, Order, Test, TestMethodOrder}

import java.io.ByteArrayInputStream
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.util.UUID
import java.util.zip.ZipInputStream
import scala.jdk.CollectionConverters.*

/** Devices through the program's REST API and JSON:API against stand-in firewalls started in this JVM. */
object DevicesTest:
  /**
   * Shared Jackson mapper; ok parses every non-empty successful body with it.
   */
  private val json = new ObjectMapper()

  final class Device(kind: String):
    val state: Path = Files.createTempDirectory(s"fw-$kind")
    val port: Int = freePort()
    new FirewallDeviceStandIn(kind, state, "root").start(port, "secret")
    /**
     * Lazy, so registration happens on first use. The id is the last path segment of the Location
     * header, so ".../devices/<uuid>" gives "<uuid>". orElseThrow fails the test when creation was
     * refused and no Location came back.
     */
    lazy val id: String = create(port).headers().firstValue("Location").orElseThrow().split('/').last
    /**
     * The leading slash is stripped because Path.resolve with an absolute path would ignore the
     * state directory; "/conf/config.xml" becomes "<state>/conf/config.xml".
     */
    def file(path: String): Path = state.resolve(path.stripPrefix("/"))

  /**
   * Returns the raw response so tests can check refusals (400 with an error code) as well as
   * success. The address is placed into the JSON unescaped.
   */
  def create(port: Int, address: String = "127.0.0.1"): HttpResponse[String] =
    call("POST", "/devices", s"""{"connectionAddress":{"address":"$address","port":$port},
      "sshConfig":{"username":"root","authType":"PASSWORD","secret":"secret"}}""")

  lazy val pf = Device("pfsense")
  lazy val opn = Device("opnsense")
  lazy val sz = Device("selleza")

  def call(method: String, path: String, body: String = null): HttpResponse[String] =
    TestServer.call(method, path, body, adminToken)

  /**
   * Accepts any 2xx status (statusCode / 100 == 2, so 204 passes as well as 200 and 201), and
   * returns null instead of parsing when the body is empty.
   */
  def ok(method: String, path: String, body: String = null): JsonNode =
    val response = call(method, path, body)
    assertTrue(response.statusCode() / 100 == 2, s"$method $path: ${response.statusCode()} ${response.body()}")
    if response.body().isEmpty then null else json.readTree(response.body())

  /** Polls until the condition holds (the device tasks run in the background). */
  def eventually[T](what: String, seconds: Int = 20)(get: => T)(condition: T => Boolean): T =
    // Deadline in milliseconds: the default 20 seconds gives now plus 20000.
    val until = System.currentTimeMillis() + seconds * 1000L
    var value = get
    // The value is read once before the loop, so a condition that already holds costs no sleep;
    // the last value read is what the assertion message shows.
    while !condition(value) && System.currentTimeMillis() < until do
      Thread.sleep(300)
      value = get
    assertTrue(condition(value), s"$what: $value")
    value

  /** The devices are deleted again, so that other test classes find the licence-free limit unused. */
  @AfterAll def deleteDevices(): Unit =
    // a device with an unfinished OS update refuses deletion until the update's result is checked
    eventually("devices deleted", 150) {
      // Each pass asks to delete every listed device and then counts what is still listed;
      // eventually repeats the pass until the count is 0 or 150 seconds pass, so deletions refused
      // at first are tried again.
      ok("GET", "/devices").elements().asScala.foreach(d => call("DELETE", s"/devices/${d.get("id").asText()}"))
      ok("GET", "/devices").size()
    }(_ == 0)

@TestMethodOrder(classOf[OrderAnnotation])
class DevicesTest:
  import DevicesTest.*

  @Test @Order(1) def createListGetAndRefusedDevices(): Unit =
    // Reading id registers the three devices, in this order.
    val ids = Seq(pf, opn, sz).map(_.id)
    val devices = ok("GET", "/devices").elements().asScala.map(d => d.get("id").asText() -> d).toMap
    assertEquals(Seq("pfSense", "OPNsense", "SelleZaFirewall"), ids.map(devices(_).get("os").asText()))
    assertEquals("2.7.2-RELEASE", ok("GET", s"/devices/${pf.id}").get("osVersion").asText())
    // The address contains a space and the port is above 65535; each of the three field paths must
    // be named in the 400 body.
    val bad = call("POST", "/devices", """{"connectionAddress":{"address":" bad host","port":70000},
      "sshConfig":{"username":"admin","authType":"PASSWORD","secret":"x"}}""")
    assertEquals(400, bad.statusCode())
    Seq("connectionAddress.address", "connectionAddress.port", "sshConfig.username").foreach(f => assertTrue(bad.body().contains(f), bad.body()))
    // Same address and port as the already registered pf device.
    val duplicate = create(pf.port)
    assertEquals(400, duplicate.statusCode())
    assertTrue(duplicate.body().contains("ALREADY_EXISTS"), duplicate.body())
    // A fresh free port where nothing listens, so no SSH connection can be made.
    val unreachable = create(freePort())
    assertEquals(400, unreachable.statusCode())
    assertTrue(unreachable.body().contains("SSH_ERROR"), unreachable.body())
    // This device is reachable, so with three already registered the refusal must be the device
    // limit, not a connection error.
    val fourth = create(Device("pfsense").port)
    assertEquals(400, fourth.statusCode())
    assertTrue(fourth.body().contains("MAX_DEVICES_LIMIT_REACHED"), fourth.body())

  @Test @Order(2) def deviceSettingsNotesContactsAndTags(): Unit =
    val id = opn.id
    // The PUT sets the tag office, which the tag counts below expect once.
    ok("PUT", s"/devices/$id", """{"sshConfig":{"username":"root","authType":"PASSWORD","secret":"secret"},"tags":["office"]}""")
    ok("POST", s"/devices/$id/location", """{"city":"Town","latitude":52.1,"longitude":21.0}""")
    // The interval is an ISO-8601 duration: PT5M is five minutes.
    ok("POST", s"/devices/$id/intervals", """{"statusCheck":"PT5M"}""")
    // a device with status checks off is never due for one, even when it was never checked
    ProgramServices.database.getCollection("latest_checks").updateOne(new Document("device", UUID.fromString(id)),
      new Document("$unset", new Document("statusCheck", "")))
    // Uses the DeviceService of the program running in this JVM, taken from its injector.
    val devices = ProgramServices.injector().getInstance(classOf[DeviceService])
    // A def, so each use queries again after the preceding change.
    def dueForStatusCheck = devices.getDevicesWhichNeedStatusCheck.asScala.map(_.toString).toSet
    // With status checks disabled the device is not due; the next request leaves statusChecks out,
    // and the device is due again while config restores stay disabled for order 5.
    ok("POST", s"/devices/$id/disabled", """{"configRestores":true,"statusChecks":true}""")
    assertFalse(dueForStatusCheck.contains(id))
    ok("POST", s"/devices/$id/disabled", """{"configRestores":true}""")
    assertTrue(dueForStatusCheck.contains(id))
    val device = ok("GET", s"/devices/$id")
    assertEquals("Town", device.at("/location/city").asText())
    assertEquals("PT5M", device.at("/intervals/statusCheck").asText())
    assertTrue(device.at("/disabled/configRestores").asBoolean())
    // Tags both opn and sz with branch, giving counts branch 2 and office 1 (from the PUT above).
    ok("POST", s"/devices/tags/branch", s"""["$id","${sz.id}"]""")
    val tags = ok("GET", "/devices/tags").elements().asScala.map(t => t.get("tag").asText() -> t.get("count").asInt()).toMap
    assertEquals(Map("branch" -> 2, "office" -> 1), tags)
    ok("POST", s"/devices/$id/notes", """{"content":"first note"}""")
    assertEquals("first note", ok("GET", s"/devices/$id/notes").get(0).get("content").asText())
    ok("POST", s"/devices/$id/contacts", """{"fullName":"Jan","email":"jan@example.com"}""")
    // A contact whose email is not an address is refused with 400.
    assertEquals(400, call("POST", s"/devices/$id/contacts", """{"email":"not-an-email"}""").statusCode())
    assertEquals("Jan", ok("GET", s"/devices/$id/contacts").get(0).get("fullName").asText())
    // a new note's address is below its device; a body cut short is a bad request
    val note = call("POST", s"/devices/$id/notes", """{"content":"second note"}""")
    // The Location must end in this device's notes path followed by a 36-character UUID.
    assertTrue(note.headers().firstValue("Location").get().matches(s".*/devices/$id/notes/[0-9a-f-]{36}"), note.headers().toString)
    assertEquals(400, call("POST", s"/devices/$id/notes", """{"content":""").statusCode())
    // The latest-check summary must carry a configCheck entry.
    assertNotNull(ok("GET", s"/devices/$id/latest").get("configCheck"))
    ok("POST", s"/devices/$id/backupConnectionAddresses", s"""[{"address":"127.0.0.1","port":${opn.port}},{"address":"localhost","port":${opn.port}}]""")
    assertEquals("localhost", ok("GET", s"/devices/$id").at("/backupConnectionAddresses/0/address").asText())
    ok("POST", s"/devices/$id/connectionAddressToUse", s"""{"address":"127.0.0.1","port":${opn.port}}""")
    assertEquals(400, call("POST", s"/devices/$id/connectionAddressToUse", """{"address":"10.9.9.9","port":22}""").statusCode())

  @Test @Order(3) def statusIsFetchedAndServicesControlled(): Unit =
    // The status is fetched in the background, so the GET is polled until the body holds
    // servicesInfo.
    ok("POST", s"/deviceStatuses/${pf.id}")
    val status = eventually("status")(call("GET", s"/deviceStatuses/${pf.id}").body())(_.contains("servicesInfo"))
    Seq("interfacesInfo", "gatewaysInfo", "cpuUsage", "memInfo").foreach(k => assertTrue(status.contains(k), status))
    assertTrue(ok("GET", "/deviceStatuses").size() >= 1)
    val stop = ok("POST", s"/devices/${pf.id}/serviceControl",
      s"""{"deviceId":"${pf.id}","serviceName":"ntpd","serviceId":"ntpd","action":"STOP"}""")
    assertEquals("ntpd has been stopped.", stop.get("standardOutput").asText())
    assertTrue(Files.readString(pf.file("/.standin/services")).contains("ntpd;NTP clock sync;0"))

  @Test @Order(4) def configsAreBackedUpAndRestored(): Unit =
    val config = pf.file("/conf/config.xml")
    val original = Files.readString(config)
    // Changes the domain in the device's config file so that the next backup differs from the one
    // already stored.
    Files.writeString(config, original.replace("standin.lan", "changed.lan"))
    ok("POST", s"/devices/${pf.id}/configs")
    // Two configs: the one stored before and the backup of the changed file.
    val configs = eventually("new config")(ok("GET", s"/devices/${pf.id}/configs"))(_.size() == 2)
    assertTrue(call("GET", s"/devices/${pf.id}/configs/latest").body().contains("changed.lan"))
    // latestCached returns parsed fields of the newest config, here its domain.
    assertEquals("changed.lan", ok("GET", s"/devices/${pf.id}/configs/latestCached").get("domain").asText())
    assertEquals(2, ok("POST", "/configs/search", s"""{"deviceIds":["${pf.id}"]}""").size())
    // The older config is the one whose content lacks changed.lan, i.e. the original file.
    val older = configs.elements().asScala.find(!_.get("content").asText().contains("changed.lan")).get.get("id").asText()
    assertEquals(older, ok("GET", s"/configs/$older").get("id").asText())
    // A separate HttpClient with a byte-array handler, because the archive body is binary.
    val zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.api + "/configs/latest"))
      .header("Authorization", s"Bearer $adminToken").build(), HttpResponse.BodyHandlers.ofByteArray())
    // take(1) yields a single ZipInputStream, whose entries are read until getNextEntry returns
    // null, giving the entry names.
    val entries = Iterator.continually(ZipInputStream(ByteArrayInputStream(zip.body()))).take(1)
      .flatMap(z => Iterator.continually(z.getNextEntry).takeWhile(_ != null).map(_.getName)).toSeq
    assertEquals(3, entries.size, entries.toString)
    // The restore request id is read from /restore/id of the answer and polled until SUCCESSFUL.
    val restore = ok("POST", s"/devices/${pf.id}/configs/$older/restore").at("/restore/id").asText()
    eventually("restore")(ok("GET", s"/configs/restore/$restore"))(_.get("status").asText() == "SUCCESSFUL")
    // The restore wrote the original content, with standin.lan, back to the device file.
    assertEquals(original, Files.readString(config))
    // The JSON:API view of the restore request reports it finished.
    assertEquals("REQUEST_FINISHED", ok("GET", "/jsonapi/configRestoreRequests").at("/data/0/attributes/status").asText())

  @Test @Order(5) def badRestoresAreRejected(): Unit =
    // a config of another OS, and a device whose restores are disabled (deviceSettingsNotesContactsAndTags)
    val pfConfig = ok("GET", s"/devices/${pf.id}/configs").get(0).get("id").asText()
    // A config taken from pf is restored onto sz, a device of another kind.
    val incompatible = ok("POST", s"/devices/${sz.id}/configs/$pfConfig/restore").get("restore")
    assertEquals("REJECTED", incompatible.get("status").asText())
    val opnConfig = ok("GET", s"/devices/${opn.id}/configs").get(0).get("id").asText()
    assertEquals("REJECTED", ok("POST", s"/devices/${opn.id}/configs/$opnConfig/restore").at("/restore/status").asText())
    // a config that doesn't exist: not found
    assertEquals(204, call("POST", s"/devices/${pf.id}/configs/${UUID.randomUUID()}/restore").statusCode())

  @Test @Order(6) def versionCheckOsUpdateAndReboot(): Unit =
    Files.writeString(sz.file("/.standin/available-update"), "24.1.5")
    ok("POST", s"/devices/${sz.id}/updateChecks")
    eventually("update offered")(call("GET", s"/devices/${sz.id}/updateChecks/latest").body())(_.contains("\"updatesAvailable\":\"true\""))
    // The accepted map is keyed by device id; its value is the update request id.
    val update = ok("POST", "/deviceUpdates", s"""{"deviceIds":["${sz.id}"]}""").at(s"/accepted/${sz.id}").asText()
    // The update is awaited until REBOOTING; its output and the device's version file must both
    // show 24.1.5.
    val done = eventually("update run")(ok("GET", s"/deviceUpdates/$update"))(_.get("status").asText() == "REBOOTING")
    assertTrue(done.get("output").asText().contains("Installing 24.1.5"), done.toString)
    assertTrue(Files.readString(sz.file("/usr/local/opnsense/version/opnsense")).contains("24.1.5"))
    // Reboots pf; the first deviceReboots row is polled until STARTED and its output checked.
    ok("POST", "/devices/reboots", s"""{"deviceIds":["${pf.id}"]}""")
    val reboot = eventually("reboot")(ok("GET", "/jsonapi/deviceReboots"))(_.at("/data/0/attributes/status").asText() == "STARTED")
    assertEquals("Rebooting...\n", reboot.at("/data/0/attributes/output").asText())

  @Test @Order(7) def rrdIsFetchedReadAndDeleted(): Unit =
    // Requests an RRD fetch; the definitions are polled until one is listed.
    ok("POST", s"/rrd/${opn.id}")
    val definitions = eventually("rrd")(ok("GET", s"/rrd?deviceId=${opn.id}"))(_.size() == 1)
    assertEquals("system-processor.rrd", definitions.get(0).get("file").asText())
    // Start time one hour back in Unix seconds, e.g. 1000000 ms now gives 1000 - 3600.
    val start = System.currentTimeMillis() / 1000 - 3600
    val fetched = ok("POST", "/rrd", s"""{"start":$start,"resolution":300,"devices":[{"id":"${opn.id}",
      "files":[{"filename":"system-processor.rrd","datasources":["user"]}]}]}""")
    // The first row of the fetched table starts with the label timestamps.
    assertEquals("timestamps", fetched.get(0).get(0).asText())
    // The per-file GET returns the device's raw XML fetch output.
    assertTrue(call("GET", s"/rrd/${opn.id}/system-processor.rrd?start=$start").body().contains("<fetch_data>"))
    // The delete runs in the background, so the list is polled until empty.
    ok("DELETE", s"/rrd/${opn.id}")
    eventually("rrd deleted")(ok("GET", s"/rrd?deviceId=${opn.id}"))(_.size() == 0)

  @Test @Order(8) def performanceChecksAndStats(): Unit =
    // Performance checks run on their own schedule, so this waits up to 90 seconds for the first
    // one.
    eventually("performance check", 90)(ok("GET", s"/jsonapi/performanceChecks"))(_.get("data").size() > 0)
    val device = ok("GET", "/jsonapi/performanceChecks").at("/data/0/relationships/device/data/id").asText()
    assertTrue(ok("GET", s"/devices/$device/performanceStats").get("samples").asInt() >= 1)
    assertTrue(ok("GET", "/systemStatus/devicesPerformanceChecks").has(device))
    // At least three devices must still be counted, as none has been deleted yet.
    assertTrue(ok("GET", "/systemStatus").get("currentNumberOfDevices").asInt() >= 3)

  @Test @Order(9) def scheduledActionsAndTasks(): Unit =
    // A start time in the past is refused with 400.
    val past = call("POST", "/scheduledActions", s"""{"actionType":"REBOOT","startAt":"2020-01-01T00:00:00Z","deviceIds":["${opn.id}"]}""")
    assertEquals(400, past.statusCode())
    // One hour from now, so the action stays scheduled during the test.
    val at = java.time.Instant.now().plusSeconds(3600)
    ok("POST", "/scheduledActions", s"""{"actionType":"REBOOT","startAt":"$at","deviceIds":["${opn.id}"]}""")
    // The first listed action is taken as the one just created.
    val action = ok("GET", "/scheduledActions").get(0)
    assertEquals("SCHEDULED", ok("GET", s"/scheduledActions/${action.get("id").asText()}").get("status").asText())
    // Deleting cancels the action; it stays readable with status CANCELED.
    ok("DELETE", s"/scheduledActions/${action.get("id").asText()}")
    assertEquals("CANCELED", ok("GET", s"/scheduledActions/${action.get("id").asText()}").get("status").asText())
    val tasks = ok("GET", "/currentState/tasks")
    // Each of the three task queues must be present in the answer, even if empty.
    Seq("active", "waiting", "delayed").foreach(k => assertTrue(tasks.has(k), tasks.toString))

  @Test @Order(10) def deleteClearsTheDeviceData(): Unit =
    ok("DELETE", s"/devices/${pf.id}")
    // The device disappears from the list only after background deletion, hence the polling.
    eventually("device deleted")(ok("GET", "/devices"))(!_.toString.contains(pf.id))
    // Its stored configs and its performance checks must be gone as well.
    assertFalse(ok("GET", "/configs").toString.contains(pf.id))
    assertEquals(0, ok("GET", "/jsonapi/performanceChecks").get("data").elements().asScala
      .count(_.at("/relationships/device/data/id").asText() == pf.id))
