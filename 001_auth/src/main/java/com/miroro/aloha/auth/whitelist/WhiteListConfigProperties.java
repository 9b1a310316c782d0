/*
 * Holds whitelist settings bound from properties under the auth prefix: a switch that bypasses
 * every check, plus lists of exempt paths and exempt file suffixes.
 */
package com.miroro.aloha.auth.whitelist;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "auth")
public class WhiteListConfigProperties {

    /**
     * Defaults to false when unset, so the checks run unless this is enabled.
     */
    private boolean skipAuthCheck;

    /**
     * Stays null when unset; the whitelist treats null as an empty list.
     */
    private List<String> ignoreSuffixs;

    private List<String> ignoreUrls;

    public boolean isSkipAuthCheck() {
        return skipAuthCheck;
    }

    public void setSkipAuthCheck(boolean skipAuthCheck) {
        this.skipAuthCheck = skipAuthCheck;
    }

    public List<String> getIgnoreSuffixs() {
        return ignoreSuffixs;
    }

    public void setIgnoreSuffixs(List<String> ignoreSuffixs) {
        this.ignoreSuffixs = ignoreSuffixs;
    }

    public List<String> getIgnoreUrls() {
        return ignoreUrls;
    }

    public void setIgnoreUrls(List<String> ignoreUrls) {
        this.ignoreUrls = ignoreUrls;
    }
}
