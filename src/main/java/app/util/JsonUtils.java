/*
 * Jackson-based JSON helpers built around one shared static ObjectMapper. The alias methods all
 * delegate to the two fromJson overloads, and toJson serializes. Parse errors propagate as
 * IOException, while serialization errors are logged and give null.
 */
package app.util;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/*
* 分析json
* */
public class JsonUtils {

    /**
     * Shared by every caller in the process, so a configuration change affects every later read
     * and write.
     */
    public static final ObjectMapper mapper = new ObjectMapper();

    /*
    * 把JSON文本parse为指定类型的JSON对象
    *
    * */
    public static <T> T fromJson(String json, TypeReference<T> valueTypeRef) throws IOException {
        // Turned off before each read, so JSON fields with no matching property are skipped
        // instead of failing; for example, {"version":2,"extra":1} still reads into a type that
        // has only version.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(json, valueTypeRef);
    }

    public static <T> T fromJson(String json, Class<T> valueType) throws IOException {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(json, valueType);
    }

    // The names below are the spellings other callers use for fromJson.
    public static <T> T readValue(String json, TypeReference<T> valueTypeRef) throws IOException {
        return fromJson(json, valueTypeRef);
    }

    public static <T> T parse(String json, TypeReference<T> valueTypeRef) throws IOException {
        return fromJson(json, valueTypeRef);
    }

    public static <T> T parseJson(String json, TypeReference<T> valueTypeRef) throws IOException {
        return fromJson(json, valueTypeRef);
    }

    public static <T> T parseJson(String json, Class<T> valueType) throws IOException {
        return fromJson(json, valueType);
    }

    public static <T> T parseJsonType(String json, TypeReference<T> valueTypeRef) throws IOException {
        return fromJson(json, valueTypeRef);
    }

    // json序列化
    public static String toJson(Object obj) {
        try {
            // Returns null instead of throwing, so callers such as PostMan2.postJson must check
            // for null.
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            Log.e(" json序列化错误", e.toString());
            return null;
        }
    }
}
