/*
 * Supplies Feign request options to the two auth clients through their configuration attribute: a
 * connect timeout in seconds (default 1), a read timeout in milliseconds (default 50), and no
 * redirect following.
 */
package com.miroro.aloha.auth.config;

import feign.Request;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

public class AuthTimeConfig {
  @Value("${gateway.auth.timeout.connection: 1}")
  public Integer connectTimeOutSeconds;
  @Value("${gateway.auth.timeout.read: 50}")
  public Integer readTimeOutMillis;
  @Bean
  public Request.Options options() {
    return new Request.Options(connectTimeOutSeconds, TimeUnit.SECONDS, readTimeOutMillis, TimeUnit.MILLISECONDS, false);
  }
}
