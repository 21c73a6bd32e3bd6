/*
 * Unchecked exception for missing or malformed configuration values.
 */
package com.baidu.aip.talker.configuration;

public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message) {
        super(message);
    }

}
