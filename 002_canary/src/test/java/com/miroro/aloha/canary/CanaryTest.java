/*
 * Plain unit tests, with no Spring context, of AlohaCanary's version arithmetic, rule lookup in
 * CanaryRule, binding of VersionEntity and the lifetime of StrategyRequestContext. Rules are set
 * as JSON strings and read back by provider and consumer ids, so the cases record which lookups
 * fall back to another rule and which give null.
 */
package com.miroro.aloha.canary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miroro.aloha.canary.config.CanaryRule;
import com.miroro.aloha.canary.entity.VersionEntity;
import com.miroro.aloha.canary.request.StrategyRequest;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.canary.rule.AlohaCanary;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

class CanaryTest {

    private final AlohaCanary canary = new AlohaCanary();

    /**
     * Client info that holds only an app version, under av.
     */
    private static Map<String, Object> client(String version) {
        return Collections.singletonMap("av", version);
    }

    @Test
    void compareVersions() {
        // 1.2.10 gives 1*10000 + 2*100 + 10 = 10210. A single number is taken as it is, while two
        // parts or a non-digit part throw IllegalArgumentException.
        assertEquals(10210, canary.version2Number("1.2.10"));
        assertEquals(7, canary.version2Number("7"));
        assertThrows(IllegalArgumentException.class, () -> canary.version2Number("1.2"));
        assertThrows(IllegalArgumentException.class, () -> canary.version2Number("1.a.3"));

        // The operator compares the client's av against the given version; a null operator is
        // expected to accept equal versions, as >= does.
        assertTrue(canary.compareVersion(client("2.0.0"), "1.0.0", ">"));
        assertFalse(canary.compareVersion(client("1.0.0"), "1.0.0", ">"));
        assertTrue(canary.compareVersion(client("1.0.0"), "1.0.0", ">="));
        assertTrue(canary.compareVersion(client("1.0.0"), "1.0.0", null));

        // Canary is an inner class, so creating one needs an AlohaCanary instance.
        AlohaCanary.Canary rule = canary.new Canary();
        rule.setCanaryVersion("2.0.0");
        rule.setVersionRule("<");
        // With rule < and canary 2.0.0, a newer client gives 1, an older client gives 0 and a
        // client without av also gives 0; with =, an older client gives -1.
        assertEquals(1, canary.compareUpCase(client("3.0.0"), rule));
        assertEquals(0, canary.compareUpCase(client("1.0.0"), rule));
        assertEquals(0, canary.compareUpCase(Collections.emptyMap(), rule));
        rule.setVersionRule("=");
        assertEquals(-1, canary.compareUpCase(client("1.0.0"), rule));
        assertEquals(1, canary.compareUpCase(client("3.0.0"), rule));
    }

    @Test
    void serviceRules() {
        CanaryRule rules = new CanaryRule();
        // The b rule has no consumerVersion, and it still matches consumer version 9.
        rules.setVersions(Arrays.asList(
                "{\"consumerServiceId\":\"a\",\"providerServiceId\":\"p\",\"consumerVersion\":\"1\",\"providerVersion\":\"v1\"}",
                "{\"consumerServiceId\":\"b\",\"providerServiceId\":\"p\",\"providerVersion\":\"v2\"}"));
        assertEquals("v1", rules.getVersionRule("p", "a", "1").getProviderVersion());
        assertEquals("v2", rules.getVersionRule("p", "b", "9").getProviderVersion());
        // no exact match: the first rule of the provider
        assertEquals("v1", rules.getVersionRule("p", "a", "2").getProviderVersion());
        // An unknown provider gives null rather than falling back.
        assertNull(rules.getVersionRule("q", "a", "1"));

        rules.setWeights(Arrays.asList(
                "{\"consumerServiceId\":\"a\",\"providerServiceId\":\"p\",\"providerWeight\":\"10\"}",
                "{\"consumerServiceId\":\"b\",\"providerServiceId\":\"p\",\"providerWeight\":\"20\"}"));
        assertEquals("20", rules.getWeightRule("p", "b").getProviderWeight());
        // Consumer c has no rule of its own, so the first weight rule of p is used.
        assertEquals("10", rules.getWeightRule("p", "c").getProviderWeight());
        assertNull(rules.getWeightRule("q", "a"));

        rules.setStoreIds(Collections.singletonList(
                "{\"consumerServiceId\":\"a\",\"providerServiceId\":\"p\",\"storeIds\":\"1,2\"}"));
        // Consumer z likewise falls back to the only storeIds rule of p.
        assertEquals("1,2", rules.getStoreIdRule("p", "z").getStoreIds());
        assertNull(rules.getStoreIdRule("q", "a"));
    }

    @Test
    void versionRulesBind() {
        // Kebab-case keys with a list index bind to canaryRules and serviceName through Spring's
        // relaxed binding.
        VersionEntity entity = new Binder(new MapConfigurationPropertySource(Collections.singletonMap(
                "version.canary-rules[0].provider.service-name", "shop"))).bind("version", VersionEntity.class).get();
        assertEquals("shop", entity.getCanaryRules().get(0).getProvider().getServiceName());
    }

    @Test
    void requestContext() {
        StrategyRequestContext.initHystrixRequestContext(StrategyRequest.builder().providerServiceId("shop")
                .addHeader("h", "1").body("{}").path("/shop/list").clientInfo("{\"av\":\"1.0.0\"}").build());
        try {
            StrategyRequestContext current = StrategyRequestContext.currentRequestCentxt();
            assertEquals("shop", current.getProviderServiceId());
            assertEquals("1", current.getHeaders().getFirst("h"));
            assertEquals("/shop/list", current.getPath());
            assertEquals("{}", current.getBody());
        } finally {
            StrategyRequestContext.shutdownHystrixRequestContext();
        }
        // After shutdown the current context is gone and reading it throws IllegalStateException;
        // a second shutdown is expected not to throw.
        assertThrows(IllegalStateException.class, StrategyRequestContext::currentRequestCentxt);
        StrategyRequestContext.shutdownHystrixRequestContext();
    }
}
