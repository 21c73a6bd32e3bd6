/*
 * Wraps one shared Jackson ObjectMapper, with its writer and reader, for turning objects into JSON
 * text, parsing text into a tree or a given class, and reading single fields from a tree.
 */
package com.baidu.aip.talker.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;

/**
 * Json处理工具.
 * 
 */
public class JsonUtil {
    private static ObjectMapper MAPPER = new ObjectMapper();
    private static ObjectWriter WRITER = MAPPER.writer();
    private static ObjectReader READER = MAPPER.reader();

    public static String toJson(Object obj) throws JsonProcessingException {
        return WRITER.writeValueAsString(obj);
    }

    public static JsonNode readTree(String jsonText) throws IOException {
        return READER.readTree(jsonText);
    }

    /**
     * A missing key gives null, while a key holding JSON null gives the text "null" from asText.
     */
    public static String getText(JsonNode node, String key) {
        JsonNode jsonNode = node.get(key);
        if (jsonNode == null) {
            return null;
        }
        return jsonNode.asText();
    }

    public static <T> T fromJson(String jsonText, Class<T> type) throws IOException {
        return MAPPER.readValue(jsonText, type);
    }

    /**
     * A missing key gives -1, which looks the same as a stored -1; non-numeric text yields
     * Jackson's default of 0.
     */
    public static int getInt(JsonNode node, String key) {
        JsonNode jsonNode = node.get(key);
        if (jsonNode == null) {
            return -1;
        }
        return jsonNode.asInt();
    }
}
