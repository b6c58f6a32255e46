/*
 * Implements the command that boots the web server. run acts on the option fields, picks the
 * logger, optionally writes a PID file and prints the configuration, opens MongoDB and runs
 * migrations, then checks the instance id, license and encryption before building and starting a
 * Grizzly server. The server joins the Jersey application, a proxy servlet under /proxy whose
 * dependencies come from Jersey's injection manager, and a classpath static handler at the root.
 * License handling reads the permissions, devices and system_settings collections and can download
 * and store a renewal over HTTP. Failures are reported through GeneralActions helpers or
 * System.exit with distinct codes rather than thrown. The static logger must be assigned in run
 * before any helper touches it.
 */
package com.selleza.cli;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.selleza.SelleZaMain;
import com.selleza.app.CLStaticHttpHandlerWithConfig;
import com.selleza.app.SelleZaApp;
import com.selleza.app.MongoDriverProvider;
import com.selleza.app.configuration.MainConfiguration;
import com.selleza.app.configuration.VersionConfiguration;
import com.selleza.exceptions.SelleZaErrorPageGenerator;
import com.selleza.proxy.ProxyServlet;
import com.selleza.services.PermissionsServiceImpl;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.glassfish.grizzly.http.server.CLStaticHttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.servlet.ServletRegistration;
import org.glassfish.grizzly.servlet.WebappContext;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.internal.inject.InjectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;

/**
 * Airline fills the option fields from the command line before run is invoked, so every helper
 * below reads them as already-parsed values.
 */
@Command(name = "start", description = "Starts SelleZa® Manager")
public class StartCommand implements Runnable {

    /**
     * Lazily initialized logger.
     */
    private static Logger logger;

    @Option(name = {"--config", "-c"}, description = "Path to custom config file (instead of the default one).")
    private String configFilePath;

    @Option(name = {"--print-config", "-pc"}, description = "Print current config to standard output. Can be used with --exit-after-config-print.")
    private boolean showConfig;

    @Option(name = {"--exit-after-config-print", "-eac"}, description = "Don't start the server, which is useful with --print-config, exit right after config dump.")
    private boolean exitAfterConfigPrint;

    @Option(name = {"-version", "--version"}, description = "Print version to standard output and exit.")
    private boolean printVersionAndExit;

    @Option(name = "--pid-file", description = "Write PID to the specified file.")
    private String pidfile;

    @Option(name = "--import-license", description = "Path to file with license to be imported. Exits after import.")
    private String permissionsFilePath;

    /**
     * Declared as an option so that -h or --help is accepted here, and run can point the user to
     * the help command.
     */
    @Option(name = { "-h", "--help", "-help" })
    private boolean helpRequested;

    /**
     * The factory registers only the Jersey container, and the static handler is added afterwards.
     * That is why the container can be read back as the first mapping. Its injection manager is
     * taken before the proxy is deployed so the servlet can get application services.
     */
    private static HttpServer createServer(MainConfiguration mainConfiguration, VersionConfiguration version, UUID instance) {
        final URI uri = mainConfiguration.getBaseUri();

        final SSLEngineConfigurator sslEngineConfigurator = createSslEngineConfigurator(mainConfiguration);

        final HttpServer server = GrizzlyHttpServerFactory.createHttpServer(uri,
                new SelleZaApp(mainConfiguration),
                sslEngineConfigurator != null,
                sslEngineConfigurator,
                false
        );
        // The cast depends on this being the first mapping at this point; moving the static
        // handler registration above it would hand the wrong handler to the cast.
        final GrizzlyHttpContainer handler = (GrizzlyHttpContainer)
                server.getServerConfiguration().getHttpHandlersWithMapping().entrySet().iterator().next().getKey();
        final InjectionManager injectionManager = handler.getApplicationHandler().getInjectionManager();

        // The proxy receives the full list of URIs the server can be reached at, computed the same
        // way as the list printed after startup.
        final WebappContext proxyContext = createProxyContext(injectionManager, getAllBoundUris(mainConfiguration));
        proxyContext.deploy(server);

        // Serves files from web/dist inside the application's classpath and is given the
        // configuration, version and instance id.
        final CLStaticHttpHandler staticHttpHandler = new CLStaticHttpHandlerWithConfig(
                SelleZaMain.class.getClassLoader(),
                mainConfiguration,
                version,
                instance,
                "/web/dist/"
        );
        server.getServerConfiguration().addHttpHandler(staticHttpHandler, "/");

        // Replaces Grizzly's default error page for every handler on this server.
        server.getServerConfiguration().setDefaultErrorPageGenerator(new SelleZaErrorPageGenerator());

        return server;
    }

    /**
     * Configures /proxy servlet.
     */
    private static WebappContext createProxyContext(InjectionManager injectionManager, List<String> serverUris) {
        final WebappContext context = new WebappContext("proxy");
        final ProxyServlet proxyServlet = new ProxyServlet(serverUris);
        // Injection runs before registration, so the servlet's injected fields are set before the
        // container can initialise or call it.
        injectionManager.inject(proxyServlet);
        final ServletRegistration registration = context.addServlet(ProxyServlet.class.getName(), proxyServlet);
        registration.setInitParameter("targetUri", "PLACEHOLDER");
        // These init parameters are read by the servlet: following redirects and keeping cookies
        // are both switched on for proxied requests.
        registration.setInitParameter("http.protocol.handle-redirects", "true");
        registration.setInitParameter("preserveCookies", "true");
        registration.addMapping("/proxy/*");
        return context;
    }

    /**
     * Without HTTPS, a warning goes to both the log and stderr and the result is null. With HTTPS
     * but an unreadable keystore, the error is logged and the process exits.
     */
    private static SSLEngineConfigurator createSslEngineConfigurator(MainConfiguration mainConfiguration) {
        SSLEngineConfigurator configurator = null;
        // The configurator's null result also decides the secure flag passed to the factory, so
        // plain HTTP and HTTPS share one creation path.
        if (mainConfiguration.isUseHttps()) {
            byte[] keyStoreBytes = null;
            try {
                keyStoreBytes = loadBytesFromProvidedOrDefaultKeystore(mainConfiguration);
            } catch (Exception e) {
                // Any exception from loading, including a missing bundled resource, lands here and
                // is handed to logErrorAndExit with the cause.
                GeneralActions.logErrorAndExit("Cannot load keystore for HTTPS. Exiting.", logger, e);
            }

            // A configurator is built only when bytes were obtained; otherwise null is returned
            // and the server is created without TLS.
            if (keyStoreBytes != null) {
                final SSLContextConfigurator sslContext = new SSLContextConfigurator();
                sslContext.setKeyStoreBytes(keyStoreBytes);
                // The configured password is a boxed character array; ArrayUtils converts it to
                // the char[] the SSL context expects.
                sslContext.setKeyStorePass(ArrayUtils.toPrimitive(mainConfiguration.getKeystorePassword()));

                // Server mode, with client certificates neither required nor requested.
                configurator = new SSLEngineConfigurator(sslContext, false, false, false);
            }
        } else {
            String msg = "SelleZa® Manager IS NOT RUNNING USING HTTPS! This is highly unrecommended. " +
                    "(Unless it is served by HTTPS-enabled proxy is some cases.)";
            logger.warn(msg);
            System.err.println(msg);
        }
        return configurator;
    }

    /**
     * An explicit keystore path wins; without one, the keystore bundled on the classpath is used
     * and a warning is logged. Both streams are closed by try-with-resources.
     */
    private static byte[] loadBytesFromProvidedOrDefaultKeystore(MainConfiguration mainConfiguration) throws IOException {
        byte[] keyStoreBytes;
        if (mainConfiguration.getKeystoreLocation() != null) {
            try (FileInputStream fis = new FileInputStream(mainConfiguration.getKeystoreLocation().toFile())) {
                keyStoreBytes = ByteStreams.toByteArray(fis);
                logger.info("Loaded keystore from {}.", mainConfiguration.getKeystoreLocation());
            }
        } else {
            // getResourceAsStream yields null when the resource is absent; ByteStreams then throws
            // and the caller's catch handles it.
            try (InputStream is = StartCommand.class.getResourceAsStream("/keystore_server")) {
                keyStoreBytes = ByteStreams.toByteArray(is);
                logger.warn("Loaded default keystore for HTTPS. It is recommended to use your own.");
            }
        }
        return keyStoreBytes;
    }

    private static String getPid() {
        // RuntimeMXBean names usually take the form pid@host, so "12345@server" yields "12345";
        // the PID file and the startup banner both rely on this.
        return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }

    @Override
    public void run() {
        // The version and help flags are handled before any logger exists, so those paths print to
        // stdout only and touch neither configuration nor database.
        final VersionConfiguration version = VersionConfiguration.get();
        if (printVersionAndExit) {
            System.out.println(version.getVersion());
            return;
        }

        if (helpRequested) {
            System.out.println("To see help, please run \"help\" command, not \"-h\" or \"--help\" parameter.");
            return;
        }

        // Config-dump-only runs get a NOP logger so stdout carries just the dump; the
        // log-directory check is skipped for them.
        if (exitAfterConfigPrint) {
            // Do not log anything. Just provide output.
            logger = NOPLogger.NOP_LOGGER;
        } else {
            logger = LoggerFactory.getLogger(StartCommand.class);
            GeneralActions.warnAboutIncorrectLogDir();
        }

        System.out.println("Running SelleZa® Manager. For other commands run help.");
        System.out.println(version);
        logger.info("Running SelleZa® Manager. {}.", version);

        // The PID file is written before the configuration is read, so even a run that fails later
        // leaves one for its lifetime, removed at JVM exit.
        createPidFileIfRequested();

        // showConfig is passed through so configuration reading can adjust its own output when a
        // dump is requested.
        final MainConfiguration mainConfiguration = GeneralActions.readConfiguration(configFilePath, showConfig, logger);
        if (showConfig) {
            printConfig(mainConfiguration);
        }

        if (exitAfterConfigPrint) {
            System.exit(0);
        }

        // Migrations run before the database handle is taken and before any collection is read, so
        // every check below sees the migrated schema.
        final MongoClient client = MongoDriverProvider.getInstance(mainConfiguration);

        // migrations
        MongoActions.handleMigrations(mainConfiguration, client, logger);

        final MongoDatabase database = client.getDatabase(mainConfiguration.getMongoDatabase());

        // The instance id must exist before a license is imported or checked, because both compare
        // licenses against it.
        final UUID instance = getSettings(database);

        // With --import-license this imports and ends the process, so the permission check and
        // server start are never reached in that mode.
        importPermissions(permissionsFilePath, database, instance);
        checkPermissions(database, instance, mainConfiguration.getLicenseServerUrl());
        EncryptionActions.checkEncryption(database, mainConfiguration.getEncryptionPassword(), logger);

        final HttpServer server = createServer(mainConfiguration, version, instance);
        // The hook is registered before start, so Ctrl+C shuts the server down even while start is
        // still running.
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        try {
            server.start();
        } catch (IOException e) {
            String message = "Cannot start the server. Exiting.";
            GeneralActions.exitWithError(1, message, e, logger);
        }

        System.out.println("Press Ctrl + C to quit the server");
        System.out.println("Running with PID " + getPid());

        printIpAddresses(mainConfiguration);
    }

    private static List<String> getAllBoundUris(MainConfiguration mainConfiguration) {
        if (!mainConfiguration.isBindToAll()) {
            String uri = mainConfiguration.getServerUri().toString();
            return Collections.singletonList(uri);
        }

        // trying to get all other addresses
        List<String> uris = new ArrayList<>();
        try {
            final Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs.hasMoreElements()) {
                final NetworkInterface nif = nifs.nextElement();
                final Enumeration<InetAddress> addresses = nif.getInetAddresses();

                while (addresses.hasMoreElements()) {
                    final InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !"0.0.0.0".equals(address.getHostAddress())) {
                        String uri = MainConfiguration.createHostUri(
                                mainConfiguration.isUseHttps(),
                                address.getHostAddress(),
                                mainConfiguration.getHostAndPort().getPortOrDefault(MainConfiguration.DEFAULT_PORT));
                        uris.add(uri);
                    }
                }
            }

            uris.add(MainConfiguration.createHostUri(
                    mainConfiguration.isUseHttps(),
                    "localhost",
                    mainConfiguration.getHostAndPort().getPortOrDefault(MainConfiguration.DEFAULT_PORT)));
        } catch (Exception e) {
            String msg = "Cannot access local network interfaces to obtain available URLs.";
            logger.warn(msg);
            logger.debug(msg, e);
        }
        return uris;
    }

    private void printIpAddresses(MainConfiguration mainConfiguration) {
        if (mainConfiguration.isBindToAll()) {
            System.out.println("SelleZa® Manager is bound to all local addresses. Try browsing using one of");

            // trying to get all other addresses
            getAllBoundUris(mainConfiguration).forEach(System.out::println);
        } else {
            System.out.println("The URL is: " + mainConfiguration.getServerUri());
        }
    }

    /**
     * A blank or absent option means no PID file. Otherwise the path must not exist, its parent
     * must exist and be writable, and the PID is written in the platform default charset.
     */
    private void createPidFileIfRequested() {
        if (StringUtils.isBlank(pidfile)) {
            return;
        }

        File f = new File(pidfile);

        if (f.exists()) {
            GeneralActions.logErrorAndExit(
                    "Cannot start because PID file [" + pidfile + "] already exists. Exiting.", logger);
        }

        if (f.isDirectory()) {
            GeneralActions.logErrorAndExit(
                    "Provided PID file [" + pidfile + "] is actually a directory. Exiting", logger);
        }

        // getAbsoluteFile makes a bare name like app.pid resolve against the working directory, so
        // getParentFile is not null.
        File parent = f.getAbsoluteFile().getParentFile();

        if (!parent.exists()) {
            GeneralActions.logErrorAndExit(
                    "Directory to write PID file [" + parent.getAbsolutePath() + "] does not exist. Exiting.", logger);
        }

        if (!parent.canWrite()) {
            GeneralActions.logErrorAndExit(
                    "Directory to write PID file [" + parent.getAbsolutePath() + "] is not writable for this process. Exiting.", logger);
        }

        try {
            Files.asCharSink(f, Charset.defaultCharset()).write(getPid());
            // deleteOnExit removes the file on normal JVM termination, including System.exit, but
            // not when the process is killed outright.
            f.deleteOnExit();
        } catch (IOException e) {
            GeneralActions.logErrorAndExit(
                    "Cannot write PID file [" + pidfile + "], reason [" + e.getMessage() + "]. Exiting", logger);
        }
    }

    /**
     * Reads and cleans the license text, stores it, then exits with status 0; the same message m
     * is reused for read and database failures.
     */
    private void importPermissions(String permissionsFilePath, MongoDatabase database, UUID instance) {
        if (StringUtils.isNotBlank(permissionsFilePath)) {
            File f = new File(permissionsFilePath);

            String m = "Cannot read from file given in --import-license=" + permissionsFilePath;
            String toImport = getLicenseStringFromFile(f, m);

            importPermissionToDatabase(database, instance, m, toImport);

            System.exit(0);
        }
    }

    /**
     * Deduplicates by the exact imported text: when an equal string is already stored, nothing is
     * written and an empty result is returned. A new entry is parsed from the text, must name this
     * instance, and gets a fresh random id, a timestamp and the OS user name. Any exception inside
     * ends with code 6 and message m.
     */
    private Optional<Document> importPermissionToDatabase(MongoDatabase database, UUID instance, String m, String toImport) {
        try {
            final MongoCollection<Document> col = database.getCollection("permissions");
            final long numberOfDocumentsWithImported = col.countDocuments(
                    new Document("imported", new Document("$eq", toImport)));

            if (numberOfDocumentsWithImported == 0) {
                final Document entry = PermissionsServiceImpl.createPermissionsEntry(toImport);
                // checkInstance strips the instance field, so stored permission documents do not
                // carry it; the check later re-derives it from the imported text.
                checkInstance(instance, entry);
                entry.put("_id", UUID.randomUUID());
                entry.put("createdAt", new Date());
                entry.put("createdBy", "CLI (" + System.getProperty("user.name") + ")");

                col.insertOne(entry);

                System.out.println("License import successful.");
                logger.info("License import successful. [{}...]", toImport.substring(0, 176));

                return Optional.of(entry);
            } else {
                logger.info("License already imported. [{}...]", toImport.substring(0, 176));

                System.out.println("License already imported.");
            }
        } catch (Exception e) {
            GeneralActions.exitWithError(6, m, null, logger);
        }

        return Optional.empty();
    }

    /**
     * A path that is not a regular readable file, or any failure while reading or cleaning, ends
     * with code 5 and the message m.
     */
    private String getLicenseStringFromFile(File f, String m) {
        if (!f.isFile() || !f.canRead()) {
            GeneralActions.exitWithError(5, m, null, logger);
        }

        // read input
        String toImport = "";

        try {
            // The file is decoded as UTF-8 and then passed through clearInputToImport before it is
            // stored or compared for duplicates.
            toImport = Files.asCharSource(f, Charsets.UTF_8).read();
            toImport = PermissionsServiceImpl.clearInputToImport(toImport);
        } catch (Exception e) {
            GeneralActions.exitWithError(5, m, e, logger);
        }

        return toImport;
    }

    /**
     * A parsed license without an instance field, or with one that differs from the settings id,
     * ends with code 8.
     */
    private void checkInstance(UUID settId, Document entry) {
        if (entry.get("instance") == null) {
            GeneralActions.exitWithError(8, "Incorrect license detected. Contact https://vendor.example", null, logger);
        }

        if (!settId.equals(entry.get("instance"))) {
            GeneralActions.exitWithError(8, "License not matching this SelleZa® Manager.", null, logger);
        }

        entry.remove("instance");
    }

    /**
     * The oldest system_settings document by createdAt defines the instance: its _id must be a
     * UUID. A missing document or a null _id ends with code 7.
     */
    private UUID getSettings(MongoDatabase database) {
        final MongoCollection<Document> syssett = database.getCollection("system_settings");

        final FindIterable<Document> sort = syssett.find().sort(Document.parse("{'createdAt': 1}")).limit(1);
        final Document firstSett = sort.first();
        if (firstSett == null) {
            GeneralActions.exitWithError(7, "No settings detected.", null, logger);
            return null; // to fool compiler
        }

        final UUID settId = firstSett.get("_id", UUID.class);
        if (settId == null) {
            GeneralActions.exitWithError(7, "Invalid settings detected.", null, logger);
        }
        return settId;
    }

    /**
     * Reads the renewal flag from the newest settings document and the license UUID from the
     * permission with the smallest validTo. A missing settings document ends with code 7, and no
     * permissions at all ends with code 8.
     */
    private Pair<Boolean, UUID> shouldDownloadRenewal(MongoDatabase database) {
        final MongoCollection<Document> syssett = database.getCollection("system_settings");

        boolean shouldDownload;
        {
            final FindIterable<Document> sort = syssett.find().sort(Document.parse("{'createdAt': -1}")).limit(1);
            final Document firstSett = sort.first();
            if (firstSett == null) {
                GeneralActions.exitWithError(7, "No settings detected.", null, logger);
                return Pair.of(false, null); // to fool compiler
            }

            shouldDownload = firstSett.getBoolean("downloadLicenseRenewals");
        }

        final UUID license;
        {
            final MongoCollection<Document> permissions = database.getCollection("permissions");
            final FindIterable<Document> documents = permissions.find().sort(Document.parse("{'validTo': 1}")).limit(1);
            final Document lastPerm = documents.first();
            if (lastPerm == null) {
                GeneralActions.exitWithError(8, "No license detected.", null, logger);
                return Pair.of(false, null); // to fool compiler
            }

            license = lastPerm.get("license", UUID.class);
        }
        return Pair.of(shouldDownload, license);
    }

    /**
     * Checks that a valid license covers the current number of devices; exits otherwise.
     */
    private void checkPermissions(MongoDatabase database, UUID instance, String licenseServerUrl) {
        // Routes this logger's events to every root appender except the one named STDOUT, so the
        // license check logs to files without echoing to the console.
        disableConsoleAppender(logger);

        final MongoCollection<Document> col = database.getCollection("permissions");

        // Up to three devices need no license, so the check returns early without querying
        // permissions.
        final long devices = database.getCollection("devices").countDocuments();
        // ni potrebno tude kontrolirati ce je licenca ok, ce je ne bo vec kot 3 supervisor device-ov
        if (devices <= 3L) {
            return;
        }

        // Selects permissions valid now whose limit covers the device count. With 5 devices, a
        // document with limit 10 and dates around now matches, and one with limit 4 does not.
        final FindIterable<Document> docs = col.find(Document.parse(
                "{validSince : {$lt: ISODate() }, validTo: {$gt: ISODate()}, limit: {$gte: " + devices + "}}"));
        // A lambda cannot assign a local variable, so the mutable holder records whether any
        // document passed.
        MutableBoolean r = new MutableBoolean(false);
        // Each match is cross-checked against its own imported text: limit, dates and license must
        // equal the parsed values, and the parsed instance must be this one. A mismatch exits with
        // 1, and dates outside now by the JVM clock exit with 2.
        docs.forEach(d -> {
            Map<String, Object> imported = PermissionsServiceImpl.createPermissionsEntry(d.get("imported", String.class));

            if (!d.getInteger("limit").equals(imported.get("limit"))
                    || !d.getDate("validSince").equals(imported.get("validSince"))
                    || !d.getDate("validTo").equals(imported.get("validTo"))
                    || !d.get("license", UUID.class).equals(imported.get("license"))
                    || !instance.equals(imported.get("instance"))) {
                System.exit(1);
            }

            if (d.getDate("validSince").after(new Date()) || d.getDate("validTo").before(new Date())) {
                System.exit(2);
            }

            r.setValue(true);
        });

        // With no passing document, the newest settings decide: renewal downloads disabled exits
        // with 3, enabled tries an online renewal.
        if (!r.getValue()) {
            Pair<Boolean, UUID> licenseRenewalSettings = shouldDownloadRenewal(database);

            if (!licenseRenewalSettings.getLeft()) {
                final String m = "License expired. Automatic download of license renewals disabled in settings. " +
                        "Renew license for instance [" + instance.toString() + "] at https://vendor.example";
                logger.error(m);
                System.out.println(m);
                System.exit(3);
            } else {
                importLicenseOnline(database, instance, licenseRenewalSettings, devices, licenseServerUrl);
            }
        }

        // Reached only when the check passes without exiting, restoring normal console logging for
        // the rest of startup.
        revertAppenders(logger);
    }

    /**
     * Turning additivity off stops events from also flowing up to root, and copying root's
     * appenders except STDOUT keeps the other outputs. A non-logback logger fails the cast and the
     * method does nothing.
     */
    private void disableConsoleAppender(Logger logger) {
        try {
            final ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
            logbackLogger.setAdditive(false);

            final ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
            final Iterator<Appender<ILoggingEvent>> it = rootLogger.iteratorForAppenders();
            while (it.hasNext()) {
                Appender<ILoggingEvent> appender = it.next();
                if (!"STDOUT".equals(appender.getName())) {
                    logbackLogger.addAppender(appender);
                }
            }
        } catch (Exception e) {
            // maybe not logback that only uses SLF4J API
            return;
        }
    }

    /**
     * Detaches every appender attached to this logger and restores additivity, which assumes the
     * logger had none of its own before disableConsoleAppender.
     */
    private void revertAppenders(Logger logger) {
        try {
            final ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;

            Iterator<Appender<ILoggingEvent>> it = logbackLogger.iteratorForAppenders();
            while (it.hasNext()) {
                Appender<ILoggingEvent> appender = it.next();
                logbackLogger.detachAppender(appender);
            }

            logbackLogger.setAdditive(true);
        } catch (Exception e) {
            // maybe not logback that only uses SLF4J API
            return;
        }
    }

    /**
     * Accepts a renewal only if the downloaded license was newly stored, is not expired and covers
     * the devices. A license already present in the database also yields no result and ends with
     * 14. Expired ends with 15, and limit 10 with 12 devices ends with 16.
     */
    private void importLicenseOnline(MongoDatabase database, UUID instance, Pair<Boolean, UUID> licenseRenewalSettings, long devices, String licenseServerUrl) {
        Optional<Document> importedLicense = tryDownloadAndImportLicenseRenewal(database, licenseRenewalSettings.getRight(), instance, licenseServerUrl);
        if (!importedLicense.isPresent()) {
            String message = "Did not manage to import new license online. " +
                    "Please make sure your license has been renewed at http://vendor.example or try manual import, please.";
            GeneralActions.exitWithError(14, message, null, logger);
        } else {
            // now do also eforcement checks
            Document imported = importedLicense.get();

            Instant validTo = imported.get("validTo", Date.class).toInstant();
            if (Instant.now().isAfter(validTo)) {
                String message = "The license imported online is already expired. " +
                        "Renew license for instance [" + instance.toString() + "] at https://vendor.example";
                GeneralActions.exitWithError(15, message, null, logger);
            } else {
                Integer limit = imported.get("limit", Integer.class);
                if (limit < devices) {
                    final String message = String.format("The license imported online has lower limit of devices [%s] " +
                            "than current number of devices [%s]. " +
                            "Upgrade license for instance [%s] at https://vendor.example",
                            limit, devices, instance.toString()
                    );
                    GeneralActions.exitWithError(16, message, null, logger);
                }
            }
        }
    }

    private Optional<Document> tryDownloadAndImportLicenseRenewal(MongoDatabase database, UUID license, UUID instance, String licenseServerUrl) {
        try {
            // UUID strings contain only hex digits and hyphens, so the form body needs no URL
            // encoding.
            final String rawParams = String.format("license=%s&instance=%s", license, instance);
            byte[] out = rawParams.getBytes(StandardCharsets.UTF_8);

            URL renewApiUrl = new URL(licenseServerUrl);

            HttpURLConnection conn = (HttpURLConnection) renewApiUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Fixed-length streaming sends the exact byte count as Content-Length instead of
            // buffering or chunking the body.
            conn.setFixedLengthStreamingMode(out.length);
            // Connect and read are each capped at 30 seconds, so an unreachable server delays
            // startup by a bounded time before the IOException path.
            conn.setConnectTimeout(30_000);
            conn.setReadTimeout(30_000);
            conn.setUseCaches(false);
            conn.setDoOutput(true);

            String w = "It has been detected that current license key is expired. " +
                    "Going to download license renewal. Please wait.";
            System.out.println(w);
            logger.info(w);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }

            // getResponseCode sends the request and reads the status. Anything but 200 reads the
            // error body and ends with code 11, putting the status and body in the message.
            int code = conn.getResponseCode();
            if (code != 200) {  // unsuccessful
                try (InputStream is = conn.getErrorStream();) {
                    String message = new BufferedReader(
                            new InputStreamReader(is)).lines().collect(Collectors.joining("\n"));
                    String m = String.format("Not able to read renewed license. Response code [%s] and message [%s].",
                            code, message);
                    GeneralActions.exitWithError(11, m, null, logger);
                    return Optional.empty();  // to fool compiler
                }
            } else {
                // The whole 200 body, lines joined with newlines and decoded with the platform
                // default charset, becomes the license text handed to the same import used for
                // files.
                try (InputStream is = conn.getInputStream();) {
                    String message = new BufferedReader(
                            new InputStreamReader(is)).lines().collect(Collectors.joining("\n"));
                    String m = String.format("Going to import the following downloaded license \n %s", message);
                    logger.info(m);
                    System.out.println(m);

                    return importPermissionToDatabase(database, instance, "Failed importing downloaded license", message);
                }
            }
        } catch (IOException e) {
            String msg = "Cannot contact license server and obtain renewed license." +
                    "\nPlease try importing license manually or make sure that SelleZa® " +
                    "Manager is allowed to contact https://license.vendor.example. " +
                    "It might require adding following PASS rule to your firewall:" +
                    "\nAllow FROM IP_of_your_SelleZa_Manager_server any port TO license.vendor.example ON TCP port 443";
            GeneralActions.exitWithError(12, msg, e, logger);
        }
        return Optional.empty();
    }

    /**
     * Prints the configuration contents, then every environment variable, then every system
     * property, each as key=value with a blank line after each group.
     */
    private void printConfig(MainConfiguration mainConfiguration) {
        BiConsumer<Object, Object> printer = (k, v) -> {
            System.out.println(k + "=" + v);
        };

        System.out.println("This is SelleZa® Manager's config:");
        mainConfiguration.getContents().forEach(printer);
        System.out.println();

        System.out.println("These are environment properties:");
        System.getenv().forEach(printer);
        System.out.println();

        System.out.println("These are system properties:");
        System.getProperties().forEach(printer);
        System.out.println();
    }
}
