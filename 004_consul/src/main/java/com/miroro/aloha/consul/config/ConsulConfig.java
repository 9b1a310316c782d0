/*
 * Supplies a property source named customConsulProperties that republishes Consul discovery and
 * actuator settings. Each setting is resolved with a default: health path under the context path,
 * IP preference on, a 10s interval, a 6h critical timeout and an app-ip-port instance id.
 * Construction also runs the one-time agent host selection in ConsulRealHostUtils, which may set
 * spring.cloud.consul.host as a system property, or throw and stop this bean from being created.
 * locate only reads the fields, so it returns the values as injected or as last changed through
 * the setters.
 */
package com.miroro.aloha.consul.config;

import com.miroro.aloha.consul.util.ConsulRealHostUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

@ConditionalOnProperty(value = "spring.cloud.consul.enabled", matchIfMissing = true)
public class ConsulConfig implements PropertySourceLocator {
    private static final Logger LOG = LoggerFactory.getLogger(ConsulConfig.class);
    /**
     * Static, so host selection runs once per JVM however many instances are built. It is set only
     * after realConsulHost returns, so a failed attempt is retried by the next construction.
     */
    private static boolean initFlag = false;
    /**
     * Lock for the constructor; the interned literal is one object shared by every instance.
     */
    private final String initIntern = "initIntern";
    /**
     * With server.servlet.context-path=/api and no explicit path this resolves to
     * /api/actuator/health; without a context path it is /actuator/health.
     */
    @Value("${spring.cloud.consul.discovery.health-check-path:${server.servlet.context-path:}/actuator/health}")
    private String healthCheckPath;
    @Value("${spring.cloud.consul.discovery.prefer-ip-address:true}")
    private boolean preferIpAddress;
    @Value("${spring.cloud.consul.discovery.enabled:true}")
    private boolean enabled;
    @Value("${spring.cloud.consul.discovery.health-check-interval:10s}")
    private String healthCheckInterval;
    @Value("${spring.cloud.consul.discovery.health-check-critical-timeout:6h}")
    private String healthCheckCriticalTimeout;
    @Value("${spring.cloud.consul.discovery.instance-id:${spring.application.name:}-${spring.cloud.client.ip-address}-${server.port}}")
    private String instanceId;
    @Value("${spring.application.name:}")
    private String applicationName;
    /**
     * Empty by default, and locate publishes it only when non-empty.
     */
    @Value("${spring.cloud.consul.discovery.ip-address:}")
    private String ipAddress;
    /**
     * An empty default is still published by locate as an empty string, as is the exposure list
     * below.
     */
    @Value("${management.endpoint.health.show-details:}")
    private String healthShowDetails;
    @Value("${management.endpoints.web.exposure.include:}")
    private String webExposureInclude;

    public ConsulConfig(Environment environment) {
        // The flag check and update run under the shared lock, so two constructions at once cannot
        // both run host selection.
        synchronized(initIntern.intern()) {
            if (!initFlag) {
                // May set spring.cloud.consul.host as a system property. It throws when the
                // catalog is empty or no datacenter name is found, which ends this constructor.
                ConsulRealHostUtils.realConsulHost(environment);
                initFlag = true;
            }

            LOG.info("====== {} ======", "Consul config init");
        }
    }

    public String getHealthCheckPath() {
        return this.healthCheckPath;
    }

    public void setHealthCheckPath(String healthCheckPath) {
        this.healthCheckPath = healthCheckPath;
    }

    public boolean getPreferIpAddress() {
        return this.preferIpAddress;
    }

    public void setPreferIpAddress(boolean preferIpAddress) {
        this.preferIpAddress = preferIpAddress;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHealthCheckInterval() {
        return this.healthCheckInterval;
    }

    public void setHealthCheckInterval(String healthCheckInterval) {
        this.healthCheckInterval = healthCheckInterval;
    }

    public String getHealthCheckCriticalTimeout() {
        return this.healthCheckCriticalTimeout;
    }

    public void setHealthCheckCriticalTimeout(String healthCheckCriticalTimeout) {
        this.healthCheckCriticalTimeout = healthCheckCriticalTimeout;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHealthShowDetails() {
        return this.healthShowDetails;
    }

    public void setHealthShowDetails(String healthShowDetails) {
        this.healthShowDetails = healthShowDetails;
    }

    public String getWebExposureInclude() {
        return this.webExposureInclude;
    }

    public void setWebExposureInclude(String webExposureInclude) {
        this.webExposureInclude = webExposureInclude;
    }

    /**
     * Builds a new map on every call from the current field values. Discovery keys use camelCase
     * names under spring.cloud.consul.discovery.
     */
    public synchronized PropertySource<?> locate(Environment environment) {
        Map<String, Object> m = new HashMap<>();
        m.put("spring.cloud.consul.discovery.healthCheckPath", this.healthCheckPath);
        m.put("spring.cloud.consul.discovery.preferIpAddress", this.preferIpAddress);
        m.put("spring.cloud.consul.discovery.enabled", this.enabled);
        m.put("spring.cloud.consul.discovery.healthCheckInterval", this.healthCheckInterval);
        m.put("spring.cloud.consul.discovery.healthCheckCriticalTimeout", this.healthCheckCriticalTimeout);
        m.put("spring.cloud.consul.discovery.instanceId", this.instanceId);
        m.put("management.endpoint.health.show-details", this.healthShowDetails);
        m.put("management.endpoints.web.exposure.include", this.webExposureInclude);
        // Only a non-empty address is added, so no empty ipAddress entry is contributed.
        if (StringUtils.isNotEmpty(this.ipAddress)) {
            m.put("spring.cloud.consul.discovery.ipAddress", this.ipAddress);
        }

        return new MapPropertySource("customConsulProperties", m);
    }
}
