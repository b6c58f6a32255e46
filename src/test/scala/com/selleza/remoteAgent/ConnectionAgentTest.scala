/*
 * Tests the connection agent end to end. AgentFixture serves the plug-in list and installer and a
 * device web interface over local HTTP, starts FirewallDeviceStandIn devices, and runs
 * com.selleza.stubs.AgentStub as a separate JVM process talking to the server's agent port. The
 * main test takes one token from creation through port reservation, tunnels, the agent adding its
 * device, session replacement, Direct View, agent update and version, to the device deleting
 * itself. Other tests check refused tokens and plug-in versions read from the source. Results come
 * from the stub's output lines, which the fixture parses.
 */
package com.selleza.remoteAgent

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.selleza.TestServer
import com.selleza.TestServer.{adminToken, call}
import com.selleza.app.MongoDriverProvider
import com.selleza.di.SelleZaModule
import com.selleza.services.remoteAgent.{ConnectionAgentServiceImpl, StaleSessionProber}
import com.selleza.stubs.FirewallDeviceStandIn
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

import java.io.{BufferedReader, InputStreamReader}
import java.net.{InetSocketAddress, ServerSocket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.util.concurrent.{CountDownLatch, TimeUnit}
import scala.jdk.CollectionConverters.*
import scala.util.{Try, Using}

/** The connection agent SSH server, driven by the AgentStub (a separate process, as an agent is) against a device stand-in. */
object AgentFixture:
  /**
   * Jackson mapper for the JSON answers of the server and the agent.
   */
  val json = new ObjectMapper()
  def tree(s: String): JsonNode = json.readTree(s)

  /** The local source of the plug-in list and the installer the configuration names; the installer sets the agent's version. */
  lazy val source: HttpServer =
    // Lazy, so the server starts once, on first mention; tests name source alone for that. It
    // listens on TestServer.agentSourcePort.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", TestServer.agentSourcePort), 0)
    def serve(path: String, body: String): Unit = server.createContext(path, ex =>
      ex.sendResponseHeaders(200, body.length); ex.getResponseBody.write(body.getBytes); ex.close())
    serve("/versions.json", """{"dfconag":{"pfsense":"2.0.0","opnsense":"2.0.1"}}""")
    // The installer script writes 2.0.0 to the device's agent-version file and prints a line.
    serve("/pfsense/dfconag-latest-installer.sh", "echo 2.0.0 > /.standin/connection-agent-version && echo installed 2.0.0")
    server.start()
    server

  /** The device's web interface: a page, and the Cookie and Authorization headers it was sent. */
  lazy val webPort: Int =
    // Port 0 lets the system pick a free port; the lazy val keeps only the number.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", ex =>
      val body = s"stand-in web UI ${ex.getRequestURI.getPath} cookie=${ex.getRequestHeaders.getFirst("Cookie")}" +
        Option(ex.getRequestHeaders.getFirst("Authorization")).fold("")(a => s" authorization=$a")
      if ex.getRequestURI.getPath == "/login" then
        ex.getResponseHeaders.add("Set-Cookie", "PHPSESSID=abc; Path=/")
        ex.getResponseHeaders.add("Location", "/index.html")
        ex.sendResponseHeaders(302, -1)
      else if ex.getRequestURI.getPath == "/hello" then
        ex.getResponseHeaders.add("Set-Cookie", "PHPSESSID=abc; Path=/")
        ex.sendResponseHeaders(200, body.length); ex.getResponseBody.write(body.getBytes)
      else
        ex.sendResponseHeaders(200, body.length); ex.getResponseBody.write(body.getBytes)
      ex.close())
    server.start()
    server.getAddress.getPort

  /** A pfSense stand-in whose config names the web interface above (plain HTTP). */
  def device(): (Int, Path) =
    val state = Files.createTempDirectory("fw")
    val standIn = new FirewallDeviceStandIn("pfsense", state, "root")
    val config = state.resolve("conf/config.xml")
    // Rewrites the exact webgui element to plain HTTP on webPort; if the config text differs,
    // replace changes nothing.
    Files.writeString(config, Files.readString(config).replace("<webgui><protocol>https</protocol><port/></webgui>",
      s"<webgui><protocol>http</protocol><port>$webPort</port></webgui>"))
    val port = TestServer.freePort()
    standIn.start(port, "secret")
    (port, state)

  /**
   * The id of the first device group the server lists.
   */
  def deviceGroup: String = tree(call("GET", "/deviceGroups", token = adminToken).body()).get(0).get("id").asText()

  /** Four free ports in a row, for a token's tunnel port range. */
  def portRange(): Int =
    // A port counts as free if a ServerSocket can bind it at check time.
    def free(p: Int) = Try(Using.resource(new ServerSocket(p))(_ => true)).getOrElse(false)
    // Starts at a random port from 20000 to 39999 and steps by 7, returning the first b whose
    // ports b to b+3 are all free.
    Iterator.from(20000 + scala.util.Random.nextInt(20000), 7).find(b => (b to b + 3).forall(free)).get

  private def agentProcess(args: String*): Process =
    // Runs AgentStub with this JVM and class path, pointed at the server's agent port; stderr is
    // merged into the output read below.
    new ProcessBuilder((Seq(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      "com.selleza.stubs.AgentStub", "127.0.0.1", TestServer.agentPort.toString) ++ args)*).redirectErrorStream(true).start()

  /** Runs one agent command: its exit code and its answer ("" when none). */
  def agent(key: Path, token: String, command: String, body: String = null): (Int, String, String) =
    // The body is appended only when not null.
    val p = agentProcess(Seq(key.toString, token, command) ++ Option(body)*)
    // Reading to the end waits until the process closes its output, so waitFor then returns
    // promptly.
    val out = new String(p.getInputStream.readAllBytes())
    // The answer is the rest of the line after "<command> answer: "; e.g. "who-am-i answer: {...}"
    // gives "{...}".
    val answer = out.linesIterator.find(_.startsWith(s"$command answer: ")).map(_.stripPrefix(s"$command answer: ")).getOrElse("")
    (p.waitFor(), answer, out)

  /** Opens the tunnels and returns once both forwards are open. */
  def tunnel(key: Path, forwards: String*): Process =
    // "-" goes where a token would be.
    val p = agentProcess(Seq(key.toString, "-", "tunnel") ++ forwards*)
    // Counts one per forward and is released by output lines that start with Forward and end with
    // open; with no forwards it starts at zero and await returns at once.
    val open = new CountDownLatch(forwards.size)
    val reader = new Thread(() => new BufferedReader(new InputStreamReader(p.getInputStream)).lines()
      .forEach(l => if l.startsWith("Forward") && l.endsWith("open") then open.countDown()))
    // Daemon, so the thread that keeps draining the output never keeps the JVM alive.
    reader.setDaemon(true)
    reader.start()
    assertTrue(open.await(30, TimeUnit.SECONDS), "tunnels open")
    p

  /**
   * Polls every 300 ms for up to 30 seconds until f gives Some, and fails the test otherwise.
   */
  def eventually[T](what: String)(f: => Option[T]): T =
    val end = System.currentTimeMillis() + 30000
    var result = f
    while result.isEmpty && System.currentTimeMillis() < end do
      Thread.sleep(300)
      result = f
    result.getOrElse(fail(s"not reached: $what"))

  def createToken(body: String): (String, String) =
    val created = call("POST", "/connectionAgentTokens", body, adminToken)
    assertEquals(201, created.statusCode(), created.body())
    // The token's content, used by the agent, is read back from the created token.
    val id = created.headers().firstValue("Location").get().split('/').last
    (id, tree(call("GET", s"/connectionAgentTokens/$id", token = adminToken).body()).get("content").asText())

  /**
   * The answer body is true or false.
   */
  def verify(content: String): String = call("POST", "/connectionAgentTokens/verify", content, adminToken).body()

class ConnectionAgentTest:
  import AgentFixture.*

  @Test def agentAddsItsDeviceWhoseJobsRunThroughTheTunnelAndDeletesIt(): Unit =
    // Starts the plug-in source, where the update below fetches the installer.
    source
    val (devicePort, state) = device()
    val key = Files.createTempDirectory("agent").resolve("key")
    val base = portRange()
    // configuration update: the next tunnel port handed out without a token's range
    assertEquals(200, call("POST", "/connectionAgent", s"""{"nextTunnelPort":${base + 5}}""", adminToken).statusCode())
    // The stored last used port is one below the next port: base + 5 gives base + 4.
    assertEquals(base + 4, tree(call("GET", "/connectionAgent", token = adminToken).body()).get("lastUsedPort").asInt())

    // One allowed usage and a tunnel range of base to base + 3.
    val (tokenId, token) = createToken(s"""{"serverAddress":{"address":"127.0.0.1","port":${TestServer.agentPort}},
      "allowedUsages":1,"deviceGroupId":"$deviceGroup","label":"agent test","minTunnelPort":$base,"maxTunnelPort":${base + 3}}""")
    assertTrue(call("GET", "/connectionAgentTokens", token = adminToken).body().contains(tokenId))
    assertEquals("true", verify(token))

    // the token's port range is kept: the next port is its first, ports outside it are refused
    val options = agent(key, token, "get-add-options")
    assertEquals(base, tree(options._2).get("nextTunnelPort").asInt(), options._3)
    // base + 4 lies outside the token's range.
    val outside = agent(key, token, "reserve-ports", s"""{"mainTunnelPort":$base,"dvTunnelPort":${base + 4}}""")
    assertTrue(outside._3.contains("Requested ports do not match the token."), outside._3)
    val reserved = agent(key, token, "reserve-ports", s"""{"mainTunnelPort":$base,"dvTunnelPort":${base + 1}}""")
    assertEquals(0, reserved._1, reserved._3)

    // base forwards to the device's SSH port, base + 1 to its web interface.
    val forwards = Seq(s"$base:127.0.0.1:$devicePort", s"${base + 1}:127.0.0.1:$webPort")
    var tunnels = tunnel(key, forwards*)
    try
      val added = agent(key, token, "add-me",
        s"""{"deviceGroup":"$deviceGroup","sshConfig":{"username":"root","authType":"PASSWORD","secret":"secret"}}""")
      val id = tree(added._2).get("id").asText() // the session is closed after the answer, the exit status may not arrive
      // who-am-i sends no token and is answered with the device id.
      assertEquals(id, tree(agent(key, "-", "who-am-i")._2).get("id").asText())
      val device = tree(call("GET", s"/devices/$id", token = adminToken).body())
      assertEquals(base, device.get("connectionAddress").get("port").asInt())
      assertEquals("pfSense", device.get("os").asText()) // read from the device through the tunnel
      // The token's only usage has been spent.
      assertEquals("false", verify(token))

      // the agent reconnects as the device: its session is listed
      tunnels.destroy(); tunnels.waitFor()
      tunnels = tunnel(key, forwards*)
      assertTrue(call("GET", "/connectionAgent?includeActiveSessions", token = adminToken).body().contains(id))

      // a newer session for the device closes an older one that doesn't answer the probe (its agent is stopped)
      val probes = new ListAppender[ILoggingEvent]()
      probes.start()
      val proberLog = LoggerFactory.getLogger(classOf[StaleSessionProber]).asInstanceOf[ch.qos.logback.classic.Logger]
      proberLog.setLevel(Level.INFO)
      proberLog.addAppender(probes)
      // Sends a signal to the tunnel process with kill, e.g. STOP to freeze it and CONT to resume
      // it.
      def signal(name: String) = new ProcessBuilder("kill", s"-$name", tunnels.pid.toString).start().waitFor()
      signal("STOP")
      // A newer session with no forwards, so tunnel returns at once.
      val newer = tunnel(key)
      eventually("older session closed")(probes.list.asScala.find(_.getFormattedMessage.startsWith("Closing older connection agent session")))
      signal("CONT")
      // Once resumed, the older process must exit within 20 seconds because its session was
      // closed.
      assertTrue(tunnels.waitFor(20, TimeUnit.SECONDS))
      newer.destroy(); newer.waitFor()
      tunnels = tunnel(key, forwards*)

      // Direct View reaches the web interface through the dv tunnel
      val page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestServer.port}/proxy/$id/"))
        .header("Authorization", s"Bearer $adminToken").header("Origin", s"http://127.0.0.1:${TestServer.port}").build(),
        HttpResponse.BodyHandlers.ofString())
      assertTrue(page.body().startsWith("stand-in web UI /"), page.body())

      // update fetches the installer from the configured source on the device; version reads it back
      assertEquals(200, call("POST", "/connectionAgent/update", s"""{"deviceIds":["$id"]}""", adminToken).statusCode())
      // Waits until the installer's version file on the device reads 2.0.0.
      eventually("installer ran")(Try(Files.readString(state.resolve(".standin/connection-agent-version")).trim).toOption.filter(_ == "2.0.0"))
      assertEquals(200, call("POST", "/connectionAgent/version", s"""{"deviceIds":["$id"]}""", adminToken).statusCode())
      // path gives a missing node for absent fields, read as "" and false, so polling goes on
      // until both are stored.
      eventually("version stored")(Some(tree(call("GET", s"/devices/$id", token = adminToken).body()))
        .filter(d => d.path("connectionAgentVersion").asText() == "2.0.0" && !d.path("connectionAgentUpdateInProgress").asBoolean()))

      // The device asks to delete itself; the answer says the deletion was scheduled.
      val deleted = agent(key, "-", "delete-me", s"""{"deviceId":"$id"}""")
      assertTrue(tree(deleted._2).get("scheduledForDeletion").asBoolean(), deleted._3)
      eventually("device deleted")(Some(call("GET", s"/devices/$id", token = adminToken).statusCode()).filter(_ != 200))
    finally tunnels.destroy()

  @Test def deactivatedAndUnknownTokensAreRefused(): Unit =
    val key = Files.createTempDirectory("agent").resolve("key")
    val request = s"""{"serverAddress":{"address":"127.0.0.1","port":${TestServer.agentPort}},"deviceGroupId":"$deviceGroup"}"""
    val (id, token) = createToken(request)
    // the same request in the same second makes a token of its own
    val (_, second) = createToken(request)
    assertNotEquals(token, second)
    // DELETE deactivates the token: it stays readable, marked deactivated.
    assertEquals(200, call("DELETE", s"/connectionAgentTokens/$id", token = adminToken).statusCode())
    assertTrue(tree(call("GET", s"/connectionAgentTokens/$id", token = adminToken).body()).get("deactivated").asBoolean())
    assertEquals("false", verify(token))
    assertEquals("true", verify(second))
    // The refused command prints the reason and gives no answer line.
    val refused = agent(key, token, "get-add-options")
    assertTrue(refused._3.contains("Token incorrect or outdated."), refused._3)
    assertEquals("", refused._2)
    // An unknown token makes the command exit with a non-zero code and no answer.
    val unknown = agent(key, "no-such-token", "reserve-ports", """{"mainTunnelPort":30000,"dvTunnelPort":30001}""")
    assertNotEquals(0, unknown._1)
    assertEquals("", unknown._2)

  @Test def pluginVersionsAreReadFromTheConfiguredSource(): Unit =
    source
    TestServer.api
    // the program's own Mongo client, made at its start
    val datastore = SelleZaModule.getDatastore(MongoDriverProvider.getInstance(null), "selleza")
    // Built with only the datastore and the source URL; the nulls and 0 fill the other constructor
    // parameters. The fetch stores the versions served, read back through the REST API.
    new ConnectionAgentServiceImpl(datastore, null, null, null, null, null, null, 0,
      s"http://127.0.0.1:${TestServer.agentSourcePort}/versions.json").fetchPluginsFromSellezaCom()
    val plugins = tree(call("GET", "/connectionAgent/plugins", token = adminToken).body())
    assertEquals("2.0.0", plugins.get("pfsense").asText())
