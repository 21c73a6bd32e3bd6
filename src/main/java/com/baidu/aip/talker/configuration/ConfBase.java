/*
 * Provides static typed lookups over the props that a subclass load has filled. props must be set
 * before any getter is called, or the lookup throws NullPointerException.
 */
package com.baidu.aip.talker.configuration;

import java.util.Properties;

public class ConfBase {

    // Configuration parameter file initialized by subclass
    static Properties props;

    protected ConfBase() {}

    /**
     * Required lookup: a missing key throws ConfigurationException instead of returning null.
     */
    public static String getString(String key) {
        String v = props.getProperty(key);
        if (v == null) {
            throw new ConfigurationException("the specified key is not set in conf file:" + key);
        }
        return v;
    }

    private static String getValue(String key, String def) {
        return props.getProperty(key, def);
    }

    public static int getRequiredInt(String key) {
        String v = getString(key);

        // A value that is not numeric throws NumberFormatException.
        return Integer.parseInt(v);
    }

    public static int getInt(String key, int def) {
        String v = getValue(key, null);
        if (v == null) {
            return def;
        }

        return Integer.parseInt(v);
    }

    /**
     * An absent key returns def. Otherwise only 1, 0 and true or false in any case are accepted:
     * "TRUE" gives true, while "yes" throws ConfigurationException.
     */
    public static boolean getBoolean(String key, boolean def) {
        String v = getValue(key, null);
        if (v == null) {
            return def;
        }

        if ("1".equals(v)) {
            return true;
        }
        if ("0".equals(v)) {
            return false;
        }
        if ("true".compareToIgnoreCase(v) == 0) {
            return true;
        }
        if ("false".compareToIgnoreCase(v) == 0) {
            return false;
        }

        throw new ConfigurationException("the specified key is boolean value:" + key);
    }
}
