/*
 * Runs JcshSshServiceImpl against a FirewallDeviceStandIn started in this JVM on a free port with
 * user admin. It checks a 70 000-byte upload/download round trip, the exit code of an unknown
 * command, and how a wrong password and a slow command surface as the project's exceptions.
 */
package com.selleza.services

import com.selleza.TestServer
import com.selleza.exceptions.{SshCommandTakingTooLongException, SshException}
import com.selleza.services.dto.SshConnectionInfo
import com.selleza.storage.entities.{ConnectionAddress, Secret, SshConfig}
import com.selleza.stubs.FirewallDeviceStandIn
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.io.ByteArrayOutputStream
import java.nio.file.Files

/** JcshSshServiceImpl against the device stand-in started in this JVM. */
class SshServiceTest:

  /**
   * Lazy, so the device starts on first use; each test instance starts its own.
   */
  private lazy val port: Int =
    val port = TestServer.freePort()
    new FirewallDeviceStandIn("pfsense", Files.createTempDirectory("i34-device"), "admin").start(port, "device-pass")
    port

  private val ssh = new JcshSshServiceImpl(null, null, null, null, 600)

  private def info(password: String) =
    // Connection to the local device with password authentication; a wrong password is passed to
    // provoke a failed login.
    new SshConnectionInfo(new ConnectionAddress("127.0.0.1", port), new SshConfig("admin", SshConfig.AuthType.PASSWORD, new Secret(password)), null, false, false)

  @Test def uploadedFileDownloadsTheSameAndAnUnknownCommandExits127(): Unit =
    // Byte i is i * 31 truncated to a byte, e.g. i = 9 gives 279, stored as 23, so the content is
    // not uniform.
    val bytes = Array.tabulate[Byte](70000)(i => (i * 31).toByte)
    ssh.uploadFile(info("device-pass"), "/tmp/i34/upload.bin", bytes)
    assertArrayEquals(bytes, ssh.downloadFile(info("device-pass"), "/tmp/i34/upload.bin").orElseThrow())
    // Exit code 127 comes back as a result, not as an exception.
    assertEquals(127, ssh.runCommand(info("device-pass"), "no-such-command --now").getCode)

  @Test def failuresMapToTheProjectsExceptions(): Unit =
    assertThrows(classOf[SshException], () => ssh.runCommand(info("wrong-pass"), "uname -a"))
    // With 1 as the last argument, the 5-second sleep must end in
    // SshCommandTakingTooLongException.
    assertThrows(classOf[SshCommandTakingTooLongException],
      () => ssh.runCommand(info("device-pass"), "sleep 5", new ByteArrayOutputStream(), new ByteArrayOutputStream(), 1))
