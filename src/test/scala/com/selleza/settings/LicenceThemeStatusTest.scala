/*
 * Drives the running test server's permissions, UI theme and system status endpoints while no
 * verifiable licence exists, and checks that the free limit of three devices holds throughout. The
 * licence server stub starts through a lazy val on the companion object, which the licence test
 * evaluates first. A stored entry that cannot be verified is inserted and then removed in a
 * finally block, so the other checks keep seeing an empty permissions collection.
 */
package com.selleza.settings

import com.selleza.TestServer
import com.selleza.TestServer.{adminToken, call}
import com.selleza.services.ProgramServices
import com.selleza.settings.SettingsTest.read
import com.selleza.stubs.LicenceServerStub
import org.bson.Document
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.{Base64, Date, UUID}

object LicenceThemeStatusTest:
  /**
   * Evaluating this Unit-typed lazy val starts the stub on TestServer.licencePort at most once per
   * JVM, and later reads only return the cached unit.
   */
  lazy val licenceServer: Unit = LicenceServerStub.main(Array(TestServer.licencePort.toString))

class LicenceThemeStatusTest:

  @Test def noLicenceIsMadeOrAcceptedAndTheFreeLimitStays(): Unit =
    LicenceThemeStatusTest.licenceServer
    // With no licence the list is an empty JSON array, while max and current answer 204 with no
    // body.
    assertEquals("[]", call("GET", "/permissions", token = adminToken).body())
    assertEquals(204, call("GET", "/permissions/max", token = adminToken).statusCode())
    assertEquals(204, call("GET", "/permissions/current", token = adminToken).statusCode())
    assertEquals("3", call("GET", "/permissions/maxDevicesNow", token = adminToken).body())
    // Importing and decoding plain text fail the same way: 400 with a "cannot be verified"
    // message.
    for path <- Seq("/permissions", "/permissions/decode") do
      val refused = call("POST", path, "not a licence", adminToken)
      assertEquals(400, refused.statusCode())
      assertTrue(refused.body().contains("cannot be verified"), refused.body())
    // The stub answers 403 for a random licence id, and the server passes that code on inside a
    // 400 response.
    val online = call("POST", s"/permissions/importOnline?license=${UUID.randomUUID()}", token = adminToken)
    assertEquals(400, online.statusCode())
    assertTrue(online.body().contains("refused the licence. Response code [403]"), online.body())
    // With nothing stored yet, forceCheckOnline reports that there is no licence to renew.
    assertTrue(call("POST", "/permissions/forceCheckOnline", token = adminToken).body().contains("No licence to renew"))

    // a stored text that can't be verified is asked about again, counts for nothing, and the server refuses it
    val permissions = ProgramServices.database.getCollection("permissions")
    val stored = UUID.randomUUID()
    // The entry is valid from a day ago until 300 days ahead with a limit of 50. Because its
    // imported text does not verify, it still raises nothing above 3 and is not reported as
    // current.
    permissions.insertOne(new Document("_id", stored).append("imported", "unverifiable").append("license", UUID.randomUUID())
      .append("limit", 50).append("validSince", Date.from(Instant.now().minus(1, ChronoUnit.DAYS)))
      .append("validTo", Date.from(Instant.now().plus(300, ChronoUnit.DAYS))))
    try
      val renewal = call("POST", "/permissions/forceCheckOnline", token = adminToken)
      assertTrue(renewal.body().contains("Response code [403]"), renewal.body())
      assertEquals("3", call("GET", "/permissions/maxDevicesNow", token = adminToken).body())
      assertEquals(204, call("GET", "/permissions/current", token = adminToken).statusCode())
    finally permissions.deleteOne(new Document("_id", stored))

  @Test def uiThemeIsStoredButItsLogoAndColoursNeedALicence(): Unit =
    val logo = "data:image/png;base64," + Base64.getEncoder.encodeToString("custom-logo".getBytes)
    val body = s"""{"logo":"$logo","colorTheme":"dark-blue"}"""
    // Without a token the write is refused with 401; with the admin token the same body is stored
    // with 201.
    assertEquals(401, call("POST", "/ui-theme", body).statusCode())
    assertEquals(201, call("POST", "/ui-theme", body, adminToken).statusCode())
    val theme = read(call("GET", "/ui-theme").body())
    assertEquals(logo, theme.get("logo").asText)
    assertEquals("dark-blue", theme.get("colorTheme").asText)
    // Although dark-blue and a custom logo were stored and read back above, the colour and logo
    // endpoints answer the default theme name and an SVG logo, because using custom ones needs a
    // licence.
    assertEquals("selleza", call("GET", "/ui-theme/colorTheme").body())
    val defaultLogo = call("GET", "/ui-theme/logo")
    assertEquals(200, defaultLogo.statusCode())
    assertTrue(defaultLogo.body().startsWith("<svg"), defaultLogo.body())
    assertEquals(200, call("DELETE", "/ui-theme", token = adminToken).statusCode())
    // After DELETE the theme endpoint answers 204, meaning no theme is stored.
    assertEquals(204, call("GET", "/ui-theme").statusCode())

  @Test def systemStatusIsAssembled(): Unit =
    val status = read(call("GET", "/systemStatus", token = adminToken).body())
    // The status reports the free limit of 3 devices next to the devicesDown and
    // performanceCheckStats sections.
    assertEquals(3, status.get("maxAllowedNumberOfDevices").asInt)
    assertTrue(status.has("devicesDown") && status.has("performanceCheckStats"), status.toString)
    assertEquals(200, call("GET", "/systemStatus/devicesPerformanceChecks", token = adminToken).statusCode())
