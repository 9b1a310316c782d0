/*
 * Spring Boot tests of canary routing, with rules taken from the test configuration. Each case
 * opens a StrategyRequestContext that holds the provider service id, path, body and client info.
 * It then either asks AlohaCanary.parseRule for a decision from the parsed client info, or calls
 * one named MatchRuleInfoStrategy bean directly with a rule parsed from JSON. The context is
 * thread-bound state read during matching, so it is opened before each decision and shut down
 * after each test.
 */
package com.miroro.aloha.canary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.miroro.aloha.canary.config.CanaryRule;
import com.miroro.aloha.canary.config.CanaryRuleBase;
import com.miroro.aloha.canary.config.RuleInfo;
import com.miroro.aloha.canary.request.StrategyRequest;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.canary.rule.AlohaCanary;
import com.miroro.aloha.canary.strategy.MatchRuleInfoStrategy;
import com.miroro.aloha.common.utils.JsonUtils;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest
class CanaryStartTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    private AlohaCanary alohaCanary;

    @Autowired
    private CanaryRuleBase canaryRuleBase;

    @Autowired
    private CanaryRule canaryRule;

    @Autowired
    private ApplicationContext context;

    @AfterEach
    void shutdown() {
        // Closes the context opened by route or explain; CanaryTest shows that reading the context
        // after shutdown throws.
        StrategyRequestContext.shutdownHystrixRequestContext();
    }

    /**
     * Starts the request context and answers the canary decision for it.
     */
    private AlohaCanary.Canary route(String serviceId, String path, String body, String clientInfo) {
        // The context must exist before parseRule, because the body-based matches below depend on
        // the body given here and not on parseRule's argument.
        StrategyRequestContext.initHystrixRequestContext(StrategyRequest.builder().providerServiceId(serviceId)
                .path(path).body(body).clientInfo(clientInfo).build());
        // parseRule receives only the parsed client info map; a null result means no canary
        // applies.
        return alohaCanary.parseRule(JsonUtils.parseHeader(clientInfo));
    }

    private String canaryServer(String serviceId, String path, String body, String clientInfo) {
        AlohaCanary.Canary canary = route(serviceId, path, body, clientInfo);
        // Turns a null decision into null, so cases without a canary can use assertNull.
        return canary == null ? null : canary.getCanaryServerUrl();
    }

    @Test
    void routeRequests() {
        // by context path, whatever the app
        assertEquals("http://order-canary", canaryServer("order", "/order/a", "{}", "{\"clientType\":\"shop\",\"ui\":\"150\"}"));
        // The order rule matches client shop with ui 150 by context path, but ui 200 with no
        // clientType gets no canary.
        assertNull(canaryServer("order", "/order/a", "{}", "{\"ui\":\"200\"}"));
        // outside the time window
        assertNull(canaryServer("closed", "/closed/a", "{}", "{}"));
        // by app name, every key must match
        assertEquals("http://shop-canary", canaryServer("goods", "/goods/a", "{}",
                "{\"clientType\":\"shop\",\"si\":\"2\",\"av\":\"2.0.0\"}"));
        // A wrong si or an av below the rule's version each loses the match, because this rule
        // needs every key to match.
        assertNull(canaryServer("goods", "/goods/a", "{}", "{\"clientType\":\"shop\",\"si\":\"3\",\"av\":\"2.0.0\"}"));
        assertNull(canaryServer("goods", "/goods/a", "{}", "{\"clientType\":\"shop\",\"si\":\"2\",\"av\":\"1.0.0\"}"));
        // the app name read from the body
        assertEquals("http://shop-canary", canaryServer("goods", "/goods/a",
                "{\"appName\":\"shop\",\"version\":\"2.0.0\",\"storeId\":\"1\"}", "{\"si\":\"1\"}"));
        // the other rule: one key is enough, a custom key read from the body
        assertEquals("http://other-canary", canaryServer("goods", "/x/gray", "{}", "{}"));
        // tenant.id is read from a nested body object: t1 matches and t2 does not.
        assertEquals("http://other-canary", canaryServer("goods", "/x/a", "{\"tenant\":{\"id\":\"t1\"}}", "{}"));
        assertNull(canaryServer("goods", "/x/a", "{\"tenant\":{\"id\":\"t2\"}}", "{}"));
    }

    @Test
    void redirectOldClients() {
        // An app client below 2.0.0 gets a redirect URL along with the canary server and canary
        // version; 2.1.0 keeps the server but has no redirect.
        AlohaCanary.Canary old = route("goods", "/goods/a", "{}", "{\"clientType\":\"app\",\"av\":\"1.0.0\"}");
        assertEquals("http://download", old.getRedirectUrl());
        assertEquals("http://app-canary", old.getCanaryServerUrl());
        assertEquals("2.0.0", old.getCanaryVersion());
        AlohaCanary.Canary current = route("goods", "/goods/a", "{}", "{\"clientType\":\"app\",\"av\":\"2.1.0\"}");
        assertNull(current.getRedirectUrl());
        assertEquals("http://app-canary", current.getCanaryServerUrl());

        // With type 1 the /x/gray request, which otherwise goes to other-canary, gets no decision;
        // 2 is restored for the later tests.
        canaryRuleBase.setType(1);
        try {
            assertNull(route("goods", "/x/gray", "{}", "{}"));
        } finally {
            canaryRuleBase.setType(2);
        }
    }

    @Test
    void serviceRulesAreBound() {
        // The weight for provider p and consumer b comes from configuration. It binds 10 here,
        // whereas CanaryTest sets 20 for the same pair by hand.
        assertEquals("10", canaryRule.getWeightRule("p", "b").getProviderWeight());
    }

    private String explain(String bean, String rule, String clientInfo, String body, String serviceId, String path) {
        // Opens a context, then asks the strategy bean named by bean to match the rule JSON
        // against the client info; null means a match and any text names the mismatch.
        StrategyRequestContext.initHystrixRequestContext(StrategyRequest.builder().providerServiceId(serviceId)
                .path(path).body(body).clientInfo(clientInfo).build());
        Map<String, Object> client = JsonUtils.parseHeader(clientInfo);
        return context.getBean(bean, MatchRuleInfoStrategy.class).matchRuleInfo(JsonUtils.readValue(rule, RuleInfo.class),
                client, StrategyRequestContext.currentRequestCentxt(), 0);
    }

    @Test
    void explainMismatches() {
        // A null in the sixth column means only the matching case is checked for that strategy.
        String[][] cases = {
            // bean, rule, matching client info, body, service id, path, mismatching client info, body
            {"appName", "{\"appName\":\"shop\"}", "{\"clientType\":\"shop\"}", "{}", "s", "/a", "{\"clientType\":\"mall\"}", "{}"},
            {"contextPath", "{\"contextPath\":\"s\"}", "{}", "{}", "s", "/a", null, null},
            {"customize", "{\"canaryKey\":\"tenant\",\"ruleDetails\":[\"t1\"],\"xpaths\":[{\"all\":\"tenant\"}]}",
                "{}", "{\"tenant\":\"t1\"}", "s", "/a", "{}", "{\"tenant\":\"t2\"}"},
            {"storeIds", "{\"ruleDetails\":[\"1,2\"],\"xpaths\":[{\"all\":\"si\"}]}", "{\"si\":\"2\"}", "{}", "s", "/a", "{\"si\":\"3\"}", "{}"},
            {"url", "{\"ruleDetails\":[\"/a,/b\"]}", "{}", "{}", "s", "/b", null, null},
            {"userIds", "{\"ruleDetails\":[\"1,5\"],\"xpaths\":[{\"all\":\"ui\"}]}", "{\"ui\":\"5\"}", "{}", "s", "/a", "{\"ui\":\"6\"}", "{}"},
            {"version", "{\"requestVersion\":[\"2.0.0\"]}", "{\"av\":\"2.0.0\"}", "{}", "s", "/a", "{}", "{\"version\":\"1.0.0\"}"},
            {"weight", "{\"ruleDetails\":[\"100\"]}", "{}", "{}", "s", "/a", null, null},
        };
        for (String[] c : cases) {
            // The bean name is the assertion message, so a failure names the strategy.
            assertNull(explain(c[0], c[1], c[2], c[3], c[4], c[5]), c[0]);
            if (c[6] != null) {
                assertNotNull(explain(c[0], c[1], c[6], c[7], c[4], c[5]), c[0]);
            }
        }
        // The message gives expected and passed values: rule contextPath s is compared with
        // service id t, and the URL list /a,/b with path /c.
        assertEquals("contextPath不匹配, 预期值为:s,传递的参数值为:t", explain("contextPath", "{\"contextPath\":\"s\"}", "{}", "{}", "t", "/a"));
        assertEquals("url不匹配, 预期值为:/a,/b,传递的参数值为:/c", explain("url", "{\"ruleDetails\":[\"/a,/b\"]}", "{}", "{}", "s", "/c"));
        // Weight 0 is expected to miss, while weight 100 in the table matches.
        assertEquals("没有落在权重上", explain("weight", "{\"ruleDetails\":[\"0\"]}", "{}", "{}", "s", "/a"));
    }
}
