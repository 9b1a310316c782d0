package com.miroro.aloha.consul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miroro.aloha.common.constant.GlobalConstant;
import com.miroro.aloha.consul.util.ConsulRealHostUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.actuate.health.CompositeHealth;
import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.env.MockEnvironment;

/**
 * Consul agents on port 8500 of loopback addresses: 127.0.0.3 is the configured one and the CMDB,
 * 127.0.0.4 the agent of data centre dcA, 127.0.0.5 an agent holding a stale copy of this instance,
 * 127.0.0.6 one with an empty catalog and 127.0.0.7 one whose nodes carry no dc meta.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"framework.version=1.0.0", "spring.cloud.client.ip-address=127.0.0.9",
        "aloha.owner=o", "aloha.team=t", "aloha.leader=l", "aloha.leader.email=le", "aloha.owner.email=oe", "aloha.description=d"})
class ConsulStartTest {

    // Catalog nodes for the configured agent (dcB) and the dcA agent. The answers below choose
    // between them by the node-meta query.
    private static final String NODE_3 = "{\"ID\":\"id-3\",\"Node\":\"n3\",\"Address\":\"127.0.0.3\",\"Meta\":{\"dc\":\"dcB\"}}";

    private static final String NODE_4 = "{\"ID\":\"id-4\",\"Node\":\"n4\",\"Address\":\"127.0.0.4\",\"Meta\":{\"dc\":\"dcA\"}}";

    // Concurrent because MockWebServer dispatches on its own threads while the tests read the
    // queue.
    private static final Queue<String> CALLS = new ConcurrentLinkedQueue<>();

    // Static so the agents are bound before Spring starts. An address that cannot be bound makes
    // start throw IllegalStateException while the class is initialised.
    private static final List<MockWebServer> AGENTS = start(3, 4, 5, 6, 7);

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    // Every agent uses port 8500 and differs only by address, so each one is reached at its
    // host:8500.
    private static List<MockWebServer> start(int... hosts) {
        return Arrays.stream(hosts).mapToObj(h -> {
            MockWebServer server = new MockWebServer();
            String address = "127.0.0." + h;
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return answer(address, request);
                }
            });
            try {
                server.start(InetAddress.getByName(address), 8500);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return server;
        }).collect(Collectors.toList());
    }

    private static MockResponse answer(String address, RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        // The body is read before the branches, so even calls answered with the fallback "[]" are
        // recorded with their payload.
        CALLS.add(address + " " + request.getMethod() + " " + path + " " + request.getBody().readUtf8());
        String body;
        if (path.equals("/v1/catalog/nodes")) {
            String meta = request.getRequestUrl().queryParameter("node-meta");
            body = address.endsWith(".6") ? "[]" : address.endsWith(".7") ? "[{\"ID\":\"id-7\",\"Node\":\"n7\",\"Address\":\"127.0.0.7\"}]"
                    : "dc:dcA".equals(meta) ? "[" + NODE_4 + "]" : "[" + NODE_3 + "," + NODE_4 + "]";
        } else if (path.startsWith("/v1/catalog/node/")) {
            // Every node lookup answers NODE_4 with no services, whatever node is asked for.
            body = "{\"Node\":" + NODE_4 + ",\"Services\":{}}";
        } else if (path.equals("/v1/kv/config/application.yml")) {
            // Consul returns KV values Base64-encoded. The YAML points cmdb.esb at the /cmdb
            // handler of this same agent.
            String yaml = Base64.getEncoder().encodeToString("cmdb:\n  esb: http://127.0.0.3:8500/cmdb\n".getBytes());
            body = "[{\"Key\":\"config/application.yml\",\"Value\":\"" + yaml + "\"}]";
        } else if (path.equals("/cmdb")) {
            body = "127.0.0.9".equals(request.getRequestUrl().queryParameter("ip")) ? "{\"data\":[{\"idc\":\"dcA\"}]}" : "{\"data\":[]}";
        } else if (path.equals("/v1/catalog/service/shop")) {
            body = "[{\"Node\":\"n5\",\"Address\":\"127.0.0.5\",\"ServiceID\":\"shop-1\",\"ServiceName\":\"shop\"},"
                    + "{\"Node\":\"n1\",\"Address\":\"127.0.0.1\",\"ServiceID\":\"shop-1\",\"ServiceName\":\"shop\"}]";
        } else if (path.equals("/v1/status/leader")) {
            body = "\"127.0.0.3:8300\"";
        } else if (path.startsWith("/v1/agent/service/") || path.equals("/v1/catalog/services")) {
            body = "{}";
        } else {
            body = "[]";
        }
        // Every answer carries X-Consul-Index 1, the header Consul clients read as the index of an
        // answer.
        return new MockResponse().setHeader("Content-Type", "application/json").setHeader("X-Consul-Index", "1").setBody(body);
    }

    @AfterAll
    static void stop() throws IOException {
        for (MockWebServer agent : AGENTS) {
            agent.shutdown();
        }
        // The property is found set at start-up (see agentChosenThroughCmdb). Clearing it keeps it
        // from reaching later tests in the same JVM.
        System.clearProperty("spring.cloud.consul.host");
    }

    @Autowired
    private HealthEndpoint healthEndpoint;

    private static boolean called(String call) {
        // Prefix match, so a call string may stop at the path and ignore the body.
        return CALLS.stream().anyMatch(c -> c.startsWith(call));
    }

    @Test
    void agentChosenThroughCmdb() {
        // The context has started before any test runs, so the data centre and the chosen agent
        // are already set.
        assertEquals("dcA", GlobalConstant.DC_NAME);
        assertEquals("127.0.0.4", System.getProperty("spring.cloud.consul.host"));

        // An agent whose catalog is empty makes the lookup throw.
        assertThrows(RuntimeException.class,
                () -> ConsulRealHostUtils.realConsulHost(new MockEnvironment().withProperty("spring.cloud.consul.host", "127.0.0.6")));
        // For nodes without dc meta, the lookup returns without error, reads no KV from that agent
        // and leaves the property at the agent chosen at start-up.
        ConsulRealHostUtils.realConsulHost(new MockEnvironment().withProperty("spring.cloud.consul.host", "127.0.0.7"));
        assertEquals("127.0.0.4", System.getProperty("spring.cloud.consul.host"));
        assertTrue(called("127.0.0.7 GET /v1/catalog/nodes"));
        assertFalse(called("127.0.0.7 GET /v1/kv"));
    }

    @Test
    void registeredWithTagsAfterStaleCopyIsRemoved() {
        assertTrue(called("127.0.0.5 PUT /v1/agent/service/deregister/shop-1"));
        assertFalse(called("127.0.0.1 "));
        // Registration must go to the agent chosen through the CMDB; get() fails the test if no
        // such call was recorded.
        String register = CALLS.stream().filter(c -> c.startsWith("127.0.0.4 PUT /v1/agent/service/register")).findFirst().get();
        assertTrue(register.contains("\"ID\":\"shop-1\""), register);
        for (String tag : new String[] {"description=d", "team=t", "leader=l", "leaderEmail=le", "owner=o", "email=oe",
            "healthCheckCriticalTimeout=6h", "frameVersion=1.0.0"}) {
            assertTrue(register.contains("\"" + tag.replace("=", "\\u003d")), register);
        }
    }

    @Test
    void healthLeavesOutRefreshScope() {
        // Of the health contributors, consul is reported and refreshScope is left out.
        CompositeHealth health = (CompositeHealth) healthEndpoint.health();
        assertTrue(health.getComponents().containsKey("consul"), health.getComponents().keySet().toString());
        assertFalse(health.getComponents().containsKey("refreshScope"));
    }
}
