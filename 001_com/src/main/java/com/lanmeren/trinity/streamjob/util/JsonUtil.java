/*
 * Wraps one shared Jackson ObjectMapper that turns maps, objects and lists into JSON text and
 * reads them back. Unknown properties in the input are ignored instead of raising an error. This
 * also lets toObject copy between types whose fields differ.
 */
package com.lanmeren.trinity.streamjob.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JsonUtil {
    /**
     * An ObjectMapper is thread-safe once configured, so one static instance can serve all
     * callers.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Java chooses among the three toJson overloads at compile time, but all three make the same
     * writeValueAsString call.
     */
    public static String toJson(Map<String, Object> map) throws JsonProcessingException {
        return objectMapper.writeValueAsString(map);
    }

    public static <T> String toJson(T obj) throws JsonProcessingException {
        return objectMapper.writeValueAsString(obj);
    }

    public static <T> String toJson(List<T> objs) throws JsonProcessingException {
        return objectMapper.writeValueAsString(objs);
    }

    public static Map<String, Object> toMap(String json) throws IOException {
        // The anonymous TypeReference keeps the generic type at run time, so Jackson builds a
        // Map<String, Object> in which nested objects become maps and arrays become lists.
        return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
    }

    public static <T> List<T> toObjList(String json) throws IOException {
        return objectMapper.readValue(json, new TypeReference<List<T>>() {});
    }

    /**
     * Converts an object to the given type by serializing it to JSON and reading it back.
     *
     * @param from   source object
     * @param type   target object's class
     */
    public static <T> T toObject(Object from, Class<T> type) throws IOException {
        // Round-trips through bytes, so only properties that Jackson can serialize reach the new
        // object.
        return objectMapper.readValue(objectMapper.writeValueAsBytes(from), type);
    }
}
