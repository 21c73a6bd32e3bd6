/*
 * Checks how Conf reads values from Properties. Booleans accept 1, 0, TRUE and false. Any other
 * text throws ConfigurationException with a message ending in ':' and the key. An absent key gives
 * the default. A missing required int throws a message naming the key, while an optional int falls
 * back to its default.
 */
package com.baidu.aip.talker.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class ConfTest {

    private static void load(String... keyValues) throws Exception {
        Properties props = new Properties();
        props.setProperty("app.machineName", "m1");
        // keyValues are key, value pairs; ("a", "1") sets a to 1.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        Conf.loadFromProperties(props);
    }

    @Test
    public void booleanTakesOneZeroTrueFalseAndRejectsOtherValues() throws Exception {
        load("a", "1", "b", "0", "c", "TRUE", "d", "false", "e", "yes");
        assertTrue(Conf.getBoolean("a", false));
        assertFalse(Conf.getBoolean("b", true));
        assertTrue(Conf.getBoolean("c", false));
        assertFalse(Conf.getBoolean("d", true));
        assertTrue(Conf.getBoolean("absent", true));
        try {
            Conf.getBoolean("e", true);
            fail("yes is not a boolean value");
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage().endsWith(":e"));
        }
    }

    @Test
    public void missingRequiredKeyIsAConfigurationError() throws Exception {
        load("upload.threadNum", "3");
        assertEquals(3, Conf.getRequiredInt("upload.threadNum"));
        // download.threadNum was not loaded, so the default 7 comes back.
        assertEquals(7, Conf.getInt("download.threadNum", 7));
        try {
            Conf.getRequiredInt("send.blockingQueue.size");
            fail("a missing required key must throw");
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage().contains("send.blockingQueue.size"));
        }
    }
}
