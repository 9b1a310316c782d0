/*
 * Holds one canary rule as plain fields read from JSON, as the canary tests do with readValue, and
 * checks through valid() that the fields it needs are present. Matching strategies each read the
 * parts they use, such as contextPath, ruleDetails with xpaths, requestVersion or the time window.
 * A rule with a redirect URL also needs version and versionRule to compare against the client's
 * version.
 */
package com.miroro.aloha.canary.config;

import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One canary rule, read from a JSON string. The i-th key of canaryKey uses the i-th entry of
 * ruleDetails and xpaths.
 */
public class RuleInfo {

    private String appName;

    private String version;

    /**
     * Versions accepted from a client; in the version test, 2.0.0 in the client's av matches while
     * 1.0.0 in the body does not.
     */
    private List<String> requestVersion;

    private String contextPath;

    /**
     * A time of day with no date; with eTime it bounds a window, and the tests expect no canary
     * for a rule outside it.
     */
    private LocalTime sTime;

    private LocalTime eTime;

    /**
     * Required together with version whenever redirectUrl is non-empty, see valid().
     */
    private String versionRule;

    private String redirectUrl;

    private String canaryServerUrl;

    private String logic;

    private String canaryKey;

    /**
     * In the tests these are comma-joined lists, such as "1,2" for store ids or "/a,/b" for URLs,
     * or a single weight such as "100".
     */
    private List<String> ruleDetails;

    /**
     * One map per key, such as {"all":"si"} read from client info or {"all":"tenant"} read from
     * the body, giving where the key's value is found.
     */
    private List<Map<String, String>> xpaths;

    /**
     * A rule is usable when it names the canary server, and with a redirect URL also the version
     * and version rule that the client is compared with.
     */
    public boolean valid() {
        // A blank server URL makes the rule unusable, whatever else is set.
        if (StringUtils.isBlank(canaryServerUrl)) {
            return false;
        }
        // isEmpty, not isBlank, is used for redirectUrl, so a redirect of only spaces still
        // demands version and versionRule. For example, a server URL with no redirect gives true,
        // and a redirect with a blank versionRule gives false.
        return StringUtils.isEmpty(redirectUrl) || (StringUtils.isNotBlank(version) && StringUtils.isNotBlank(versionRule));
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<String> getRequestVersion() {
        return requestVersion;
    }

    public void setRequestVersion(List<String> requestVersion) {
        this.requestVersion = requestVersion;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public LocalTime getsTime() {
        return sTime;
    }

    public void setsTime(LocalTime sTime) {
        this.sTime = sTime;
    }

    public LocalTime geteTime() {
        return eTime;
    }

    public void seteTime(LocalTime eTime) {
        this.eTime = eTime;
    }

    public String getVersionRule() {
        return versionRule;
    }

    public void setVersionRule(String versionRule) {
        this.versionRule = versionRule;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getCanaryServerUrl() {
        return canaryServerUrl;
    }

    public void setCanaryServerUrl(String canaryServerUrl) {
        this.canaryServerUrl = canaryServerUrl;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getCanaryKey() {
        return canaryKey;
    }

    public void setCanaryKey(String canaryKey) {
        this.canaryKey = canaryKey;
    }

    public List<String> getRuleDetails() {
        return ruleDetails;
    }

    public void setRuleDetails(List<String> ruleDetails) {
        this.ruleDetails = ruleDetails;
    }

    public List<Map<String, String>> getXpaths() {
        return xpaths;
    }

    public void setXpaths(List<Map<String, String>> xpaths) {
        this.xpaths = xpaths;
    }
}
