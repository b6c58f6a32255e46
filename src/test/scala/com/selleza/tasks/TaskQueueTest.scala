/*
 * Checks that DeviceTaskServiceImpl refuses a task equal to one already queued or running for the
 * same device, until that task has finished. The collaborators are dynamic proxies that answer
 * only the methods named in each partial function. A latch keeps the first config update blocked,
 * so it is still running while duplicates are offered.
 */
package com.selleza.tasks

import com.selleza.TestStore
import com.selleza.services.{DeviceContactService, DeviceLatestService, DeviceTaskServiceImpl, DeviceUpdateService}
import org.bson.Document
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.{CountDownLatch, TimeUnit}

class TaskQueueTest:

  /** An implementation of the interface answering `answer(methodName)`, null for the other methods. */
  private def answering[T](cls: Class[T])(answer: PartialFunction[String, AnyRef]): T =
    // Methods that the partial function does not match return null.
    Proxy.newProxyInstance(cls.getClassLoader, Array(cls), (_, method, _) => answer.applyOrElse(method.getName, _ => null)).asInstanceOf[T]

  @Test def theSameTaskIsQueuedOnceUntilItHasRun(): Unit =
    val store = TestStore.datastore("i34-tasks")
    val device = UUID.randomUUID()
    store.getDatabase.getCollection("devices").insertOne(new Document("_id", device))
    val release = new CountDownLatch(1)
    // the config backup waits until released, so the first task stays running
    val contact = answering(classOf[DeviceContactService]) { case "updateConfigIfNeeded" => release.await(20, TimeUnit.SECONDS); null }
    // Connection checks answer true and unfinished updates answer false, so a queued task goes on
    // to run.
    val service = new DeviceTaskServiceImpl(1, null,
      answering(classOf[DeviceLatestService]) { case "canEstablishConnection" => java.lang.Boolean.TRUE },
      answering(classOf[DeviceUpdateService]) { case "deviceHasUnfinishedUpdate" => java.lang.Boolean.FALSE }, store)

    assertTrue(service.putTaskIfNotAlreadyQueued(new UpdateConfigTask(device, contact, store)))
    // A second config update for the same device is refused while the first is held, but a
    // fetch-status task of another kind is accepted.
    assertFalse(service.putTaskIfNotAlreadyQueued(new UpdateConfigTask(device, contact, store)))
    assertTrue(service.putTaskIfNotAlreadyQueued(new FetchStatusTask(device, contact, store)))

    release.countDown()
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    // After release, the loop retries every 50 ms for up to 10 seconds until a new config update
    // is accepted, which happens once the first one has finished.
    while !service.putTaskIfNotAlreadyQueued(new UpdateConfigTask(device, contact, store)) do
      assertTrue(System.nanoTime() < deadline, "a finished task can be queued again")
      Thread.sleep(50)
