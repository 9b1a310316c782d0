/*
 * Loads rule.xml from the classpath and binds properties under the "version" prefix into a list of
 * Canary entries, each pairing a consumer BaseEntity with a provider BaseEntity. As a
 * @Configuration class, it is registered as a bean, and its property source is added when it is
 * processed. equals, hashCode and toString work by reflection over the instance fields, so any new
 * field is included without changing these methods.
 */
package com.miroro.aloha.canary.entity;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:rule.xml")
@ConfigurationProperties(prefix = "version")
public class VersionEntity implements Serializable {
    private static final long serialVersionUID = 9074414583796627542L;
    private List<Canary> canaryRules;

    public List<Canary> getCanaryRules() {
        return canaryRules;
    }

    public void setCanaryRules(List<Canary> canaryRules) {
        this.canaryRules = canaryRules;
    }

    /**
     * A static nested class, so the binder can create each Canary on its own.
     */
    public static class Canary {
        private BaseEntity consumer;

        private BaseEntity provider;

        public BaseEntity getConsumer() {
            return consumer;
        }

        public void setConsumer(BaseEntity consumer) {
            this.consumer = consumer;
        }

        public BaseEntity getProvider() {
            return provider;
        }

        public void setProvider(BaseEntity provider) {
            this.provider = provider;
        }
    }

    @Override
    public int hashCode() {
        // Static fields such as serialVersionUID are left out of the reflective hash and equality.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object object) {
        return EqualsBuilder.reflectionEquals(this, object);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
