/*
 * Checks two-factor codes and licence handling. One test makes a TOTP secret with
 * TwoFactorAuthServiceImpl and checks a current code, a changed code and an empty one against it.
 * Another posts text that is not a licence through the running test server. The third builds a
 * PermissionsServiceImpl over its own datastore, seeds a permissions entry that cannot be
 * verified, and points the service's check URL at a local licence server stub whose answers the
 * test expects to be refusals.
 */
package com.selleza.services

import com.mongodb.client.model.Filters
import com.selleza.exceptions.CannotPerformException
import com.selleza.stubs.LicenceServerStub
import com.selleza.{TestServer, TestStore}
import dev.samstevens.totp.code.DefaultCodeGenerator
import org.bson.Document
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant
import java.util.{Date, UUID}

class TwoFactorAndLicenceTest:

  @Test def totpCodeOfTheSecretPassesAndAWrongOneFails(): Unit =
    val service = new TwoFactorAuthServiceImpl()
    val (secret, qrCode) = { val pair = service.generateSecretAndQrCode("admin"); (pair.getLeft, pair.getRight) }
    assertTrue(qrCode.startsWith("data:image/png;base64,"), qrCode.take(40))
    // The code is generated for the current 30-second TOTP step, which is epoch seconds divided by
    // 30, so validateCode should accept it unless the test runs across a step boundary.
    val code = new DefaultCodeGenerator().generate(secret, Instant.now().getEpochSecond / 30)
    assertTrue(service.validateCode(secret, code))
    // Adding 500000 modulo 1000000 always gives a six-digit code different from the real one. For
    // example 512345 becomes 1012345 mod 1000000 = 12345, which %06d pads to "012345".
    assertFalse(service.validateCode(secret, f"${(code.toInt + 500000) % 1000000}%06d"))
    assertFalse(service.validateCode(secret, ""))

  @Test def licenceThatCannotBeVerifiedIsRefused(): Unit =
    // The body is base64 text that the server cannot verify as a licence, so the endpoint answers
    // 400 with the CANNOT_PERFORM code.
    val refused = TestServer.call("POST", "/permissions", "bm90IGEgbGljZW5jZQ==", token = TestServer.adminToken)
    assertEquals(400, refused.statusCode())
    assertTrue(refused.body().contains("CANNOT_PERFORM"), refused.body())

  /** Without a licence that verifies, 3 devices are the most; a stored entry that doesn't verify raises nothing; the server stand-in refuses. */
  @Test def withoutAValidLicenceTheMaximumIsThreeDevices(): Unit =
    val store = TestStore.datastore("i34-licence")
    val db = store.getDatabase
    db.getCollection("system_settings").insertOne(new Document("_id", UUID.randomUUID()).append("createdAt", new Date()))
    val licence = UUID.randomUUID()
    // This entry carries a limit of 50 and a validity window that spans the present, yet the
    // maximum below stays 3. The limit therefore counts only when the entry's imported text
    // verifies.
    db.getCollection("permissions").insertOne(new Document("_id", UUID.randomUUID()).append("imported", "forged")
      .append("limit", 50).append("license", licence)
      .append("validSince", Date.from(Instant.now().minusSeconds(3600))).append("validTo", Date.from(Instant.now().plusSeconds(86400))))
    val port = TestServer.freePort()
    // The stub listens on a free port, and the service's check URL names that port, so
    // forceCheckOnline reaches the stub and not an outside server.
    LicenceServerStub.main(Array(port.toString))
    val service = new PermissionsServiceImpl(store, null, null, s"http://127.0.0.1:$port/license/check")

    assertEquals(3, service.getMaxAllowedDevicesNow)
    assertTrue(service.isAllowedToRunForDevices(3))
    assertFalse(service.isAllowedToRunForDevices(4))
    // The forged entry is not reported as the current permission.
    assertNull(service.getCurrentPermissionIfExists)
    assertThrows(classOf[CannotPerformException], () => service.importNew("forged"))
    val online = assertThrows(classOf[CannotPerformException], () => service.forceCheckOnline())
    assertTrue(online.getMessage.contains("refused"), online.getMessage)
    // Neither the refused import nor the refused online check deletes the stored entry, so exactly
    // one document with that licence remains.
    assertEquals(1L, db.getCollection("permissions").countDocuments(Filters.eq("license", licence)))
