/*
 * Binds the aloha.auth properties and turns each JSON string in authRules into a RuleInfo, indexed
 * by app name in ruleMap. AuthProcessorImpl reads namespace, skipFlag, skipAuthCanary and ruleMap
 * from it. Rules reach ruleMap only through setAuthRules, because setRuleInfos stores the list
 * without rebuilding the map.
 */
package com.miroro.aloha.auth.config;

import com.alibaba.fastjson.JSON;
import com.miroro.aloha.canary.config.RuleInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "aloha.auth")
public class AuthCheckConfig {
    /**
     * Defaults to true; AuthProcessorImpl then lets a "-909" reply from the auth server pass
     * instead of raising it as an error.
     */
    private boolean skipFlag = true;
    private String namespace;
    /**
     * Defaults to false, so the canary rule check in AuthProcessorImpl runs unless this is set.
     */
    private boolean skipAuthCanary;
    private List<String> authRules;
    private List<RuleInfo> ruleInfos;
    private Map<String, RuleInfo> ruleMap;

    public boolean isSkipFlag() {
        return skipFlag;
    }

    public void setSkipFlag(boolean skipFlag) {
        this.skipFlag = skipFlag;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public boolean isSkipAuthCanary() {
        return skipAuthCanary;
    }

    public void setSkipAuthCanary(boolean skipAuthCanary) {
        this.skipAuthCanary = skipAuthCanary;
    }

    public List<String> getAuthRules() {
        return authRules;
    }

    public void setAuthRules(List<String> authRules) {
        this.authRules = authRules;
        // On a null or empty list, ruleInfos and ruleMap keep their earlier values, which start as
        // null.
        if (CollectionUtils.isNotEmpty(authRules)) {
            List<RuleInfo> lists = new ArrayList<>();
            for (String authRule : authRules) {
                lists.add(JSON.parseObject(authRule,RuleInfo.class));
            }
            this.ruleInfos= lists;
            if (CollectionUtils.isNotEmpty(this.ruleInfos)) {
                Map<String, RuleInfo> tmpMap = new HashMap<>();
                for (RuleInfo ruleInfo : this.ruleInfos) {
                    // Keyed by app name, so duplicates collapse: two rules with appName "a" leave
                    // only the later one in the map.
                    tmpMap.put(ruleInfo.getAppName(),ruleInfo);
                }
                this.ruleMap = tmpMap;
            }else {
                this.ruleMap = new HashMap<>();
            }
        }
    }

    public List<RuleInfo> getRuleInfos() {
        return ruleInfos;
    }

    public void setRuleInfos(List<RuleInfo> ruleInfos) {
        this.ruleInfos = ruleInfos;
    }

    public Map<String, RuleInfo> getRuleMap() {
        return ruleMap;
    }

    public void setRuleMap(Map<String, RuleInfo> ruleMap) {
        this.ruleMap = ruleMap;
    }
}
