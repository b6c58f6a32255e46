package com.selleza

import com.mongodb.client.MongoClient
import com.selleza.app.MongoDriverProvider
import com.selleza.app.configuration.MongoMinimumConfiguration
import com.selleza.di.SelleZaModule
import dev.morphia.Datastore

/** The program's Mongo client (MongoDriverProvider, with the settings TestServer configures) and datastores on other databases of the stand-in. */
object TestStore:

  def config(password: String): MongoMinimumConfiguration = new MongoMinimumConfiguration:
    def getMongoClientUri: String = TestServer.mongoUri
    def getEncryptionPassword: Array[Character] = password.toCharArray.map(Character.valueOf)
    def isEncryptionCachingEnabled: Boolean = true

  def client: MongoClient = MongoDriverProvider.getInstance(config("test-encryption-password"))

  def datastore(database: String): Datastore = SelleZaModule.getDatastore(client, database)
