package com.selleza

import com.github.rvesse.airline.Cli
import com.selleza.stubs.MongoStub
import de.bwaldvogel.mongo.MongoServer

import java.net.{ServerSocket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.util.Base64
import scala.util.Using

/** The Mongo stand-in and the program, started once per test JVM by the start command with a test configuration. */
object TestServer:

  def freePort(): Int = Using.resource(new ServerSocket(0))(_.getLocalPort)

  lazy val mongoUri: String = new MongoServer(new MongoStub()).bindAndGetConnectionString()

  /** A configuration file pointing at the Mongo stand-in; `extra` lines are added as they are. */
  def configFile(port: Int, database: String, extra: String*): Path =
    val lines = Seq(s"mongoClientUri=$mongoUri", s"mongoDatabase=$database", s"ipAndPort=127.0.0.1:$port",
      "useHttps=false", "encryptionPassword=test-encryption-password") ++ extra
    val file = Files.createTempFile("selleza", ".conf")
    Files.writeString(file, lines.mkString("", "\n", "\n"))

  lazy val port: Int = freePort()

  /** The connection agent SSH server's port, and the local source of the agent's plug-in list and installer. */
  lazy val agentPort: Int = freePort()
  lazy val agentSourcePort: Int = freePort()

  /** Port of the licence server the test configuration names; a test that calls it starts stubs' LicenceServerStub there. */
  lazy val licencePort: Int = freePort()

  /** Base of the REST API of the running program. */
  lazy val api: String =
    System.setProperty("LOG_SKIPFILE", "true")
    val config = configFile(port, "selleza", s"connectionAgentPort=$agentPort",
      s"connectionAgentPluginsUrl=http://127.0.0.1:$agentSourcePort/versions.json", s"connectionAgentDownloadsUrl=http://127.0.0.1:$agentSourcePort",
      s"licenseServerUrl=http://127.0.0.1:$licencePort/license/check")
    new Cli[Runnable](classOf[SelleZaMain]).parse("start", "--config", config.toString).run()
    s"http://127.0.0.1:$port/api"

  private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

  def call(method: String, path: String, body: String = null, token: String = null,
           headers: Seq[(String, String)] = Nil): HttpResponse[String] =
    val builder = HttpRequest.newBuilder(URI.create(api + path))
      .method(method, if body == null then HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
    if body != null then builder.header("Content-Type", if path.startsWith("/jsonapi") then "application/vnd.api+json" else "application/json")
    if token != null then builder.header("Authorization", s"Bearer $token")
    headers.foreach((k, v) => builder.header(k, v))
    client.send(builder.build(), HttpResponse.BodyHandlers.ofString())

  /** The session token of a login and password, by Basic authentication. */
  def login(user: String, password: String): HttpResponse[String] =
    val basic = Base64.getEncoder.encodeToString(s"$user:$password".getBytes)
    call("POST", "/users/createToken", headers = Seq("Authorization" -> s"Basic $basic"))

  def bearer(response: HttpResponse[String]): String =
    response.headers().firstValue("Authorization").orElseThrow().stripPrefix("Bearer ")

  val adminLogin = "admin"
  val adminPassword = "Admin-password-1"

  /** The token of the first user, created through users/superUser on the first call. */
  lazy val adminToken: String =
    call("POST", "/users/superUser", s"""{"login":"$adminLogin","email":"admin@example.com","fullName":"Admin",
      "password":"$adminPassword","passwordRepeat":"$adminPassword"}""")
    bearer(login(adminLogin, adminPassword))
