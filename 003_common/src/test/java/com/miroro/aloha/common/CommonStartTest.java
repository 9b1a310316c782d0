/*
 * Spring Boot tests of the common module, run with a fixed application name, framework version and
 * web logging turned off. They check that RespBody replaces an enum's own code and message with
 * configured values, that an exception thrown in an @Async method reaches the spied
 * AsyncErrorInfoHandler, and the active profile and log switches.
 */
package com.miroro.aloha.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.miroro.aloha.common.config.LogResultConfig;
import com.miroro.aloha.common.exception.ErrorInfoInterface;
import com.miroro.aloha.common.exception.handler.AsyncErrorInfoHandler;
import com.miroro.aloha.common.http.RespBody;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;

@SpringBootTest(properties = {"spring.application.name=aloha-test", "framework.version=1.0.0",
        "log.config.web-log-config=false"})
class CommonStartTest {

    public enum TestError implements ErrorInfoInterface {
        /**
         * Its own code 1 and message own are replaced in the RespBody, so this test fails unless
         * the override values are loaded.
         */
        OVERRIDDEN;

        @Override
        public String getCode() {
            return "1";
        }

        @Override
        public String getMessage() {
            return "own";
        }
    }

    // Declared as a bean so calls pass through Spring's @Async handling; the test expects fail to
    // return to the caller and its exception to reach the handler.
    public static class Worker {
        @Async
        public void fail() {
            throw new IllegalStateException("async boom");
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        @Bean
        Worker worker() {
            return new Worker();
        }
    }

    // A spy over the real asyncErrorInfo bean, so the real handling still runs and its calls can
    // be verified.
    @SpyBean(name = "asyncErrorInfo")
    private AsyncErrorInfoHandler asyncErrorInfo;

    @Autowired
    private Worker worker;

    @Autowired
    private LogResultConfig logResultConfig;

    @Autowired
    private Environment environment;

    @Test
    void errorCodesAreOverriddenFromYaml() {
        RespBody<Object> body = new RespBody<>(TestError.OVERRIDDEN);
        assertEquals("-100", body.getCode());
        assertEquals("busy, try later", body.getMessage());
        assertEquals("R100", body.getReturnCode());
        // appName comes from spring.application.name in the test properties.
        assertEquals("aloha-test", body.getAppName());
    }

    @Test
    void asyncErrorReachesHandler() {
        worker.fail();
        // The wait of up to 5000 ms is needed because the exception is raised on another thread
        // after fail has returned.
        verify(asyncErrorInfo, timeout(5000)).handleThrowable(argThat(e -> "async boom".equals(e.getMessage())));
    }

    @Test
    void profileAndLogSwitches() {
        // bootstrapped is not among the test properties, so it is activated by other loaded
        // configuration.
        assertTrue(Arrays.asList(environment.getActiveProfiles()).contains("bootstrapped"));
        // web-log-config=false turns the web switch off, while the Feign switch is expected to
        // stay on.
        assertFalse(logResultConfig.isWebLogConfig());
        assertTrue(logResultConfig.isFeginLogConfig());
    }
}
