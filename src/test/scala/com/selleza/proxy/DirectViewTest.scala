/*
 * Tests Direct View, the proxy the TestServer serves under /proxy/{deviceId}/, and the per-device
 * proxy credentials endpoint, using one device from AgentFixture.device whose web interface is
 * AgentFixture's local HTTP server, which echoes the path and headers it is sent. Requests go
 * through HttpURLConnection so they carry no body and redirects stay visible. The login token is
 * sent in the authDFMDV cookie or as a Bearer header, together with a Referer from the program's
 * origin. The instance is per class so @AfterAll can be an instance method deleting the device.
 * DirectViewLimiter is also tested on its own.
 */
package com.selleza.proxy

import com.selleza.TestServer
import com.selleza.TestServer.{adminToken, bearer, call, login}
import com.selleza.remoteAgent.AgentFixture.{device, deviceGroup, eventually, tree}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.net.{HttpURLConnection, URI}
import java.util.UUID

/** Direct View: /proxy/{deviceId}/ to the web interface a device stand-in names, and the stored credentials per device. */
@TestInstance(Lifecycle.PER_CLASS)
class DirectViewTest:

  private val origin = s"http://127.0.0.1:${TestServer.port}"

  /**
   * Created once per instance on first use, in the first device group; the id is the last Location
   * path segment.
   */
  private lazy val deviceId: String =
    val (port, _) = device()
    val created = call("POST", "/devices", s"""{"connectionAddress":{"address":"127.0.0.1","port":$port},
      "sshConfig":{"username":"root","authType":"PASSWORD","secret":"secret"},"deviceGroup":"$deviceGroup"}""", adminToken)
    assertEquals(201, created.statusCode(), created.body())
    created.headers().firstValue("Location").get().split('/').last

  /** A plain GET as a browser sends it (no body, no Content-Length), redirects not followed. */
  private def get(path: String, headers: (String, String)*): (Int, String => String, String) =
    val connection = URI.create(origin + path).toURL.openConnection().asInstanceOf[HttpURLConnection]
    connection.setInstanceFollowRedirects(false)
    headers.foreach((k, v) => connection.addRequestProperty(k, v))
    val status = connection.getResponseCode
    // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the error
    // stream is read there; a null stream gives an empty body.
    val body = Option(if status < 400 then connection.getInputStream else connection.getErrorStream).map(in => new String(in.readAllBytes())).getOrElse("")
    (status, connection.getHeaderField, body)

  private def proxy(path: String, jwt: String, headers: (String, String)*) =
    // Adds the login cookie and a same-origin Referer to every proxied request.
    get(s"/proxy/$deviceId$path", Seq("Cookie" -> s"authDFMDV=$jwt", "Referer" -> s"$origin/") ++ headers*)

  @AfterAll def deleteDevice(): Unit =
    call("DELETE", s"/devices/$deviceId", token = adminToken)
    // Deletion runs in the background, so this waits until the device GET stops answering 200.
    eventually("device deleted")(Some(call("GET", s"/devices/$deviceId", token = adminToken).statusCode()).filter(_ != 200))

  @Test def credentialsAreSavedReadReplacedAndDeletedPerDevice(): Unit =
    val path = s"/proxyCredentials/$deviceId"
    assertEquals(201, call("POST", path, """{"username":"web","password":"first"}""", adminToken).statusCode())
    assertEquals("first", tree(call("GET", path, token = adminToken).body()).get("password").asText())
    // A second POST replaces the stored password and still answers 201.
    assertEquals(201, call("POST", path, """{"username":"web","password":"second"}""", adminToken).statusCode())
    assertEquals("second", tree(call("GET", path, token = adminToken).body()).get("password").asText())
    assertEquals(200, call("DELETE", path, token = adminToken).statusCode())
    // After deletion the GET finds nothing and answers 204.
    assertEquals(204, call("GET", path, token = adminToken).statusCode())

  @Test def requestsAreForwardedWithCookiesAndRedirectsAsConfigured(): Unit =
    // The bare device path is redirected to the same path with a trailing slash.
    assertEquals(s"/proxy/$deviceId/", URI.create(proxy("", adminToken)._2("Location")).getPath)
    val (status, _, page) = proxy("/index.html", adminToken, "Cookie" -> "PHPSESSID=abc")
    assertEquals(200, status)
    // the session cookie stays here; the device's own cookies go on
    assertEquals("stand-in web UI /index.html cookie=PHPSESSID=abc", page)
    // a device id written in capitals names the same device and path
    assertEquals("stand-in web UI /index.html cookie=null", get(s"/proxy/${deviceId.toUpperCase}/index.html",
      "Cookie" -> s"authDFMDV=$adminToken", "Referer" -> s"$origin/")._3)
    // so does a Bearer login; another Authorization, such as the device's own Basic login, goes on
    assertEquals("stand-in web UI /index.html cookie=null",
      get(s"/proxy/$deviceId/index.html", "Authorization" -> s"Bearer $adminToken", "Referer" -> s"$origin/")._3)
    // The Basic header reaches the web interface unchanged.
    assertEquals("stand-in web UI /index.html cookie=null authorization=Basic d2ViOnB3",
      proxy("/index.html", adminToken, "Authorization" -> "Basic d2ViOnB3")._3)
    // the device's cookies are kept under the device's proxy path
    assertEquals(s"PHPSESSID=abc; Path=/proxy/$deviceId", proxy("/hello", adminToken)._2("Set-Cookie"))
    // http.protocol.handle-redirects: the proxy follows the device's redirects itself
    val (followed, _, target) = proxy("/login", adminToken)
    assertEquals(200, followed, target)
    assertTrue(target.startsWith("stand-in web UI /index.html"), target)

  @Test def refusedWithoutDirectViewPermissionLoginOrOrigin(): Unit =
    val role = call("POST", "/roles", """{"name":"dv-none","permissions":["devices:read","users:create_token"]}""", adminToken)
    val roleId = role.headers().firstValue("Location").get().split('/').last
    call("POST", "/users", s"""{"login":"dv-none","email":"dv-none@example.com","fullName":"No DV",
      "password":"No-dv-password-1","passwordRepeat":"No-dv-password-1","roles":["$roleId"]}""", adminToken)
    val user = bearer(login("dv-none", "No-dv-password-1"))
    assertEquals(403, proxy("/", user)._1)
    assertEquals(403, call("GET", s"/proxyCredentials/$deviceId", token = user).statusCode())
    assertEquals(401, get(s"/proxy/$deviceId/", "Referer" -> s"$origin/")._1)
    assertEquals(403, get(s"/proxy/$deviceId/", "Cookie" -> s"authDFMDV=$adminToken")._1)

  @Test def staticHandlerSendsLinksThatLostTheProxyPrefixBack(): Unit =
    // A link with the proxy prefix missing, requested from a proxied page as the Referer shows.
    val lost = get("/img/logo.png", "Referer" -> s"$origin/proxy/$deviceId/index.html")
    assertEquals(302, lost._1)
    assertEquals(s"/proxy/$deviceId/img/logo.png", URI.create(lost._2("Location")).getPath)

  @Test def limiterHoldsPerDeviceAndTotalLimits(): Unit =
    // These arguments allow one slot per device and two in total, as the checks below trace; first
    // holds a's slot.
    val limiter = new DirectViewLimiter(2, 1, 0)
    val (a, b, c) = (UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID())
    val first = limiter.tryAcquire(a)
    assertNotNull(first)
    assertNull(limiter.tryAcquire(a)) // per device
    assertNotNull(limiter.tryAcquire(b))
    // a and b hold both total slots, so c is refused though it has none.
    assertNull(limiter.tryAcquire(c)) // in total
    // Closing frees a's slot; the repeated close must not free a second one.
    first.close()
    first.close() // a second close gives nothing back twice
    // c takes the freed slot; a is refused again because b and c fill the total of 2.
    assertNotNull(limiter.tryAcquire(c))
    assertNull(limiter.tryAcquire(a))
