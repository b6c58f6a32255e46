/*
 * Decides at startup whether secrets stored in MongoDB must be encrypted for the first time,
 * checked against the configured password, or left alone with a warning. The choice depends on the
 * configured password and the 'sec_test' record in internal_configs. First-time encryption runs
 * two timed benchmarks and stores an encrypted check record. It then re-encodes every secret field
 * found in five collections from plain text to encrypted form. A shared AtomicLong counts
 * converted secrets, so the calling thread can print progress while a pool thread does the
 * conversion. Failures and password mismatches end the process through GeneralActions.
 */
package com.selleza.cli;

import com.selleza.exceptions.SecretEncryptionException;
import com.selleza.storage.converters.ActualSecretCodec;
import com.selleza.storage.converters.EncryptionSecretCodec;
import com.selleza.storage.converters.PlainTextSecretCodec;
import com.selleza.storage.entities.Secret;
import com.google.common.collect.ImmutableMap;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.bson.Document;
import org.bson.types.Binary;
import org.slf4j.Logger;

/**
 * Helper functions for database encryption setup.
 */
public interface EncryptionActions {
  /**
   * Printed and logged when the seeding benchmark misses its time limit; the process then exits
   * with status 0 before any secret is converted.
   */
  public static final String SEEDING_TOO_SLOW_MESSAGE =
      "Internal benchmark detected that encryption is going to be too slow,\n"
          + "therefore the secrets have not been encrypted.\n"
          + "Please improve getting the entropy, for more help see:\n"
          + "https://docs.example/documentation/storing_secrets.html.\n"
          + "You can also run changeEncryptionPassword command manually.\n"
          + "Exiting.";

  /**
   * The counterpart for the encryption benchmark, used in the same way.
   */
  public static final String ENCRYPTION_TOO_SLOW_MESSAGE =
      "Internal benchmark detected that encryption is going to be too slow,\n"
          + "therefore the secrets have not been encrypted.\n"
          + "Please see https://docs.example/documentation/storing_secrets.html for more help.\n"
          + "You can also run changeEncryptionPassword command manually.\n"
          + "Exiting.";

  /**
   * Picks one of four cases from whether the password is non-empty and whether a non-empty check
   * value exists. For example, a password with no check record leads to first-time encryption.
   * With neither present, the warning goes only to the log and stderr.
   */
  public static void checkEncryption(
      final MongoDatabase database, final Character[] encryptionPassword, final Logger logger) {
    // A null array gives null, which the ArrayUtils emptiness checks below treat as an empty
    // password.
    char[] encPasswd = ArrayUtils.toPrimitive(encryptionPassword);
    MongoCollection<Document> intConfCol = database.getCollection("internal_configs");
    // Reads at most one check record; this is null when none exists.
    Document secTest = intConfCol.find(Document.parse("{name: {$eq: 'sec_test'}}")).first();
    if (EncryptionActions.passwordProvidedButCheckNotPresent(encPasswd, secTest)) {
      encryptSecretsInDbFirstTime(database, encPasswd, intConfCol, logger);
    } else if (EncryptionActions.passwordProvidedAndCheckPresent(encPasswd, secTest)) {
      // The value is known to be a non-empty Binary here, because passwordProvidedAndCheckPresent
      // already tested it.
      EncryptionActions.ensureEncryptionPasswordMatchesDb(
          encPasswd, secTest.get("value", Binary.class).getData(), logger);
    } else if (EncryptionActions.passwordNotProvidedButCheckPresent(encPasswd, secTest)) {
      GeneralActions.logErrorAndExit(
          "Secrets in the DB are encrypted, yet encryptionPassword has not been provided in the configuration. Exiting.",
          logger);
    } else {
      final String msg =
          "PASSWORDS AND OTHER SECRETS ARE NOT ENCRYPTED! To enable encrypting passwords in SelleZa® Manager's database please configure encryptionPassword. Visit https://docs.example/documentation/storing_secrets.html for more help.";
      logger.warn(msg);
      System.err.println(msg);
    }
  }

  /**
   * True only when the value field holds a non-empty Binary; a value of another type makes
   * get(..., Binary.class) throw ClassCastException.
   */
  public static boolean secTestPresent(Document secTest) {
    return secTest != null
        && secTest.get("value") != null
        && ArrayUtils.isNotEmpty(secTest.get("value", Binary.class).getData());
  }

  /**
   * This predicate and the two below are mutually exclusive; when none holds, checkEncryption
   * falls through to its warning branch.
   */
  public static boolean passwordNotProvidedButCheckPresent(
      final char[] encPasswd, final Document secTest) {
    return ArrayUtils.isEmpty(encPasswd) && secTestPresent(secTest);
  }

  public static boolean passwordProvidedAndCheckPresent(
      final char[] encPasswd, final Document secTest) {
    return ArrayUtils.isNotEmpty(encPasswd) && secTestPresent(secTest);
  }

  public static boolean passwordProvidedButCheckNotPresent(
      final char[] encPasswd, final Document secTest) {
    return ArrayUtils.isNotEmpty(encPasswd) && !secTestPresent(secTest);
  }

  /**
   * Writes the check record before converting anything. Later starts find that record and take the
   * verify path instead of encrypting again.
   */
  public static void encryptSecretsInDb(
      MongoDatabase database,
      char[] encPasswd,
      MongoCollection<Document> intConfCol,
      EncryptionSecretCodec ec,
      PlainTextSecretCodec pc,
      AtomicLong convertedSoFar) {
    // The check value is the password encoded by the encrypting codec;
    // ensureEncryptionPasswordMatchesDb later tries to decode it.
    intConfCol.insertOne(
        new Document(
            ImmutableMap.of(
                "_id",
                UUID.randomUUID(),
                "createdAt",
                new Date(),
                "name",
                "sec_test",
                "value",
                ec.encode(new Secret(new String(encPasswd))))));
    convertAllSecrets(pc, ec, database, convertedSoFar);
  }

  /**
   * Decodes each stored secret with the old codec and re-encodes it with the new one, rewriting
   * one field per document matched by _id. Because both codecs share the ActualSecretCodec type,
   * the same routine can convert between any two encodings.
   */
  public static void convertAllSecrets(
      final ActualSecretCodec oldConverter,
      final ActualSecretCodec newConverter,
      final MongoDatabase db,
      final AtomicLong convertedSoFar) {
    // All matching documents are gathered into one list before any update starts.
    ArrayList<Triple<MongoCollection<Document>, String[], Document>> secrets =
        getAllDocumentsWithSecrets(db);
    // Elements are processed on the common fork-join pool, and each one updates a different
    // document field. The AtomicLong keeps the shared count correct across threads.
    secrets
        .parallelStream()
        .forEach(
            t -> {
              Document d = t.getRight();
              String[] fieldNames = t.getMiddle();
              byte[] inputSecret = getSecret(d, fieldNames);
              byte[] convertedSecret =
                  newConverter.encode(oldConverter.decode(inputSecret));
              // Using $set with a dotted path such as sshConfig.secret replaces only that nested
              // field and leaves its sibling fields unchanged.
              t.getLeft()
                  .findOneAndUpdate(
                      new Document(ImmutableMap.of("_id", d.get("_id"))),
                      new Document(
                          ImmutableMap.of(
                              "$set",
                              ImmutableMap.of(
                                  String.format("%s", createPath(fieldNames)),
                                  new Binary(convertedSecret)))));
              // The count is raised only after the update call returns.
              convertedSoFar.incrementAndGet();
            });
  }

  /**
   * Builds (collection, field path parts, document) triples. The parts are kept separate so that
   * getSecret can walk nested documents and createPath can build the update key.
   */
  public static ArrayList<Triple<MongoCollection<Document>, String[], Document>>
      getAllDocumentsWithSecrets(final MongoDatabase db) {
    ArrayList<Triple<MongoCollection<Document>, String[], Document>> result = new ArrayList<>();
    result.addAll(
        getDocumentsWithSecrets(db.getCollection("devices"), "sshConfig", "secret"));
    result.addAll(
        getDocumentsWithSecrets(db.getCollection("settings"), "sshConfig", "secret"));
    result.addAll(
        getDocumentsWithSecrets(
            db.getCollection("system_settings"), "mailConfiguration", "password"));
    result.addAll(
        getDocumentsWithSecrets(db.getCollection("proxy_credentials"), "password"));
    result.addAll(
        getDocumentsWithSecrets(
            db.getCollection("connection_agent_configuration"), "privKey"));
    return result;
  }

  /**
   * Uses the same collections and paths as getAllDocumentsWithSecrets and supplies the denominator
   * for the progress output. The two lists must stay in step or the percentage drifts.
   */
  public static long countAllSecrets(final MongoDatabase db) {
    return 
          countSecrets(db.getCollection("devices"), "sshConfig", "secret")
        + countSecrets(db.getCollection("settings"), "sshConfig", "secret")
        + countSecrets(
            db.getCollection("system_settings"), "mailConfiguration", "password")
        + countSecrets(db.getCollection("proxy_credentials"), "password")
        + countSecrets(
            db.getCollection("connection_agent_configuration"), "privKey");
  }

  public static long countSecrets(
      final MongoCollection<Document> coll, final String... fieldNames) {
    // For example, ('sshConfig', 'secret') gives the filter {'sshConfig.secret' :{$exists: true}}.
    // This matches documents where the nested field exists, even when its value is null.
    return coll.countDocuments(Document.parse(String.format("{'%s' :{$exists: true}}", createPath(fieldNames))));
  }

  /**
   * Joins the parts with dots, so ('mailConfiguration', 'password') becomes
   * mailConfiguration.password; a null or empty argument throws.
   */
  public static String createPath(final String... fieldNames) {
    if (ArrayUtils.isEmpty(fieldNames)) {
      throw new IllegalArgumentException("Field names can't be empty");
    }
    return String.join(".", fieldNames);
  }

  public static List<Triple<MongoCollection<Document>, String[], Document>>
      getDocumentsWithSecrets(
          final MongoCollection<Document> coll, final String... fieldNames) {
    // Uses the same filter that countSecrets uses.
    FindIterable<Document> documents = coll.find(Document.parse(String.format("{'%s' :{$exists: true}}", createPath(fieldNames))));
    // Drains the cursor sequentially, and every triple built here shares the same fieldNames
    // array.
    return StreamSupport
            .stream(documents.spliterator(), false)
            .map(doc -> Triple.of(coll, fieldNames, doc))
            .collect(Collectors.toList());
  }

  /**
   * Walks every name but the last as a nested document, then reads the last one as Binary. For
   * ('sshConfig', 'secret') it reads d.sshConfig and then its secret. A missing level or a null
   * value throws NullPointerException.
   */
  public static byte[] getSecret(Document d, String[] fieldNames) {
    for (int i = 0; i < fieldNames.length - 1; i++)
      d = d.get(fieldNames[i], Document.class);
    return d.get(fieldNames[fieldNames.length - 1], Binary.class).getData();
  }

  public static void encryptSecretsInDbFirstTime(
      MongoDatabase database,
      char[] encPasswd,
      MongoCollection<Document> intConfCol,
      Logger logger) {
    final String startingEncryptionMessage =
        "Detected first time usage of encryptionPassword in unencrypted DB. Starting encryption of secrets. DO NOT INTERRUPT UNTIL FINISHED!";
    System.out.println(startingEncryptionMessage);
    logger.warn(startingEncryptionMessage);
    // Fifty seed draws must finish within 1000 ms and two encryptions within 2000 ms. Otherwise
    // the process exits with status 0 before the database is changed.
    boolean seedingOk =
        performBenchmark(EncryptionActions::benchmarkSeeding, "seeding-tester", 1000L);
    if (!seedingOk) {
      System.out.println(SEEDING_TOO_SLOW_MESSAGE);
      logger.warn(SEEDING_TOO_SLOW_MESSAGE);
      System.exit(0);
    }
    boolean encryptingOk =
        performBenchmark(EncryptionActions::benchmarkEncrypting, "encryption-tester", 2000L);
    if (!encryptingOk) {
      System.out.println(ENCRYPTION_TOO_SLOW_MESSAGE);
      logger.warn(ENCRYPTION_TOO_SLOW_MESSAGE);
      System.exit(0);
    }
    EncryptionSecretCodec ec = new EncryptionSecretCodec(encPasswd, false);
    PlainTextSecretCodec pc = new PlainTextSecretCodec();
    // Counted before the conversion starts, so the progress denominator stays fixed.
    final long totalToConvert = EncryptionActions.countAllSecrets(database);
    AtomicLong convertedSoFar = new AtomicLong(0);
    ExecutorService executorService = Executors.newFixedThreadPool(2);
    Future<?> future =
            executorService.submit(
                () -> {
                  EncryptionActions.encryptSecretsInDb(
                      database, encPasswd, intConfCol, ec, pc, convertedSoFar);
                });
    // Progress is only reported for larger amounts of secrets.
    if (totalToConvert > 42) {
      // An interrupt ends the progress reporting but not the conversion.
      try {
        do {
          Thread.sleep(1000);
          // For example, 30 of 120 converted prints "Converted 025% so far." because 100*30/120 is
          // 25, padded to three digits.
          System.out.println(
              String.format(
                  "Converted %03d%% so far.", 100 * convertedSoFar.get() / totalToConvert));
        } while (!future.isDone());
      } catch (final InterruptedException e) {
      }
    }
    // shutdown() does not wait for the submitted task, so its result is awaited below before the
    // finished message is printed.
    executorService.shutdown();
    try {
      // Waits for the conversion to finish; any exception thrown inside it arrives wrapped in
      // ExecutionException.
      future.get();
    } catch (final ExecutionException e) {
      GeneralActions.logErrorAndExit(
          "Encrypting secrets in DB failed: " + e.getCause() + ". Exiting.", logger);
      return;
    } catch (final InterruptedException e) {
      // Restores the interrupt flag that future.get cleared before the process exits.
      Thread.currentThread().interrupt();
      GeneralActions.logErrorAndExit(
          "Encrypting secrets in DB was interrupted before it finished. Exiting.", logger);
      return;
    }
    final String finishedEncryptionMessage = "Encrypting secrets in DB finished";
    System.out.println(finishedEncryptionMessage);
    logger.warn(finishedEncryptionMessage);
  }
  
  /**
   * Treats a SecretEncryptionException from decoding the check value as a wrong password; a
   * successful decode is only logged at debug level.
   */
  public static void ensureEncryptionPasswordMatchesDb(
      char[] encryptionPassword, byte[] secretCheck, Logger logger) {
    EncryptionSecretCodec converter = new EncryptionSecretCodec(encryptionPassword, false);
    try {
      converter.decode(secretCheck);
      logger.debug("Provided encryptionPassword opened secrets' vault.");
    } catch (SecretEncryptionException e) {
      GeneralActions.logErrorAndExit(
          "Provided encryptionPassword is not correct. "
              + "Secrets in the DB have been encrypted "
              + "using different one. Exiting.",
          logger);
    }
  }

  /**
   * Runs the task on a named daemon thread and waits up to timeoutMs; it returns true only if the
   * thread ended in time. A late thread is interrupted, and as a daemon it cannot keep the JVM
   * alive. An interrupted wait counts as a failure.
   */
  public static boolean performBenchmark(
      final Runnable benchmark, final String name, final long timeoutMs) {
    try {
      Thread benchmarkThread = new Thread(benchmark);
      benchmarkThread.setName(name);
      benchmarkThread.setDaemon(true);
      benchmarkThread.start();
      benchmarkThread.join(timeoutMs);
      if (!benchmarkThread.isAlive()) {
        return true;
      } else {
        benchmarkThread.interrupt();
        return false;
      }
    } catch (final InterruptedException ie) {
      return false;
    }
  }

  public static void benchmarkSeeding() {
    SecureRandom sr = new SecureRandom();
    // Checks the interrupt flag between draws, so the loop stops soon after performBenchmark gives
    // up.
    for (int i = 0; i < 50 && !Thread.interrupted(); i++) sr.generateSeed(20);
  }

  /**
   * Encrypts a fixed sample twice. There is no interrupt check here, so a timed-out run continues
   * on its daemon thread.
   */
  public static void benchmarkEncrypting() {
    EncryptionSecretCodec testConverter =
        new EncryptionSecretCodec("password".toCharArray(), false);
    testConverter.encode(new Secret("password"));
    testConverter.encode(new Secret("password"));
  }
}
