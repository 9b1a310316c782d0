package com.miroro.aloha.canary.config;

import com.miroro.aloha.canary.rule.AlohaCanary;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Enables binding for CanaryRuleBase and CanaryRule, scans the strategy package for components, and exposes the
 * canary helper as a bean.
 */
@Configuration
@EnableConfigurationProperties({CanaryRuleBase.class, CanaryRule.class})
@ComponentScan("com.miroro.aloha.canary.strategy")
public class CanaryRuleConfig {

    @Bean
    public AlohaCanary alohaCanaryUtils() {
        return new AlohaCanary();
    }
}
