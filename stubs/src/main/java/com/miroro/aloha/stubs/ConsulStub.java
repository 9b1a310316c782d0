package com.miroro.aloha.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Consul cluster (not product code). Each node of the data file gets an agent on port
 * 8500 of its address; an agent call registers into, or removes from, the node it came to. The
 * catalog answers from the nodes, the KV entries of the file and the registrations held in memory.
 * Usage: ConsulStub FILE, a JSON file {"nodes":[{"ID","Node","Address","Meta"}],"kv":{key:value}}.
 */
public final class ConsulStub {

    private final List<Map<String, Object>> nodes;

    private final Map<String, String> kv;

    /**
     * node name, then service id, then the service as the catalog shows it
     */
    private final Map<String, Map<String, Map<String, Object>>> services = new ConcurrentHashMap<>();

    private ConsulStub(List<Map<String, Object>> nodes, Map<String, String> kv) {
        this.nodes = nodes;
        this.kv = kv;
    }

    public static void main(String[] args) throws IOException {
        Map<String, Object> data = StubServer.JSON.readValue(new File(args[0]), new TypeReference<Map<String, Object>>() {
        });
        @SuppressWarnings("unchecked")
        ConsulStub consul = new ConsulStub((List<Map<String, Object>>) data.get("nodes"), (Map<String, String>) data.get("kv"));
        for (Map<String, Object> node : consul.nodes) {
            consul.services.put((String) node.get("Node"), new ConcurrentHashMap<>());
            StubServer.start((String) node.get("Address"), 8500, exchange -> consul.answer(node, exchange));
        }
    }

    private Object answer(Map<String, Object> agent, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        System.out.println(agent.get("Address") + " " + method + " " + exchange.getRequestURI());
        if ("PUT".equals(method) && path.equals("/v1/agent/service/register")) {
            Map<String, Object> reg = StubServer.JSON.readValue(exchange.getRequestBody(), new TypeReference<Map<String, Object>>() {
            });
            Map<String, Object> service = new LinkedHashMap<>();
            service.put("ID", reg.getOrDefault("ID", reg.get("Name")));
            service.put("Service", reg.get("Name"));
            service.put("Tags", reg.getOrDefault("Tags", Collections.emptyList()));
            service.put("Address", reg.getOrDefault("Address", ""));
            service.put("Port", reg.getOrDefault("Port", 0));
            service.put("Meta", reg.getOrDefault("Meta", Collections.emptyMap()));
            services.get(agent.get("Node")).put((String) service.get("ID"), service);
            return "";
        }
        if ("PUT".equals(method) && path.startsWith("/v1/agent/service/deregister/")) {
            services.get(agent.get("Node")).remove(path.substring("/v1/agent/service/deregister/".length()));
            return "";
        }
        // Other writes, such as PUT on /v1/kv/ or agent check updates, get 404 here, whereas
        // Consul accepts them.
        if (!"GET".equals(method)) {
            return null;
        }
        // Only the dc key of node-meta is honoured and any other key:value filter matches no node;
        // Consul filters on whatever meta key is given.
        if (path.equals("/v1/catalog/nodes")) {
            String meta = StubServer.query(exchange).get("node-meta");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> node : nodes) {
                Map<?, ?> nodeMeta = (Map<?, ?>) node.getOrDefault("Meta", Collections.emptyMap());
                if (meta == null || meta.equals("dc:" + nodeMeta.get("dc"))) {
                    found.add(node);
                }
            }
            return found;
        }
        if (path.startsWith("/v1/catalog/node/")) {
            Map<String, Object> node = node(path.substring("/v1/catalog/node/".length()));
            if (node == null) {
                return null;
            }
            Map<String, Object> catalogNode = new HashMap<>();
            catalogNode.put("Node", node);
            catalogNode.put("Services", services.get(node.get("Node")));
            return catalogNode;
        }
        // Query parameters such as recurse, keys or index are ignored and the indexes are fixed,
        // unlike Consul, which lists by prefix and blocks on an index.
        if (path.startsWith("/v1/kv/")) {
            String key = path.substring("/v1/kv/".length());
            String value = kv.get(key);
            if (value == null) {
                return null;
            }
            Map<String, Object> entry = new HashMap<>();
            entry.put("Key", key);
            entry.put("Value", Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
            entry.put("Flags", 0);
            entry.put("CreateIndex", 1);
            entry.put("ModifyIndex", 1);
            entry.put("LockIndex", 0);
            return Collections.singletonList(entry);
        }
        if (path.equals("/v1/catalog/services")) {
            Map<String, Object> names = new HashMap<>();
            for (Map<String, Map<String, Object>> held : services.values()) {
                // When instances of one service carry different tags, the last one read wins here;
                // Consul lists the union.
                held.values().forEach(s -> names.put((String) s.get("Service"), s.get("Tags")));
            }
            return names;
        }
        if (path.startsWith("/v1/catalog/service/") || path.startsWith("/v1/health/service/")) {
            boolean health = path.startsWith("/v1/health/");
            String name = path.substring(path.lastIndexOf('/') + 1);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> node : nodes) {
                for (Map<String, Object> s : services.get(node.get("Node")).values()) {
                    if (name.equals(s.get("Service"))) {
                        found.add(health ? healthEntry(node, s) : catalogEntry(node, s));
                    }
                }
            }
            return found;
        }
        if (path.equals("/v1/status/leader")) {
            return nodes.get(0).get("Address") + ":8300";
        }
        return null;
    }

    private Map<String, Object> node(String idOrName) {
        for (Map<String, Object> node : nodes) {
            if (idOrName.equals(node.get("ID")) || idOrName.equals(node.get("Node"))) {
                return node;
            }
        }
        return null;
    }

    private static Map<String, Object> catalogEntry(Map<String, Object> node, Map<String, Object> s) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("Node", node.get("Node"));
        entry.put("Address", node.get("Address"));
        entry.put("ServiceID", s.get("ID"));
        entry.put("ServiceName", s.get("Service"));
        entry.put("ServiceTags", s.get("Tags"));
        entry.put("ServiceAddress", s.get("Address"));
        entry.put("ServicePort", s.get("Port"));
        entry.put("ServiceMeta", s.get("Meta"));
        return entry;
    }

    private static Map<String, Object> healthEntry(Map<String, Object> node, Map<String, Object> s) {
        Map<String, Object> check = new HashMap<>();
        check.put("Node", node.get("Node"));
        check.put("CheckID", "service:" + s.get("ID"));
        check.put("ServiceID", s.get("ID"));
        // Every check is reported passing and checks sent on register are dropped, whereas Consul
        // reports each check's real status.
        check.put("Status", "passing");
        Map<String, Object> entry = new HashMap<>();
        entry.put("Node", node);
        entry.put("Service", s);
        entry.put("Checks", Collections.singletonList(check));
        return entry;
    }
}
