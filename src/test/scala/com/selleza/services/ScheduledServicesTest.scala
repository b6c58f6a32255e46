/*
 * Builds the program's own Guice services against the running test server's configuration and
 * MongoDB, then drives scheduled services one iteration at a time to check their effect on the
 * database. ProgramServices.injector reads the server's properties file into MainConfiguration and
 * MailServiceConfiguration before creating the modules. runOnce calls the protected
 * runOneIteration by reflection, so no schedule is ever started. Tests insert dated documents
 * directly, run the maintenance, performance-check and SSH session services once, and then inspect
 * the collections.
 */
package com.selleza.services

import com.github.joschi.jadconfig.JadConfig
import com.github.joschi.jadconfig.guava.GuavaConverterFactory
import com.github.joschi.jadconfig.guice.NamedConfigParametersModule
import com.github.joschi.jadconfig.repositories.PropertiesRepository
import com.google.common.util.concurrent.AbstractScheduledService
import com.google.inject.{Guice, Injector}
import com.mongodb.{ConnectionString, MongoClientSettings}
import com.mongodb.client.{MongoClients, MongoDatabase}
import com.selleza.TestServer
import com.selleza.app.configuration.{MailServiceConfiguration, MainConfiguration}
import com.selleza.di.{CrnkModule, SelleZaModule, ShiroModule}
import org.bson.{Document, UuidRepresentation}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.{Date, UUID}
import scala.util.Try

/** The program's own services, built by its Guice modules against the test program's database. */
object ProgramServices:
  def injector(): Injector =
    // Evaluated only for its side effect, so the test server is set up before its configuration
    // file is read.
    TestServer.api
    val config = new MainConfiguration()
    val mail = new MailServiceConfiguration()
    // JadConfig fills both configuration objects from the properties file; the Guava converter
    // factory handles Guava-typed fields.
    new JadConfig(new PropertiesRepository(TestServer.configFile(TestServer.port, "selleza").toString), config, mail)
      .addConverterFactory(new GuavaConverterFactory()).process()
    // The mail settings are attached to the main configuration before any module receives it.
    config.addMailConfiguration(mail)
    // Each call builds a new injector with its own module instances.
    Guice.createInjector(new NamedConfigParametersModule(java.util.Set.of(config)), new ShiroModule(config),
      new SelleZaModule(config), new CrnkModule(config))

  /** The test program's database, with UUIDs stored as the program stores them. */
  lazy val database: MongoDatabase = MongoClients.create(MongoClientSettings.builder()
    .applyConnectionString(new ConnectionString(TestServer.mongoUri)).uuidRepresentation(UuidRepresentation.STANDARD).build())
    .getDatabase("selleza")

  /** One run of a scheduled service, as its schedule runs it. */
  def runOnce(service: AbstractScheduledService): Unit =
    // runOneIteration is protected in Guava's AbstractScheduledService, hence the lookup on that
    // class and setAccessible.
    val run = classOf[AbstractScheduledService].getDeclaredMethod("runOneIteration")
    run.setAccessible(true)
    // Reflection wraps anything the service throws in InvocationTargetException; rethrowing the
    // cause lets callers see the service's own exception.
    try run.invoke(service)
    catch case e: java.lang.reflect.InvocationTargetException => throw e.getCause

class ScheduledServicesTest:

  /**
   * JUnit's default lifecycle makes a new instance per test, so each test that touches this builds
   * its own injector.
   */
  private lazy val injector = ProgramServices.injector()

  @Test def maintenanceDeletesLogEntriesOlderThanItKeeps(): Unit =
    val logs = ProgramServices.database.getCollection("log")
    val old = UUID.randomUUID()
    // 400 days old, with the code, severity and params fields a log entry carries.
    logs.insertOne(new Document("_id", old).append("createdAt", Date.from(Instant.now().minus(400, ChronoUnit.DAYS)))
      .append("code", "SYSTEM_STARTED").append("severity", "INFO").append("params", new Document()))
    // the plug-in list is fetched last, from the vendor's address, which can't be reached here
    Try(ProgramServices.runOnce(injector.getInstance(classOf[MaintenanceServiceImpl])))
    // Try discards that final failure. The old entry must still be gone, and an entry
    // LOG_ENTRIES_DELETED must exist with params.scheduled stored as the string true.
    assertEquals(0L, logs.countDocuments(new Document("_id", old)))
    assertTrue(logs.countDocuments(new Document("code", "LOG_ENTRIES_DELETED").append("params.scheduled", "true")) > 0)

  @Test def performanceChecksOlderThanKeptAreAllDeleted(): Unit =
    val checks = ProgramServices.database.getCollection("performance_checks")
    // Two documents holding only _id and createdAt, both 400 days old.
    val old = Seq.fill(2)(new Document("_id", UUID.randomUUID()).append("createdAt", Date.from(Instant.now().minus(400, ChronoUnit.DAYS))))
    old.foreach(checks.insertOne)
    ProgramServices.runOnce(injector.getInstance(classOf[PerformanceCheckServiceImpl]))
    // Counts every check older than 300 days, not just the two inserted, so any old document left
    // behind fails the test.
    assertEquals(0L, checks.countDocuments(new Document("createdAt", new Document("$lt", Date.from(Instant.now().minus(300, ChronoUnit.DAYS))))))

  /**
   * Passes as long as neither service throws during one iteration.
   */
  @Test def sshSessionServicesRunWithoutErrors(): Unit =
    ProgramServices.runOnce(injector.getInstance(classOf[StaleSshSessionsCleaningServiceImpl]))
    ProgramServices.runOnce(injector.getInstance(classOf[GoingBackToMainConnectionAddressServiceImpl]))
