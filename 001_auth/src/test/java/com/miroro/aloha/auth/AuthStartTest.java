/*
 * Spring Boot tests of the auth module against two MockWebServer instances: AUTH answers the main
 * auth URL and GRAY the canary URL, both wired in through dynamic properties before the context
 * starts. Each test queues a canned JSON answer, calls the IAuthProcessor with a mock request and
 * body, then reads back what was sent. The cases check the payload built from headers and body,
 * how answer codes become exceptions, and which server a request goes to. Shared beans are
 * switched with setters and restored in finally blocks, since the context and both servers live
 * across all tests.
 */
package com.miroro.aloha.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miroro.aloha.auth.config.AuthCheckConfig;
import com.miroro.aloha.auth.processor.IAuthProcessor;
import com.miroro.aloha.auth.whitelist.WhiteList4File;
import com.miroro.aloha.auth.whitelist.WhiteListConfigProperties;
import com.miroro.aloha.common.constant.GlobalErrorInfoEnum;
import com.miroro.aloha.common.exception.GlobalErrorInfoException;
import com.miroro.aloha.common.utils.JsonUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
class AuthStartTest {

    private static final MockWebServer AUTH = new MockWebServer();

    private static final MockWebServer GRAY = new MockWebServer();

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) {
        // Both URLs end in "/"; the processor appends /auth-server/auth/checkAuth, the path that
        // authenticate checks.
        registry.add("auth.url", () -> AUTH.url("/").toString());
        registry.add("auth.canary.url", () -> GRAY.url("/").toString());
    }

    @AfterAll
    static void stop() throws IOException {
        AUTH.shutdown();
        GRAY.shutdown();
    }

    @BeforeEach
    void forgetEarlierRequests() throws InterruptedException {
        // takeRequest with a zero wait returns null once nothing is recorded, so the loop ends
        // only when both servers are empty. Without it, a test could read a request left over by
        // an earlier test. The || drains AUTH fully before it takes anything from GRAY.
        while (AUTH.takeRequest(0, TimeUnit.SECONDS) != null || GRAY.takeRequest(0, TimeUnit.SECONDS) != null) {
            // drained
        }
    }

    @Autowired
    private WhiteList4File whiteList4File;

    @Autowired
    private WhiteListConfigProperties whiteList;

    @Autowired
    private AuthCheckConfig authCheckConfig;

    @Autowired
    private IAuthProcessor<ServerHttpRequest> authProcessor;

    /**
     * Derives message and returnCode from the code: code -5 gives message m-5 and returnCode r-5,
     * which serverCodes checks.
     */
    private static MockResponse answer(String code) {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"code\":\"" + code + "\",\"message\":\"m" + code + "\",\"returnCode\":\"r" + code + "\"}");
    }

    private static String clientInfo(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes());
    }

    /**
     * Queues one answer and sends a POST with an alohaAppName header and an empty body; used where
     * only the handling of the answer code matters.
     */
    private void authWith(String code) {
        AUTH.enqueue(answer(code));
        authProcessor.auth(MockServerHttpRequest.post("/shop/list").header("alohaAppName", "shop").build(), "");
    }

    @Test
    void whiteList() {
        // The request is expected to pass by exact path, by static folder and by image extension,
        // and the extension is matched without regard to case (PNG).
        assertTrue(whiteList4File.white(MockServerHttpRequest.get("/open/login").build()));
        assertTrue(whiteList4File.white(MockServerHttpRequest.get("/static/js/a").build()));
        assertTrue(whiteList4File.white(MockServerHttpRequest.get("/img/logo.PNG").build()));
        assertTrue(whiteList4File.white(MockServerHttpRequest.get("/shop/list").header("aloha-source", "message-center")
                .remoteAddress(new InetSocketAddress("10.1.2.3", 4000)).build()));
        assertFalse(whiteList4File.white(MockServerHttpRequest.get("/shop/list").header("aloha-source", "message-center")
                .remoteAddress(new InetSocketAddress("198.51.100.7", 4000)).build()));
        assertFalse(whiteList4File.white(MockServerHttpRequest.get("/shop/list").header("aloha-source", "message-center")
                .header("X-Forwarded-For", "198.51.100.7").remoteAddress(new InetSocketAddress("10.1.2.3", 4000)).build()));
        assertFalse(whiteList4File.white(MockServerHttpRequest.get("/shop/list").build()));
        // A longer path under /open/login is rejected, so that entry matches the whole path, not a
        // prefix.
        assertFalse(whiteList4File.white(MockServerHttpRequest.get("/open/login/x").build()));
        // skipAuthCheck lets the otherwise rejected /shop/list through; it is reset in finally
        // because the bean is shared with the other tests.
        whiteList.setSkipAuthCheck(true);
        try {
            assertTrue(whiteList4File.white(MockServerHttpRequest.get("/shop/list").build()));
        } finally {
            whiteList.setSkipAuthCheck(false);
        }
    }

    @Test
    void authenticate() throws Exception {
        AUTH.enqueue(answer("0"));
        // The body carries appName and param, the Authorization header carries the token as JSON,
        // and tenant is an extra header.
        authProcessor.auth(MockServerHttpRequest.post("/shop/list?a=1").contentType(MediaType.APPLICATION_JSON)
                .header("Authorization", "{\"token\":\"t1\"}").header("accessToken", "at").header("refreshToken", "rt")
                .header("tenant", "x").build(), "{\"appName\":\"shop\",\"param\":{\"id\":7}}");
        RecordedRequest sent = AUTH.takeRequest(5, TimeUnit.SECONDS);
        // The query a=1 does not reach url, and the call is posted to the checkAuth path.
        assertEquals("/auth-server/auth/checkAuth", sent.getPath());
        String json = sent.getBody().readUtf8();
        assertEquals("shop", JsonUtils.xpath(json, "appName"));
        assertEquals("POST", JsonUtils.xpath(json, "param.method"));
        assertEquals("/shop/list", JsonUtils.xpath(json, "param.url"));
        assertEquals("t1", JsonUtils.xpath(json, "param.token"));
        assertEquals("at", JsonUtils.xpath(json, "param.accessToken"));
        assertEquals("rt", JsonUtils.xpath(json, "param.refreshToken"));
        // ns1 appears nowhere in the request, so nameSpace is filled from outside it.
        assertEquals("ns1", JsonUtils.xpath(json, "param.nameSpace"));
        // extMap holds the tenant header under its header name.
        assertEquals("x", JsonUtils.xpath(json, "param.extMap.tenant"));
        // The body's param object is sent again as a JSON string.
        assertEquals("{\"id\":7}", JsonUtils.xpath(json, "param.param"));

        AUTH.enqueue(answer("0"));
        // Without a body, appName falls back to clientType from the Base64 JSON clientInfo header;
        // with neither it is noAppName.
        authProcessor.auth(MockServerHttpRequest.get("/shop/list").header("clientInfo", clientInfo("{\"clientType\":\"mall\"}")).build(), "");
        assertEquals("mall", JsonUtils.xpath(AUTH.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8(), "appName"));
        AUTH.enqueue(answer("0"));
        authProcessor.auth(MockServerHttpRequest.get("/shop/list").build(), "");
        assertEquals("noAppName", JsonUtils.xpath(AUTH.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8(), "appName"));
    }

    @Test
    void serverCodes() {
        // Answer codes -617 and -914 both surface as AUTH_USER_UNAUTH.
        assertEquals(GlobalErrorInfoEnum.AUTH_USER_UNAUTH,
                assertThrows(GlobalErrorInfoException.class, () -> authWith("-617")).getErrorInfo());
        assertEquals(GlobalErrorInfoEnum.AUTH_USER_UNAUTH,
                assertThrows(GlobalErrorInfoException.class, () -> authWith("-914")).getErrorInfo());
        // -909 raises nothing while skipFlag is true. The finally below restores true, so that is
        // the setting the other tests run with.
        authWith("-909");
        authCheckConfig.setSkipFlag(false);
        try {
            assertEquals("-909", assertThrows(GlobalErrorInfoException.class, () -> authWith("-909")).getErrorInfo().getCode());
        } finally {
            authCheckConfig.setSkipFlag(true);
        }
        // Any other non-zero code is raised with the code, message and returnCode taken from the
        // answer.
        GlobalErrorInfoException other = assertThrows(GlobalErrorInfoException.class, () -> authWith("-5"));
        assertEquals("-5", other.getErrorInfo().getCode());
        assertEquals("m-5", other.getErrorInfo().getMessage());
        assertEquals("r-5", other.getErrorInfo().getReturnCode());

        // The answer's headers are held back three seconds, longer than the processor waits, so
        // the call fails with code -26 and the message below.
        AUTH.enqueue(answer("0").setHeadersDelay(3, TimeUnit.SECONDS));
        GlobalErrorInfoException timeout = assertThrows(GlobalErrorInfoException.class,
                () -> authProcessor.auth(MockServerHttpRequest.get("/shop/list").build(), ""));
        assertEquals("error code:-26,returnCode:99990202,msg:Read Timeout", timeout.getMessage());
    }

    @Test
    void canaryAuthServer() throws Exception {
        // clientType grayApp with ui 1 is routed to GRAY. The same app with ui 3 goes to AUTH, and
        // skipAuthCanary sends even ui 1 to AUTH.
        String grayUser = clientInfo("{\"clientType\":\"grayApp\",\"ui\":\"1\"}");
        GRAY.enqueue(answer("0"));
        authProcessor.auth(MockServerHttpRequest.get("/shop/list").header("clientInfo", grayUser).header("tenant", "x").build(), "");
        assertEquals("grayApp", JsonUtils.xpath(GRAY.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8(), "appName"));

        AUTH.enqueue(answer("0"));
        authProcessor.auth(MockServerHttpRequest.get("/shop/list")
                .header("clientInfo", clientInfo("{\"clientType\":\"grayApp\",\"ui\":\"3\"}")).build(), "");
        authCheckConfig.setSkipAuthCanary(true);
        try {
            AUTH.enqueue(answer("0"));
            authProcessor.auth(MockServerHttpRequest.get("/shop/list").header("clientInfo", grayUser).build(), "");
        } finally {
            authCheckConfig.setSkipAuthCanary(false);
        }
        // Two requests on AUTH (ui 3 and the skipped canary) and none left on GRAY confirm both
        // routes.
        assertTrue(AUTH.takeRequest(5, TimeUnit.SECONDS) != null && AUTH.takeRequest(5, TimeUnit.SECONDS) != null);
        assertNull(GRAY.takeRequest(0, TimeUnit.SECONDS));
    }
}
