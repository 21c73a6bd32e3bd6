/*
 * Keeps process-wide counters for three audio events. init must run before any other call, because
 * it builds the map the other methods read. increment counts only when app.stat.enable is true,
 * but the read methods always return the current counts. LongAdder lets concurrent increments
 * proceed without locking.
 */
package com.baidu.aip.talker.statistic;

import com.baidu.aip.talker.configuration.Conf;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.LongAdder;

public class Stat implements IStatConstant {

    private static HashMap<String, LongAdder> counters;
    private static String[] statNames;
    private static boolean enabled;

    public static void init() {
        statNames = new String[] {
                "send-audio-data-times",
                "upload-audio-data-times",
                "download-audio-data-times",
        };
        counters = new HashMap<>(statNames.length);

        for (String name : statNames) {
            counters.put(name, new LongAdder());
        }
        enabled = Conf.getBoolean("app.stat.enable", false);
    }

    public static void increment(String name) {
        if (enabled) {
            // A name outside the three fixed ones makes get return null, which throws
            // NullPointerException.
            counters.get(name).increment();
        }
    }

    public static long getCount(String name) {
        return counters.get(name).longValue();
    }

    public static Map<String, Long> getAllStats() {
        // TreeMap returns the counts sorted by name.
        Map<String, Long> map = new TreeMap<>();
        for (String name : statNames) {
            map.put(name, getCount(name));
        }
        return map;
    }
}
