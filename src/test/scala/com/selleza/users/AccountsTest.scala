/*
 * Tests accounts through the running test server: the super user, login and logout, user and role
 * CRUD, two-factor login, UI settings, device group limits and the UI cache. The companion object
 * creates roles and users over HTTP with the admin token and returns their ids from the Location
 * header, so each test builds the fixtures it needs. Every created user gets the shared password
 * and is limited to the admin's first device group unless another group is passed. Logging in as
 * that user gives a token that carries only the role's permissions.
 */
package com.selleza.users

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.selleza.TestServer.*
import dev.samstevens.totp.code.DefaultCodeGenerator
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import scala.jdk.CollectionConverters.*

/** Accounts and access through the running program: users, login, two-factor, roles, UI settings, cache. */
class AccountsTest:
  import AccountsTest.*

  @Test def superUserIsCreatedOnceAndFieldErrorsComeBack(): Unit =
    // adminToken is evaluated first so that the admin account exists before the super user is
    // asked about.
    adminToken
    assertEquals("true", call("GET", "/users/superUser").body())
    // A second super user is refused with 409 because one already exists.
    assertEquals(409, call("POST", "/users/superUser", userJson("i6second", "i6second@example.com")).statusCode())
    // This body breaks two rules at once, a malformed e-mail and a repeat that does not match.
    // Both errors come back in details, with paths ending in the field names.
    val bad = call("POST", "/users/superUser",
      """{"login":"x","email":"not-an-email","fullName":"X","password":"Some-password-1","passwordRepeat":"other-password"}""")
    assertEquals(400, bad.statusCode())
    val paths = json(bad).get("details").findValuesAsText("path").asScala
    assertTrue(paths.exists(_.endsWith(".email")) && paths.exists(_.endsWith(".passwordRepeat")), bad.body())

  @Test def loginWhoamiAndLogout(): Unit =
    adminToken
    assertEquals(401, login(adminLogin, "wrong-password").statusCode())
    val whoami = call("GET", "/users/whoami", token = adminToken)
    assertEquals(adminLogin, json(whoami).get("login").asText())
    val logout = call("POST", "/users/logout", token = adminToken)
    assertEquals(200, logout.statusCode())
    // Logout clears the cookie by answering Set-Cookie with Max-Age=0.
    assertTrue(logout.headers().firstValue("Set-Cookie").orElseThrow().contains("Max-Age=0"))

  @Test def userCrudPasswordAndAccountType(): Unit =
    // The role grants only token creation, whoami and changing one's own password, which is just
    // enough for the user to change their password with their own token.
    val role = createRole("i6-self", "users:create_token", "users:whoami", "users:update_password_self")
    val id = createUser("i6crud", role)
    assertEquals("i6crud", json(call("GET", s"/users/$id", token = adminToken)).get("login").asText())
    val update = call("POST", s"/users/$id", s"""{"email":"i6crud2@example.com","fullName":"Renamed","roles":["$role"],
      "limitedToDeviceGroups":["$allGroup"]}""", adminToken)
    assertEquals("Renamed", json(update).get("fullName").asText())
    val own = bearer(login("i6crud", password))
    // The password change is made with the user's own token, not the admin's.
    assertEquals(200, call("POST", s"/users/$id/password", """{"password":"Other-password-2","passwordRepeat":"Other-password-2"}""", own).statusCode())
    assertEquals(401, login("i6crud", password).statusCode())
    assertEquals(200, login("i6crud", "Other-password-2").statusCode())
    // The LDAP account type is stored and read back.
    assertEquals(200, call("POST", s"/users/$id/accountType", """{"accountType":"LDAP"}""", adminToken).statusCode())
    assertEquals("LDAP", json(call("GET", s"/users/$id", token = adminToken)).get("accountType").asText())
    assertEquals(200, call("DELETE", s"/users/$id", token = adminToken).statusCode())
    // After deletion the user is left out of /users but is still listed by /users/all.
    assertFalse(call("GET", "/users", token = adminToken).body().contains(id))
    assertTrue(call("GET", "/users/all", token = adminToken).body().contains(id))

  @Test def twoFactorLoginNeedsTheTotpCode(): Unit =
    val id = createUser("i6totp", createRole("i6-totp", "users:create_token", "users:whoami", "users:read"))
    // The server issues a secret with the QR code. Enabling two-factor needs a current code for
    // that secret, and a wrong code gives 400.
    val secret = json(call("GET", s"/users/$id/twoFactorAuthQrCode", token = adminToken)).get("secret").asText()
    assertEquals(400, call("POST", s"/users/$id/twoFactorAuthSecret", s"""{"secret":"$secret","code":"${wrongCode(secret)}"}""", adminToken).statusCode())
    assertEquals(200, call("POST", s"/users/$id/twoFactorAuthSecret", s"""{"secret":"$secret","code":"${code(secret)}"}""", adminToken).statusCode())

    // With two-factor enabled, the password login returns only a one-time-password token. That
    // token cannot call whoami until the second step succeeds with the right code.
    val otpToken = bearer(login("i6totp", password))
    assertEquals(401, call("GET", "/users/whoami", token = otpToken).statusCode())
    assertEquals(401, secondStep(otpToken, wrongCode(secret)).statusCode())
    val session = bearer(secondStep(otpToken, code(secret)))
    assertEquals("ENABLED", json(call("GET", "/users/whoami", token = session)).get("twoFactorAuthStatus").asText())

    assertEquals(200, call("POST", s"/users/$id/twoFactorAuthDisable", token = adminToken).statusCode())
    // Once two-factor is disabled, a password login alone gives a token that can list users.
    assertEquals(200, call("GET", "/users", token = bearer(login("i6totp", password))).statusCode())
    // forced two-factor leaves only what is needed to set it up
    assertEquals(200, call("POST", s"/users/$id/twoFactorAuthForce", token = adminToken).statusCode())
    // After forcing, the password login no longer reaches /users, even though the role grants
    // users:read.
    assertEquals(403, call("GET", "/users", token = bearer(login("i6totp", password))).statusCode())

  @Test def uiSettingsAndLocalizationValues(): Unit =
    val values = json(call("GET", "/users/availableLocalizationSettingsValues", token = adminToken))
    assertTrue(values.get("availableLanguages").toString.contains("\"de\""))
    // content is a JSON string stored as it is, and the localization part uses a language the
    // server lists as available.
    val settings = """{"content":"{\"panel\":1}","localizationSettings":{"language":"de","datetimeFormat":"yyyy-MM-dd","timezone":"Europe/Berlin"}}"""
    assertEquals(200, call("POST", "/users/uiSettings", settings, adminToken).statusCode())
    val read = json(call("GET", "/users/uiSettings", token = adminToken))
    assertEquals("{\"panel\":1}", read.get("content").asText())
    assertEquals("Europe/Berlin", read.at("/localizationSettings/timezone").asText())

  @Test def rolesCrudAndForbiddenWithoutPermission(): Unit =
    val role = createRole("i6-reader", "users:create_token", "users:whoami", "roles:read")
    assertEquals("i6-reader", json(call("GET", s"/roles/$role", token = adminToken)).get("name").asText())
    // The update replaces the permission list with these four entries.
    val updated = call("POST", s"/roles/$role", """{"permissions":["users:create_token","users:whoami","roles:read","devices:read"]}""", adminToken)
    assertEquals(4, json(updated).get("permissions").size())
    assertTrue(call("GET", "/roles", token = adminToken).body().contains(role))
    createUser("i6reader", role)
    val reader = bearer(login("i6reader", password))
    // The reader may assign exactly the permissions its own role holds.
    assertEquals(Set("users:create_token", "users:whoami", "roles:read", "devices:read"),
      json(call("GET", "/roles/assignablePermissions", token = reader)).elements().asScala.map(_.asText()).toSet)
    assertEquals(200, call("GET", "/roles", token = reader).statusCode())
    // Reading roles is allowed, but creating a role or reading users gives 403, and the /jsonapi
    // routes follow the same permissions.
    assertEquals(403, call("POST", "/roles", """{"name":"i6-more","permissions":[]}""", reader).statusCode())
    assertEquals(403, call("GET", "/users", token = reader).statusCode())
    assertEquals(403, call("GET", "/jsonapi/users", token = reader).statusCode())
    assertEquals(200, call("GET", "/jsonapi/roles", token = reader).statusCode())

    val unused = createRole("i6-unused", "users:whoami")
    // A role that no user holds can be deleted.
    assertEquals(200, call("DELETE", s"/roles/$unused", token = adminToken).statusCode())
    assertFalse(call("GET", "/roles", token = adminToken).body().contains(unused))

  @Test def deviceGroupLimitsNarrowWhatAUserSees(): Unit =
    // The new group is a child of the ALL group, and the user is limited to it.
    val group = idOf(call("POST", "/deviceGroups", s"""{"name":"i6-east","parent":"$allGroup"}""", adminToken))
    val role = createRole("i6-groups", "users:create_token", "device_groups:read")
    createUser("i6east", role, group)
    val east = bearer(login("i6east", password))
    def names(token: String) = json(call("GET", "/deviceGroups", token = token)).elements().asScala.map(_.get("name").asText()).toSet
    assertEquals(Set("i6-east"), names(east))
    // The admin sees other groups as well, so the set is intersected before it is compared.
    assertEquals(Set("ALL", "i6-east"), names(adminToken) & Set("ALL", "i6-east"))
    assertEquals(Seq(group), json(call("GET", "/jsonapi/deviceGroups", token = east)).get("data").elements().asScala.map(_.get("id").asText()).toSeq)
    // Asking a limited user for a group outside their limit gives 400.
    assertEquals(400, call("GET", s"/deviceGroups/$allGroup", token = east).statusCode())

  @Test def uiCacheOfTheLoggedInUser(): Unit =
    // The cache keeps text for the logged-in user: a write answers 204, and a read without a token
    // answers 401.
    val text = headersText("POST", "/cache", "i6 cached state", adminToken)
    assertEquals(204, text.statusCode())
    assertEquals("i6 cached state", headersText("GET", "/cache", null, adminToken).body())
    assertEquals(401, headersText("GET", "/cache", null, null).statusCode())

object AccountsTest:
  private val mapper = new ObjectMapper()
  val password = "User-password-1"

  def json(response: HttpResponse[String]): JsonNode = mapper.readTree(response.body())

  def idOf(created: HttpResponse[String]): String =
    assertEquals(201, created.statusCode(), created.body())
    // Returns the last segment of the Location header of a 201 response, which is the created id;
    // any other status fails the test.
    created.headers().firstValue("Location").orElseThrow().split('/').last

  /**
   * Read once: the admin's first device group, used as the ALL group id.
   */
  lazy val allGroup: String = json(call("GET", "/users/whoami", token = adminToken)).get("limitedToDeviceGroups").get(0).asText()

  def userJson(login: String, email: String): String =
    s"""{"login":"$login","email":"$email","fullName":"$login","password":"$password","passwordRepeat":"$password"}"""

  def createRole(name: String, permissions: String*): String =
    // Each permission is quoted and joined into a JSON array.
    idOf(call("POST", "/roles", s"""{"name":"$name","permissions":[${permissions.map(p => s"\"$p\"").mkString(",")}]}""", adminToken))

  def createUser(login: String, role: String, group: String = null): String =
    // The closing brace of userJson is stripped so that roles and limitedToDeviceGroups can be
    // appended; a null group falls back to allGroup.
    idOf(call("POST", "/users", userJson(login, s"$login@example.com").stripSuffix("}") +
      s""","roles":["$role"],"limitedToDeviceGroups":["${Option(group).getOrElse(allGroup)}"]}""", adminToken))

  /**
   * The step is the current time in 30-second units; for example, 1,700,000,000,000 ms gives step
   * 56,666,666.
   */
  def code(secret: String): String = new DefaultCodeGenerator().generate(secret, System.currentTimeMillis() / 30000)

  /**
   * Shifting by 500000 modulo 1000000 always yields a six-digit code different from the current
   * one, zero-padded by %06d.
   */
  def wrongCode(secret: String): String = f"${(code(secret).toInt + 500000) % 1000000}%06d"

  /** The second login step: the one-time-password token and the code, base64 in oneTimePassword. */
  def secondStep(otpToken: String, code: String): HttpResponse[String] =
    // The code's bytes come from the platform default charset; for a code made only of digits
    // these bytes are plain ASCII.
    val encoded = java.util.Base64.getEncoder.encodeToString(code.getBytes)
    call("POST", "/users/createToken", s"""{"oneTimePassword":"$encoded"}""", otpToken)

  /** The UI cache speaks text/plain. */
  def headersText(method: String, path: String, body: String, token: String): HttpResponse[String] =
    // Every request is sent with text/plain, and a null body sends no body at all.
    val builder = HttpRequest.newBuilder(URI.create(api + path)).header("Content-Type", "text/plain")
      .method(method, if body == null then HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
    // A null token leaves out the Authorization header, which the unauthenticated check relies on.
    if token != null then builder.header("Authorization", s"Bearer $token")
    // A new HTTP/1.1 client is built for each call.
    HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(builder.build(), HttpResponse.BodyHandlers.ofString())
