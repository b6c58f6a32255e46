package com.selleza

import com.mongodb.client.MongoClients
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class StartTest:

  @Test def startServesPingAndJsonApi(): Unit =
    assertEquals(200, TestServer.call("GET", "/ping").statusCode())
    assertEquals(401, TestServer.call("GET", "/jsonapi/devices").statusCode())
    val devices = TestServer.call("GET", "/jsonapi/devices", token = TestServer.adminToken)
    assertEquals(200, devices.statusCode())
    assertTrue(devices.body().contains("\"totalResourceLimit\":3"), devices.body())

  @Test def migrationsPrepareAnEmptyDatabase(): Unit =
    TestServer.api
    val db = MongoClients.create(TestServer.mongoUri).getDatabase("selleza")
    assertEquals(1L, db.getCollection("system_settings").countDocuments())
    // the views answer through the stand-in: an empty device list reads as an empty view
    assertEquals(0L, db.getCollection("flat_devices").countDocuments())
    assertTrue(db.getCollection("roles").countDocuments() > 0)
