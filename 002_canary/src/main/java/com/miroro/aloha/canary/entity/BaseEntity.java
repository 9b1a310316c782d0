/*
 * Names a service and its version value; VersionEntity.Canary holds one for the consumer side and
 * one for the provider side.
 */
package com.miroro.aloha.canary.entity;

public class BaseEntity {
	private String serviceName;
	private String versionValue;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getVersionValue() {
		return versionValue;
	}

	public void setVersionValue(String versionValue) {
		this.versionValue = versionValue;
	}
}
