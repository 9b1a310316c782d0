/*
 * Registers AlohaConsulServiceRegistry as the primary registry bean whenever
 * spring.cloud.consul.enabled is true or absent. Injection by type therefore picks it over any
 * other ConsulServiceRegistry bean.
 */
package com.miroro.aloha.consul.config;

import com.ecwid.consul.v1.ConsulClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.discovery.TtlScheduler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", matchIfMissing = true)
public class ConsulAutoConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(ConsulAutoConfiguration.class);

	/**
	 * Optional: stays null when no TtlScheduler bean exists, and that null is passed on to the
	 * registry's parent constructor.
	 */
	@Autowired(required = false)
	private TtlScheduler ttlScheduler;

	public ConsulAutoConfiguration(){
		logger.info("----------------ConsulAutoConfiguration init-------------");
	}

    /**
     * Client, discovery and heartbeat properties come from the context as method parameters; only
     * the scheduler comes from the optional field.
     */
    @Bean
	@Primary
	public AlohaConsulServiceRegistry alohaConsulServiceRegistry(ConsulClient consulClient,
                                                                 ConsulDiscoveryProperties properties,
                                                                 HeartbeatProperties heartbeatProperties) {
		return new AlohaConsulServiceRegistry(consulClient, properties, ttlScheduler, heartbeatProperties);
	}
}
