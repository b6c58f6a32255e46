/*
 * Runs shell commands and file transfers on devices over SSH and derives performance figures from
 * their output. Most public calls go through withCachedSession, which takes a per-address session
 * from the sessions map (connecting under that address's lock when none fits), runs the work
 * through exec and records the outcome. runCommandInNonCachedSession and runPerformanceCheck
 * instead open a private session and close it in finally. connect is the single place that checks
 * anti-lockout and authenticates; on failure it updates the log, the device's latest checks and
 * its connection address. The parsing helpers are static and only turn command output into
 * numbers.
 */
package com.selleza.services;

import com.selleza.exceptions.SshCommandTakingTooLongException;
import com.selleza.exceptions.SshException;
import com.selleza.exceptions.SshSessionDisconnectedException;
import com.selleza.services.dto.OsVersion;
import com.selleza.services.dto.RichOsVersion;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.services.strategies.TopHelper;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.GatewayPerformanceCheck;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.PerformanceCheck;
import com.selleza.storage.entities.PerformanceCheckSettings;
import com.selleza.storage.entities.SshConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.core.CoreModuleProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SshService over the Apache SSHD client. One session per connection address is kept open and
 * reused; each command runs in its own exec channel. Files are read with cat and written with tee,
 * so %SUDO% works for users other than root. Each call records the contact in the device's latest
 * checks. A failed connection is logged; on the address in use it also counts as a failure, moves
 * the device to its next address and, after repeated failures, starts the anti-lockout pause.
 */
@Singleton
public class JcshSshServiceImpl implements SshService {
    private static final Logger logger = LoggerFactory.getLogger(JcshSshServiceImpl.class);
    /**
     * Shared only to parse the gateway status JSON; reading with an already configured
     * ObjectMapper needs no per-call instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Bounds the TCP connect and, separately, authentication in connect, so one attempt can wait
     * up to twice this.
     */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(20);
    static final Duration CHANNEL_OPEN_TIMEOUT = Duration.ofSeconds(20);
    /**
     * Timeout for every call except the streaming runCommand, which defaults to
     * longCommandTimeoutSeconds instead.
     */
    static final int COMMAND_TIMEOUT_SECONDS = 180;
    /**
     * This many connection failures within the period pause connecting for the same period.
     */
    static final int ANTI_LOCKOUT_FAILURES = 3;
    /**
     * Serves both as the window in which failures are counted and as the length of the pause
     * written as nextConnectionAttempt.
     */
    static final Duration ANTI_LOCKOUT_PERIOD = Duration.ofMinutes(15);

    /**
     * Its output is scanned with TopHelper.SWAP_INFO; when no capacity is found there, swap usage
     * falls back to top's swap line.
     */
    static final String SWAP_INFO_COMMAND = "%SUDO%swapinfo -k";
    static final String PFSENSE_GATEWAYS_COMMAND =
            "%SUDO%/usr/local/bin/php -r 'require_once(\"gwlb.inc\"); echo json_encode(return_gateways_status(true));'";
    /**
     * Its output may arrive wrapped in a "dpinger" object, which gatewayChecks unwraps.
     */
    static final String OPNSENSE_GATEWAYS_COMMAND = "%SUDO%/usr/local/sbin/pluginctl -r return_gateways_status";
    /**
     * Chosen for OPNsense only when the approximate version is an OsVersion with a major below 22.
     */
    static final String OPNSENSE_LEGACY_GATEWAYS_COMMAND =
            "%SUDO%/usr/local/bin/php -r 'require_once(\"plugins.inc.d/dpinger.inc\"); echo json_encode(dpinger_status());'";

    private final SshClient client;
    /**
     * One entry per address, each holding the session and the credentials it was opened with; an
     * entry is replaced or removed when its session is dropped.
     */
    private final Map<ConnectionAddress, CachedSession> sessions = new ConcurrentHashMap<>();
    /**
     * One monitor object per address, created on first use and kept afterwards. Concurrent callers
     * for the same address therefore connect one at a time, while different addresses proceed in
     * parallel.
     */
    private final Map<ConnectionAddress, Object> sessionLocks = new ConcurrentHashMap<>();
    private final DeviceLatestService latestService;
    private final LogService logService;
    private final ConnectionAddressService connectionAddressService;
    private final Datastore datastore;
    /**
     * Default timeout of the streaming runCommand that takes no explicit timeout.
     */
    private final int longCommandTimeoutSeconds;

    @Inject
    public JcshSshServiceImpl(DeviceLatestService latestService, LogService logService,
                              ConnectionAddressService connectionAddressService, Datastore datastore,
                              @Named("deviceLongCommandTimeoutInSeconds") int longCommandTimeoutSeconds) {
        this.latestService = latestService;
        this.logService = logService;
        this.connectionAddressService = connectionAddressService;
        this.datastore = datastore;
        this.longCommandTimeoutSeconds = longCommandTimeoutSeconds;
        client = SshClient.setUpDefaultClient();
        // Device host keys are not stored anywhere, so any key is accepted.
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        // No client-side host configuration entries are consulted, so the user, host and port
        // given in each connect call are used as they are.
        client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
        // Cached sessions stay open until closed here or by the device.
        CoreModuleProperties.IDLE_TIMEOUT.set(client, Duration.ZERO);
        // The client must be started before connect is called on it.
        client.start();
    }

    @Override
    public List<Optional<byte[]>> downloadFiles(SshConnectionInfo connectionInfo, String... filesPaths) {
        // The file list is built inside the action, so a retry on a new session starts from an
        // empty list and repeats every read. The result keeps the order of the paths, with an
        // empty Optional for each file that could not be read.
        return withCachedSession(connectionInfo, session -> {
            List<Optional<byte[]>> files = new ArrayList<>();
            for (String path : filesPaths) {
                files.add(readFile(session, connectionInfo, path));
            }
            return files;
        });
    }

    @Override
    public Optional<byte[]> downloadFile(SshConnectionInfo connectionInfo, String remoteFilePath) {
        // One path yields exactly one element, so index 0 always exists.
        return downloadFiles(connectionInfo, remoteFilePath).get(0);
    }

    @Override
    public void uploadFile(SshConnectionInfo connectionInfo, String remoteFilePath, byte[] data) {
        uploadFile(connectionInfo, remoteFilePath, data, null);
    }

    /**
     * Without permissions an existing file keeps its mode and a new one gets the device default.
     */
    @Override
    public void uploadFile(SshConnectionInfo connectionInfo, String remoteFilePath, byte[] data, String permissions) {
        // tee writes its stdin, the data, to the file, and its stdout is discarded; the
        // placeholder becomes sudo for accounts other than the superuser.
        String command = SUDO_PLACEHOLDER + "tee " + quote(remoteFilePath) + " >/dev/null";
        if (permissions != null) {
            // Joined with && so chmod runs only after tee succeeded; the exit code checked below
            // is then chmod's.
            command += " && " + SUDO_PLACEHOLDER + "chmod " + quote(permissions) + " " + quote(remoteFilePath);
        }
        // Copied into an effectively final local so the lambda can capture it.
        String finalCommand = command;
        SshCallResult result = withCachedSession(connectionInfo,
                session -> call(session, connectionInfo, finalCommand, data, COMMAND_TIMEOUT_SECONDS));
        // Any nonzero code fails the upload, including -1 when the device sent no exit status.
        if (result.getCode() != 0) {
            throw new SshException("Cannot upload file " + remoteFilePath + ": " + result.getError().trim());
        }
    }

    @Override
    public List<String> runCommands(SshConnectionInfo connectionInfo, String... commands) {
        // Commands run in order on one session, and only their stdout is returned; exit codes and
        // stderr are not part of the result.
        return withCachedSession(connectionInfo, session -> {
            List<String> outputs = new ArrayList<>();
            for (String command : commands) {
                outputs.add(call(session, connectionInfo, command, null, COMMAND_TIMEOUT_SECONDS).getOutput());
            }
            return outputs;
        });
    }

    @Override
    public int runCommand(SshConnectionInfo connectionInfo, String command, OutputStream out, OutputStream err) {
        return runCommand(connectionInfo, command, out, err, longCommandTimeoutSeconds);
    }

    /**
     * Streams the output into out and closes out and err when the command ends, so a reader on
     * the other end of a pipe sees the end. Returns -1 when the device sent no exit code, e.g.
     * because it went down for a reboot.
     */
    @Override
    public int runCommand(SshConnectionInfo connectionInfo, String command, OutputStream out, OutputStream err, int timeoutSeconds) {
        // Receives stderr when the caller passes no err stream, so the text is still available for
        // the debug log below.
        ByteArrayOutputStream unreadErr = new ByteArrayOutputStream();
        try {
            ExitState exit = withCachedSession(connectionInfo, session ->
                    exec(session, connectionInfo, command, null, out, err != null ? err : unreadErr, timeoutSeconds));
            if (unreadErr.size() > 0) {
                logger.debug("Stderr of [{}]: {}", command, unreadErr.toString(StandardCharsets.UTF_8));
            }
            return exit.code();
        } finally {
            // Runs in finally, so the streams are closed even when connecting or the command
            // fails; closeQuietly skips a null err.
            closeQuietly(out);
            closeQuietly(err);
        }
    }

    @Override
    public SshCallResult runCommand(SshConnectionInfo connectionInfo, String command) {
        return withCachedSession(connectionInfo, session -> call(session, connectionInfo, command, null, COMMAND_TIMEOUT_SECONDS));
    }

    @Override
    public SshCallResult runCommandInNonCachedSession(SshConnectionInfo connectionInfo, String command) {
        // connect throws before the try when it fails, so in that case there is no session to
        // close; connect records its own failures.
        ClientSession session = connect(connectionInfo);
        try {
            SshCallResult result = call(session, connectionInfo, command, null, COMMAND_TIMEOUT_SECONDS);
            recordSuccess(connectionInfo);
            return result;
        } catch (IOException e) {
            throw disconnected(connectionInfo, e);
        } finally {
            // Closed immediately rather than gracefully, whether the command succeeded or not;
            // this session never enters the cache.
            session.close(true);
        }
    }

    @Override
    public void closeUnusedSessions(Collection<ConnectionAddress> usedConnections) {
        // Iterates over a copy of the keys because stopCachedSessions removes entries while the
        // loop runs.
        for (ConnectionAddress address : new ArrayList<>(sessions.keySet())) {
            if (!usedConnections.contains(address)) {
                logger.debug("Closing unused SSH session to {}.", address);
                stopCachedSessions(address);
            }
        }
    }

    @Override
    public void stopCachedSessions(ConnectionAddress connectionAddress) {
        // Removing first means later callers connect afresh instead of picking up the session
        // being closed.
        CachedSession cached = sessions.remove(connectionAddress);
        if (cached != null) {
            cached.session().close(true);
        }
    }

    /**
     * Runs every measurement in one new session; a part that fails or cannot be parsed stays empty.
     */
    @Override
    public PerformanceCheck runPerformanceCheck(SshConnectionInfo connectionInfo, PerformanceCheck.PerformanceCheckBuilder result,
                                                PerformanceCheckSettings settings, Device.DeviceOs deviceOs, RichOsVersion approximateOsVersion) {
        // Taken before connect, so establishingConnectionMs covers the anti-lockout check, the TCP
        // connect and authentication. The integer division truncates: 1,999,999 ns gives 1 ms.
        long started = System.nanoTime();
        ClientSession session = connect(connectionInfo);
        try {
            result.establishingConnectionMs(BigDecimal.valueOf((System.nanoTime() - started) / 1_000_000L));
            // One top run feeds the CPU and RAM figures and the swap fallback.
            String top = call(session, connectionInfo, TopHelper.TOP_COMMAND, null, COMMAND_TIMEOUT_SECONDS).getOutput();
            result.cpuUsedPerc(cpuUsedPerc(top));
            result.ramUsedPerc(ramUsedPerc(top));
            result.swapUsedPerc(swapUsedPerc(
                    call(session, connectionInfo, SWAP_INFO_COMMAND, null, COMMAND_TIMEOUT_SECONDS).getOutput(), top));
            // Both transfers reuse this session, so their time excludes connecting but includes
            // opening a channel.
            result.downloadBytesPerSecond(measureDownload(session, connectionInfo, settings.getDownloadSize()));
            result.uploadBytesPerSecond(measureUpload(session, connectionInfo, settings.getDownloadSize()));
            // pfSense always uses the PHP command. Other systems use the legacy command when the
            // version is an OsVersion below 22: 21.7 gives legacy, while 23.1, or a version that
            // is not an OsVersion, gives pluginctl.
            String gatewaysCommand = Device.DeviceOs.pfSense.equals(deviceOs) ? PFSENSE_GATEWAYS_COMMAND
                    : approximateOsVersion instanceof OsVersion version && version.major() < 22 ? OPNSENSE_LEGACY_GATEWAYS_COMMAND
                    : OPNSENSE_GATEWAYS_COMMAND;
            result.gatewayPerformanceChecks(gatewayChecks(
                    call(session, connectionInfo, gatewaysCommand, null, COMMAND_TIMEOUT_SECONDS)));
            // Counted as contact only after all measurements ran; an IOException on the way turns
            // into a disconnect instead.
            recordSuccess(connectionInfo);
            return result.build();
        } catch (IOException e) {
            throw disconnected(connectionInfo, e);
        } finally {
            session.close(true);
        }
    }

    private static BigDecimal cpuUsedPerc(String top) {
        Map<String, String> cpu = TopHelper.getCpuUsageMap(top);
        // Usage is 100 minus the idle share, e.g. idle "97.3" gives 2.7; an empty map yields null.
        return cpu.isEmpty() ? null : BigDecimal.valueOf(100).subtract(new BigDecimal(cpu.get("idle")));
    }

    /**
     * Inactive and free memory count as available; buffers are part of wired memory.
     */
    private static BigDecimal ramUsedPerc(String top) {
        // Example: Active 100M, Inact 200M, Wired 300M, Free 400M and Buf 50M give a total of
        // 1000M, 600M available and 40.0 percent used.
        long total = 0;
        long available = 0;
        for (Map.Entry<String, String> e : TopHelper.getMemInfoMap(top).entrySet()) {
            if (!"buf".equals(e.getKey())) {
                long bytes = toBytes(e.getValue());
                total += bytes;
                if ("free".equals(e.getKey()) || "inact".equals(e.getKey())) {
                    available += bytes;
                }
            }
        }
        return percentage(total - available, total);
    }

    /**
     * The last capacity swapinfo prints is the total; without it top's swap line is used.
     */
    private static BigDecimal swapUsedPerc(String swapInfo, String top) {
        Matcher matcher = TopHelper.SWAP_INFO.matcher(swapInfo);
        String capacity = null;
        while (matcher.find()) {
            // Each match overwrites the previous one, so the last capacity in the output wins.
            capacity = matcher.group("capacity");
        }
        if (capacity != null) {
            return new BigDecimal(capacity);
        }
        Map<String, String> swap = TopHelper.getSwapInfoMap(top);
        // Without both total and free in top's swap line no figure can be derived, and the result
        // stays empty.
        if (swap == null || !swap.containsKey("total") || !swap.containsKey("free")) {
            return null;
        }
        // Example: total 2048M and free 1536M give 25.0 percent.
        long total = toBytes(swap.get("total"));
        return percentage(total - toBytes(swap.get("free")), total);
    }

    private static BigDecimal percentage(long part, long total) {
        // Multiplying as a double avoids long overflow. The result is rounded half up to one
        // decimal, so 1 of 3 gives 33.3; a zero or negative total yields null.
        return total <= 0 ? null
                : BigDecimal.valueOf(part * 100.0 / total).setScale(1, RoundingMode.HALF_UP);
    }

    /**
     * Sizes as top prints them: a number with an optional K, M, G or T suffix.
     */
    private static long toBytes(String size) {
        String s = size.trim().toUpperCase();
        // Only the last character selects a power of two: "512M" gives 512 × 2^20 = 536,870,912
        // and "1.5G" gives 1,610,612,736, while a value without a suffix is taken as bytes.
        int shift = switch (s.charAt(s.length() - 1)) {
            case 'K' -> 10;
            case 'M' -> 20;
            case 'G' -> 30;
            case 'T' -> 40;
            default -> 0;
        };
        String number = shift == 0 ? s : s.substring(0, s.length() - 1);
        // Any other trailing letter stays in the number and makes parseDouble throw, as does an
        // empty value at charAt; the cast drops a fractional byte.
        return (long) (Double.parseDouble(number) * (1L << shift));
    }

    private BigDecimal measureDownload(ClientSession session, SshConnectionInfo ci, int size) throws IOException {
        // A one-element array, so the anonymous stream can update the count.
        long[] received = {0};
        OutputStream counter = new OutputStream() {
            @Override
            public void write(int b) {
                received[0]++;
            }

            @Override
            public void write(byte[] b, int off, int len) {
                received[0] += len;
            }
        };
        long started = System.nanoTime();
        // The timer includes opening the channel; the zeros are counted and thrown away, and
        // stderr is ignored.
        ExitState exit = exec(session, ci, "head -c " + size + " /dev/zero", null, counter, OutputStream.nullOutputStream(), COMMAND_TIMEOUT_SECONDS);
        // A failed command gives no figure rather than a partial rate.
        return exit.code() == 0 ? bytesPerSecond(received[0], started) : null;
    }

    private BigDecimal measureUpload(ClientSession session, SshConnectionInfo ci, int size) throws IOException {
        long started = System.nanoTime();
        // Sends size zero bytes on stdin, which cat discards. Once the command exits with 0, the
        // rate counts the full size, not bytes confirmed by the device.
        ExitState exit = exec(session, ci, "cat > /dev/null", new byte[size], OutputStream.nullOutputStream(),
                OutputStream.nullOutputStream(), COMMAND_TIMEOUT_SECONDS);
        return exit.code() == 0 ? bytesPerSecond(size, started) : null;
    }

    private static BigDecimal bytesPerSecond(long bytes, long startedNanos) {
        // At least 1 ns, so the division below is never by zero; e.g. 10,000,000 bytes in
        // 2,000,000,000 ns give 5,000,000 bytes per second.
        long nanos = Math.max(1, System.nanoTime() - startedNanos);
        return bytes == 0 ? null : BigDecimal.valueOf(bytes * 1_000_000_000.0 / nanos).setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * The gateway status is a JSON object of gateways by name; OPNsense's plugin runner wraps it
     * in "dpinger".
     */
    @SuppressWarnings("unchecked")
    private static Set<GatewayPerformanceCheck> gatewayChecks(SshCallResult result) {
        Set<GatewayPerformanceCheck> checks = new HashSet<>();
        try {
            // A nonzero exit leaves parsed null, which yields an empty set; output that is not
            // JSON ends in the IOException handler, also with an empty set.
            Object parsed = result.getCode() == 0 ? MAPPER.readValue(result.getOutput(), Object.class) : null;
            // Example: {"dpinger":{"WAN_GW":{...}}} is unwrapped to {"WAN_GW":{...}}, the shape
            // the PHP commands print directly.
            if (parsed instanceof Map<?, ?> map && map.get("dpinger") instanceof Map<?, ?> dpinger) {
                parsed = dpinger;
            }
            if (parsed instanceof Map<?, ?> gateways) {
                for (Map.Entry<?, ?> e : gateways.entrySet()) {
                    // Entries whose value is not an object are skipped.
                    if (e.getValue() instanceof Map<?, ?> gateway) {
                        // Each gateway is parsed on its own, so one malformed entry does not drop
                        // the others.
                        try {
                            checks.add(GatewayPerformanceCheck.parseAllSenses(
                                    Map.<String, Map<String, ?>>entry(String.valueOf(e.getKey()), (Map<String, ?>) gateway)));
                        } catch (RuntimeException ex) {
                            logger.debug("Cannot parse gateway status {}.", gateway, ex);
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.debug("Cannot parse gateways status [{}].", result.getOutput(), e);
        }
        return checks;
    }

    private Optional<byte[]> readFile(ClientSession session, SshConnectionInfo ci, String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The placeholder gives the read superuser rights for other accounts, and quote keeps
        // spaces or quotes in the path from splitting the command.
        ExitState exit = exec(session, ci, SUDO_PLACEHOLDER + "cat " + quote(path), null, out, err, COMMAND_TIMEOUT_SECONDS);
        // A dropped connection is raised as a disconnect instead of an empty result, so callers
        // can tell it from a missing or unreadable file.
        if (exit.interrupted()) {
            throw disconnected(ci, new IOException("Connection dropped while reading " + path));
        }
        if (exit.code() != 0) {
            logger.debug("Cannot read {} from {}: {}", path, ci.getConnectionAddress(), err.toString(StandardCharsets.UTF_8));
            return Optional.empty();
        }
        return Optional.of(out.toByteArray());
    }

    private SshCallResult call(ClientSession session, SshConnectionInfo ci, String command, byte[] input, int timeoutSeconds) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        ExitState exit = exec(session, ci, command, input, out, err, timeoutSeconds);
        // Both streams are buffered in full and decoded as UTF-8; the interrupted flag is passed
        // on with them.
        return new SshCallResult(exit.code(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8), exit.interrupted());
    }

    /**
     * Runs one command in its own channel, feeding input (if any) and waiting until the channel
     * closes. A command still running after the timeout is abandoned.
     */
    private ExitState exec(ClientSession session, SshConnectionInfo ci, String command, byte[] input,
                           OutputStream out, OutputStream err, int timeoutSeconds) throws IOException {
        String username = ci.getSshConfig().getUsername();
        // Every placeholder is replaced, e.g. in the upload command "%SUDO%tee ... && %SUDO%chmod
        // ..." both commands get sudo for a non-superuser and nothing for the superuser.
        String actualCommand = command.replace(SUDO_PLACEHOLDER, SSH_SUPERUSER_NAME.equals(username) ? "" : "sudo ");
        logger.trace("Running [{}] on {}.", actualCommand, ci.getConnectionAddress());
        ChannelExec channel = session.createExecChannel(actualCommand);
        try {
            // Apache SSHD takes the streams when the channel opens, so they are set first.
            channel.setOut(out);
            channel.setErr(err);
            try {
                channel.open().verify(CHANNEL_OPEN_TIMEOUT);
            } catch (IOException e) {
                // Only a failure to open is wrapped; withCachedSession treats this type as a stale
                // cached session and retries once, while other IOExceptions are not retried.
                throw new ChannelNotOpenedException(e);
            }
            if (input != null) {
                // Closing the channel's input sends end-of-file to the command.
                try (OutputStream in = channel.getInvertedIn()) {
                    in.write(input);
                }
            }
            // Waits for the close that follows the command's exit; the returned set holds TIMEOUT
            // when the time ran out first.
            Set<ClientChannelEvent> events = channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(timeoutSeconds));
            if (events.contains(ClientChannelEvent.TIMEOUT)) {
                logger.warn("Command [{}] on {} still running after {} s, aborting.", command, ci.getConnectionAddress(), timeoutSeconds);
                // The finally block still closes the channel, leaving the remote command without
                // its channel.
                throw new SshCommandTakingTooLongException();
            }
            Integer status = channel.getExitStatus();
            // Neither a status nor a signal means the connection ended under the command.
            return new ExitState(status != null ? status : -1, status == null && channel.getExitSignal() == null);
        } finally {
            // Closed immediately in every case, releasing the channel whether the command ended,
            // timed out or failed.
            channel.close(true);
        }
    }

    /**
     * A cached session that can no longer open channels is replaced by a new one, once.
     */
    private <T> T withCachedSession(SshConnectionInfo ci, SessionAction<T> action) {
        // The action is rerun in full on the retry, so commands already done in a batch run again
        // on the new session.
        ClientSession session = cachedSession(ci);
        try {
            T result;
            try {
                result = action.run(session);
            } catch (ChannelNotOpenedException e) {
                logger.debug("Cached SSH session to {} is not usable any more, reconnecting.", ci.getConnectionAddress(), e);
                dropCachedSession(ci.getConnectionAddress(), session);
                session = cachedSession(ci);
                // A second ChannelNotOpenedException on the new session is an IOException too and
                // ends in the outer catch.
                result = action.run(session);
            }
            // Contact is recorded only after the whole action succeeded.
            recordSuccess(ci);
            return result;
        } catch (IOException e) {
            // Drops only this session. SshException from connect is unchecked, so connection
            // failures pass through without being turned into a disconnect.
            dropCachedSession(ci.getConnectionAddress(), session);
            throw disconnected(ci, e);
        }
    }

    private ClientSession cachedSession(SshConnectionInfo ci) {
        ConnectionAddress address = ci.getConnectionAddress();
        // Holding the address's monitor means two callers never open two sessions to one address
        // at once. A cached session is reused only if it is open and was opened with the current
        // username and secret.
        synchronized (sessionLocks.computeIfAbsent(address, a -> new Object())) {
            CachedSession cached = sessions.get(address);
            if (cached != null && cached.session().isOpen() && cached.isFor(ci.getSshConfig())) {
                return cached.session();
            }
            if (cached != null) {
                // A closed session or changed credentials drop the old entry before connecting
                // anew.
                dropCachedSession(address, cached.session());
            }
            ClientSession session = connect(ci);
            // The credentials stored here are what isFor compares on the next lookup.
            sessions.put(address, new CachedSession(session, ci.getSshConfig().getUsername(), secretOf(ci.getSshConfig())));
            return session;
        }
    }

    private void dropCachedSession(ConnectionAddress address, ClientSession session) {
        // Removes the entry only if it still holds this session, so a replacement stored by
        // another caller survives; the session itself is closed either way.
        sessions.computeIfPresent(address, (a, cached) -> cached.session() == session ? null : cached);
        session.close(true);
    }

    private ClientSession connect(SshConnectionInfo ci) {
        ConnectionAddress address = ci.getConnectionAddress();
        SshConfig sshConfig = ci.getSshConfig();
        // Runs before the try, so a refusal by anti-lockout throws without being recorded as
        // another connection failure.
        ensureAntiLockoutAllows(ci);
        ClientSession session = null;
        try {
            session = client.connect(sshConfig.getUsername(), address.getAddress(), address.getPort())
                    .verify(CONNECT_TIMEOUT).getSession();
            String secret = secretOf(sshConfig);
            if (SshConfig.AuthType.KEY.equals(sshConfig.getAuthType())) {
                // The secret is the private key text itself, read from memory;
                // FilePasswordProvider.EMPTY offers no passphrase.
                Iterable<KeyPair> keys = SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName("sshConfig"),
                        new ByteArrayInputStream(String.valueOf(secret).getBytes(StandardCharsets.UTF_8)), FilePasswordProvider.EMPTY);
                for (KeyPair key : keys) {
                    session.addPublicKeyIdentity(key);
                }
            } else if (secret != null) {
                session.addPasswordIdentity(secret);
            }
            session.auth().verify(CONNECT_TIMEOUT);
            logger.debug("Connected to {}@{}:{}.", sshConfig.getUsername(), address.getAddress(), address.getPort());
            return session;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            if (session != null) {
                session.close(true);
            }
            recordFailure(ci, e);
            throw new SshException(String.format("Cannot connect to %s@%s, port [%s]: %s",
                    sshConfig.getUsername(), address.getAddress(), address.getPort(), e.getMessage()), e);
        }
    }

    private static String secretOf(SshConfig sshConfig) {
        // Null when the config has no secret; the result serves both for login and for comparing
        // cached sessions.
        return sshConfig.getSecret() == null ? null : sshConfig.getSecret().getValue();
    }

    private void ensureAntiLockoutAllows(SshConnectionInfo ci) {
        UUID deviceId = ci.getDeviceId();
        // Calls without a device id skip the check entirely.
        if (deviceId == null || latestService.canEstablishConnection(deviceId)) {
            return;
        }
        // With ignoreAntilockout set the call goes ahead, and only an info log entry marks that
        // the pause was overridden.
        if (!ci.isIgnoreAntilockout()) {
            throw new SshException("Anti-lockout is active for device " + deviceId + ", not connecting to "
                    + ci.getConnectionAddress().getAddress());
        }
        logService.addLogEntry(MessageCode.DEVICE_ANTILOCKOUT_IGNORED, LogEntry.Severity.INFO,
                Map.of("deviceId", deviceId.toString()));
    }

    private void recordSuccess(SshConnectionInfo ci) {
        UUID deviceId = ci.getDeviceId();
        // Without a device id there is nothing to update.
        if (deviceId == null) {
            return;
        }
        try {
            // The back-up entry is logged only when the device counted as down before this
            // contact.
            if (latestService.deviceWasDown(deviceId)) {
                logService.addLogEntry(MessageCode.SSH_BACK_UP, LogEntry.Severity.INFO, Map.of(
                        "deviceId", deviceId.toString(), "connectionAddress", ci.getConnectionAddress().toString()));
            }
            latestService.updateLatest(deviceId, Instant.now(), "ssh");
        } catch (RuntimeException e) {
            logger.warn("Cannot record SSH contact with device {}.", deviceId, e);
        }
    }

    private void recordFailure(SshConnectionInfo ci, Exception cause) {
        UUID deviceId = ci.getDeviceId();
        ConnectionAddress address = ci.getConnectionAddress();
        // Always logged, also for calls without a device id, which stop here.
        logger.warn("Cannot connect to {} (device {}): {}", address, deviceId, cause.getMessage());
        if (deviceId == null) {
            return;
        }
        try {
            // This error entry is written before getNumberOfSshFailures is called below.
            logService.addLogEntry(MessageCode.SSH_DEVICE_ERROR_OCCURRED, LogEntry.Severity.ERROR, Map.of(
                    "deviceId", deviceId.toString(),
                    "connectionAddress", String.valueOf(address.getAddress()),
                    "port", String.valueOf(address.getPort()),
                    "error", String.valueOf(cause.getMessage())));
            Device device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
            // A try of another address than the one in use (e.g. going back to the primary) is
            // only logged.
            if (device == null || !address.equals(connectionAddressService.getConnectionInfo(device).getConnectionAddress())) {
                return;
            }
            Instant now = Instant.now();
            // Read before updateLatest marks the failure, so the went-down entry depends on the
            // state before this failure.
            boolean wasDown = latestService.deviceWasDown(deviceId);
            latestService.updateLatest(deviceId, now, "failedSsh");
            if (!wasDown) {
                logService.addLogEntry(MessageCode.SSH_WENT_DOWN, LogEntry.Severity.WARN, Map.of(
                        "deviceId", deviceId.toString(), "connectionAddress", address.toString()));
            }
            // Example: failures at minutes 0, 5 and 12 bring the count to 3 within 15 minutes at
            // the third one, so the next attempt is set to minute 27.
            if (logService.getNumberOfSshFailures(deviceId, now.minus(ANTI_LOCKOUT_PERIOD)) >= ANTI_LOCKOUT_FAILURES) {
                logger.warn("Anti-lockout for device {} until {}.", deviceId, now.plus(ANTI_LOCKOUT_PERIOD));
                latestService.updateLatest(deviceId, now.plus(ANTI_LOCKOUT_PERIOD), "nextConnectionAttempt");
            }
            // The anti-lockout check goes by device id, so a pause set here also holds for the
            // next address.
            connectionAddressService.jumpToNextAddress(device);
        } catch (RuntimeException e) {
            logger.warn("Cannot record SSH failure of device {}.", deviceId, e);
        }
    }

    /**
     * Returns rather than throws, so callers write throw disconnected(...) and the compiler sees
     * the method end; the IOException stays as the cause.
     */
    private SshSessionDisconnectedException disconnected(SshConnectionInfo ci, IOException cause) {
        logger.warn("SSH session to {} failed: {}", ci.getConnectionAddress(), cause.getMessage());
        SshSessionDisconnectedException e = new SshSessionDisconnectedException();
        e.initCause(cause);
        return e;
    }

    private static String quote(String value) {
        // Shell single quoting: each ' becomes '\'' so /tmp/a'b gives '/tmp/a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static void closeQuietly(OutputStream stream) {
        // Null streams are skipped and close errors only logged, so cleanup in finally cannot hide
        // the command's result.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                logger.debug("Cannot close stream.", e);
            }
        }
    }

    /**
     * Like a Function but allowed to throw IOException, so channel failures reach
     * withCachedSession's handlers.
     */
    private interface SessionAction<T> {
        T run(ClientSession session) throws IOException;
    }

    /**
     * code is -1 when no exit status came; interrupted is true only when neither a status nor a
     * signal came.
     */
    private record ExitState(int code, boolean interrupted) {
    }

    /**
     * Credentials are kept with the session so that changed credentials open a new one.
     */
    private record CachedSession(ClientSession session, String username, String secret) {
        boolean isFor(SshConfig sshConfig) {
            // Secrets are compared with Objects.equals, so two null secrets match; a changed
            // password makes this false and forces a new session.
            return username.equals(sshConfig.getUsername()) && java.util.Objects.equals(secret, secretOf(sshConfig));
        }
    }

    /**
     * Extends IOException so it passes through SessionAction; it marks the one failure that
     * triggers a reconnect.
     */
    private static class ChannelNotOpenedException extends IOException {
        ChannelNotOpenedException(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }
}
