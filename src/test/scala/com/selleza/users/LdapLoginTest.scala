/*
 * Starts the LDAP stub on a free port, writes a config that points the program's LDAP settings at
 * it, and launches the program as a separate JVM whose output goes to a temporary log. It polls
 * /api/ping until the program answers, then checks three things: a wrong password is refused, a
 * directory user's profile reports the LDAP account type, email and permissions, and a local edit
 * to that user is overwritten from the directory at the next login. The child process is destroyed
 * in the finally block whether the checks pass or fail.
 */
package com.selleza.users

import com.selleza.TestServer
import com.selleza.stubs.LdapStub
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.Base64
import scala.util.Try

/**
 * LDAP login through ShiroModule's LDAP realm against the LDAP stand-in. The program keeps its Shiro security manager
 * in a static, so this second instance, with the ldap* settings, runs in its own process.
 */
class LdapLoginTest:
  import AccountsTest.json

  @Test def ldapUserIsCreatedAndUpdatedLocallyOnLogin(): Unit =
    val ldapPort = TestServer.freePort()
    LdapStub.main(Array(ldapPort.toString))
    val port = TestServer.freePort()
    val config = TestServer.configFile(port, "ldap", "ldapHost=127.0.0.1", s"ldapPort=$ldapPort", "ldapUseSSL=false",
      "ldapSystemUser=cn=manager,dc=selleza,dc=test", "ldapSystemPassword=manager-secret",
      "ldapUserSearchBaseDn=ou=people,dc=selleza,dc=test", "ldapUserSearchAttribute=uid",
      "ldapUserNameAttribute=cn", "ldapUserEmailAttribute=mail", "ldapGroupSearchBaseDn=ou=groups,dc=selleza,dc=test",
      "ldapGroupSearchAttribute=member", "ldapGroupSearchAttributeFormat=uid={0},ou=people,dc=selleza,dc=test",
      "ldapGroupNameAttribute=cn")
    // Uses the current JVM's executable so the child runs on the same Java, falling back to
    // java.home/bin/java when process info gives no command.
    val javaCommand = ProcessHandle.current().info().command().orElse(System.getProperty("java.home") + "/bin/java")
    val log = java.io.File.createTempFile("selleza-ldap", ".log")
    // Reuses the test classpath and merges stderr into the log file, so the single file named in
    // the start-up assertion holds all output.
    val program = new ProcessBuilder(javaCommand, "-DLOG_SKIPFILE=true", "-cp", System.getProperty("java.class.path"),
      "com.selleza.SelleZaMain", "start", "--config", config.toString).redirectErrorStream(true).redirectOutput(log).start()
    val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    // Every path gets the /api prefix; a null body sends no body, and a null auth leaves out the
    // Authorization header.
    def call(method: String, path: String, body: String = null, auth: String = null): HttpResponse[String] =
      val builder = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/api$path")).header("Content-Type", "application/json")
        .method(method, if body == null then HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
      if auth != null then builder.header("Authorization", auth)
      client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    def basic(user: String, password: String) = "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes)
    def token(user: String, password: String) =
      // The token is read from the response's Authorization header; orElseThrow fails the test
      // when that header is absent.
      call("POST", "/users/createToken", auth = basic(user, password)).headers().firstValue("Authorization").orElseThrow()
    try
      // Allows 180 seconds. A refused connection throws, Try turns it into false, and the loop
      // then waits 500 ms, failing early if the process has exited.
      val deadline = System.currentTimeMillis() + 180000
      while !Try(call("GET", "/ping").statusCode() == 200).getOrElse(false) do
        assertTrue(program.isAlive && System.currentTimeMillis() < deadline, s"the program did not start, see $log")
        Thread.sleep(500)

      assertEquals(401, call("POST", "/users/createToken", auth = basic("alice", "wrong")).statusCode())
      val alice = json(call("GET", "/users/whoami", auth = token("alice", "alice-secret")))
      assertEquals("LDAP", alice.get("accountType").asText())
      assertEquals("alice@selleza.test", alice.get("email").asText())
      assertEquals("*", alice.get("permissions").get(0).asText()) // from the LDAP group "admin"

      // a local change is replaced by the directory's details at the next login
      val id = alice.get("id").asText()
      val admin = token("alice", "alice-secret")
      // The update body reuses the first device group alice already has.
      val group = alice.get("limitedToDeviceGroups").get(0).asText()
      assertEquals(200, call("POST", s"/users/$id", s"""{"email":"changed@example.com","fullName":"Changed","roles":[],
        "limitedToDeviceGroups":["$group"]}""", admin).statusCode())
      // The result is discarded; this login is what should refresh the local record from the
      // directory.
      token("alice", "alice-secret")
      // "Alice Admin" must come from the directory's cn attribute, the configured name attribute,
      // which shows "Changed" was replaced.
      assertEquals("Alice Admin", json(call("GET", s"/users/$id", auth = token("alice", "alice-secret"))).get("fullName").asText())
    finally program.destroy()
