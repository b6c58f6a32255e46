/*
 * Parses the text output of a top command into string maps. The regex constants find the CPU,
 * memory and swap lines. Each get method runs one pattern over the whole output and turns the
 * first matching line into a map. CPU values are keyed by fixed group names, while the memory and
 * swap lines go through buildParamsFromTopLine, which keys each value by its lowercased label. The
 * methods are static and share no state.
 */
package com.selleza.services.strategies;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopHelper {
    /**
     * Each percentage may have at most one decimal digit, so a line with "12.34% user" does not
     * match and getCpuUsageMap returns an empty map.
     */
    public static final Pattern CPU_USAGE =
            Pattern.compile("^CPU:\\s+(?<user>\\d+(\\.\\d)?)% user,\\s+(?<nice>\\d+(\\.\\d)?)% nice,\\s+(?<system>\\d+(\\.\\d)?)% system,\\s+(?<interrupt>\\d+(\\.\\d)?)% interrupt,\\s+(?<idle>\\d+(\\.\\d)?)% idle",
                    Pattern.MULTILINE);

    public static final Pattern MEMORY_USAGE =
            Pattern.compile("^Mem:\\s+(.*)$", Pattern.MULTILINE);

    public static final Pattern SWAP_USAGE = 
    		Pattern.compile("^Swap:\\s+(.*)$", Pattern.MULTILINE);
    
    public static final Pattern LOAD = 
    		Pattern.compile("load averages:\\s+([^a-zA-Z]+)", Pattern.MULTILINE);
    
    /**
     * The %SUDO% token is left as is in this class and is not replaced here.
     */
    public static final String TOP_COMMAND = "(%SUDO%top -u -d2 -b -s1)";

    public static final Pattern SWAP_INFO = Pattern.compile("(?<capacity>([0-9]*[.])?[0-9]+)%$", Pattern.MULTILINE);
    
    public static Map<String, String> group(Matcher matcher, String ... groupNames) {
        ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
        for (String g : groupNames) {
            b.put(g, matcher.group(g));
        }
        return b.build();
    }

    /**
     * Splits the captured rest of the line on commas, and each piece must split on single spaces
     * into exactly two words or it is skipped. For example, "37M Active, 12M Inact" gives
     * {active=37M, inact=12M}. A repeated label makes build() throw IllegalArgumentException.
     */
    public static Map<String, String> buildParamsFromTopLine(Matcher matcher) {
        ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
        for (String s : matcher.group(1).split(",")) {
            String[] parts = s.trim().split(" ");
            if (parts.length == 2) {
                b.put(parts[1].trim().toLowerCase(), parts[0].trim());
            }
        }
        return b.build();
    }

    /**
     * On a match the result is immutable, but otherwise it is a mutable empty HashMap, so callers
     * cannot rely on either.
     */
    public static Map<String, String> getCpuUsageMap(String top) {
        Matcher cpuMatcher = CPU_USAGE.matcher(top);
        Map<String, String> cpuUsage = new HashMap<>();
        if (cpuMatcher.find()) {
            cpuUsage = group(cpuMatcher, "user", "nice", "system", "interrupt", "idle");
        }
        return cpuUsage;
    }

    public static Map<String, String> getMemInfoMap(String top) {
        Matcher memMatcher = MEMORY_USAGE.matcher(top);
        Map<String, String> memInfo = new HashMap<>();
        if (memMatcher.find()) {
            memInfo = buildParamsFromTopLine(memMatcher);
        }
        return memInfo;
    }

    /**
     * When no Swap line is found this returns null rather than an empty map.
     */
    public static Map<String, String> getSwapInfoMap(String top) {
        Matcher swapMatcher = SWAP_USAGE.matcher(top);
        Map<String, String> swapInfo = null;
        if (swapMatcher.find()) {
        	swapInfo = buildParamsFromTopLine(swapMatcher);
        }
        return swapInfo;
    }
}
