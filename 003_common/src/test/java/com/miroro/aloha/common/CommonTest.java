/*
 * Unit tests for the common module: response and request bodies, the error enum and its exception,
 * the JSON helpers, thread-local request logging and the framework version check. logLines writes
 * into ThreadLocalContextHolder, and those entries stay on the thread after the test, so it clears
 * logFlag itself before its later assertions.
 */
package com.miroro.aloha.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miroro.aloha.common.config.FrameworkCheckConfig;
import com.miroro.aloha.common.constant.GlobalErrorInfoEnum;
import com.miroro.aloha.common.exception.GlobalErrorInfoException;
import com.miroro.aloha.common.exception.LogUtils;
import com.miroro.aloha.common.http.ReqBody;
import com.miroro.aloha.common.http.RespBody;
import com.miroro.aloha.common.utils.JsonUtils;
import com.miroro.aloha.common.utils.ThreadLocalContextHolder;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonTest {

    @Test
    void bodiesAndErrors() {
        RespBody<String> ok = new RespBody<>("r");
        // A body built from a result carries code "0". One built from an error enum takes that
        // enum's code and message, here -617 for AUTH_USER_UNAUTH.
        assertEquals("0", ok.getCode());
        assertEquals("r", ok.getResult());
        RespBody<Object> failed = new RespBody<>(GlobalErrorInfoEnum.AUTH_USER_UNAUTH);
        assertEquals("-617", failed.getCode());
        assertEquals(GlobalErrorInfoEnum.AUTH_USER_UNAUTH.getMessage(), failed.getMessage());

        ReqBody<Object> req = new ReqBody<>();
        req.setAppName("shop");
        req.setTimestamp("1");
        req.setFormat("json");
        req.setVersion("1.0.0");
        req.setParam(Collections.singletonMap("a", 1));
        // toString joins appName, timestamp, format and version with no separator, then param as
        // compact JSON: shop + 1 + json + 1.0.0 + {"a":1}.
        assertEquals("shop1json1.0.0{\"a\":1}", req.toString());
        req.setFormat("string");
        req.setParam(null);
        // With format "string" and a null param, nothing is appended after the version.
        assertEquals("shop1string1.0.0", req.toString());

        GlobalErrorInfoException e = new GlobalErrorInfoException(GlobalErrorInfoEnum.FAILED);
        // The exception message embeds the enum's code, an empty returnCode and the enum's
        // message.
        assertEquals("error code:-1,returnCode:,msg:" + GlobalErrorInfoEnum.FAILED.getMessage(), e.getMessage());
    }

    @Test
    void jsonHelpers() {
        String json = "{\"a\":{\"b\":{\"c\":7}},\"version\":\"1.2.3\",\"weight\":10}";
        // xpath walks dot-separated keys from the root and returns the leaf as text, so the number
        // 7 comes back as "7".
        assertEquals("7", JsonUtils.xpath(json, "a.b.c"));
        // missing segments are skipped
        assertEquals("7", JsonUtils.xpath(json, "a.x.b.c"));
        // A path that stops on an object gives an empty string. Malformed JSON, a non-object root
        // or an empty path give null instead.
        assertEquals("", JsonUtils.xpath(json, "a.b"));
        assertNull(JsonUtils.xpath("{a:", "a"));
        assertNull(JsonUtils.xpath("1", "a"));
        assertNull(JsonUtils.xpath(json, ""));

        // getVersion reads the top-level version field as text.
        assertEquals("1.2.3", JsonUtils.getVersion(json));
        assertNull(JsonUtils.getWeight(json));
        // getCanaryValue on text that is not JSON gives null rather than throwing.
        assertNull(JsonUtils.getCanaryValue("not json", "a"));

        // parseHeader turns a JSON object into a map. An empty string gives an empty map but
        // unparsable text gives null, so callers must handle both.
        Map<String, Object> header = JsonUtils.parseHeader("{\"av\":\"1.0.0\"}");
        assertEquals("1.0.0", header.get("av"));
        assertTrue(JsonUtils.parseHeader("").isEmpty());
        assertNull(JsonUtils.parseHeader("{bad"));
        // readValue answers null rather than throwing when the JSON has a field RespBody does not
        // declare.
        assertNull(JsonUtils.readValue("{\"nope\":1}", RespBody.class));
        // object2Str writes compact JSON with no spaces.
        assertEquals("{\"a\":1}", JsonUtils.object2Str(Collections.singletonMap("a", 1)));
    }

    @Test
    void logLines() {
        // getLogMessage reads URL, METHOD and begin from the thread-local context. No client IP is
        // put, so it prints as [null].
        ThreadLocalContextHolder.put("URL", "/shop/list");
        ThreadLocalContextHolder.put("METHOD", "POST");
        ThreadLocalContextHolder.put("begin", System.currentTimeMillis());
        String line = LogUtils.getLogMessage(new RespBody<>("secret"));
        assertTrue(line.startsWith("WEBLOG -->, URL:[/shop/list], METHOD:[POST], CLIENT_IP:[null]"), line);
        assertTrue(line.contains("secret") && line.contains(",connectiontime-1"), line);

        // With logFlag "1", the result in the log line is replaced by a marker, while the response
        // object itself keeps its result.
        ThreadLocalContextHolder.put("logFlag", "1");
        RespBody<String> hidden = new RespBody<>("secret");
        line = LogUtils.getLogMessage(hidden);
        assertTrue(line.contains("ignore result body") && !line.contains("secret"), line);
        assertEquals("secret", hidden.getResult());
        // Reset before the next call, since the context keeps the flag for the rest of this
        // thread.
        ThreadLocalContextHolder.put("logFlag", null);

        line = LogUtils.getLogMessage(null);
        // A null response still yields a JSON part with result "null" and a responseTime.
        assertTrue(line.contains("\"result\":\"null\"") && line.contains("\"responseTime\":"), line);

        String trace = LogUtils.getExceptionStackTrace(new IllegalStateException("boom"));
        assertTrue(trace.startsWith("[null]java.lang.IllegalStateException: boom"), trace);
        // A null exception gives an empty string, not an error.
        assertEquals("", LogUtils.getExceptionStackTrace(null));
    }

    @Test
    void frameworkVersionCheck() throws Exception {
        FrameworkCheckConfig check = new FrameworkCheckConfig();
        // A two-part version is rejected by checkFramework with IllegalArgumentException.
        check.frameVersion = "1.2";
        assertThrows(IllegalArgumentException.class, check::checkFramework);
        // outside an aloha-common jar the running version is unknown, and the check passes
        check.frameVersion = "99.0.0";
        check.checkFramework();
    }
}
