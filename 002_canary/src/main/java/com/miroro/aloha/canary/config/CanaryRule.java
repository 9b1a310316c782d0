/*
 * Turns three lists of rule strings bound under the "rules" prefix (versions, weights, storeIds)
 * into CanaryEntity objects, and finds one rule for a given provider and consumer. Each lookup
 * method calls its matching get...Entitys method. That method rebuilds the entity list from the
 * raw strings on every call, so values set through the setters show up on the next lookup. A
 * lookup makes two passes over the list in order: first an exact consumer and provider match, then
 * any rule for the provider alone. It returns null when nothing matches, so list order sets
 * priority.
 */
package com.miroro.aloha.canary.config;

import com.miroro.aloha.canary.constants.AlohaCanaryConstants;
import com.miroro.aloha.canary.entity.CanaryEntity;
import com.miroro.aloha.common.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "rules")
public class CanaryRule {

	/**
	 * Raw rule strings. Each is read field by field through JsonUtils.getCanaryValue, using the
	 * key names in AlohaCanaryConstants.
	 */
	private List<String> versions;

	private List<String> weights;
	
	private List<String> storeIds;

	public List<String> getVersions() {
		return versions;
	}

	public void setVersions(List<String> versions) {
		this.versions = versions;
	}

	public List<String> getWeights() {
		return weights;
	}

	public void setWeights(List<String> weights) {
		this.weights = weights;
	}

	public List<String> getStoreIds() {
        return storeIds;
    }

    public void setStoreIds(List<String> storeIds) {
        this.storeIds = storeIds;
    }

    /**
     * A null or empty list gives an immutable empty list. Otherwise there is one entity per
     * string, in the same order, holding the consumer id and version and the provider id and
     * version.
     */
    public List<CanaryEntity> getVersionEntitys() {
		if (CollectionUtils.isEmpty(versions)) {
			return Collections.emptyList();
		}

		List<CanaryEntity> versionRuls = new ArrayList<>();
		for (String version : versions) {
			CanaryEntity entity = new CanaryEntity();
			entity.setConsumerServiceId(JsonUtils.getCanaryValue(version, AlohaCanaryConstants.CONSUMER_SERVICE_ID));
			entity.setConsumerVersion(JsonUtils.getCanaryValue(version, AlohaCanaryConstants.CONSUMER_VERSION));
			entity.setProviderServiceId(JsonUtils.getCanaryValue(version, AlohaCanaryConstants.PROVIDER_SERVICE_ID));
			entity.setProviderVersion(JsonUtils.getCanaryValue(version, AlohaCanaryConstants.PROVIDER_VERSION));
			versionRuls.add(entity);
		}

		return versionRuls;
	}

	/**
	 * Like the version list, but weight rules hold the provider weight instead of the consumer
	 * version, so consumerVersion stays null on these entities.
	 */
	public List<CanaryEntity> getWeightEntitys() {
		if (CollectionUtils.isEmpty(weights)) {
			return Collections.emptyList();
		}

		List<CanaryEntity> weightRuls = new ArrayList<>();
		for (String weight : weights) {
			CanaryEntity entity = new CanaryEntity();
			entity.setConsumerServiceId(JsonUtils.getCanaryValue(weight, AlohaCanaryConstants.CONSUMER_SERVICE_ID));
			entity.setProviderServiceId(JsonUtils.getCanaryValue(weight, AlohaCanaryConstants.PROVIDER_SERVICE_ID));
			entity.setProviderVersion(JsonUtils.getCanaryValue(weight, AlohaCanaryConstants.PROVIDER_VERSION));
			entity.setProviderWeight(JsonUtils.getCanaryValue(weight, AlohaCanaryConstants.PROVIDER_WEIGHT));
			weightRuls.add(entity);
		}

		return weightRuls;
	}
	
	/**
	 * Store rules fill the consumer id and version, the provider id and the store id text;
	 * provider version and weight stay null.
	 */
	public List<CanaryEntity> getStoreIdsEntitys() {
        if (CollectionUtils.isEmpty(storeIds)) {
            return Collections.emptyList();
        }

        List<CanaryEntity> storeIdsRuls = new ArrayList<>();
        for (String storeId : storeIds) {
            CanaryEntity entity = new CanaryEntity();
            entity.setConsumerServiceId(JsonUtils.getCanaryValue(storeId, AlohaCanaryConstants.CONSUMER_SERVICE_ID));
            entity.setConsumerVersion(JsonUtils.getCanaryValue(storeId, AlohaCanaryConstants.CONSUMER_VERSION));
            entity.setProviderServiceId(JsonUtils.getCanaryValue(storeId, AlohaCanaryConstants.PROVIDER_SERVICE_ID));
            entity.setStoreIds(JsonUtils.getCanaryValue(storeId, AlohaCanaryConstants.STOREIDS));
            storeIdsRuls.add(entity);
        }

        return storeIdsRuls;
    }

	public CanaryEntity getVersionRule(String providerServiceId, String consumerServiceId, String consumerVersion) {
		List<CanaryEntity> canaryEntities = getVersionEntitys();
		for (CanaryEntity entity : canaryEntities) {
			if (entity.getConsumerServiceId().equals(consumerServiceId)
					&& entity.getProviderServiceId().equals(providerServiceId)) {
				// A rule with no consumerVersion matches any consumer version; a rule with one
				// needs an exact match.
				if (entity.getConsumerVersion() != null) {
					if (entity.getConsumerVersion().equals(consumerVersion)) {
						return entity;
					}
				} else {
					return entity;
				}
			}
		}
		// Fallback: the first rule for the provider, whatever its consumer. Example: rules
		// [consumer A, provider P, consumerVersion 1] and [consumer B, provider P].
		// getVersionRule(P, A, "2") skips the first rule (1 is not 2) and the second (B is not A)
		// in the first pass, then returns the first rule here.
		for (CanaryEntity entity : canaryEntities) {
			if (entity.getProviderServiceId().equals(providerServiceId)) {
				return entity;
			}
		}
		return null;
	}

	public CanaryEntity getWeightRule(String providerServiceId, String consumerServiceId) {
		List<CanaryEntity> canaryEntities = getWeightEntitys();
		for (CanaryEntity entity : canaryEntities) {
			if (entity.getConsumerServiceId().equals(consumerServiceId)
					&& entity.getProviderServiceId().equals(providerServiceId)) {				
					return entity;
			}
		}
		// When no rule names this consumer, falls back to the first weight rule for the provider.
		for (CanaryEntity entity : canaryEntities) {
			if (entity.getProviderServiceId().equals(providerServiceId)) {
				return entity;
			}
		}
		return null;
	}
	
	public CanaryEntity getStoreIdRule(String providerServiceId, String consumerServiceId) {
        List<CanaryEntity> canaryEntities = getStoreIdsEntitys();
        for (CanaryEntity entity : canaryEntities) {
            if (entity.getConsumerServiceId().equals(consumerServiceId)
                    && entity.getProviderServiceId().equals(providerServiceId)) {               
                    return entity;
            }
        }
        // The same provider-only fallback, over the store rule list.
        for (CanaryEntity entity : canaryEntities) {
            if (entity.getProviderServiceId().equals(providerServiceId)) {
                return entity;
            }
        }
        return null;
    }

}
