/*
 * Loads SDK settings into the props shared with ConfBase, either from a file or from a caller's
 * Properties, then derives static values from them. Each load call replaces props and reruns
 * initValues, so the getters return the results of the last load. Before any load, pid is -1, both
 * flags are false and sdkId is null.
 */
package com.baidu.aip.talker.configuration;

import com.baidu.aip.talker.facade.IController;
import com.baidu.aip.talker.facade.exception.InitException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.UUID;

public class Conf extends ConfBase {

    private static int     pid           = -1;

    private static boolean debugEnabled;
    private static boolean profileEnabled;
    private static String  sdkId;

    private Conf() {}

    public static void loadFromFile(String fileName) throws InitException {
        // The name is resolved against the JVM working directory (user.dir), not the classpath.
        String path = System.getProperty("user.dir") + File.separator + fileName;
        FileInputStream input = null;
        try {
            input = new FileInputStream(path);
            props = new Properties();
            props.load(input);
        } catch (FileNotFoundException e) {
            throw new InitException("Conf file not existed:" + path, e);
        } catch (IOException e) {
            throw new InitException("Conf file load failed:" + path, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A close failure also aborts loading, so initValues is skipped even though
                    // the properties were read.
                    throw new InitException("Conf file close failed:" + path, e);
                }
            }
        }
        // Runs only after props is set, because every getter below reads props.
        initValues();
    }

    public static void loadFromProperties(Properties properties) throws InitException {
        // The given Properties become the defaults of a new object, so lookups fall back to them
        // and later changes to them still show through.
        props = new Properties(properties);
        initValues();
    }

    public static int getPid() {
        return pid;
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    public static boolean isProfile() {
        return profileEnabled;
    }

    public static String getSdkId() {
        return sdkId;
    }

    private static void initValues() {
        debugEnabled = getBoolean("app.debug.enable", false);
        profileEnabled = getBoolean("app.profile.enable", false);

        // 拿到pid
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // RuntimeMXBean names usually look like pid@host, so the part before '@' is taken as the
        // pid; any other format makes valueOf throw NumberFormatException.
        pid = Integer.valueOf(name.split("@")[0]);

        // Joins the machine name, SDK version, pid and the first 8 characters of a random UUID;
        // those 8 characters never contain a dash, so the replace leaves them unchanged. A missing
        // app.machineName throws ConfigurationException here.
        sdkId = getString("app.machineName") + "-java" + IController.VERSION + "-" + pid + "-"
                + (UUID.randomUUID().toString().substring(0, 8).replace("-", ""));
    }
}
