/*
 * Carries one canary rule as plain strings, built by CanaryRule from its version, weight and store
 * rule lists. Each list fills a different set of fields and leaves the rest null.
 */
package com.miroro.aloha.canary.entity;

public class CanaryEntity {

	private String providerServiceId;

	private String providerVersion;

	private String consumerServiceId;

	/**
	 * Null on rules that give no consumer version; CanaryRule.getVersionRule treats null as
	 * matching any consumer version.
	 */
	private String consumerVersion;

	/**
	 * Kept as text; weight rules are the only ones in CanaryRule that set it.
	 */
	private String providerWeight;
	
	/**
	 * Store id text as read from the rule, not split.
	 */
	private String storeIds;

	public String getProviderServiceId() {
		return providerServiceId;
	}

	public void setProviderServiceId(String providerServiceId) {
		this.providerServiceId = providerServiceId;
	}

	public String getProviderVersion() {
		return providerVersion;
	}

	public void setProviderVersion(String providerVersion) {
		this.providerVersion = providerVersion;
	}

	public String getConsumerServiceId() {
		return consumerServiceId;
	}

	public void setConsumerServiceId(String consumerServiceId) {
		this.consumerServiceId = consumerServiceId;
	}

	public String getConsumerVersion() {
		return consumerVersion;
	}

	public void setConsumerVersion(String consumerVersion) {
		this.consumerVersion = consumerVersion;
	}

	public String getProviderWeight() {
		return providerWeight;
	}

	public void setProviderWeight(String providerWeight) {
		this.providerWeight = providerWeight;
	}

	public String getStoreIds() {
        return storeIds;
    }

    public void setStoreIds(String storeIds) {
        this.storeIds = storeIds;
    }

    @Override
	public String toString() {
		return "CanaryEntity [providerServiceId=" + providerServiceId + ", providerVersion=" + providerVersion
				+ ", consumerServiceId=" + consumerServiceId + ", consumerVersion=" + consumerVersion
				+ ", providerWeight=" + providerWeight + ", storeIds=" + storeIds + "]";
	}

}
