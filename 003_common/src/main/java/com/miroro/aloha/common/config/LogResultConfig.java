/*
 * Binds the log.config switches webLogConfig and feginLogConfig; both default to true when unset.
 * It extends RefreshEventListener, so it must be built with the ContextRefresher that listener
 * needs.
 */
package com.miroro.aloha.common.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.cloud.endpoint.event.RefreshEventListener;

@ConfigurationProperties(prefix="log.config")
public class LogResultConfig extends RefreshEventListener {
	public LogResultConfig(ContextRefresher refresh){
		super(refresh);
	}
	private boolean webLogConfig=true;
	private boolean feginLogConfig=true;

	public boolean isWebLogConfig() {
		return webLogConfig;
	}

	public void setWebLogConfig(boolean webLogConfig) {
		this.webLogConfig = webLogConfig;
	}

	public boolean isFeginLogConfig() {
		return feginLogConfig;
	}

	public void setFeginLogConfig(boolean feginLogConfig) {
		this.feginLogConfig = feginLogConfig;
	}
}
