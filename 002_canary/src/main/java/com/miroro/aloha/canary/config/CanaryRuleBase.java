/*
 * Binds the "rule" prefix. Whenever the rule list is set, each JSON string is parsed into a
 * RuleInfo and indexed three ways: by app name, by app name plus request version, and by context
 * path. Readers get these maps through the getters, so they reflect the last call to setRules. The
 * type value is only stored here.
 */
package com.miroro.aloha.canary.config;

import com.miroro.aloha.common.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "rule")
public class CanaryRuleBase {

    private int type;
    private List<String> rules;
    private Map<String, RuleInfo> appNameVersionMap = new HashMap<>();
    private Map<String, RuleInfo> appNameMap = new HashMap<>();
    private Map<String, RuleInfo> contextPathMap = new HashMap<>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<String> getRules() {
        return rules;
    }

    public void setRules(List<String> rules) {
        this.rules = rules;
        if (CollectionUtils.isNotEmpty(this.rules)) {
            // New maps are filled first and assigned only after every rule is parsed, so the
            // previous indexes stay whole until then.
            Map<String, RuleInfo> newAppVersionMap = new HashMap<>();
            Map<String, RuleInfo> newAppNameMap = new HashMap<>();
            Map<String, RuleInfo> newContextPathMap = new HashMap<>();
            for (String rule : this.rules) {
                RuleInfo ruleInfo =
                        JsonUtils.readValue(rule, RuleInfo.class);
                // A null result from readValue skips that string.
                if (ruleInfo != null) {
                    if (StringUtils.isNotBlank(ruleInfo.getAppName())) {
                        // Duplicate keys keep the later rule, since HashMap.put replaces the old
                        // value.
                        newAppNameMap.put(ruleInfo.getAppName(), ruleInfo);
                        if (StringUtils.isNotBlank(ruleInfo.getVersion())) {
                            // The key is the app name, an underscore, then the request version:
                            // "shop" and "2.0" give "shop_2.0".
                            newAppVersionMap.put(ruleInfo.getAppName() + "_" + ruleInfo.getRequestVersion(), ruleInfo);
                        }
                    }

                    if (StringUtils.isNotBlank(ruleInfo.getContextPath())) {
                        newContextPathMap.put(ruleInfo.getContextPath(), ruleInfo);
                    }
                }
            }
            appNameVersionMap = newAppVersionMap;
            appNameMap = newAppNameMap;
            contextPathMap = newContextPathMap;
        } else {
            // A null or empty list empties the current maps in place rather than replacing them,
            // so anyone holding these map references sees them empty.
            appNameVersionMap.clear();
            appNameMap.clear();
            contextPathMap.clear();
        }
    }


    public Map<String, RuleInfo> getAppNameVersionMap() {
        return appNameVersionMap;
    }

    public void setAppNameVersionMap(Map<String, RuleInfo> appNameVersionMap) {
        this.appNameVersionMap = appNameVersionMap;
    }

    public Map<String, RuleInfo> getAppNameMap() {
        return appNameMap;
    }

    public void setAppNameMap(Map<String, RuleInfo> appNameMap) {
        this.appNameMap = appNameMap;
    }

    public Map<String, RuleInfo> getContextPathMap() {
        return contextPathMap;
    }

    public void setContextPathMap(Map<String, RuleInfo> contextPathMap) {
        this.contextPathMap = contextPathMap;
    }

}
