/*
 * Builds a device Status from the output of a fixed list of shell commands that call tools such as
 * top, sysctl, pfctl and ifconfig. getCommandsAndParsers pairs each command with the method that
 * parses its text, and buildStatus then feeds the i-th result to the i-th parser. All parsers
 * write named params into one shared Status.StatusBuilder. The parsers defined here set a param
 * only when they found data, and otherwise log at trace level. Subclasses append their own
 * commands through addCustomCommandsAndParsers and supply the IPsec parser; static helpers turn
 * regex matches and top summary lines into maps.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConfigService;
import com.selleza.services.dto.RichConfig;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Status;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for status-check strategies: the common commands and parsers are fixed here, while
 * subclasses add extra commands and implement the IPsec parser.
 */
abstract public class CommonSenseStatusCheckStrategy implements StatusCheckStrategy {
    private static final Logger logger = LoggerFactory.getLogger(CommonSenseStatusCheckStrategy.class);

    /**
     * Queried on every getCommandsAndParsers call, so the command list follows the device's latest
     * config rather than one fetched at construction.
     */
    protected final ConfigService configService;

    @Inject
    CommonSenseStatusCheckStrategy(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * Pairs results and parsers by index, so both lists must be in the order getCommandsAndParsers
     * produced. A parser that throws loses only its own part. The exception is logged and the loop
     * continues; this includes an IndexOutOfBoundsException when there are fewer parsers than
     * results. Params already set, including any set by the failing parser before it threw, stay
     * on the builder.
     */
    @Override
    public Status buildStatus(Device device, List<String> results, List<BiConsumer<Status.StatusBuilder, String>> parsers) {
        Status.StatusBuilder statusBuilder = Status.builder().device(device);

        for (int i = 0; i < results.size(); i++) {
            try {
                parsers.get(i).accept(statusBuilder, results.get(i));
            } catch (Exception e) {
                logger.warn("Cannot parse part of the device status, device[{}], status [{}]",
                        device.getId(), results.get(i), e);
            }
        }

        // Builds even when every parser failed, giving a Status that carries only the device.
        return statusBuilder.build();
    }

    /**
     * Final so the base command order cannot change; each entry's position is the index
     * buildStatus uses to match its output. Subclass entries always come after the base ones and
     * the optional VPN pair.
     */
    @Override
    public final List<StatusCommandAndParser> getCommandsAndParsers(Device device) {
        final RichConfig deviceConfig = configService.getLatestRichConfigForDevice(device.getId());

        /* Tokens in the form %...% (e.g. %SUDO%) are placeholders inside the commands. */

        List<StatusCommandAndParser> result = new ArrayList<>();

        // parseTop reads CPU, memory, swap and load figures from this batch-mode top output.
        result.add(new StatusCommandAndParser("(%SUDO%top -u -d2 -b -s1)", this::parseTop));
        // The -i flag makes sysctl skip unknown names, so a missing temperature node does not fail
        // the whole query; parseSysCtl then looks for each of the three values independently.
        result.add(new StatusCommandAndParser("(%SUDO%/sbin/sysctl -i kern.boottime hw.model dev.cpu.0.temperature)", this::parseSysCtl));
        // The "|| echo" runs only when the pipeline itself fails (its status is sort's); when nothing
        // matches, the output is empty and addThermalSensors records nothing.
        result.add(new StatusCommandAndParser("(%SUDO%/sbin/sysctl -a | grep -i temperature | sort || echo \"-\")", this::addThermalSensors));
        result.add(new StatusCommandAndParser("(%SUDO%df -l -h | tail -n +2)", this::addDiskUsage));
        result.add(new StatusCommandAndParser("(%SUDO%netstat -mb | grep 'mbuf clusters in use')", this::addMbufUsage));
        result.add(new StatusCommandAndParser("(%SUDO%/sbin/ifconfig)", this::addInterfacesInfo));
        result.add(new StatusCommandAndParser("(%SUDO%ps -x -a -o %mem,command | tail -n +2 | sort -nrk 1 | head -n 10)", this::addMemDetails));
        result.add(new StatusCommandAndParser("(%SUDO%netstat -rn | grep UGS)", this::addGatewaysInfo));
        // The steps are joined with &&, so the outputs arrive in a fixed line order (state count,
        // physmem, maximumstates tag) that addStateTableSize reads by position. If an earlier step
        // fails, the later lines are absent.
        result.add(new StatusCommandAndParser("(%SUDO%/sbin/pfctl -si | grep current && %SUDO%/sbin/sysctl hw.physmem && cat /conf/config.xml | grep maximumstates)", this::addStateTableSize));

        // The two OpenVPN queries are added only when the config lists VPNs, so the number of
        // entries, and the index of every custom entry after them, depends on that config.
        if (!deviceConfig.getVpnConfigs().isEmpty()) {
            result.add(new StatusCommandAndParser("(%SUDO%/usr/bin/find /var/etc/openvpn -type s -print -exec sh -c \"echo status 3 | nc -UN {}\" \\;)", this::addVPNInfo));
            result.add(new StatusCommandAndParser("(%SUDO%/usr/bin/find /var/etc/openvpn -type s -print -exec sh -c \"echo state | nc -UN {}\" \\;)", this::addVPNInfoStatus));
        }

        addCustomCommandsAndParsers(deviceConfig, result);

        return result;
    }

    /**
     * Called last, with the list already holding the base commands; implementations append to it,
     * and their parsers receive the output at the matching index.
     */
    abstract protected void addCustomCommandsAndParsers(RichConfig deviceConfig, List<StatusCommandAndParser> commandsAndParsers);

    /**
     * Runs three independent regex searches over the same output; a key absent from the output
     * just leaves its param unset.
     */
    public void parseSysCtl(Status.StatusBuilder statusBuilder, String sysctl) {
        addBoottime(statusBuilder, sysctl);
        addCpuModel(statusBuilder, sysctl);
        addTemperature(statusBuilder, sysctl);
    }

    /**
     * Calls the four top parsers in order on the same text; if one throws, the later ones do not
     * run for this status, though params already set remain.
     */
    public void parseTop(Status.StatusBuilder statusBuilder, String top) {
        addCpuUsage(statusBuilder, top);
        addMemInfo(statusBuilder, top);
        addSwapInfo(statusBuilder, top);
        addLoadAverages(statusBuilder, top);
    }

    protected void addBoottime(Status.StatusBuilder statusBuilder, String sysctl) {
        // MULTILINE anchors ^ at each line start, and only the integer seconds are kept; for
        // example "kern.boottime: { sec = 12345, usec = 0 } ..." gives boottime "12345".
        String boottimeRegex = "^kern.boottime: \\{ sec = (\\d+)";
        Matcher boottimeMatcher = Pattern.compile(boottimeRegex, Pattern.MULTILINE).matcher(sysctl);
        if (boottimeMatcher.find()) {
            statusBuilder.param("boottime", boottimeMatcher.group(1));
        }
    }

    protected void addCpuModel(Status.StatusBuilder statusBuilder, String sysctl) {
        // Captures the rest of the line after hw.model and any whitespace, so the model string
        // keeps its inner spaces.
        String cpumodelRegex = "^hw\\.model:\\s+(.+)";
        Matcher cpumodelMatcher = Pattern.compile(cpumodelRegex, Pattern.MULTILINE).matcher(sysctl);
        if (cpumodelMatcher.find()) {
            statusBuilder.param("cpuModel", cpumodelMatcher.group(1));
        }
    }

    protected void addTemperature(Status.StatusBuilder statusBuilder, String sysctl) {
        // Only CPU 0 is read here, and the value is kept as text, so any unit suffix stays.
        String tempRegex = "^dev\\.cpu\\.0\\.temperature:\\s+(.+)";
        Matcher tempMatcher = Pattern.compile(tempRegex, Pattern.MULTILINE).matcher(sysctl);
        if (tempMatcher.find()) {
            statusBuilder.param("temperature", tempMatcher.group(1));
        }
    }

    /**
     * TopHelper does the parsing; a null or empty map counts as not found, so no cpuUsage param is
     * set.
     */
    protected void addCpuUsage(Status.StatusBuilder statusBuilder, String top) {
        Map<String, ?> cpuUsage = TopHelper.getCpuUsageMap(top);
        if (MapUtils.isNotEmpty(cpuUsage)) {
            statusBuilder.param("cpuUsage", cpuUsage);
            logger.trace("CPU usage found {}", cpuUsage);
        } else {
            logger.trace("CPU usage not found: {}", top);
        }
    }

    protected void addMemInfo(Status.StatusBuilder statusBuilder, String top) {
        Map<String, ?> memInfo = TopHelper.getMemInfoMap(top);
        if (MapUtils.isNotEmpty(memInfo)) {
            statusBuilder.param("memInfo", memInfo);
            logger.trace("Mem info usage found {}", memInfo);
        } else {
            logger.trace("Mem info not found: {}", top);
        }
    }

    protected void addSwapInfo(Status.StatusBuilder statusBuilder, String top) {
        Map<String, ?> swapInfo = TopHelper.getSwapInfoMap(top);
        if (MapUtils.isNotEmpty(swapInfo)) {
            statusBuilder.param("swapInfo", swapInfo);
            logger.trace("Swap info usage found {}", swapInfo);
        } else {
            logger.trace("Swap info not found: {}", top);
        }
    }

    /**
     * Group 1 of TopHelper.LOAD holds the averages, separated by commas or semicolons; for example
     * "0.52, 0.48, 0.45" gives [0.52, 0.48, 0.45]. Parts past the third are ignored. A non-numeric
     * part throws NumberFormatException, which buildStatus logs.
     */
    protected void addLoadAverages(Status.StatusBuilder statusBuilder, String top) {
        Matcher loadMatcher = TopHelper.LOAD.matcher(top);
        if (loadMatcher.find()) {
            String[] parts = loadMatcher.group(1).split("[,;]");
            if (parts.length >= 3) {
                List<Float> loadAverages = Arrays.asList(
                        Float.parseFloat(parts[0].trim()),
                        Float.parseFloat(parts[1].trim()),
                        Float.parseFloat(parts[2].trim()));
                statusBuilder.param("loadAverages", loadAverages);
                logger.trace("Load averages found {}", loadAverages);
            } else {
                logger.trace("Load averages - bad format: {}", loadMatcher.group(1));
            }
        } else {
            logger.trace("Load averages not found: {}", top);
        }
    }

    /**
     * Keeps df lines of exactly six whitespace tokens whose first token contains a slash, so lines
     * without a device path, and mount points containing spaces, are skipped. For example
     * "/dev/ada0p2 20G 5.1G 13G 28% /" gives key "/" with filesystem, size, used, avail and
     * capacity as text.
     */
    protected void addDiskUsage(Status.StatusBuilder statusBuilder, String df) {
        // Insertion order follows df's line order, and ImmutableMap.copyOf keeps it.
        Map<String, Object> b = new LinkedHashMap<>();
        Pattern reg = Pattern.compile("[^\\s]+");
        for (String line : df.split("\n")) {
            ArrayList<String> parts = new ArrayList<>();
            Matcher m = reg.matcher(line);
            while (m.find())
                parts.add(m.group());
            if (parts.size() == 6 && parts.get(0).contains("/")) {
                ImmutableMap.Builder<String, Object> info = ImmutableMap.builder();
                info.put("filesystem", parts.get(0));
                info.put("size", parts.get(1));
                info.put("used", parts.get(2));
                info.put("avail", parts.get(3));
                info.put("capacity", parts.get(4));
                // Dots and dollar signs in the mount point become underscores, e.g. /var/tmp.x
                // becomes /var/tmp_x; when two mounts map to the same key, only the first is kept.
                String mountPoint = parts.get(5).replaceAll("[$.]", "_");
                b.putIfAbsent(mountPoint, info.build());
            }
        }
        Map<String, Object> diskUsage = ImmutableMap.copyOf(b);
        if (!diskUsage.isEmpty()) {
            statusBuilder.param("diskUsage", diskUsage);
            logger.trace("Disk usage usage found {}", diskUsage);
        } else {
            logger.trace("Disk usage info not found: {}", df);
        }
    }

    /**
     * Reads only the first space-separated token and expects four slash-separated counts. For
     * example "1024/512/1536/250000 mbuf clusters in use ..." gives current 1024, cache 512, total
     * 1536 and max 250000, all as text. Output that starts with a space yields an empty first
     * token and no param.
     */
    protected void addMbufUsage(Status.StatusBuilder statusBuilder, String mbuf) {
        String[] parts = mbuf.split(" ")[0].split("/");
        if (parts.length == 4) {
            ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
            b.put("current", parts[0]);
            b.put("cache", parts[1]);
            b.put("total", parts[2]);
            b.put("max", parts[3]);
            Map<String, Object> mbufUsage = b.build();

            statusBuilder.param("mbufUsage", mbufUsage);
            logger.trace("Mbuf usagee found {}", mbufUsage);
        } else {
            logger.trace("Mbuf usage info not found: {}", mbuf);
        }
    }

    /**
     * Turns each "%mem command..." line into a two-element list [command, percentage]. The
     * command's tokens are rejoined with single spaces, so runs of whitespace inside it collapse.
     * Order follows the sorted ps output: highest memory first, at most ten rows.
     */
    protected void addMemDetails(Status.StatusBuilder statusBuilder, String memdetailsinfo) {
        ArrayList<ArrayList<String>> processes = new ArrayList<ArrayList<String>>();
        Pattern reg = Pattern.compile("[^\\s]+");
        for (String l : memdetailsinfo.split("\n")) {
            ArrayList<String> parts = new ArrayList<>();
            ArrayList<String> details = new ArrayList<>();
            Matcher m = reg.matcher(l);
            while (m.find())
                parts.add(m.group());
            // Lines with a single token, such as a percentage with no command, are skipped.
            if (parts.size() >= 2) {
                String percentage = parts.get(0);
                String procname = String.join(" ", parts.subList(1, parts.size()));
                details.add(procname);
                details.add(percentage);
                processes.add(details);
            }
        }
        if (!processes.isEmpty()) {
            statusBuilder.param("memDetails", processes);
            logger.trace("Processes mem usage info found: {}", processes);
        } else {
            logger.trace("Processes mem usage not found: {}", memdetailsinfo);
        }
    }

    protected void addStateTableSize(Status.StatusBuilder statusBuilder, String stinfo) {
        String[] lines = stinfo.split("\n");
        if (lines.length >= 2) {
            String[] entriesTokens = lines[0].trim().split(" ");
            long current = Long.parseLong(entriesTokens[entriesTokens.length - 1]);
            String[] physmemTokens = lines[1].trim().split(" ");
            // Converts bytes to MiB with integer division; e.g. 4294967296 bytes gives 4096.
            long physmem = ((Long.parseLong(physmemTokens[physmemTokens.length - 1])) / (1024 * 1024));
            // The default maximum is 1000 states per whole 10 MiB: 4096 MiB gives 409 * 1000 =
            // 409000.
            long max = (physmem / 10) * 1000;
            // A third line holds the configured maximumstates element. An empty or self-closing
            // tag leaves the default, and any other content replaces it; output with more than
            // three lines also keeps the default.
            if (lines.length == 3) {
                String maxStatesText = lines[2].trim().replace("<maximumstates>", "").replace("</maximumstates>", "").replace("<maximumstates/>", "");
                if (!maxStatesText.isEmpty()) {
                    max = Long.parseLong(maxStatesText);
                }
            }
            ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
            b.put("current", current);
            b.put("max", max);
            Map<String, Object> stateTableSize = b.build();

            statusBuilder.param("stateTableSize", stateTableSize);
            logger.trace("State table size info found {}", stateTableSize);
        } else {
            logger.trace("State table size info not found: {}", stinfo);
        }
    }

    /**
     * Walks ifconfig output as header lines, each setting the current interface to the text before
     * its first colon, followed by that interface's tab-indented detail lines. Interfaces whose
     * names start with "lo" clear the current key, so their details are dropped. Only the "inet "
     * address and the media line are kept; inet6 lines do not match "inet ", and when an interface
     * has several inet lines, the last one wins. Result key order follows HashMap iteration and is
     * unspecified.
     */
    protected void addInterfacesInfo(Status.StatusBuilder statusBuilder, String ifconf) {
        Map<String, HashMap<String, String>> ifacesdata = new HashMap<>();
        String curKey = "";
        for (String l : ifconf.split("\n")) {
            if (l.startsWith("\t")) {
                // Detail lines before any header, or after a loopback header, are ignored.
                if (!"".equals(curKey)) {
                    HashMap<String, String> sl = ifacesdata.get(curKey);
                    if (l.trim().startsWith("inet ")) {
                        String[] ll = l.trim().split(" ");
                        if (ll.length >= 2) {
                            sl.put("ipaddr", ll[1]);
                        }
                    } else if (l.trim().startsWith("media")) {
                        // Keeps the media description with its "media: " prefix removed.
                        sl.put("media", l.trim().replace("media: ", ""));
                    }
                    ifacesdata.put(curKey, sl);
                }
            } else {
                String[] ll = l.split(":");
                if (ll[0].startsWith("lo")) {
                    curKey = "";
                } else {
                    curKey = ll[0];
                    // Each header starts an empty map, so an interface with no inet or media line
                    // still appears, with no fields; a repeated name resets its map.
                    ifacesdata.put(curKey, new HashMap<>());
                }
            }
        }

        if (!ifacesdata.isEmpty()) {
            ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
            for (String iface : ifacesdata.keySet()) {
                b.put(iface, ifacesdata.get(iface));
            }
            Map<String, Object> interfacesInfo = b.build();
            statusBuilder.param("interfacesInfo", interfacesInfo);
            logger.trace("Interfaces info found: {}", interfacesInfo);
        } else {
            logger.trace("Interfaces info not found: {}", ifconf);
        }
    }

    protected void addGatewaysInfo(Status.StatusBuilder statusBuilder, String gwinfo) {
        Map<String, String> gwdata = new HashMap<>();
        Pattern reg = Pattern.compile("[^\\s]+");
        for (String l : gwinfo.split("\n")) {
            ArrayList<String> parts = new ArrayList<>();
            Matcher m = reg.matcher(l);
            while (m.find())
                parts.add(m.group());
            if (parts.size() == 4) {
                gwdata.put(parts.get(3), parts.get(1));
            }
        }

        if (!gwdata.isEmpty()) {
            ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
            for (String gw : gwdata.keySet()) {
                b.put(gw, gwdata.get(gw));
            }
            Map<String, Object> gatewaysInfo = b.build();
            statusBuilder.param("gatewaysInfo", gatewaysInfo);
            logger.trace("Gateways info found: {}", gatewaysInfo);
        } else {
            logger.trace("Gateways info not found: {}", gwinfo);
        }
    }

    /**
     * Each "name: value" line with exactly one colon becomes one sensor; the "-" line and empty
     * output give no entries. Names lose "dev." and ".temperature" wherever they occur, and dots
     * become dashes; e.g. "dev.cpu.1.temperature: 45.0C" gives cpu-1 -> 45.0C.
     */
    protected void addThermalSensors(Status.StatusBuilder statusBuilder, String therminfo) {
        Map<String, String> thermalSensors = new HashMap<>();

        for (String line : therminfo.split("\n")) {
            String[] parts = line.split(":");

            if (parts.length == 2) {
                String sensorName = parts[0]
                        .replace("dev.", "")
                        .replace(".temperature", "")
                        .replace(".", "-")
                        .trim();
                String value = parts[1].trim();

                // The same name with a different value throws IllegalStateException, which drops
                // the whole thermalSensors param because it is set only after the loop; repeated
                // identical values are accepted.
                ensureNoMultivaluesPresent(thermalSensors, sensorName, value);
                thermalSensors.put(sensorName, value);
            }
        }

        if (!thermalSensors.isEmpty()) {
            statusBuilder.param("thermalSensors", thermalSensors);
            logger.trace("Thermal sensors found {}", thermalSensors);
        } else {
            logger.trace("Thermal sensors not found: {}", therminfo);
        }
    }

    /**
     * find prints each socket path followed by that socket's status output, so splitting on the
     * directory prefix gives one chunk per socket, starting with the socket file name; a chunk of
     * one line, like the leading empty one, is skipped. The name before the first dot sets the
     * key: "server1.sock" gives type server, id 1 and key server1, and any name not starting with
     * "client" counts as a server.
     */
    protected void addVPNInfo(Status.StatusBuilder statusBuilder, String vpninfo) {
        ImmutableMap.Builder<String, Object> vpns = ImmutableMap.builder();
        for (String vpnpart : vpninfo.trim().split("/var/etc/openvpn/")) {
            String[] lines = vpnpart.trim().split("\n");
            if (lines.length >= 2) {
                String[] socknameparts = lines[0].trim().split("\\.");
                String sockname = socknameparts[0];
                String vpntype = "client".equals(sockname.substring(0, 6)) ? "client" : "server";
                String vpnid = sockname.substring(vpntype.length());

                ImmutableMap.Builder<String, Object> vpndata = ImmutableMap.builder();
                vpndata.put("socket", lines[0]);
                ImmutableMap.Builder<String, Object> clientList = ImmutableMap.builder();
                ImmutableMap.Builder<String, Object> routesList = ImmutableMap.builder();
                // Fields are runs of non-tab characters, so empty columns are not counted and
                // reduce the field count.
                Pattern reg = Pattern.compile("[^\\t]+");
                int ln = 0;
                for (String line : lines) {
                    ln++;
                    // Client rows are recognised by having 11 or 12 fields; the 12-field form has
                    // an extra IPv6 column, so every later field moves one place right. Rows with
                    // any other count are dropped.
                    if (line.length() >= 11 && "CLIENT_LIST".equals(line.substring(0, 11))) {
                        Matcher m = reg.matcher(line);
                        ArrayList<String> parts = new ArrayList<>();
                        while (m.find())
                            parts.add(m.group());
                        if (parts.size() == 11) {
                            ImmutableMap.Builder<String, Object> clientInfo = ImmutableMap.builder();
                            clientInfo.put("commonName", parts.get(1));
                            clientInfo.put("realAddress", parts.get(2));
                            clientInfo.put("virtualAddress", parts.get(3));
                            clientInfo.put("bytesReceived", parts.get(4));
                            clientInfo.put("bytesSent", parts.get(5));
                            clientInfo.put("connectedSince", parts.get(7));
                            // Keyed by the row's line number within the chunk, which keeps the
                            // keys unique per socket.
                            clientList.put(Integer.toString(ln), clientInfo.build());
                        }
                        if (parts.size() == 12) {
                            ImmutableMap.Builder<String, Object> clientInfo = ImmutableMap.builder();
                            clientInfo.put("commonName", parts.get(1));
                            clientInfo.put("realAddress", parts.get(2));
                            clientInfo.put("virtualAddress", parts.get(3));
                            clientInfo.put("virtualIPv6", parts.get(4));
                            clientInfo.put("bytesReceived", parts.get(5));
                            clientInfo.put("bytesSent", parts.get(6));
                            clientInfo.put("connectedSince", parts.get(8));
                            clientList.put(Integer.toString(ln), clientInfo.build());
                        }
                    }
                    // Routing rows need at least six fields; field 4 is not copied.
                    if (line.length() >= 13 && "ROUTING_TABLE".equals(line.substring(0, 13))) {
                        Matcher m = reg.matcher(line);
                        ArrayList<String> parts = new ArrayList<>();
                        while (m.find())
                            parts.add(m.group());
                        if (parts.size() >= 6) {
                            ImmutableMap.Builder<String, Object> routeInfo = ImmutableMap.builder();
                            routeInfo.put("virtualAddress", parts.get(1));
                            routeInfo.put("commonName", parts.get(2));
                            routeInfo.put("realAddress", parts.get(3));
                            routeInfo.put("lastRef", parts.get(5));
                            routesList.put(Integer.toString(ln), routeInfo.build());
                        }
                    }
                }
                // Both lists are added even when empty, so every parsed socket has clientList and
                // routesList keys.
                vpndata.put("clientList", clientList.build());
                vpndata.put("routesList", routesList.build());
                vpns.put(vpntype + vpnid, vpndata.build());
            }
        }
        Map<String, Object> vpnsResult = vpns.build();
        if (!vpnsResult.isEmpty()) {
            statusBuilder.param("vpnInfo", vpnsResult);
            logger.trace("VPNs info found: {}", vpnsResult);
        } else {
            logger.trace("VPNs info not found: {}", vpninfo);
        }
    }

    /**
     * Expects each socket chunk to contain the socket name, a line starting with ">", the state
     * line and a line starting with "END"; chunks in any other shape are skipped. The socket name
     * gives type and id as in addVPNInfo, and field 0 of the state line is not copied.
     */
    protected void addVPNInfoStatus(Status.StatusBuilder statusBuilder, String vpninfo) {
        ArrayList<Map<String, String>> vpns = new ArrayList<>();
        for (String vpnpart : vpninfo.split("/var/etc/openvpn/")) {
            String[] lines = vpnpart.trim().split("\n");
            if (lines.length >= 4 && !lines[0].isEmpty() && ">".equals(lines[1].substring(0, 1)) && !lines[2].isEmpty() && "END".equals(lines[3].substring(0, 3))) {
                String[] socknameparts = lines[0].trim().split("\\.");
                String sockname = socknameparts[0];
                String vpntype = "client".equals(sockname.substring(0, 6)) ? "client" : "server";
                String vpnid = sockname.substring(vpntype.length());

                // The state line is comma-separated; fields 1, 2, 3 and 4 are copied only when
                // present, so shorter lines give maps with fewer keys.
                String[] paramsparts = lines[2].trim().split("\\,");
                Map<String, String> vpndata = new HashMap<>();
                vpndata.put("vpntype", vpntype);
                vpndata.put("vpnid", vpnid);
                if (paramsparts.length >= 2) {
                    vpndata.put("state", paramsparts[1]);
                }
                if (paramsparts.length >= 3) {
                    vpndata.put("statedesc", paramsparts[2]);
                }
                if (paramsparts.length >= 4) {
                    vpndata.put("localaddr", paramsparts[3]);
                }
                if (paramsparts.length >= 5) {
                    vpndata.put("remoteaddr", paramsparts[4]);
                }
                vpns.add(vpndata);
            }
        }

        if (!vpns.isEmpty()) {
            statusBuilder.param("vpnInfoStatus", vpns);
            logger.trace("VPNs status info found: {}", vpns);
        } else {
            logger.trace("VPNs status info not found: {}", vpninfo);
        }
    }

    /**
     * Implemented by subclasses; none of the base commands here is paired with it.
     */
    abstract protected void addIPsecInfo(Status.StatusBuilder statusBuilder, String ipsecInfo);

    /**
     * Records are separated by "%" and fields by ";"; only records with exactly five fields and a
     * non-empty name are kept. String.split drops trailing empty strings, so a record whose last
     * field is empty has fewer parts and is skipped.
     */
    protected void addServicesInfo(Status.StatusBuilder statusBuilder, String sinfo) {
        ArrayList<Map<String, String>> servicesInfo = new ArrayList<>();
        for (String line : sinfo.split("%")) {
            String[] parts = line.split(";");
            if (parts.length == 5 && !parts[0].isEmpty()) {
                ImmutableMap.Builder<String, String> info = ImmutableMap.builder();
                info.put("name", parts[0]);
                info.put("description", parts[1]);
                info.put("id", parts[2]);
                info.put("status", parts[3]);
                info.put("stoppable", parts[4]);
                servicesInfo.add(info.build());
            }
        }

        if (!servicesInfo.isEmpty()) {
            statusBuilder.param("servicesInfo", servicesInfo);
            logger.trace("Services info found {}", servicesInfo);
        } else {
            logger.trace("Services info not found: {}", sinfo);
        }
    }


    /**
     * Copies each named group into an ordered map. Every name must exist in the pattern, and each
     * group must have matched, because ImmutableMap rejects null values; repeated names fail at
     * build.
     */
    protected static Map<String, Object> group(Matcher matcher, String... groupNames) {
        ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
        for (String g : groupNames) {
            b.put(g, matcher.group(g));
        }
        return b.build();
    }

    /**
     * Group 1 is a comma-separated list of "value label" pairs, each becoming lowercased label ->
     * value; e.g. "12.5% user, 0.0% Nice" gives user -> 12.5% and nice -> 0.0%. Pairs that do not
     * split into exactly two space-separated tokens are dropped.
     */
    protected static Map<String, Object> buildParamsFromTopLine(Matcher matcher) {
        ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
        for (String s : matcher.group(1).split(",")) {
            String[] parts = s.trim().split(" ");
            if (parts.length == 2) {
                b.put(parts[1].trim().toLowerCase(), parts[0].trim());
            }
        }
        return b.build();
    }

    /**
     * Rejects a sensor that reports two different values in one output. It is called before the
     * put, so the earlier value is still there for the message; a first value, or the same value
     * again, passes.
     */
    protected void ensureNoMultivaluesPresent(Map<String, String> thermalSensors, String sensorName, String value) {
        String currentValue = thermalSensors.get(sensorName);

        if (currentValue != null && !currentValue.equals(value)) {
            throw new IllegalStateException(
                    String.format(
                            "Received more than one value for a sensor! Sensor name [%s], values: [%s, %s].",
                            sensorName, currentValue, value));
        }
    }
}
