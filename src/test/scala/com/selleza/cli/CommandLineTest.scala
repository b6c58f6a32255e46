package com.selleza.cli

import com.github.rvesse.airline.Cli
import com.mongodb.{ConnectionString, MongoClientSettings}
import com.mongodb.client.MongoClients
import com.selleza.{SelleZaMain, TestServer}
import com.selleza.app.MongoDriverProvider
import com.selleza.app.configuration.VersionConfiguration
import com.selleza.storage.converters.EncryptionSecretCodec
import com.selleza.storage.entities.Secret
import org.bson.{Document, UuidRepresentation}
import org.bson.types.Binary
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.{Files, Path}
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The commands as their users run them: in a child JVM, the prompts and wizards under a pseudo-terminal (util-linux script). */
class CommandLineTest:
  import CommandLineTest.*

  @Test def helpVersionAndPrintConfig(): Unit =
    val (helpCode, help) = run("help")
    assertEquals(0, helpCode)
    Seq("start", "generateConfig", "changeEncryptionPassword", "resetPassword", "resetPrivileges", "disable2FA")
      .foreach(c => assertTrue(help.contains(c), help))
    val (versionCode, version) = run("start", "--version")
    assertEquals(0, versionCode)
    assertTrue(version.contains(VersionConfiguration.get().getVersion), version)
    val (printCode, printed) = run("start", "--config", config("cli_print", "mongoClientUri=mongodb://reader:uri-secret@127.0.0.1:1/"),
      "--print-config", "--exit-after-config-print")
    assertEquals(0, printCode)
    assertTrue(printed.contains("mongoDatabase=cli_print") && printed.contains("encryptionPassword=********"), printed)
    assertTrue(printed.contains("mongoClientUri=mongodb://reader:********@127.0.0.1:1/") && !printed.contains("uri-secret"), printed)
    // a command that fails ends the process with a failure status
    assertEquals(1, run("noSuchCommand")._1)

  @Test def startRefusesAnExistingPidFileAndAnUnverifiableLicence(): Unit =
    val cfg = config("cli_licence")
    val pid = Files.createTempFile("selleza", ".pid")
    val (pidCode, pidOut) = run("start", "--config", cfg, "--pid-file", pid.toString)
    assertEquals(1, pidCode)
    assertTrue(pidOut.contains("already exists"), pidOut)
    val licence = Files.writeString(Files.createTempFile("licence", ".txt"), "not a licence")
    val (code, out) = run("start", "--config", cfg, "--import-license", licence.toString)
    assertEquals(6, code)
    assertTrue(out.contains("Cannot read from file given in --import-license"), out)
    assertEquals(0L, db("cli_licence").getCollection("permissions").countDocuments())

  @Test def generateConfigWritesANewFileAndFillsAnExistingOne(): Unit =
    val file = Files.createTempDirectory("cfg").resolve("selleza.conf")
    val (code, out) = runInTerminal(Seq("generateConfig", "--path", file.toString),
      "Save" -> ("\t\t\t" + End + Back * 10 + "bad/db\t\r"),
      // OK closes the error dialog; the Save button has the focus again
      "Incorrect value for Mongo database." -> ("\r" + BackTab + End + Back * 10 + "wizdb\t\r"))
    assertEquals(0, code, out)
    val written = Files.readString(file)
    assertTrue(written.contains("ipAndPort=127.0.0.1:9090\n") && written.contains("mongoDatabase=wizdb\n"), written)
    assertTrue(run("start", "--config", file.toString, "--print-config", "--exit-after-config-print")._2.contains("mongoDatabase=wizdb"))

    val partial = Files.writeString(Files.createTempFile("partial", ".conf"), s"mongoClientUri=${TestServer.mongoUri}\nmongoDatabase=kept")
    assertEquals(0, runInTerminal(Seq("generateConfig", "--path", partial.toString), "Save" -> "\t\t\r")._1)
    assertEquals(s"mongoClientUri=${TestServer.mongoUri}\nmongoDatabase=kept\nipAndPort=127.0.0.1:9090\nuseHttps=false\n",
      Files.readString(partial))

  @Test def changeEncryptionPasswordReencryptsEverySecret(): Unit =
    val oldConfig = config("cli_enc", "encryptionPassword=old-pass")
    val configuration = GeneralActions.readConfiguration(oldConfig, false, null)
    MongoActions.handleMigrations(configuration, MongoDriverProvider.getInstance(configuration), null) // before the data below
    val database = db("cli_enc")
    val (oldCodec, newCodec) = (new EncryptionSecretCodec("old-pass".toCharArray, false), new EncryptionSecretCodec("new-pass".toCharArray, false))
    database.getCollection("internal_configs").insertOne(new Document("_id", UUID.randomUUID()).append("name", "sec_test")
      .append("value", oldCodec.encode(new Secret("old-pass"))))
    database.getCollection("devices").insertOne(new Document("_id", UUID.randomUUID()).append("sshConfig",
      new Document("username", "root").append("authType", "PASSWORD").append("secret", oldCodec.encode(new Secret("ssh-secret")))))
    val (code, out) = runInTerminal(Seq("changeEncryptionPassword", "--config", oldConfig),
      "Welcome to encryption password converter" -> "\r", "<Close>" -> "old-pass\tnew-pass\tnew-pass\t\r", "<Yes>" -> "\r",
      "<Close>" -> "\r") // the buttons of the main window, of the confirmation and of the last message
    assertEquals(0, code, out)
    val stored = database.getCollection("devices").find().first().get("sshConfig", classOf[Document]).get("secret", classOf[Binary])
    assertEquals("ssh-secret", newCodec.decode(stored.getData).getValue)
    val secTest = database.getCollection("internal_configs").find(new Document("name", "sec_test")).first()
    assertEquals("new-pass", newCodec.decode(secTest.get("value", classOf[Binary]).getData).getValue)
    val (oldCode, oldOut) = run("start", "--config", oldConfig)
    assertEquals(1, oldCode)
    assertTrue(oldOut.contains("Provided encryptionPassword is not correct"), oldOut)

  @Test def resetPasswordByLoginAndByEmail(): Unit =
    val (login, email, _) = createUser("carol")
    val cfg = config("selleza")
    new Cli[Runnable](classOf[SelleZaMain]).parse("resetPassword", "--config", cfg, "--user", login, "--password", "Carol-new-1").run()
    assertEquals(200, TestServer.login(login, "Carol-new-1").statusCode())
    val (code, out) = runInTerminal(Seq("resetPassword", "--config", cfg, "--user", email),
      "New password:" -> "Carol-new-2\r", "(repeat):" -> "Carol-new-2\r")
    assertEquals(0, code, out)
    assertEquals(200, TestServer.login(login, "Carol-new-2").statusCode())
    assertEquals(401, TestServer.login(login, "Carol-new-1").statusCode())
    assertTrue(stdout(new Cli[Runnable](classOf[SelleZaMain]).parse("resetPassword", "--config", cfg, "--user", "nobody",
      "--password", "x").run()).contains("Password has NOT been updated."))

  @Test def resetPrivilegesAndDisable2FAAfterConfirmation(): Unit =
    val (login, email, id) = createUser("dave")
    val cfg = config("selleza")
    assertEquals(0, runInTerminal(Seq("resetPrivileges", "--config", cfg, "--user", login), "[yes/no]" -> "yes\r")._1)
    assertEquals(0, runInTerminal(Seq("disable2FA", "--config", cfg, "--user", email), "[yes/no]" -> "yes\r")._1)
    val user = TestServer.call("GET", s"/users/$id", token = TestServer.adminToken).body()
    assertTrue(user.contains("\"permissions\":[\"*\"]") && user.contains("\"twoFactorAuthStatus\":\"DISABLED\""), user)
    assertEquals(200, TestServer.login(login, "Dave-password-1").statusCode())
    assertTrue(runInTerminal(Seq("disable2FA", "--config", cfg, "--user", "nobody"), "[yes/no]" -> "yes\r")._2
      .contains("Two factor authentication has NOT been disabled."))
    val (noConsole, out) = run("resetPrivileges", "--config", cfg, "--user", login)
    assertEquals(1, noConsole)
    assertTrue(out.contains("from the console"), out)

object CommandLineTest:
  private val End = "\u001b[F"
  private val BackTab = "\u001b[Z"
  private val Back = "\u007f"

  private lazy val client = MongoClients.create(MongoClientSettings.builder()
    .applyConnectionString(new ConnectionString(TestServer.mongoUri)).uuidRepresentation(UuidRepresentation.STANDARD).build())

  private def db(name: String) = client.getDatabase(name)

  private def config(database: String, extra: String*): String =
    TestServer.configFile(TestServer.freePort(), database, extra*).toString

  private def command(args: Seq[String]): Seq[String] =
    Seq(Path.of(System.getProperty("java.home"), "bin", "java").toString, "-DLOG_SKIPFILE=true",
      "-cp", System.getProperty("java.class.path"), classOf[SelleZaMain].getName) ++ args

  /** Exit code and output (stdout and stderr) of the program run with these arguments. */
  def run(args: String*): (Int, String) =
    val process = new ProcessBuilder(command(args)*).redirectErrorStream(true).start()
    process.getOutputStream.close()
    val out = new String(process.getInputStream.readAllBytes())
    (process.waitFor(), out)

  /** Runs the program in a pseudo-terminal; each answer is typed once its prompt has been printed. */
  def runInTerminal(args: Seq[String], dialog: (String, String)*): (Int, String) =
    val line = "stty cols 120 rows 40; exec " + command(args).map(a => s"'$a'").mkString(" ")
    val process = new ProcessBuilder("script", "-qec", line, "/dev/null").redirectErrorStream(true).start()
    val out = new StringBuffer()
    val reader = new Thread(() =>
      val buffer = new Array[Byte](8192)
      var n = process.getInputStream.read(buffer)
      while n >= 0 do
        out.append(new String(buffer, 0, n))
        n = process.getInputStream.read(buffer))
    reader.start()
    // the text drawn, without the terminal's control sequences and without white space: a window drawn over another
    // one has only its differing cells drawn, so its spaces may be cursor moves
    def screen = out.toString.replaceAll("\u001b(\\[[0-9;?]*[A-Za-z]|[()][0-9A-Z]|[=>])|\\s", "")
    try
      var from = 0
      dialog.foreach { (prompt, answer) =>
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while screen.indexOf(prompt.replaceAll("\\s", ""), from) < 0 do
          assertTrue(System.nanoTime() < deadline && process.isAlive, s"no prompt [$prompt] in: $screen")
          Thread.sleep(100)
        from = screen.length
        process.getOutputStream.write(answer.getBytes)
        process.getOutputStream.flush()
      }
      assertTrue(process.waitFor(60, TimeUnit.SECONDS), s"still running: $screen")
      reader.join(5000)
      (process.exitValue(), out.toString)
    finally
      process.descendants().forEach(p => p.destroyForcibly())
      process.destroyForcibly()

  def stdout(body: => Unit): String =
    val buffer = new ByteArrayOutputStream()
    val original = System.out
    System.setOut(new PrintStream(buffer, true))
    try body finally System.setOut(original)
    buffer.toString

  /** A user made through the REST API, without roles and with two-factor authentication forced: login, e-mail and id. */
  def createUser(name: String): (String, String, String) =
    val password = name.capitalize + "-password-1"
    val response = TestServer.call("POST", "/users", s"""{"login":"$name","email":"$name@example.com","fullName":"$name",
      "password":"$password","passwordRepeat":"$password","twoFactorAuthStatus":"FORCED","roles":[],"limitedToDeviceGroups":[]}""",
      token = TestServer.adminToken)
    assertEquals(201, response.statusCode(), response.body())
    (name, s"$name@example.com", response.headers().firstValue("Location").orElseThrow().split('/').last)
