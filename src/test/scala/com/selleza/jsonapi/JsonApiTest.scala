/*
 * Checks the crnk JSON:API endpoints of the TestServer. Every repository that CrnkModule binds
 * must answer a list request, and paging, sorting, filters, single reads, relationships and
 * permission checks are tested on users and logs. Users and roles are created through the REST API
 * with a random six-character tag in their names, so filters can pick out this run's rows among
 * data other tests leave.
 */
package com.selleza.jsonapi

import com.google.inject.spi.{Elements, LinkedKeyBinding}
import com.selleza.TestServer.{adminToken, bearer, call, login}
import com.selleza.app.configuration.MainConfiguration
import com.selleza.di.CrnkModule
import com.selleza.settings.SettingsTest.read
import io.crnk.core.resource.annotations.JsonApiResource
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.lang.reflect.ParameterizedType
import java.util.UUID
import scala.jdk.CollectionConverters.*

class JsonApiTest:

  /** The resource type of every repository di/CrnkModule binds. */
  private def boundTypes: Seq[String] =
    // Records the module's bindings with Guice Elements, without building an injector. Each bound
    // repository class must extend a generic class whose first type argument is the resource
    // class; that class's @JsonApiResource type is the URL segment.
    Elements.getElements(new CrnkModule(new MainConfiguration())).asScala.toSeq.collect {
      case b: LinkedKeyBinding[?] =>
        val entity = b.getLinkedKey.getTypeLiteral.getRawType.getGenericSuperclass.asInstanceOf[ParameterizedType]
          .getActualTypeArguments()(0).asInstanceOf[Class[?]]
        entity.getAnnotation(classOf[JsonApiResource]).`type`()
    }

  @Test def everyBoundRepositoryAnswersItsList(): Unit =
    val types = boundTypes
    // Pins the number of bound repositories, so adding or removing one changes this count.
    assertEquals(38, types.size)
    for t <- types do
      val list = call("GET", s"/jsonapi/$t", token = adminToken)
      assertEquals(200, list.statusCode(), s"$t: ${list.body()}")
      assertTrue(read(list.body()).get("data").isArray, t)

  /**
   * Returns the new user's id from the Location header. roles is pasted into a JSON array as it
   * is, so it must already be quoted ids; "" gives none. The password is built from the name, so
   * later logins can rebuild it.
   */
  private def createUser(name: String, roles: String = ""): String =
    val user = call("POST", "/users", s"""{"login":"$name","email":"$name@example.com","fullName":"$name",
      "password":"Pass-word-$name-1","passwordRepeat":"Pass-word-$name-1","roles":[$roles],"limitedToDeviceGroups":[]}""", adminToken)
    assertEquals(201, user.statusCode(), user.body())
    user.headers().firstValue("Location").get().split('/').last

  @Test def pagingSortingFiltersAllOrGetAndRelationships(): Unit =
    val tag = UUID.randomUUID().toString.take(6)
    val ids = Seq("a", "b", "c").map(p => createUser(s"$p$tag"))
    // A page of two from offset 2 is the third and fourth logs, so at least four logs must exist;
    // the next link keeps the limit.
    val page = read(call("GET", "/jsonapi/logs?page[limit]=2&page[offset]=2", token = adminToken).body())
    assertEquals(2, page.get("data").size())
    assertTrue(page.at("/meta/totalResourceCount").asInt >= 4)
    assertTrue(page.at("/links/next").asText.contains("page[limit]=2"), page.toString)
    // Keeps only logins ending in this run's tag, in the order the server returned them.
    def logins(query: String) = read(call("GET", s"/jsonapi/users?$query", token = adminToken).body())
      .get("data").asScala.map(_.at("/attributes/login").asText).filter(_.endsWith(tag)).toSeq
    // A leading minus sorts descending.
    assertEquals(Seq(s"c$tag", s"b$tag", s"a$tag"), logins("sort=-login"))
    assertEquals(Seq(s"b$tag"), logins(s"filter[login][EQ]=b$tag"))
    // LIKE finds the text anywhere, in any case; a dot in it is a dot
    assertEquals(Seq(s"b$tag"), logins(s"filter[login][LIKE]=B${tag.take(3)}"))
    assertEquals(Nil, logins(s"filter[login][LIKE]=.$tag"))
    // ALLOR=1 joins the two filters with OR, so a matches by login and c by email, sorted by
    // login.
    assertEquals(Seq(s"a$tag", s"c$tag"), logins(s"filter[login][EQ]=a$tag&filter[email][EQ]=c$tag@example.com&filter[login][ALLOR]=1&sort=login"))
    // several values of one filter: any of them
    assertEquals(Seq(s"a$tag", s"c$tag"), logins(s"filter[login]=a$tag,c$tag&sort=login"))
    val admin = bearerUserId()
    // Both filters take comma lists and the random UUID matches no user. Every returned code must
    // be USER_CREATED, so no SYSTEM_STARTED log may be attributed to the admin, and at least three
    // come from the createUser calls above.
    val created = read(call("GET", s"/jsonapi/logs?filter[code]=USER_CREATED,SYSTEM_STARTED&filter[causedBy.id]=$admin,${UUID.randomUUID()}&page[limit]=1000",
      token = adminToken).body()).get("data").asScala.map(_.at("/attributes/code").asText).toSeq
    assertTrue(created.size >= 3 && created.forall(_ == "USER_CREATED"), created.toString)
    // Reads one user by id with its roles included.
    val one = read(call("GET", s"/jsonapi/users/${ids.head}?include=roles", token = adminToken).body())
    assertEquals(s"a$tag", one.at("/data/attributes/login").asText)
    // The admin's logs, reached through the relationship path, include the user creations above.
    val logs = read(call("GET", s"/jsonapi/users/$admin/logs", token = adminToken).body())
    assertTrue(logs.get("data").asScala.exists(_.at("/attributes/code").asText == "USER_CREATED"))
    assertEquals(200, call("GET", s"/jsonapi/users/${ids.head}/relationships/roles", token = adminToken).statusCode())

  private def bearerUserId(): String =
    read(call("GET", "/jsonapi/users?filter[login][EQ]=admin", token = adminToken).body()).at("/data/0/id").asText

  @Test def permissionsAnnotationsGuardTheResourceTypes(): Unit =
    val tag = UUID.randomUUID().toString.take(6)
    // A role with only the token and users:read permissions.
    val role = call("POST", "/roles", s"""{"name":"viewer$tag","permissions":["users:create_token","users:read"]}""", adminToken)
    val roleId = role.headers().firstValue("Location").get().split('/').last
    createUser(s"v$tag", s""""$roleId"""")
    // Logs in with the password createUser built for this name.
    val token = bearer(login(s"v$tag", s"Pass-word-v$tag-1"))
    assertEquals(200, call("GET", "/jsonapi/users", token = token).statusCode())
    // Each other resource type needs its own read permission, so each answers 403.
    for t <- Seq("logs", "roles", "notes", "devices") do
      assertEquals(403, call("GET", s"/jsonapi/$t", token = token).statusCode(), t)
    // Without any token the answer is 401, not 403.
    assertEquals(401, call("GET", "/jsonapi/logs").statusCode())
    // without devices:update the SSH config is neither a filter nor a sort key, for either device type
    val deviceRole = call("POST", "/roles", s"""{"name":"devices$tag","permissions":["users:create_token","devices:read"]}""", adminToken)
    createUser(s"d$tag", s""""${deviceRole.headers().firstValue("Location").get().split('/').last}"""")
    val reader = bearer(login(s"d$tag", s"Pass-word-d$tag-1"))
    // Both device types, each with a filter and a sort on the SSH username: four requests.
    for t <- Seq("devices", "flatDevices"); query <- Seq("filter[sshConfig.username]=root", "sort=sshConfig.username") do
      assertEquals(403, call("GET", s"/jsonapi/$t?$query", token = reader).statusCode(), s"$t?$query")
    // the types are read-only here: a write is refused even to the administrator
    val log = read(call("GET", "/jsonapi/logs", token = adminToken).body()).at("/data/0/id").asText
    assertEquals(403, call("DELETE", s"/jsonapi/logs/$log", token = adminToken).statusCode())
