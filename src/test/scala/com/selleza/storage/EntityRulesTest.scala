/*
 * Checks rules kept by entities: which severities get mailed, which service names a status yields,
 * and how a config restore records versions and a rejection. The last test goes through the
 * running test server instead. It posts a settings version with an SSH secret and two disabled
 * flags, and in finally it posts another version that turns the flags off again; each POST first
 * reads the latest id it must name.
 */
package com.selleza.storage

import com.selleza.TestServer
import com.selleza.storage.entities.*
import com.selleza.storage.entities.ConfigRestore.ConfigRestoreStatus
import com.selleza.storage.entities.LogEntry.Severity
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant
import java.util.UUID
import scala.jdk.CollectionConverters.*

/** The rules the entities hold that jobs rest on. */
class EntityRulesTest:

  @Test def logEntriesAreMailedFromTheMinimumSeverityUp(): Unit =
    // shouldReport compares the entry's severity with the minimum it is given: equal or higher
    // reports, lower does not, and a null minimum reports nothing.
    assertTrue(Severity.ERROR.shouldReport(Severity.WARN))
    assertTrue(Severity.WARN.shouldReport(Severity.WARN))
    assertFalse(Severity.INFO.shouldReport(Severity.WARN))
    assertFalse(Severity.ERROR.shouldReport(null))

  @Test def statusNamesTheServicesTheDeviceReported(): Unit =
    // Names come from the name field of each map in servicesInfo; a status without servicesInfo
    // gives an empty set.
    val status = Status.builder().param("servicesInfo", List(Map("name" -> "unbound").asJava, Map("name" -> "sshd").asJava).asJava).build()
    assertEquals(Set("unbound", "sshd").asJava, status.getServices)
    assertEquals(Set.empty[String].asJava, Status.builder().param("cpuUsage", "5").build().getServices)

  @Test def aRejectedRestoreIsFinishedWithItsReason(): Unit =
    // The trailing braces create an anonymous subclass of DeviceGroup carrying the all-group name.
    val all = new DeviceGroup(UUID.randomUUID(), null, Instant.now(), DeviceGroup.ALL_GROUP_NAME, null) {}
    val device = Device.builder().hostname("fw1").domain("example.org").deviceGroup(all).build()
    device.setOsVersion("2.7.2-RELEASE")
    val config = new Config(device, "<pfsense/>")
    config.setOsVersion("2.8.0-RELEASE")
    // The restore takes its before version from the device's current OS version and its after
    // version from the config being restored.
    val restore = new ConfigRestore(new ConfigRestoreRequest(User.builder().login("admin").limitedToDeviceGroups(java.util.Set.of()).build()), device, config, UUID.randomUUID())
    assertEquals(ConfigRestoreStatus.REQUESTED, restore.getStatus)
    assertEquals("2.7.2-RELEASE", restore.getConfigVersionBeforeRestore)
    assertEquals("2.8.0-RELEASE", restore.getConfigVersionAfterRestore)

    // A rejection moves the status from REQUESTED to REJECTED, sets the finish time and keeps the
    // given output unchanged.
    restore.markRejectedWithOutput("Config restores are disabled for this device.\n")
    assertEquals(ConfigRestoreStatus.REJECTED, restore.getStatus)
    assertNotNull(restore.getFinishedAt)
    assertEquals("Config restores are disabled for this device.\n", restore.getOutput)

  private def settingsVersion(token: String, systemUpdates: Boolean, configRestores: Boolean) =
    // The latest id is cut from the raw JSON with a regex on the first id field; the POST must
    // name it as latestId.
    val latestId = "\"id\":\"([^\"]+)\"".r.findFirstMatchIn(TestServer.call("GET", "/settings/latest", token = token).body()).get.group(1)
    // Posts a complete settings version with an SSH password secret and the two given disabled
    // flags, with config history in KEEP mode.
    TestServer.call("POST", "/settings", token = token, body =
      s"""{"latestId":"$latestId","sshConfig":{"username":"root","authType":"PASSWORD","secret":"ssh-pass-1"},
         |"disabled":{"configUpdates":false,"rrdUpdates":false,"versionAndUpdateChecks":false,"systemUpdates":$systemUpdates,
         |"statusChecks":false,"performanceCheck":false,"firewallUpdates":false,"configRestores":$configRestores},
         |"intervals":{"configUpdate":"PT10M","rrdUpdate":"PT30M","updatesCheck":"PT24H","statusCheck":"PT5M","performanceCheck":"PT2H"},
         |"rrdDefinition":{"oneMinute":1200,"fiveMinutes":720,"oneHour":1860,"oneDay":2284},
         |"performanceCheckSettings":{"downloadSize":20971520,"keepFor":"PT72H"},"configHistory":{"mode":"KEEP"}}""".stripMargin)

  /** Settings job: a new version with an SSH secret and disabled flags; latest reports e-mail off while no mail is set up. */
  @Test def newSettingsVersionKeepsSecretAndDisabledFlags(): Unit =
    val token = TestServer.adminToken
    val created = settingsVersion(token, systemUpdates = true, configRestores = true)
    try
      // Any 2xx status counts as created.
      assertTrue(created.statusCode() / 100 == 2, created.body())
      val latest = TestServer.call("GET", "/settings/latest", token = token).body()
      assertTrue(latest.contains("\"secret\":\"ssh-pass-1\""), latest)
      assertTrue(latest.contains("\"systemUpdates\":true") && latest.contains("\"configRestores\":true"), latest)
      assertTrue(latest.contains("\"emailNotifications\":true"), latest)
    finally settingsVersion(token, systemUpdates = false, configRestores = false) // other tests share these settings
