/*
 * STAND-IN, not part of the product: plays ONE firewall device (pfSense, OPNsense or the SelleZa
 * firewall) for local runs and tests, because real devices can't be had here. It is an SSH server
 * (Apache SSHD) on 127.0.0.1 that answers the commands and file transfers the project sends
 * (see services/strategies, tasks, DeviceContactServiceImpl, RrdServiceImpl,
 * PerformanceCheckServiceImpl, ServiceControlServiceImpl, JcshSshServiceImpl) from the device
 * state it keeps in a folder: a device path such as /conf/config.xml is the file
 * STATE/conf/config.xml, so what the project uploads is what it later downloads. Files the
 * stand-in itself keeps are under STATE/.standin: services (name;description;running),
 * available-update (a version; present = an update is offered), boottime, hardware,
 * connection-agent-version (an installer that curl fetches and sh runs may write it). RRD files
 * (STATE/var/db/rrd/*.rrd, a new folder gets system-processor.rrd) hold rrdtool's XML dump. Anything
 * it does not recognise fails like a missing command ("not found", exit 127).
 *
 * Start: FirewallDeviceStandIn PORT pfsense|opnsense|selleza STATE_DIR USER (PASSWORD | key:PUBLIC_KEY_FILE)
 */
package com.selleza.stubs;

import com.selleza.stubs.StandInShell.Call;
import com.selleza.stubs.StandInShell.Program;
import com.selleza.stubs.StandInShell.Result;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.KeySetPublickeyAuthenticator;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.DsType;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.RrdMemoryBackendFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FirewallDeviceStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String PFSENSE_VERSION = "/etc/version";
    private static final String OPNSENSE_VERSION = "/usr/local/opnsense/version/opnsense";
    private static final String MAJOR_UPGRADE = "/usr/local/opnsense/firmware-upgrade";
    /**
     * A result with this code is sent without an exit status and the connection is dropped, as
     * when the device shuts down under the command.
     */
    private static final int DROP_CONNECTION = -1;

    private final String kind;
    private final Path state;
    private final String user;
    private final SshServer sshd = SshServer.setUpDefaultServer();
    private final Map<String, Program> programs = new HashMap<>();
    private final StandInShell shell;

    public static void main(String[] args) throws Exception {
        if (args.length != 5 || !List.of("pfsense", "opnsense", "selleza").contains(args[1])) {
            System.err.println("Usage: FirewallDeviceStandIn PORT pfsense|opnsense|selleza STATE_DIR USER (PASSWORD | key:PUBLIC_KEY_FILE)");
            System.exit(2);
        }
        new FirewallDeviceStandIn(args[1], Path.of(args[2]).toAbsolutePath(), args[3]).start(Integer.parseInt(args[0]), args[4]);
        new CountDownLatch(1).await();
    }

    public FirewallDeviceStandIn(String kind, Path state, String user) throws IOException {
        this.kind = kind;
        this.state = state;
        this.user = user;
        this.shell = new StandInShell(programs, this::file);
        seed();
        registerPrograms();
    }

    public void start(int port, String secret) throws Exception {
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(state.resolve(".standin/hostkey.ser")));
        if (secret.startsWith("key:")) {
            List<AuthorizedKeyEntry> entries = AuthorizedKeyEntry.readAuthorizedKeys(Path.of(secret.substring(4)));
            KeySetPublickeyAuthenticator keys = new KeySetPublickeyAuthenticator(user,
                    AuthorizedKeyEntry.resolvePublicKeyEntries(null, entries, PublicKeyEntryResolver.FAILING));
            sshd.setPublickeyAuthenticator((u, key, session) -> u.equals(user) && keys.authenticate(u, key, session));
        } else {
            sshd.setPasswordAuthenticator((u, password, session) -> u.equals(user) && password.equals(secret));
        }
        sshd.setCommandFactory((channel, command) -> new DeviceCommand(command));
        sshd.start();
        System.out.printf("%s stand-in listening on 127.0.0.1:%d, state in %s%n", kind, port, state);
    }

    /**
     * One command line sent over an exec channel.
     */
    private class DeviceCommand extends AbstractCommandSupport {
        DeviceCommand(String command) {
            super(command, null);
        }

        @Override
        public void run() {
            try {
                Result r = shell.run(getCommand(), () -> {
                    try {
                        return getInputStream().readAllBytes();
                    } catch (IOException e) {
                        return new byte[0];
                    }
                });
                OutputStream out = getOutputStream();
                out.write(r.out());
                out.flush();
                getErrorStream().write(r.err());
                getErrorStream().flush();
                if (r.code() == DROP_CONNECTION) {
                    // the output already written still goes out before the connection ends
                    getServerSession().getIoSession().close(false);
                } else {
                    onExit(r.code());
                }
            } catch (Exception e) {
                onExit(1, String.valueOf(e.getMessage()));
            }
        }
    }

    // ---- state ----

    /**
     * The file that holds a device path; relative paths are taken from root's home.
     */
    Path file(String devicePath) {
        return devicePath.startsWith("/") ? state.resolve(devicePath.substring(1)) : state.resolve("root").resolve(devicePath);
    }

    private Optional<String> readText(String devicePath) throws IOException {
        Path f = file(devicePath);
        return Files.isRegularFile(f) ? Optional.of(Files.readString(f)) : Optional.empty();
    }

    private void writeText(String devicePath, String text) throws IOException {
        Path f = file(devicePath);
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }

    private boolean opnsenseLike() {
        return !kind.equals("pfsense");
    }

    /**
     * A new state folder gets a small device: its config, version files, services and hardware.
     */
    private void seed() throws IOException {
        Files.createDirectories(file("/tmp"));
        Files.createDirectories(file("/var/db/rrd"));
        Files.createDirectories(file("/root"));
        if (readText("/conf/config.xml").isEmpty()) {
            String root = opnsenseLike() ? "opnsense" : "pfsense";
            writeText("/conf/config.xml", """
                    <?xml version="1.0"?>
                    <%1$s>
                      <version>%2$s</version>
                      %3$s
                      <system>
                        <hostname>%4$s-%5$s</hostname>
                        <domain>standin.lan</domain>
                        <webgui><protocol>https</protocol><port/></webgui>
                      </system>
                      <interfaces>
                        <wan><enable/><if>em0</if><descr>WAN</descr><ipaddr>dhcp</ipaddr><gateway>WAN_GW</gateway></wan>
                        <lan><enable/><if>em1</if><descr>LAN</descr><ipaddr>192.168.1.1</ipaddr><subnet>24</subnet></lan>
                      </interfaces>
                      <gateways>
                        <gateway_item><interface>wan</interface><gateway>10.0.2.2</gateway><name>WAN_GW</name><weight>1</weight><ipprotocol>inet</ipprotocol><descr>WAN gateway</descr></gateway_item>
                      </gateways>
                      %6$s
                      <filter/>
                    </%1$s>
                    """.formatted(root, opnsenseLike() ? "1.9" : "23.3",
                    opnsenseLike() ? "<theme>" + (kind.equals("selleza") ? "selleza" : "opnsense") + "</theme>" : "",
                    kind, state.getFileName(),
                    opnsenseLike() ? "<OPNsense><Firewall><Alias><aliases/></Alias></Firewall></OPNsense>" : "<aliases/>"));
        }
        if (kind.equals("pfsense") && readText(PFSENSE_VERSION).isEmpty()) {
            writeText(PFSENSE_VERSION, "2.7.2-RELEASE\n");
        }
        if (opnsenseLike() && readText(OPNSENSE_VERSION).isEmpty()) {
            writeText(OPNSENSE_VERSION, JSON.writeValueAsString(Map.of(
                    "product_name", kind.equals("selleza") ? "SelleZa" : "OPNsense",
                    "product_version", kind.equals("selleza") ? "24.1" : "24.1.1")));
            writeText(MAJOR_UPGRADE, "");
        }
        if (readText("/.standin/services").isEmpty()) {
            writeText("/.standin/services", "unbound;DNS Resolver;1\nntpd;NTP clock sync;1\ndpinger;Gateway Monitoring Daemon;1\nsshd;Secure Shell Daemon;1\n");
        }
        if (readText("/.standin/hardware").isEmpty()) {
            writeText("/.standin/hardware", "Stand-in maker\nStand-in " + kind + " box\n");
        }
        writeText("/.standin/boottime", Instant.now().getEpochSecond() + "\n");
        if (readText("/var/db/rrd/system-processor.rrd").isEmpty()) {
            writeText("/var/db/rrd/system-processor.rrd", processorRrd());
        }
    }

    /**
     * The device's CPU graph as rrdtool dumps it: a sample a minute over the last two hours, kept
     * at one and five minutes (AVERAGE and MAX).
     */
    private static String processorRrd() throws IOException {
        long now = Instant.now().getEpochSecond() / 60 * 60;
        RrdDef def = new RrdDef("processor", now - 7200, 60);
        def.addDatasource("user", DsType.GAUGE, 120, 0, Double.NaN);
        def.addDatasource("system", DsType.GAUGE, 120, 0, Double.NaN);
        for (ConsolFun f : List.of(ConsolFun.AVERAGE, ConsolFun.MAX)) {
            def.addArchive(f, 0.5, 1, 1440);
            def.addArchive(f, 0.5, 5, 2016);
        }
        try (RrdDb db = RrdDb.getBuilder().setRrdDef(def).setBackendFactory(new RrdMemoryBackendFactory()).build()) {
            for (long t = now - 7140; t <= now; t += 60) {
                db.createSample(t).setValues(10 + 5 * Math.sin(t / 600.0), 3 + Math.cos(t / 900.0)).update();
            }
            return db.getXml();
        }
    }

    private String currentVersion() throws IOException {
        if (kind.equals("pfsense")) {
            return readText(PFSENSE_VERSION).orElse("").trim();
        }
        return String.valueOf(JSON.readValue(readText(OPNSENSE_VERSION).orElse("{}"), Map.class).get("product_version"));
    }

    private void setVersion(String version) throws IOException {
        if (kind.equals("pfsense")) {
            writeText(PFSENSE_VERSION, version + "\n");
        } else {
            Map<String, Object> v = new LinkedHashMap<>(JSON.readValue(readText(OPNSENSE_VERSION).orElse("{}"), Map.class));
            v.put("product_version", version);
            writeText(OPNSENSE_VERSION, JSON.writeValueAsString(v));
        }
    }

    /**
     * The offered version, if it differs from the installed one.
     */
    private Optional<String> availableUpdate() throws IOException {
        String current = currentVersion();
        return readText("/.standin/available-update").map(String::trim).filter(v -> !v.isEmpty() && !v.equals(current));
    }

    private String majorOf(String version) {
        return version.replaceAll("^(\\d+\\.\\d+).*", "$1");
    }

    /**
     * Acknowledged at once; a second later the device is "back" with a new boot time and every
     * open session is cut, as after a real reboot.
     */
    private void reboot() throws IOException {
        writeText("/.standin/boottime", (Instant.now().getEpochSecond() + 1) + "\n");
        Executors.newSingleThreadScheduledExecutor().schedule(
                () -> sshd.getActiveSessions().forEach(s -> s.close(false)), 1, TimeUnit.SECONDS);
    }

    private Document config() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file("/conf/config.xml").toFile());
        } catch (Exception e) {
            return null;
        }
    }

    private static List<Element> children(Node parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (name == null || e.getTagName().equals(name))) {
                result.add(e);
            }
        }
        return result;
    }

    private static Element child(Node parent, String name) {
        return children(parent, name).stream().findFirst().orElse(null);
    }

    private static String text(Node parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    private List<Element> configSection(String section, String item) {
        Document config = config();
        return config == null ? List.of() : children(child(config.getDocumentElement(), section), item);
    }

    private List<String[]> services() throws IOException {
        return StandInShell.lines(readText("/.standin/services").orElse("")).stream()
                .map(l -> l.split(";", 3)).filter(p -> p.length == 3).collect(Collectors.toList());
    }

    // ---- programs ----

    private void registerPrograms() {
        programs.put("echo", c -> {
            boolean n = c.arg(1).equals("-n");
            return Result.ok(String.join(" ", c.args().subList(n ? 2 : 1, c.args().size())) + (n ? "" : "\n"));
        });
        programs.put("true", c -> Result.ok(""));
        programs.put("false", c -> Result.fail(1, ""));
        programs.put("sleep", c -> {
            try {
                Thread.sleep((long) (Double.parseDouble(c.arg(1)) * 1000));
            } catch (InterruptedException | NumberFormatException e) {
                return Result.fail(1, "sleep: interrupted or bad time\n");
            }
            return Result.ok("");
        });
        programs.put("date", c -> Result.ok(ZonedDateTime.now().format(DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss zzz yyyy", Locale.ENGLISH)) + "\n"));
        programs.put("whoami", c -> Result.ok((c.root() ? "root" : user) + "\n"));
        programs.put("cat", this::cat);
        // Options are not parsed: every argument after the command name is written as a file, so
        // tee -a FILE writes a file named -a instead of appending.
        programs.put("tee", c -> {
            byte[] in = c.in().get();
            for (String f : c.args().subList(1, c.args().size())) {
                Files.createDirectories(file(f).getParent());
                Files.write(file(f), in);
            }
            return new Result(in, new byte[0], 0);
        });
        programs.put("grep", StandInShell::grep);
        programs.put("sort", StandInShell::sort);
        programs.put("head", c -> StandInShell.headOrTail(c, inputOrFile(c), true));
        programs.put("tail", c -> StandInShell.headOrTail(c, inputOrFile(c), false));
        programs.put("rm", this::rm);
        programs.put("cp", c -> copy(c, false));
        programs.put("mv", c -> copy(c, true));
        // Unlike chmod, which exits non-zero when it cannot change the mode (for example on a
        // missing file), this always succeeds. Only the last three octal digits are used, so 4755
        // becomes rwxr-xr-x and the setuid digit is dropped.
        programs.put("chmod", c -> {
            try {
                Files.setPosixFilePermissions(file(c.arg(2)), PosixFilePermissions.fromString(rwx(c.arg(1))));
            } catch (Exception e) {
                // permissions are kept only where the file system allows
            }
            return Result.ok("");
        });
        // Prints only the hex digest, as FreeBSD md5 does with -q; without -q the real command
        // prints MD5 (file) = digest. Only the last argument is hashed.
        programs.put("md5", c -> {
            String f = c.args().get(c.args().size() - 1);
            if (!Files.isRegularFile(file(f))) {
                return Result.fail(1, "md5: " + f + ": No such file or directory\n");
            }
            return Result.ok(md5(Files.readAllBytes(file(f))) + "\n");
        });
        // Options are not parsed: the last argument is taken as the directory, so ls -l tries a
        // directory named -l. With no argument it lists /root rather than the current directory,
        // and dot files are always hidden.
        programs.put("ls", c -> {
            String dir = c.args().size() > 1 ? c.args().get(c.args().size() - 1) : "/root";
            if (!Files.isDirectory(file(dir))) {
                return Result.fail(1, "ls: " + dir + ": No such file or directory\n");
            }
            try (Stream<Path> s = Files.list(file(dir))) {
                return Result.ok(s.map(p -> p.getFileName().toString()).filter(n -> !n.startsWith(".")).sorted()
                        .map(n -> n + "\n").collect(Collectors.joining()));
            }
        });
        programs.put("find", this::find);
        programs.put("sh", c -> {
            if (c.arg(1).equals("-c")) {
                // The wait until no process holds an RRD file: nothing else runs here.
                return c.arg(2).contains("fuser") ? Result.ok("") : shell.run(c.arg(2), c.in());
            }
            Optional<String> script = readText(c.arg(1));
            return script.isPresent() ? shell.run(script.get(), c.in()) : Result.fail(127, "sh: " + c.arg(1) + ": not found\n");
        });
        programs.put("top", c -> Result.ok(top()));
        programs.put("sysctl", this::sysctl);
        programs.put("kenv", c -> {
            List<String> hw = StandInShell.lines(readText("/.standin/hardware").orElse(""));
            String key = c.args().get(c.args().size() - 1);
            int line = key.equals("smbios.system.maker") ? 0 : key.equals("smbios.system.product") ? 1 : -1;
            return line >= 0 && line < hw.size() ? Result.ok(hw.get(line) + "\n") : Result.fail(1, "");
        });
        programs.put("df", c -> df());
        programs.put("netstat", this::netstat);
        programs.put("ifconfig", c -> ifconfig());
        programs.put("ps", c -> Result.ok("%MEM COMMAND\n" + services().stream().filter(s -> s[2].equals("1"))
                .map(s -> "0.1 /usr/local/sbin/" + s[0] + "\n").collect(Collectors.joining())));
        programs.put("pfctl", c -> Result.ok("Status: Enabled\n\nState Table                          Total             Rate\n"
                + "  current entries                        " + sshd.getActiveSessions().size() + "\n"));
        programs.put("swapinfo", c -> {
            var os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            long total = os.getTotalSwapSpaceSize() / 1024;
            long used = total - os.getFreeSwapSpaceSize() / 1024;
            return Result.ok("Device          1K-blocks     Used    Avail Capacity\n" + (total == 0 ? ""
                    : String.format("/dev/swap0 %17d %8d %8d %7d%%%n", total, used, total - used, used * 100 / total)));
        });
        programs.put("php", this::php);
        programs.put("pkg-static", c -> {
            Optional<String> agent = readText("/.standin/connection-agent-version");
            return c.args().contains("dfconag") && agent.isPresent()
                    ? Result.ok("dfconag-" + agent.get().trim() + ":\n\t/usr/local/sbin/dfconag\n")
                    : Result.fail(1, "pkg-static: No package(s) matching " + c.arg(c.args().size() - 1) + "\n");
        });
        programs.put("rrdtool", this::rrdtool);
        programs.put("curl", this::curl);
        if (kind.equals("pfsense")) {
            programs.put("/etc/rc.reload_all", c -> Result.ok("Reloading all services...\n"));
            programs.put("/etc/rc.reboot", c -> {
                reboot();
                return Result.ok("Rebooting...\n");
            });
            programs.put("pfSense-upgrade", this::pfSenseUpgrade);
        } else {
            programs.put("/usr/local/etc/rc.reload_all", c -> Result.ok("Reloading all services...\n"));
            programs.put("/usr/local/etc/rc.reboot", c -> {
                reboot();
                return Result.ok("Going down for a reboot now.\n");
            });
            programs.put("/usr/local/opnsense/scripts/firmware/check.sh", c -> {
                writeText("/tmp/pkg_upgrade.json", firmwareCheck());
                return Result.ok("***GOT REQUEST TO CHECK FOR UPDATES***\n***DONE***\n");
            });
            programs.put("/usr/local/etc/rc.firmware", c -> firmwareUpdate(false));
            programs.put("/usr/local/opnsense/scripts/firmware/upgrade.sh", c -> firmwareUpdate(true));
            programs.put("configctl", c -> {
                String action = String.join(" ", c.args().subList(1, c.args().size()));
                return action.equals("dfconag disconnect") ? Result.ok("OK\n")
                        : action.equals("firmware check") ? Result.ok(firmwareCheck())
                        : Result.fail(127, "configctl " + action + ": not found\n");
            });
            programs.put("/usr/local/sbin/pluginctl", c -> c.args().contains("return_gateways_status")
                    ? Result.ok(JSON.writeValueAsString(Map.of("dpinger", gatewaysStatus(" ")))) : Result.fail(127, "pluginctl: not found\n"));
            programs.put("/usr/local/sbin/opnsense-version", c -> Result.ok(currentVersion() + "\n"));
            programs.put("python3", c -> c.arg(1).endsWith("/filter/rule_stats.py") ? Result.ok("{}\n")
                    : Result.fail(127, "python3: " + c.arg(1) + ": not found\n"));
            programs.put("/usr/local/opnsense/scripts/ipsec/list_status.py", c -> Result.ok("{}\n"));
        }
        if (kind.equals("selleza")) {
            programs.put("/bin/selleza-version", c -> Result.ok(currentVersion() + "\n"));
        }
    }

    /**
     * head and tail read their file operand (missing: nothing), else their input; /dev/zero gives
     * as many zero bytes as -c asks.
     */
    private byte[] inputOrFile(Call c) throws IOException {
        List<String> operands = new ArrayList<>();
        for (int i = 1; i < c.args().size(); i++) {
            String a = c.args().get(i);
            if (a.equals("-n") || a.equals("-c")) {
                i++;
            } else if (!a.startsWith("-")) {
                operands.add(a);
            }
        }
        if (operands.isEmpty()) {
            return c.in().get();
        }
        String f = operands.get(0);
        if (f.equals("/dev/zero")) {
            int i = c.args().indexOf("-c");
            return new byte[i > 0 ? Integer.parseInt(c.arg(i + 1)) : 0];
        }
        return Files.isRegularFile(file(f)) ? Files.readAllBytes(file(f)) : new byte[0];
    }

    /**
     * Only -- is skipped, so cat -n FILE reports -n as missing, prints FILE without numbers and
     * exits 1, where cat would number the lines.
     */
    private Result cat(Call c) throws IOException {
        List<String> paths = c.args().subList(1, c.args().size()).stream().filter(a -> !a.equals("--")).toList();
        if (paths.isEmpty()) {
            return new Result(c.in().get(), new byte[0], 0);
        }
        var out = new java.io.ByteArrayOutputStream();
        StringBuilder err = new StringBuilder();
        for (String p : paths) {
            if (Files.isRegularFile(file(p))) {
                out.writeBytes(Files.readAllBytes(file(p)));
            } else {
                err.append("cat: ").append(p).append(": No such file or directory\n");
            }
        }
        return new Result(out.toByteArray(), StandInShell.bytes(err.toString()), err.length() == 0 ? 0 : 1);
    }

    private Result rm(Call c) throws IOException {
        // Any option containing f counts as -f. An empty directory is deleted even without -r,
        // which rm would refuse.
        boolean force = c.args().stream().anyMatch(a -> a.startsWith("-") && a.contains("f"));
        StringBuilder err = new StringBuilder();
        for (String p : c.args().subList(1, c.args().size())) {
            if (!p.startsWith("-") && !Files.deleteIfExists(file(p)) && !force) {
                err.append("rm: ").append(p).append(": No such file or directory\n");
            }
        }
        return err.length() == 0 ? Result.ok("") : Result.fail(1, err.toString());
    }

    /**
     * Options are not parsed: the first two arguments are always source and target, so cp -f a b
     * fails with -f as the missing source.
     */
    private Result copy(Call c, boolean move) throws IOException {
        Path from = file(c.arg(1));
        Path to = file(c.arg(2));
        if (!Files.isRegularFile(from)) {
            return Result.fail(1, c.arg(0) + ": " + c.arg(1) + ": No such file or directory\n");
        }
        Files.createDirectories(to.getParent());
        if (move) {
            Files.move(from, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(from, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return Result.ok("");
    }

    private static String rwx(String octal) {
        StringBuilder s = new StringBuilder();
        for (char d : octal.substring(octal.length() - 3).toCharArray()) {
            int v = d - '0';
            s.append((v & 4) != 0 ? 'r' : '-').append((v & 2) != 0 ? 'w' : '-').append((v & 1) != 0 ? 'x' : '-');
        }
        return s.toString();
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * find DIR [-mmin -N] [-type f|s] [-name GLOB] ...: regular files only (there are no sockets).
     */
    private Result find(Call c) throws IOException {
        String dir = c.arg(1);
        if (!Files.isDirectory(file(dir))) {
            return Result.fail(1, "find: " + dir + ": No such file or directory\n");
        }
        int mmin = c.args().indexOf("-mmin");
        int type = c.args().indexOf("-type");
        int name = c.args().indexOf("-name");
        // Any -type other than f prints nothing, including -type d, which find would answer with
        // directories.
        if (type > 0 && !c.arg(type + 1).equals("f")) {
            return Result.ok("");
        }
        Pattern glob = Pattern.compile(name > 0 ? c.arg(name + 1).replace(".", "\\.").replace("*", ".*").replace("?", ".") : ".*");
        // The sign of -mmin is dropped, so both -mmin -5 and -mmin +5 keep files changed in the
        // last five minutes, whereas find reads +5 as more than five minutes ago.
        Instant since = mmin > 0 ? Instant.now().minusSeconds(60L * Math.abs(Integer.parseInt(c.arg(mmin + 1)))) : Instant.MIN;
        Path base = file(dir);
        try (Stream<Path> files = Files.walk(base)) {
            return Result.ok(files.filter(Files::isRegularFile)
                    .filter(p -> glob.matcher(p.getFileName().toString()).matches())
                    .filter(p -> {
                        try {
                            return Files.getLastModifiedTime(p).toInstant().isAfter(since);
                        } catch (IOException e) {
                            return false;
                        }
                    })
                    .map(p -> (dir.endsWith("/") ? dir : dir + "/") + base.relativize(p) + "\n").sorted()
                    .collect(Collectors.joining()));
        }
    }

    /**
     * RRD files here hold rrdtool's XML dump: "dump" prints it; "lastupdate" and "fetch" read it
     * through rrd4j and print what rrdtool prints.
     */
    private Result rrdtool(Call c) throws IOException {
        Path f = file(c.arg(2));
        if (!Files.isRegularFile(f)) {
            return Result.fail(1, "ERROR: opening '" + c.arg(2) + "': No such file or directory\n");
        }
        if (c.arg(1).equals("dump")) {
            return Result.ok(Files.readString(f));
        }
        if (!c.arg(1).equals("lastupdate") && !c.arg(1).equals("fetch")) {
            return Result.fail(127, "rrdtool " + c.arg(1) + ": not found\n");
        }
        try (RrdDb db = RrdDb.getBuilder().setPath(f.toString()).setBackendFactory(new RrdMemoryBackendFactory())
                .setExternalPath(f.toString()).build()) {
            StringBuilder out = new StringBuilder();
            for (String ds : db.getDsNames()) {
                out.append(String.format("%21s", ds));
            }
            out.append("\n\n");
            if (c.arg(1).equals("lastupdate")) {
                out.append(db.getLastUpdateTime()).append(':');
                for (double v : db.getLastDatasourceValues()) {
                    out.append(' ').append(Double.isNaN(v) ? "U" : String.valueOf(v));
                }
                return Result.ok(out.append('\n').toString());
            }
            // The start after -s must be epoch seconds; rrdtool also accepts AT-style times such
            // as end-1h, which fail to parse here and end the command with exit 1.
            long start = Long.parseLong(c.arg(c.args().indexOf("-s") + 1));
            long resolution = c.args().contains("-r") ? Long.parseLong(c.arg(c.args().indexOf("-r") + 1)) : 1;
            FetchData data = db.createFetchRequest(ConsolFun.valueOf(c.arg(3)), start, db.getLastUpdateTime(), resolution).fetchData();
            long[] times = data.getTimestamps();
            for (int i = 0; i < times.length; i++) {
                if (times[i] <= start) {
                    // rrdtool's first row is the one after the start time (rrd4j also gives the one at it)
                    continue;
                }
                out.append(times[i]).append(':');
                for (String ds : data.getDsNames()) {
                    double v = data.getValues(ds)[i];
                    out.append(' ').append(Double.isNaN(v) ? "nan" : String.format(Locale.ROOT, "%.10e", v));
                }
                out.append('\n');
            }
            return Result.ok(out.toString());
        }
    }

    // ---- what the device reports about itself (the stand-in reports the machine it runs on) ----

    private long bootTime() throws IOException {
        return Long.parseLong(readText("/.standin/boottime").orElse("0").trim());
    }

    /**
     * The figures describe the host running this program: the JVM's CPU load, memory and swap, and
     * load averages from /proc/loadavg where readable, else the JVM's one-minute average repeated
     * three times. Process counts come from the services file.
     */
    private String top() throws IOException {
        var os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        double cpu = Math.max(0, os.getCpuLoad()) * 100;
        long mb = 1 << 20;
        long total = os.getTotalMemorySize() / mb;
        long free = os.getFreeMemorySize() / mb;
        long swapTotal = os.getTotalSwapSpaceSize() / mb;
        long swapFree = os.getFreeSwapSpaceSize() / mb;
        Path loadavg = Path.of("/proc/loadavg");
        String[] load = Files.isReadable(loadavg) ? Files.readString(loadavg).split(" ")
                : String.format(Locale.ROOT, "%.2f %.2f %.2f", os.getSystemLoadAverage(), os.getSystemLoadAverage(), os.getSystemLoadAverage()).split(" ");
        long up = Instant.now().getEpochSecond() - bootTime();
        return String.format(Locale.ROOT, """
                last pid: %d;  load averages:  %s,  %s,  %s  up %d+%02d:%02d:%02d
                %d processes:  1 running, %d sleeping
                CPU: %4.1f%% user,  0.0%% nice,  0.0%% system,  0.0%% interrupt, %4.1f%% idle
                Mem: %dM Active, 0M Inact, 0M Wired, 0M Buf, %dM Free
                %s
                """, ProcessHandle.current().pid(), load[0], load[1], load[2], up / 86400, up / 3600 % 24, up / 60 % 60, up % 60,
                services().size() + 1, services().size(), cpu, 100 - cpu, total - free, free,
                swapTotal == 0 ? "" : "Swap: " + swapTotal + "M Total, " + (swapTotal - swapFree) + "M Used, " + swapFree + "M Free");
    }

    private Result sysctl(Call c) throws IOException {
        var os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        Map<String, String> oids = new LinkedHashMap<>();
        long boot = bootTime();
        oids.put("kern.boottime", "{ sec = " + boot + ", usec = 0 } " + Instant.ofEpochSecond(boot));
        oids.put("hw.model", cpuModel());
        oids.put("hw.ncpu", String.valueOf(Runtime.getRuntime().availableProcessors()));
        oids.put("hw.physmem", String.valueOf(os.getTotalMemorySize()));
        Path thermal = Path.of("/sys/class/thermal/thermal_zone0/temp");
        if (Files.isReadable(thermal)) {
            oids.put("dev.cpu.0.temperature", String.format(Locale.ROOT, "%.1fC", Long.parseLong(Files.readString(thermal).trim()) / 1000.0));
        }
        boolean all = c.args().contains("-a");
        boolean ignoreUnknown = c.args().contains("-i");
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        // Only the oids put above exist, so -a prints just these, and any other name is reported
        // unknown unless -i is given.
        List<String> names = all ? List.copyOf(oids.keySet()) : c.args().stream().skip(1).filter(a -> !a.startsWith("-")).toList();
        for (String n : names) {
            if (oids.containsKey(n)) {
                out.append(n).append(": ").append(oids.get(n)).append('\n');
            } else if (!ignoreUnknown) {
                err.append("sysctl: unknown oid '").append(n).append("'\n");
            }
        }
        return new Result(StandInShell.bytes(out.toString()), StandInShell.bytes(err.toString()), err.length() == 0 ? 0 : 1);
    }

    private static String cpuModel() throws IOException {
        Path cpuinfo = Path.of("/proc/cpuinfo");
        if (Files.isReadable(cpuinfo)) {
            for (String l : Files.readAllLines(cpuinfo)) {
                if (l.startsWith("model name")) {
                    return l.substring(l.indexOf(':') + 1).trim();
                }
            }
        }
        return System.getProperty("os.arch");
    }

    /**
     * curl URL [--output FILE] [--fail]: fetches the URL (e.g. the connection agent's installer from a local source).
     */
    private Result curl(Call c) throws IOException {
        String url = "";
        String output = null;
        for (int i = 1; i < c.args().size(); i++) {
            if (c.arg(i).equals("--output") || c.arg(i).equals("-o")) {
                output = c.arg(++i);
            } else if (!c.arg(i).startsWith("-")) {
                url = c.arg(i);
            }
        }
        HttpResponse<byte[]> response;
        try {
            response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (IllegalArgumentException | IOException | InterruptedException e) {
            // Every send failure, a malformed URL included, gives exit 7, whereas curl reports a
            // malformed URL with exit 3.
            return Result.fail(7, "curl: (7) Failed to connect to " + url + "\n");
        }
        if (response.statusCode() >= 400 && c.args().contains("--fail")) {
            return Result.fail(22, "curl: (22) The requested URL returned error: " + response.statusCode() + "\n");
        }
        if (output == null) {
            return new Result(response.body(), new byte[0], 0);
        }
        Files.createDirectories(file(output).getParent());
        Files.write(file(output), response.body());
        return Result.ok("");
    }

    /**
     * Reports the host file store that holds the state folder, always as mounted on /, whatever
     * operands are given.
     */
    private Result df() throws IOException {
        FileStore store = Files.getFileStore(state);
        long mb = 1 << 20;
        long total = store.getTotalSpace() / mb;
        long avail = store.getUsableSpace() / mb;
        String name = store.name().contains("/") ? store.name() : "/dev/" + store.name();
        return Result.ok(String.format("Filesystem Size Used Avail Capacity Mounted on%n%s %dM %dM %dM %d%% /%n",
                name, total, total - avail, avail, total == 0 ? 0 : (total - avail) * 100 / total));
    }

    private Result netstat(Call c) {
        if (c.args().contains("-mb")) {
            int current = sshd.getActiveSessions().size() * 2;
            return Result.ok(current + "/254/" + (current + 254) + "/1000000 mbuf clusters in use (current/cache/total/max)\n");
        }
        StringBuilder out = new StringBuilder("Routing tables\n\nInternet:\nDestination        Gateway            Flags     Netif Expire\n");
        for (Element gw : configSection("gateways", "gateway_item")) {
            String ifName = configSection("interfaces", text(gw, "interface")).stream().map(i -> text(i, "if")).findFirst().orElse("");
            out.append("default            ").append(text(gw, "gateway")).append("           UGS        ").append(ifName).append('\n');
        }
        return Result.ok(out.append("127.0.0.1          link#2             UH          lo0\n").toString());
    }

    private Result ifconfig() {
        StringBuilder out = new StringBuilder();
        for (Element iface : configSection("interfaces", null)) {
            out.append(text(iface, "if")).append(": flags=8843<UP,BROADCAST,RUNNING,SIMPLEX,MULTICAST> metric 0 mtu 1500\n");
            if (text(iface, "ipaddr").matches("[0-9.]+")) {
                out.append("\tinet ").append(text(iface, "ipaddr")).append(" netmask 0xffffff00\n");
            }
            out.append("\tmedia: Ethernet autoselect (1000baseT <full-duplex>)\n\tstatus: active\n");
        }
        return Result.ok(out.append("lo0: flags=8049<UP,LOOPBACK,RUNNING,MULTICAST> metric 0 mtu 16384\n\tinet 127.0.0.1 netmask 0xff000000\n").toString());
    }

    /**
     * Gateway monitor figures; nothing is monitored here, so no delay and no loss. pfSense prints
     * "0.000ms", OPNsense "0.000 ms".
     */
    private Map<String, Object> gatewaysStatus(String unitSeparator) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Element gw : configSection("gateways", "gateway_item")) {
            result.put(text(gw, "name"), Map.of("name", text(gw, "name"), "monitorip", text(gw, "gateway"),
                    "delay", "0.000" + unitSeparator + "ms", "stddev", "0.000" + unitSeparator + "ms",
                    "loss", "0.0" + unitSeparator + "%", "status", "none"));
        }
        return result;
    }

    // ---- firmware ----

    private Result pfSenseUpgrade(Call c) throws IOException {
        Optional<String> update = availableUpdate();
        if (c.args().contains("-c")) {
            return update.isPresent()
                    ? new Result(StandInShell.bytes(">>> Updating repositories metadata... done.\n" + update.get() + " version of pfSense is available\n"), new byte[0], 2)
                    : Result.ok(">>> Updating repositories metadata... done.\nYour system is up to date\n");
        }
        if (update.isEmpty()) {
            return Result.ok("Your system is up to date\n");
        }
        setVersion(update.get());
        Files.deleteIfExists(file("/.standin/available-update"));
        reboot();
        return Result.ok(">>> Upgrading pfSense-base... done.\nUpgrade is complete.  Rebooting in 10 seconds.\n");
    }

    /**
     * The firmware check answer: an update within the same major is offered as packages; one to
     * another major is offered as a major upgrade, with the firmware-upgrade file naming it.
     */
    private String firmwareCheck() throws IOException {
        String current = currentVersion();
        Optional<String> update = availableUpdate();
        boolean major = update.isPresent() && !majorOf(update.get()).equals(majorOf(current));
        writeText(MAJOR_UPGRADE, major ? update.get() : "");
        Map<String, Object> check = new LinkedHashMap<>();
        check.put("connection", "ok");
        check.put("repository", "ok");
        check.put("product_version", current);
        check.put("updates", update.isPresent() && !major ? "1" : "0");
        check.put("upgrade_packages", update.isPresent() && !major
                ? List.of(Map.of("name", "opnsense", "current_version", current, "new_version", update.get())) : List.of());
        check.put("upgrade_major_version", major ? update.get() : "");
        return JSON.writeValueAsString(check);
    }

    /**
     * A major upgrade ends with the device shutting down under the command.
     */
    private Result firmwareUpdate(boolean majorUpgrade) throws IOException {
        Optional<String> update = availableUpdate();
        if (update.isEmpty()) {
            return Result.ok("***GOT REQUEST TO UPDATE***\nYour packages are up to date\n***DONE***\n");
        }
        setVersion(update.get());
        Files.deleteIfExists(file("/.standin/available-update"));
        writeText(MAJOR_UPGRADE, "");
        reboot();
        String out = "***GOT REQUEST TO UPDATE***\nInstalling " + update.get() + "\n";
        return majorUpgrade ? new Result(StandInShell.bytes(out + "Shutdown NOW!\n"), new byte[0], DROP_CONNECTION)
                : Result.ok(out + "***DONE***\n");
    }

    // ---- php scripts the project sends, recognised by what they call ----

    private Result php(Call c) throws IOException {
        if (!c.arg(1).equals("-r")) {
            // a script file: the CARP backup services query
            return readText(c.arg(1)).isPresent() ? Result.ok("[]") : Result.fail(1, "Could not open input file: " + c.arg(1) + "\n");
        }
        String script = c.arg(2);
        if (script.contains("config_install(") || script.contains("restoreBackup(")) {
            return installConfig(script);
        }
        if (script.contains("SimpleXMLElement(\"<fw></fw>\")")) {
            return exportRules(script);
        }
        Matcher control = Pattern.compile("service_control_(start|stop|restart)\\(\"([^\"]*)\"").matcher(script);
        if (control.find()) {
            return controlService(control.group(1), control.group(2));
        }
        if (script.contains("get_services()") || script.contains("services_get()")) {
            return Result.ok(services().stream().map(s -> s[0] + ";" + s[1] + ";" + s[0] + ";" + s[2] + ";1%")
                    .collect(Collectors.joining()));
        }
        if (script.contains("return_gateways_status") || script.contains("dpinger_status")) {
            return Result.ok(JSON.writeValueAsString(gatewaysStatus(kind.equals("pfsense") ? "" : " ")));
        }
        Matcher carp = Pattern.compile("foreach \\(\\[(.*?)\\] as \\$carp").matcher(script);
        if (carp.find()) {
            return carpStatus(carp.group(1));
        }
        if (script.contains("configd_run(\"filter sync\")")) {
            return Result.ok("OK\n");
        }
        if (script.contains("pfSense_get_pf_rules")) {
            return Result.ok("[]");
        }
        if (script.contains("pfSense_ipsec_list_sa")) {
            return Result.ok("{}");
        }
        if (script.contains("pkg_list_repos")) {
            // already on the newest branch: nothing printed
            return Result.ok("");
        }
        return Result.fail(127, "php: script not found\n");
    }

    /**
     * Installs /tmp/new.config.xml when /conf/config.xml still has the checksum the project saw.
     */
    private Result installConfig(String script) throws IOException {
        try {
            Matcher md5 = Pattern.compile("\\$mdsum=\"([0-9a-fA-F]*)\"").matcher(script);
            String current = md5(Files.readAllBytes(file("/conf/config.xml")));
            if (!md5.find() || !md5.group(1).equalsIgnoreCase(current)) {
                return new Result(StandInShell.bytes("CHECKSUM_ERROR"), new byte[0], 1);
            }
            Path uploaded = file("/tmp/new.config.xml");
            Document doc;
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(uploaded.toFile());
            } catch (Exception e) {
                doc = null;
            }
            if (doc == null || !doc.getDocumentElement().getTagName().equals(opnsenseLike() ? "opnsense" : "pfsense")) {
                return new Result(StandInShell.bytes("XML_RESTORE_ERROR"), new byte[0], 1);
            }
            Files.copy(uploaded, file("/conf/config.xml"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return Result.ok("");
        } finally {
            Files.deleteIfExists(file("/tmp/new.config.xml"));
        }
    }

    /**
     * The implicit rules (pfSense: anti-lockout on LAN) and the gateways, written where the
     * script's fopen says.
     */
    private Result exportRules(String script) throws IOException {
        Matcher target = Pattern.compile("fopen\\(\"([^\"]+)\"").matcher(script);
        if (!target.find()) {
            return Result.fail(255, "Cannot open file to write");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<fw><filter>");
        Document config = config();
        Element webgui = config == null ? null : child(child(config.getDocumentElement(), "system"), "webgui");
        if (kind.equals("pfsense") && configSection("interfaces", null).size() > 1 && configSection("interfaces", "lan").size() == 1
                && child(webgui, "noantilockout") == null) {
            xml.append("<rule><tracker>10000-10999</tracker><origin>internal</origin><type>pass</type><interface>lan</interface>"
                    + "<ipprotocol>none</ipprotocol><source><address>*</address><port>*</port></source>"
                    + "<destination><network>lanip</network><port>443 80 22</port></destination><descr>Anti-Lockout Rule</descr></rule>");
        }
        xml.append("</filter>").append(opnsenseLike() ? "<userRules/>" : "").append("<gateways>");
        for (Element gw : configSection("gateways", "gateway_item")) {
            xml.append("<gateway_item>");
            for (String field : List.of("name", "descr", "interface", "gateway", "ipprotocol")) {
                xml.append('<').append(field).append('>').append(text(gw, field)).append("</").append(field).append('>');
            }
            xml.append("</gateway_item>");
        }
        writeText(target.group(1), xml.append("</gateways></fw>\n").toString());
        return Result.ok("");
    }

    private Result controlService(String action, String name) throws IOException {
        List<String[]> services = services();
        Optional<String[]> service = services.stream().filter(s -> s[0].equals(name)).findFirst();
        if (service.isEmpty()) {
            return Result.ok("Could not find service " + name);
        }
        service.get()[2] = action.equals("stop") ? "0" : "1";
        writeText("/.standin/services", services.stream().map(s -> String.join(";", s) + "\n").collect(Collectors.joining()));
        return Result.ok(name + " has been " + (action.equals("stop") ? "stopped" : action + "ed") + ".");
    }

    /**
     * pfSense asks by VIP uniqid, OPNsense by [interface, vhid]; a CARP VIP of the config is MASTER.
     */
    private Result carpStatus(String requested) throws IOException {
        Set<String> known = new HashSet<>();
        for (Element vip : configSection("virtualip", "vip")) {
            if (text(vip, "mode").equals("carp")) {
                known.add(text(vip, "uniqid"));
                known.add(text(vip, "interface") + "," + text(vip, "vhid"));
            }
        }
        Map<String, String> result = new LinkedHashMap<>();
        Matcher pair = Pattern.compile("\\[\"([^\"]*)\",(\\w+)\\]|\"([^\"]*)\"").matcher(requested);
        while (pair.find()) {
            String key = pair.group(3) != null ? pair.group(3) : pair.group(1);
            String lookup = pair.group(3) != null ? pair.group(3) : pair.group(1) + "," + pair.group(2);
            result.put(key, known.contains(lookup) ? "MASTER" : "");
        }
        return Result.ok(JSON.writeValueAsString(result));
    }
}
