/*
 * Exercises the settings, system settings, e-mail check and log endpoints of the running test
 * server. The companion object holds a JSON reader, a lazily started SMTP stub that writes each
 * received message as a file into a temporary directory, and polling helpers that read those files
 * back. Both kinds of settings are versioned: each POST carries latestId, the id of the version it
 * replaces, and repeating a POST with the same id is refused. A test that changes system settings
 * posts a plain version again in finally, because every test reads the same latest version.
 */
package com.selleza.settings

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.selleza.TestServer
import com.selleza.TestServer.{adminToken, call}
import com.selleza.services.{EmailServiceImpl, ProgramServices}
import com.selleza.stubs.SmtpStub
import org.bson.Document
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Path}
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.{Date, UUID}
import scala.jdk.CollectionConverters.*

object SettingsTest:
  private val mapper = new ObjectMapper()
  def read(body: String): JsonNode = mapper.readTree(body)
  /**
   * Reads the latest version of a settings resource and returns its id, the value the next POST
   * must carry as latestId.
   */
  def latestId(path: String): String = read(call("GET", path, token = adminToken).body()).get("id").asText

  /** Where the SMTP stand-in keeps the messages it receives. */
  lazy val mailDir: Path = Files.createTempDirectory("mail")
  /** The SMTP stand-in, requiring AUTH mailer/mailpw, started on first use. */
  lazy val smtpPort: Int =
    // The first read of smtpPort picks a port and starts the stub; every later read returns the
    // same port without starting another.
    val port = TestServer.freePort()
    SmtpStub.main(Array(port.toString, "--auth", "mailer:mailpw", "--dir", mailDir.toString))
    port

  /**
   * Builds a mailConfiguration object for the stub on localhost with no transport security. Any
   * password other than mailpw makes the SMTP login fail.
   */
  def mailConfig(password: String): String =
    s"""{"sendingEmailsDisabled":false,"smtpHost":"127.0.0.1","port":$smtpPort,"security":"NONE","username":"mailer",
       |"password":"$password","fromAddress":"selleza@example.com","fromName":"SelleZa"}""".stripMargin

  def mails(): Seq[String] =
    // Reads every stored message file as one string each; if the directory is missing, the result
    // is an empty list.
    if !Files.isDirectory(mailDir) then Nil else Files.list(mailDir).iterator().asScala.map(Files.readString).toSeq

  def waitForMail(text: String): Boolean =
    (1 to 50).exists { _ => mails().exists(_.contains(text)) || { Thread.sleep(200); false } }

class SettingsTest:
  import SettingsTest.*

  /**
   * Builds a complete settings body in which only latestId, the configUpdate interval and the
   * rrdUpdates flag vary. Everything else is fixed, including config history in CLEAR mode kept
   * for 30 days.
   */
  private def settings(latest: String, configUpdate: String, rrdDisabled: Boolean) =
    s"""{"latestId":"$latest","disabled":{"configUpdates":false,"rrdUpdates":$rrdDisabled,"versionAndUpdateChecks":false,
       |"systemUpdates":false,"statusChecks":false,"performanceCheck":false,"firewallUpdates":false,"configRestores":false,
       |"emailNotifications":false},"intervals":{"configUpdate":"$configUpdate","rrdUpdate":"PT30M","updatesCheck":"PT24H",
       |"statusCheck":"PT5M","performanceCheck":"PT2H"},"rrdDefinition":{"oneMinute":1200,"fiveMinutes":720,"oneHour":1860,
       |"oneDay":2284},"performanceCheckSettings":{"downloadSize":20971520,"keepFor":"PT72H"},
       |"configHistory":{"mode":"CLEAR","keepForDays":30}}""".stripMargin

  @Test def settingsCreateIsWhatThePeriodicTasksReadAndAStaleIdIsRefused(): Unit =
    // The current latest id is read first because the POST must name the version it replaces.
    val before = latestId("/settings/latest")
    val created = settings(before, "PT20M", rrdDisabled = true)
    val response = call("POST", "/settings", created, adminToken)
    assertEquals(201, response.statusCode(), response.body())
    val latest = read(call("GET", "/settings/latest", token = adminToken).body())
    assertEquals("PT20M", latest.at("/intervals/configUpdate").asText)
    assertTrue(latest.at("/disabled/rrdUpdates").asBoolean)
    assertEquals(30, latest.at("/configHistory/keepForDays").asInt)
    // The same body names a latestId that is no longer the latest, so it is refused with
    // settingsLatestIdMustMatch.
    val stale = call("POST", "/settings", created, adminToken)
    assertEquals(400, stale.statusCode())
    assertTrue(stale.body().contains("settingsLatestIdMustMatch"), stale.body())
    // Posting again with the id of the version just created succeeds with 201, which shows that
    // naming the current latest version is what lets a POST through.
    assertEquals(201, call("POST", "/settings", settings(latest.get("id").asText, "PT10M", rrdDisabled = false), adminToken).statusCode())

  /**
   * Builds a system settings body with online maps off and a proxy that allows one origin. extra
   * is pasted after proxySettings, so it must be empty or start with a comma.
   */
  private def systemSettings(latest: String, extra: String) =
    s"""{"latestId":"$latest","downloadLicenseRenewals":false,"useOnlineMaps":false,"sessionTimeout":"PT30M",
       |"proxySettings":{"proxyEnabled":true,"allowedOrigins":["https://ui.example.com/"],"permitMissingOrigin":false}$extra}""".stripMargin

  @Test def systemSettingsCheckEmailAndNotificationsReachTheSmtpServer(): Unit =
    // Notifications go to one address from level INFO up, through the stub with the correct
    // password.
    val notify = s""","notificationsDefinition":{"minLevel":"INFO","toAddresses":["ops@example.com"],"timezone":"UTC",
       |"datetimeFormat":"medium24h"},"mailConfiguration":${mailConfig("mailpw")}""".stripMargin
    val created = systemSettings(latestId("/systemSettings/latest"), notify)
    val response = call("POST", "/systemSettings", created, adminToken)
    assertEquals(201, response.statusCode(), response.body())
    try
      val stale = call("POST", "/systemSettings", created, adminToken)
      assertEquals(400, stale.statusCode())
      assertTrue(stale.body().contains("latestId"), stale.body())
      assertEquals("ops@example.com", read(call("GET", "/systemSettings/latest", token = adminToken).body())
        .at("/notificationsDefinition/toAddresses/0").asText)
      assertEquals("https://ui.example.com/", read(call("GET", "/systemSettings/latest/proxySettings", token = adminToken).body())
        .at("/allowedOrigins/0").asText)
      // canUseOnlineMaps follows useOnlineMaps, which is false in this version.
      assertEquals("false", call("GET", "/systemSettings/canUseOnlineMaps").body())
      // e-mail notifications: a log entry the definition selects is queued and sent by EmailServiceImpl
      val login = "notified-" + UUID.randomUUID().toString.take(8)
      // Creating a user writes an INFO USER_CREATED log entry, and the notifications definition
      // selects it.
      assertEquals(201, call("POST", "/users", s"""{"login":"$login","email":"$login@example.com","fullName":"N",
        "password":"Notified-password-1","passwordRepeat":"Notified-password-1","roles":[],"limitedToDeviceGroups":[]}""", adminToken).statusCode())
      // runOnce drives one pass of the e-mail service, so the queued notification is sent during
      // the test.
      ProgramServices.runOnce(ProgramServices.injector().getInstance(classOf[EmailServiceImpl]))
      assertTrue(waitForMail("[SelleZa Manager][INFO] USER_CREATED"), mails().mkString("\n"))
      assertTrue(mails().exists(m => m.contains("To: ops@example.com") && m.contains("Created at: ")))
    finally
      // Posts a version without notifications or mail configuration, based on whatever is latest
      // at that moment, so these mail settings do not carry over to other tests.
      assertEquals(201, call("POST", "/systemSettings", systemSettings(latestId("/systemSettings/latest"), ""), adminToken).statusCode())

  @Test def checkEmailSendsATestMessageOrGivesTheErrors(): Unit =
    // Posts toAddresses plus the given config fragment and parses the answer, which has successful
    // and errorMessages fields.
    def check(config: String) = read(call("POST", "/systemSettings/checkEmail",
      s"""{"toAddresses":["me@example.com"]$config}""", adminToken).body())
    val sent = check(s""","mailConfiguration":${mailConfig("mailpw")}""")
    assertTrue(sent.get("successful").asBoolean, sent.toString)
    assertTrue(waitForMail("Subject: [SelleZa Manager] Test e-mail"))
    val refused = check(s""","mailConfiguration":${mailConfig("wrong")}""")
    assertFalse(refused.get("successful").asBoolean)
    // The stub refuses the wrong password, and the SMTP reply code 535 appears in the error
    // messages.
    assertTrue(refused.get("errorMessages").toString.contains("535"), refused.toString)
    // When mailConfiguration is absent, the check answers a fixed message and does not try to
    // send.
    assertEquals("No mail configuration given.", check("").at("/errorMessages/0").asText)

  @Test def logsListWithFiltersGetAndDeleteOlderThan(): Unit =
    val login = "logged-" + UUID.randomUUID().toString.take(8)
    val user = call("POST", "/users", s"""{"login":"$login","email":"$login@example.com","fullName":"L",
      "password":"Logged-password-1","passwordRepeat":"Logged-password-1","roles":[],"limitedToDeviceGroups":[]}""", adminToken)
    // The new user's id is the last path segment of the Location header.
    val userId = user.headers().firstValue("Location").get().split('/').last
    // The filters combine: code, severity, and a key/value pair in the entry's params. The same
    // query with severity ERROR finds nothing.
    val found = read(call("GET", s"/logs?code=USER_CREATED&severity=INFO&key=createdId&value=$userId", token = adminToken).body())
    assertEquals(1, found.size())
    assertEquals(0, read(call("GET", s"/logs?code=USER_CREATED&severity=ERROR&key=createdId&value=$userId", token = adminToken).body()).size())
    // A since date one day ahead matches no entry.
    assertEquals(0, read(call("GET", s"/logs?since=${Instant.now().plus(1, ChronoUnit.DAYS)}", token = adminToken).body()).size())
    val entryId = found.get(0).get("id").asText
    assertEquals("USER_CREATED", read(call("GET", s"/logs/$entryId", token = adminToken).body()).get("code").asText)

    val log = ProgramServices.database.getCollection("log")
    val old = UUID.randomUUID()
    // An entry dated 300 days back is inserted straight into the collection so that there is
    // something old to delete.
    log.insertOne(new Document("_id", old).append("createdAt", Date.from(Instant.now().minus(300, ChronoUnit.DAYS)))
      .append("code", "SYSTEM_STARTED").append("severity", "INFO").append("params", new Document()))
    // DELETE without a before parameter is a bad request.
    assertEquals(400, call("DELETE", "/logs", token = adminToken).statusCode())
    // a date within the last 24 hours is moved back: the fresh entry stays
    val deleted = call("DELETE", s"/logs?before=${Instant.now().plus(1, ChronoUnit.DAYS)}", token = adminToken)
    assertTrue(read(deleted.body()).get("deletedEntries").asInt >= 1, deleted.body())
    // The old entry is gone, while the USER_CREATED entry from this test is still served.
    assertEquals(0L, log.countDocuments(new Document("_id", old)))
    assertEquals(200, call("GET", s"/logs/$entryId", token = adminToken).statusCode())
