/*
 * Registers the beans the gateway auth check needs: the file-based white list, the auth processor
 * and Feign's message converters. It also enables the three property classes and the Feign clients
 * found in UserCenterFeginClient's package, which holds both auth-server clients.
 */
package com.miroro.aloha.auth.config;

import com.miroro.aloha.auth.feginclient.UserCenterFeginClient;
import com.miroro.aloha.auth.processor.AuthProcessorImpl;
import com.miroro.aloha.auth.whitelist.WhiteList4File;
import com.miroro.aloha.auth.whitelist.WhiteListConfigProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({WhiteListConfigProperties.class, AuthHeadConfig.class, AuthCheckConfig.class})
@EnableFeignClients(basePackageClasses = UserCenterFeginClient.class)
public class AuthConfig {
  // The bean name must match the @Resource name that AuthProcessorImpl uses to inject its white
  // list.
  @Bean(name = "whiteList4File")
  public WhiteList4File whiteList4File() {
    return new WhiteList4File();
  }

  @Bean
  public AuthProcessorImpl authProcessor() {
    return new AuthProcessorImpl();
  }

  /**
   * Feign decodes with HttpMessageConverters, which Spring Boot does not make in a reactive gateway.
   */
  @Bean
  @ConditionalOnMissingBean
  public HttpMessageConverters httpMessageConverters() {
    return new HttpMessageConverters();
  }
}
