/*
 * Replaces the default Consul registration step with three stages. First it asks the catalog for
 * every entry of the same service name. Then it deregisters any entry carrying this instance id
 * from the non-loopback agent that holds it. Finally it overwrites the service's tags with the
 * configured tags plus description, team, contact, timeout and framework-version metadata, and
 * hands over to the parent registry. The @Value fields are read inside register, so that method
 * depends on Spring having injected them first.
 */
package com.miroro.aloha.consul.config;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.agent.AgentConsulClient;
import com.ecwid.consul.v1.catalog.CatalogServiceRequest;
import com.ecwid.consul.v1.catalog.model.CatalogService;
import com.miroro.aloha.common.config.FrameworkCheckConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.discovery.TtlScheduler;
import org.springframework.cloud.consul.serviceregistry.ConsulRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistry;

public class AlohaConsulServiceRegistry  extends ConsulServiceRegistry{

    private ConsulClient consulClient;

    private ConsulDiscoveryProperties properties;

    private static final Logger LOG = LoggerFactory.getLogger(AlohaConsulServiceRegistry.class);

    /**
     * Empty when the property is unset, and a blank value adds no tag. The whole string becomes a
     * single tag, so "a,b" yields the one tag "a,b".
     */
    @Value("${spring.cloud.consul.discovery.tags:}")
    private String tags;
    /**
     * These aloha.* placeholders have no default, so an unset one leaves the placeholder
     * unresolved when this bean is created.
     */
    @Value("${aloha.owner}")
    private String owner;
    @Value("${aloha.team}")
    private String team;
    @Value("${aloha.leader}")
    private String leader;
    @Value("${aloha.leader.email}")
    private String leaderEmail;
    @Value("${aloha.owner.email}")
    private String email;
    @Value("${aloha.description}")
    private String description;

    @Value("${spring.application.name}")
    private String applicationName;

    /**
     * Kept as the raw duration text (default "6h") and used here only as a tag value.
     */
    @Value("${spring.cloud.consul.discovery.health-check-critical-timeout:6h}")
    private String healthCheckCriticalTimeout;

    public AlohaConsulServiceRegistry(ConsulClient consulClient, ConsulDiscoveryProperties properties, TtlScheduler ttlScheduler, HeartbeatProperties heartbeatProperties){
        super(consulClient, properties, ttlScheduler, heartbeatProperties);

        this.consulClient = consulClient;
        this.properties = properties;
    }

    @Override
    public void register(ConsulRegistration reg) {
        QueryParams params = QueryParams.DEFAULT;
        // The ACL token from the discovery properties goes with the catalog query, so the lookup
        // returns what that token is allowed to read.
        CatalogServiceRequest cr = CatalogServiceRequest.newBuilder().setQueryParams(params).setToken(properties.getAclToken()).build();
        Response<List<CatalogService>> response = this.consulClient.getCatalogService(reg.getService().getName(), cr);

        // Remove stale registrations of this instance from remote agents before registering again
        for (CatalogService cs : response.getValue()) {
            // Only entries whose service id equals this instance id count as stale copies; other
            // instances of the same service are left alone.
            if(reg.getInstanceId().equals(cs.getServiceId())){
                // Entries with loopback addresses are skipped, since a client built from such an
                // address would contact this machine's agent instead of another host.
                if (!(cs.getAddress().contains("127.0.0.1") || cs.getAddress().contains("localhost"))) {
                    try {
                        // A new agent client is made for each stale entry and points at that
                        // entry's address. Any failure is logged and registration carries on.
                        AgentConsulClient ac = new AgentConsulClient(new ConsulRawClient(cs.getAddress()));
                        ac.agentServiceDeregister(reg.getInstanceId(), properties.getAclToken());
                    }catch (Exception e){
                        LOG.error("Service Deregister faild,",e);
                    }
                }
            }
        }
        List<String> list = new ArrayList<>();
        String appName = this.applicationName.toLowerCase();
        if (StringUtils.isNotBlank(tags)) {
            list.add(tags);
        }
        // Names are compared in lower case, so "Gateway" also gets the actuator context-path tag.
        if ("gateway".equals(appName) || "aloha-admin-server".equals(appName)) {
            list.add("management.context-path=/actuator");
        }

        list.add("description=" + description);
        list.add("team=" + team);
        list.add("leader=" + leader);
        list.add("leaderEmail=" + leaderEmail);
        list.add("owner=" + owner);
        list.add("email=" + email);
        list.add("healthCheckCriticalTimeout=" + healthCheckCriticalTimeout);
        list.add("frameVersion=" + FrameworkCheckConfig.getCheckFramwork());

        // Replaces any tags already on the service, which is why the configured tags are added
        // again above.
        reg.getService().setTags(list);

        // Cleanup and tagging both finish before the parent registers, so this call never
        // deregisters the entry it is about to create.
        super.register(reg);
    }
}
