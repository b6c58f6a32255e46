/*
 * Checks the program's Mongo codecs against the test store. One test saves a Settings entity whose
 * SSH secret is stored encrypted, then reads it back with the shared client and with a client
 * built using another password. The other test encodes one value of each registered type into a
 * BSON document, stores it, reads it back and decodes it. programClient is the shared client from
 * TestStore, whereas clientWithPassword builds a fresh client through the provider's private
 * factory method, and the caller closes it.
 */
package com.selleza.storage

import com.mongodb.client.MongoClient
import com.mongodb.client.model.{Filters, Projections}
import com.selleza.TestStore
import com.selleza.aliases.{Address, AddressCollection, AliasCollectionSynchronizationOptions, AliasName, GeoIpAlias, HostAlias, Proto, Protos}
import com.selleza.app.MongoDriverProvider
import com.selleza.app.configuration.MongoMinimumConfiguration
import com.selleza.di.SelleZaModule
import com.selleza.exceptions.SecretEncryptionException
import com.selleza.rules.{Rule, RuleCollectionSynchronizationOptions, RuleModification, SourceDest}
import com.selleza.services.dto.AliasOrRuleUpdateFailure
import com.selleza.storage.entities.{Secret, Settings, SshConfig, StatusParams, Tag}
import dev.morphia.query.filters.Filters.eq as morphiaEq
import org.bson.codecs.{DecoderContext, EncoderContext}
import org.bson.{BsonDocument, BsonDocumentReader, BsonDocumentWriter}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.net.InetAddress
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.UUID
import javax.mail.internet.InternetAddress
import scala.jdk.CollectionConverters.*

/** The program's codec registry (MongoDriverProvider) writing to and reading from the Mongo stand-in. */
class CodecsTest:

  /**
   * Every test in this class writes to this database.
   */
  private val database = "i34-codecs"

  private def programClient: MongoClient = TestStore.client

  /** A client built the same way with another encryption password (the shared instance keeps the first one). */
  private def clientWithPassword(password: String): MongoClient =
    // createMongoClient is private, so reflection makes it accessible. invoke with a null target
    // works only because the method is static.
    val create = classOf[MongoDriverProvider].getDeclaredMethod("createMongoClient", classOf[MongoMinimumConfiguration])
    create.setAccessible(true)
    create.invoke(null, TestStore.config(password)).asInstanceOf[MongoClient]

  @Test def encryptedSecretReadsBackOnlyWithItsPassword(): Unit =
    val store = SelleZaModule.getDatastore(programClient, database)
    val id = UUID.randomUUID()
    val sshConfig = new SshConfig("admin", SshConfig.AuthType.PASSWORD, new Secret("device-password-1"))
    // Saving through Morphia sends the SSH config through the registry's codecs, and the secret is
    // stored as binary.
    store.save(Settings.builder().id(id).sshConfig(sshConfig).build())

    assertEquals(sshConfig, store.find(classOf[Settings]).filter(morphiaEq("id", id)).first().getSshConfig)
    val stored = programClient.getDatabase(database).getCollection("settings").find(Filters.eq("_id", id)).first()
    // The raw document is read without entity mapping to get at the stored bytes of
    // sshConfig.secret.
    val bytes = stored.get("sshConfig", classOf[org.bson.Document]).get("secret", classOf[org.bson.types.Binary]).getData
    // ISO-8859-1 maps each byte to exactly one char, so the check would find the password anywhere
    // in the bytes if it had been stored as plain text.
    assertFalse(new String(bytes, "ISO-8859-1").contains("device-password-1"))

    val wrong = clientWithPassword("another-password")
    try
      val otherStore = SelleZaModule.getDatastore(wrong, database)
      // Decoding with the wrong password fails, and the thrown exception may wrap the encryption
      // error. The cause chain is therefore walked until null, looking for
      // SecretEncryptionException.
      val e = assertThrows(classOf[RuntimeException], () => otherStore.find(classOf[Settings]).filter(morphiaEq("id", id)).first())
      assertTrue(Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[SecretEncryptionException]), e.toString)
    finally wrong.close()

  /** Encodes the value with the registry's codec for `cls`, stores it, reads it back and decodes it. */
  private def roundTrip[T](cls: Class[T], value: T): T =
    // The codec comes from the program's registry, the same one used when entities are saved.
    val registry = programClient.getDatabase(database).getCodecRegistry
    val codec = registry.get(cls)
    val id = UUID.randomUUID().toString
    val document = new BsonDocument()
    val writer = new BsonDocumentWriter(document)
    // The value is written under a field named value next to a string _id, because only whole
    // documents can be stored.
    writer.writeStartDocument()
    writer.writeString("_id", id)
    writer.writeName("value"); codec.encode(writer, value, EncoderContext.builder().build())
    writer.writeEndDocument()
    val collection = programClient.getDatabase(database).getCollection("round_trips", classOf[BsonDocument])
    collection.insertOne(document)
    // Excluding _id leaves value as the only field, so the reader can read its name right after
    // the document start.
    val read = collection.find(Filters.eq("_id", id)).projection(Projections.excludeId()).first()
    val reader = new BsonDocumentReader(read)
    reader.readStartDocument()
    reader.readName("value")
    codec.decode(reader, DecoderContext.builder().build())

  @Test def registeredCodecsRoundTrip(): Unit =
    // Each assertion compares the decoded copy with the original through equals; the public key is
    // compared by its encoded bytes instead.
    assertEquals(Duration.ofMinutes(90), roundTrip(classOf[Duration], Duration.ofMinutes(90)))
    assertEquals(new Tag("office"), roundTrip(classOf[Tag], new Tag("office")))
    assertEquals(InetAddress.getByName("192.0.2.7"), roundTrip(classOf[InetAddress], InetAddress.getByName("192.0.2.7")))
    assertEquals(new InternetAddress("ops@example.com"), roundTrip(classOf[InternetAddress], new InternetAddress("ops@example.com")))
    val key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic
    assertArrayEquals(key.getEncoded, roundTrip(classOf[java.security.PublicKey], key).getEncoded)

    // StatusParams holds a nested map, and the decoded map must equal plain nested maps with the
    // same entries.
    val params = new java.util.HashMap[String, Object](Map[String, Object](
      "cpuUsage" -> "12", "interfacesInfo" -> new java.util.HashMap[String, Object](Map[String, Object]("em0.100" -> "up").asJava)).asJava)
    assertEquals(Map("cpuUsage" -> "12", "interfacesInfo" -> Map("em0.100" -> "up").asJava).asJava,
      roundTrip(classOf[StatusParams], new StatusParams(params)).getMap)

    // Both alias kinds go through the codec for the Alias supertype, which must bring back the
    // concrete kind.
    val host = HostAlias(AliasName("web_servers"), "Web", AddressCollection(Seq(Address("192.0.2.10", "www"), Address("192.0.2.11"))), "")
    assertEquals(host, roundTrip(classOf[com.selleza.aliases.Alias], host))
    val geo = GeoIpAlias(AliasName("geo"), "", AddressCollection(Seq(Address("DE"))), Protos(Proto.IPv4, Proto.IPv6), "")
    assertEquals(geo, roundTrip(classOf[com.selleza.aliases.Alias], geo))
    val addChange: com.selleza.aliases.AliasChange = com.selleza.aliases.Add(host)
    assertEquals(addChange, roundTrip(classOf[com.selleza.aliases.AliasChange], addChange))
    // Options built from text names must come back equal to themselves.
    val aliasOptions = AliasCollectionSynchronizationOptions.fromMap(
      Map("presentInMaster" -> "AddAlias", "presentInDevice" -> "DeleteNotUsedAlias", "presentInBoth" -> "MergeAlias"))
    assertEquals(aliasOptions, roundTrip(classOf[AliasCollectionSynchronizationOptions], aliasOptions))
    // AliasOrRuleUpdateFailure is compared by its conflicts map only.
    val failure = new AliasOrRuleUpdateFailure(Map("web_servers" -> "changed on the device").asJava)
    assertEquals(failure.getConflicts, roundTrip(classOf[AliasOrRuleUpdateFailure], failure).getConflicts)

    // The rule fills a source of any, a destination alias with a port, and a creation record, so
    // the nested SourceDest and RuleModification codecs are covered too.
    val rule = Rule(uuid = "5f1a2b3c-0000-4000-8000-000000000009", tracker = "1700000000", `type` = "pass", interface = "lan",
      protocol = "tcp", source = SourceDest(any = true), destination = SourceDest(address = "web_servers", port = "443", not = false),
      created = RuleModification("admin", "1700000000", "made"), log = true, descr = "HTTPS")
    assertEquals(rule, roundTrip(classOf[Rule], rule))
    // A Modify change carrying the rule and 2 is decoded through the RuleChange supertype.
    val ruleChange: com.selleza.rules.RuleChange = com.selleza.rules.Modify(rule, 2)
    assertEquals(ruleChange, roundTrip(classOf[com.selleza.rules.RuleChange], ruleChange))
    val ruleOptions = RuleCollectionSynchronizationOptions.fromMap(
      Map("presentInCollectionOnly" -> "AddRule", "presentInDeviceOnly" -> "SkipRule", "presentInBoth" -> "ReplaceRule", "placement" -> "Prepend"))
    assertEquals(ruleOptions, roundTrip(classOf[RuleCollectionSynchronizationOptions], ruleOptions))
