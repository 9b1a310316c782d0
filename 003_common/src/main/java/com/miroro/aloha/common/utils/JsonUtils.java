/*
 * JSON helpers built around one shared Jackson ObjectMapper, configured to write dates as text and
 * to handle Java 8 time types. Parsing and writing failures are logged and turned into null
 * results instead of exceptions. A dot-separated path lookup reads nested values as text, after
 * fastjson checks that the input is a JSON object or array. Fixed-key helpers read string fields
 * from rule JSON.
 */
package com.miroro.aloha.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {
    private static final Logger LOG = LoggerFactory.getLogger(JsonUtils.class);


    /**
     * JsonUtils. private constructor.
     */
    private JsonUtils() {
    }

    public static final ObjectMapper objectMapper = new ObjectMapper();
    private static final String PROVIDER_SERVICEID = "providerServiceId";
    private static final String VERSION = "version";
    private static final String WEIGHT = "weight";

    static {
        // 日期不以时间戳形式输出
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Java8 Time模块
        objectMapper.registerModule(new JavaTimeModule());
    }

    /**
     * 获取Json的字段
     *
     * @param rule Json串
     * @param key  主键
     * @return 对应Value
     */
    public static String getCanaryValue(String rule, String key) {
        try {
            // get(key) yields null for a missing key or for a non-object root such as an array,
            // and the method then returns null.
            JsonNode ruleNode = objectMapper.readTree(rule).get(key);
            if(ruleNode==null){
                return null;
            }
            // textValue() is null for non-string nodes, so {"weight":10} gives null while
            // {"weight":"10"} gives "10".
            return ruleNode.textValue();
        } catch (Exception e) {
            LOG.error("Parse str :{} key:{} is error,", rule, key, e);
            return null;
        }

    }


    public static <T> T readValue(String content, Class<T> valueType) {
        try {
            // Any parse or mapping failure is logged and returns null, so callers must check for
            // null.
            return objectMapper.readValue(content, valueType);
        } catch (Exception e) {
            LOG.error("Parse str :{} rule {} is error,", content, e);
            return null;
        }

    }

    public static <T> String asToString(T valueType) {
        try {
            return objectMapper.writeValueAsString(valueType);
        } catch (JsonProcessingException e) {
            LOG.error("Object as to String {} is error,", valueType, e);
            return null;
        }

    }

    public static String getProviderServiceId(String rule) {
        return getCanaryValue(rule, PROVIDER_SERVICEID);
    }

    public static String getVersion(String rule) {
        return getCanaryValue(rule, VERSION);
    }

    public static String getWeight(String rule) {
        return getCanaryValue(rule, WEIGHT);
    }


    /**
     * 根据xpath获取json结构数据
     * 字符串输出
     *
     * @param json
     * @return
     */
    public static String xpath(String json, String xpath) {
        // An empty json or path, invalid JSON, or a top-level scalar such as 5 all return null
        // before Jackson parses anything.
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        if (StringUtils.isEmpty(xpath)) {
            return null;
        }
        if (!JSONObject.isValid(json)) {
            return null;
        }
        if (!(JSONObject.isValidArray(json) || JSONObject.isValidObject(json))) {
            return null;
        }
        try {
            // Segments are object field names, and a segment the current node lacks is skipped
            // rather than failing. For {"a":{"c":1}}, the path a.b.c walks into a, skips b, reads
            // c and returns "1".
            String[] xpathArr = xpath.split("\\.");
            JsonNode node = null;
            for (String path : xpathArr) {
                if (node != null) {
                    // Array elements cannot be reached, because has() with a field name is false
                    // on an array node.
                    if (node.has(path)) {
                        node = node.get(path);
                    }
                } else {
                    try {
                        // Parsing happens on the first segment. If it fails, node stays null and
                        // each later segment parses again.
                        node = objectMapper.readTree(json);
                        if (node != null && node.has(path)) {
                            node = node.get(path);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // A JSON null at the path returns null. An object or array at the path returns an
            // empty string, which is what asText() gives for container nodes.
            if (node == null || node.isNull()) {
                return null;
            } else {
                return node.asText();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析Header为map
     * @param clientInfoStr
     * @return
     */
    public static Map<String,Object> parseHeader(String clientInfoStr){
        // Empty input gives a fresh empty map, while invalid JSON or a non-object value gives null
        // from readValue.
        if(StringUtils.isNotEmpty(clientInfoStr)){
            return JsonUtils.readValue(clientInfoStr,Map.class);
        }else{
            return new HashMap<>(2);
        }
    }

    /**
     * 对象转成json字符串
     * @param result
     * @return
     */
    public static String object2Str(Object result) {
        // Serializes the same way as asToString and returns null on failure.
        try {
            return  objectMapper.writeValueAsString(result);
        } catch (JsonProcessingException ex) {
            LOG.error("object2Str  result:{} error,", result, ex);
            return null;
        }
    }
}
