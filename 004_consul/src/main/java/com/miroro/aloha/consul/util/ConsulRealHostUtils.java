/*
 * Chooses which Consul agent this process should talk to before discovery starts. realConsulHost
 * lists catalog nodes from the configured host. When any node carries dc metadata, it gathers
 * application settings from the key/value store and asks an HTTP inventory service for the local
 * IP's datacenter. It stores that name in GlobalConstant.DC_NAME and narrows the nodes to that
 * datacenter. setConsulHost then walks those nodes and writes the chosen agent address into the
 * spring.cloud.consul.host system property. An empty catalog, a missing datacenter name or
 * unreadable key/value config each end in a RuntimeException.
 */
package com.miroro.aloha.consul.util;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.agent.model.Member;
import com.ecwid.consul.v1.catalog.CatalogNodesRequest;
import com.ecwid.consul.v1.catalog.model.CatalogNode;
import com.ecwid.consul.v1.catalog.model.Node;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.miroro.aloha.common.constant.GlobalConstant;
import com.miroro.aloha.common.utils.JsonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public final class ConsulRealHostUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ConsulRealHostUtils.class);
    /**
     * Default inventory endpoint, used when config/application.yml has no cmdb.esb entry.
     */
    private static final String ESB_CMDB_IDC_URL = "http://esb.internal.example/cmdb-api/cmdblocal/getHostByIp";
    /**
     * Node metadata key holding the datacenter name. It is used both to detect a datacenter-aware
     * cluster and to filter nodes.
     */
    private static final String CONSUL_CLIENT_DC = "dc";
    private static final String CMDB_ESB_KEY = "cmdb.esb";
    private static final QueryParams params = QueryParams.DEFAULT;

    private ConsulRealHostUtils() {

    }

    public static void realConsulHost(Environment environment) {
        // The configured host is used as given; this client only reads the catalog and the
        // key/value store.
        String host = environment.getProperty("spring.cloud.consul.host");
        ConsulClient client = new ConsulClient(new ConsulRawClient(host));
        // An empty datacenter filter lists every node the configured agent knows.
        List<Node> list = nodeList("", client);
        if (CollectionUtils.isEmpty(list)) {
            throw new RuntimeException("consul cluster is error.");
        }

        // One node with dc metadata is enough to switch to datacenter-based selection. With none,
        // the method returns and spring.cloud.consul.host is left unchanged.
        boolean metaDataFlag = false;
        for (Node node : list) {
            Map<String, String> metaMap = node.getMeta();
            if (metaMap != null && metaMap.get(CONSUL_CLIENT_DC) != null) {
                metaDataFlag = true;
                break;
            }
        }


        if (metaDataFlag) {
            RealConsul realConsul = realConsul(environment, client);
            String dcMetaData = getIDCName(realConsul, environment);
            // Assigned before the emptiness check, so after a failed lookup the global holds null
            // when the exception is thrown.
            GlobalConstant.DC_NAME = dcMetaData;
            if (StringUtils.isEmpty(dcMetaData)) {
                throw new RuntimeException("=== Service start failed,can't dc info from cmdb,please check.===");
            }

            setConsulRealHostByCMDB(realConsul, dcMetaData, client);
        }
    }


    /**
     * Returns the datacenter name for this host from the inventory service, or null on any
     * failure. The IP comes from spring.cloud.client.ip-address, falling back to the machine's own
     * address when that is empty or 127.0.0.1. Example: a body of {"data":[{"idc":"dc1"}]} yields
     * "dc1". An empty data array or a missing field throws inside the try and ends in null.
     */
    private static String getIDCName(RealConsul realConsul, Environment environment) {
        String localIp = "";
        try {
            localIp = environment.getProperty("spring.cloud.client.ip-address");
            if (StringUtils.isEmpty(localIp) || "127.0.0.1".equals(localIp)) {
                localIp = Inet4Address.getLocalHost().getHostAddress();
            }
            LOG.info(" Current host ip is :{} ", localIp);

            URL url = new URL(realConsul.getCmdbEsb() + "?ip=" + localIp);
            HttpURLConnection hc = (HttpURLConnection) url.openConnection();
            hc.setRequestMethod("GET");
            // A 2s connect timeout and a 6s read timeout cap how long startup can wait on the
            // lookup.
            hc.setConnectTimeout(2000);
            hc.setReadTimeout(6000);

            hc.connect();
            StringBuffer resultBuffer = new StringBuffer();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(hc.getInputStream(), "utf-8"))) {
                String temp;
                while ((temp = br.readLine()) != null) {
                    resultBuffer.append(temp);
                }
            } finally {
                // The connection is released whether or not reading succeeds.
                hc.disconnect();
            }
            return JsonUtils.readValue(resultBuffer.toString(), JsonNode.class).get("data").get(0).get("idc").asText();
        } catch (Exception e) {
            LOG.warn("====Get {} IDC info error from CMDB, {}", localIp, e.toString());
        }
        return null;
    }


    /**
     * Fails when no node carries the matching dc metadata. Nodes are keyed by their position in
     * the catalog list starting at 2: nodes A, B, C get keys 2, 3, 4, so the descending walk in
     * setConsulHost visits C, then B, then A.
     */
    private static void setConsulRealHostByCMDB(RealConsul realConsul, String dcMetaData, ConsulClient client) {
        List<Node> list = nodeList(dcMetaData, client);
        if (CollectionUtils.isEmpty(list)) {
            throw new RuntimeException("consul client node ' not find in " + dcMetaData + ".");
        }

        TreeMap<Integer, Node> treeMap = new TreeMap<>();
        final AtomicInteger i = new AtomicInteger(1);
        list.forEach((n) -> {
            treeMap.put(i.incrementAndGet(), n);
        });
        setConsulHost(client, realConsul, treeMap);
    }

    /**
     * Selects among agents whose member tag role is node, ordered by the height part of their
     * network coordinate, so the walk starts from the greatest height. A later node with the same
     * height replaces an earlier one in the map.
     */
    private static void setConsulRealHostByCoordinate(RealConsul realConsul, ConsulClient client) {
        Set<String> clientSet = new HashSet<>();
        List<Member> members = client.getAgentMembers().getValue();
        for (Member member : members) {
            if ("node".equals(member.getTags().get("role"))) {
                clientSet.add(member.getName());
            }
        }

        Response<List<com.ecwid.consul.v1.coordinate.model.Node>> coordinateNodes = client.getNodes(params);
        TreeMap<Double, com.ecwid.consul.v1.coordinate.model.Node> treeMap = new TreeMap<>();
        for (com.ecwid.consul.v1.coordinate.model.Node n : coordinateNodes.getValue()) {
            if (clientSet.contains(n.getNode())) {
                treeMap.put(n.getCoord().getHeight(), n);
            }
        }

        setConsulHost(client, realConsul, treeMap);
    }

    /**
     * Picks the consul agent host: the first node (in descending key order) that does not run this
     * application or already holds this instance; otherwise a random one of the visited nodes.
     */
    private static void setConsulHost(ConsulClient client, RealConsul realConsul, TreeMap treeMap) {
        LOG.info("=========setConsulHost begin======");
        List<Response<CatalogNode>> nodeList = new ArrayList<>();
        // Keys are Integer or Double depending on the caller; the walk starts from the largest
        // key.
        for (Object key : treeMap.descendingKeySet()) {
            String nodeName = "";
            Object nodeObject = treeMap.get(key);
            // Catalog nodes are looked up by their id, coordinate nodes by their node name.
            if (nodeObject instanceof Node) {
                Node n = (Node) nodeObject;
                nodeName = n.getId();
            } else if (nodeObject instanceof com.ecwid.consul.v1.coordinate.model.Node) {
                com.ecwid.consul.v1.coordinate.model.Node n = (com.ecwid.consul.v1.coordinate.model.Node) nodeObject;
                nodeName = n.getNode();
            }
            LOG.info("========={}", nodeName);

            Response<CatalogNode> node = client.getCatalogNode(nodeName, params);
            // A node that left the catalog meanwhile has no value and is skipped.
            if (node.getValue() == null) {
                continue;
            }
            // Added before the service checks, so every node that returned catalog data is a
            // candidate for the random fallback.
            nodeList.add(node);
            LOG.info("=========node address {}", node.getValue().getNode().getAddress());

            // Nodes without a services map cannot be checked and are skipped, though they stay in
            // the fallback list.
            if (node == null || node.getValue().getServices() == null) {
                continue;
            }

            final AtomicBoolean flag = new AtomicBoolean(false);
            // A node whose services include this application under another instance id sets the
            // flag. Such a node is chosen only if it also holds an entry keyed by this instance
            // id.
            node.getValue().getServices().values().forEach((s) -> {
                if (s.getService().equals(realConsul.getAppName())) {
                    flag.set(true);
                }

            });
            // No service of this application runs on this node, so it is taken at once.
            if (!flag.get()) {
                System.setProperty("spring.cloud.consul.host", node.getValue().getNode().getAddress());
                return;
            }

            // The services map is keyed by service id, which is matched against the instance id.
            CatalogNode.Service service = node.getValue().getServices().get(realConsul.getInstanceId());
            if (service != null) {
                System.setProperty("spring.cloud.consul.host", node.getValue().getNode().getAddress());
                return;
            }
        }

        // Reached when no visited node was chosen above. If no node returned catalog data, the
        // property stays untouched.
        if (!nodeList.isEmpty()) {
            System.setProperty("spring.cloud.consul.host", nodeList.get(new Random().nextInt(nodeList.size())).getValue().getNode().getAddress());
        }
    }

    /**
     * Builds a catalog nodes request, adding a dc=dcMeta node-meta filter only when dcMeta is
     * non-empty, and returns the response value.
     */
    private static List<Node> nodeList(String dcMeta, ConsulClient client) {
        CatalogNodesRequest request = null;
        if (StringUtils.isEmpty(dcMeta)) {
            request = CatalogNodesRequest.newBuilder().setQueryParams(params).build();
        } else {
            Map<String, String> map = new HashMap<>(1);
            map.put(CONSUL_CLIENT_DC, dcMeta);
            request = CatalogNodesRequest.newBuilder().setNodeMeta(map).setQueryParams(params).build();
        }
        return client.getCatalogNodes(request).getValue();
    }

    private static RealConsul realConsul(Environment environment, ConsulClient client) {
        try {
            String appName = environment.getProperty("spring.application.name");
            String token = environment.getProperty("spring.cloud.consul.config.acl-token");
            String instanceId = environment.getProperty("spring.cloud.consul.discovery.instance-id");
            Response<GetValue> response = client.getKVValue("config/application.yml", token);

            String cmdbEsb = ESB_CMDB_IDC_URL;
            GetValue gv = response.getValue();
            YamlPropertiesFactoryBean yaml;
            if (gv != null && !StringUtils.isEmpty(gv.getDecodedValue())) {
                yaml = new YamlPropertiesFactoryBean();
                yaml.setResources(new Resource[]{new ByteArrayResource(gv.getDecodedValue().getBytes(Charset.forName("UTF-8")))});
                // YamlPropertiesFactoryBean flattens nested YAML, so a nested esb key under cmdb
                // is found under the dotted name.
                Object cmdbEsbTemp = yaml.getObject().get(CMDB_ESB_KEY);
                if (cmdbEsbTemp != null) {
                    cmdbEsb = cmdbEsbTemp.toString();
                }
            }

            String configPrefixes = environment.getProperty("spring.cloud.consul.config.prefixes");
            String serverPort = environment.getProperty("server.port");
            Object serverPortTemp;
            if (StringUtils.isNotEmpty(configPrefixes)) {
                gv = client.getKVValue(configPrefixes.split(",")[0] + "/" + appName + ".yml", token).getValue();
                if (gv != null && !StringUtils.isEmpty(gv.getDecodedValue())) {
                    yaml = new YamlPropertiesFactoryBean();
                    yaml.setResources(new Resource[]{new ByteArrayResource(gv.getDecodedValue().getBytes(Charset.forName("UTF-8")))});
                    if (StringUtils.isEmpty(serverPort)) {
                        serverPortTemp = yaml.getObject().get("server.port");
                        if (null != serverPortTemp) {
                            serverPort = serverPortTemp.toString();
                        }
                    }
                }

                if (StringUtils.isEmpty(instanceId)) {
                    // The IP part comes straight from spring.cloud.client.ip-address. When no
                    // config prefixes are set, a missing instance id stays null.
                    instanceId = String.join("-", appName, environment.getProperty("spring.cloud.client.ip-address"), serverPort);
                }
            }

            return new RealConsul(appName, instanceId, token, cmdbEsb);
        } catch (Exception e) {
            // Any failure while reading or parsing config is rethrown unchecked, which stops
            // realConsulHost.
            throw new RuntimeException("====== Consul init error,", e);
        }
    }

    /**
     * Value holder built by realConsul and read by getIDCName and setConsulHost.
     */
    static class RealConsul {
        String appName = null;
        String instanceId = null;
        String token = null;
        String cmdbEsb = null;

        RealConsul(String appName, String instanceId, String token, String cmdbEsb) {
            this.appName = appName;
            this.instanceId = instanceId;
            this.token = token;
            this.cmdbEsb = cmdbEsb;
        }

        public String getAppName() {
            return this.appName;
        }

        public String getInstanceId() {
            return this.instanceId;
        }

        public String getToken() {
            return this.token;
        }

        public String getCmdbEsb() {
            return this.cmdbEsb;
        }
    }
}
