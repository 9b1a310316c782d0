/*
 * Holds store, user and version criteria as raw text, and keeps a list of store ids split from the
 * store text.
 */
package com.miroro.aloha.canary.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RuleDetail {

    private String storeIds;

    private List<String> storeIdList = new ArrayList<>();

    private String userIds;

    private String versions;

    public String getStoreIds() {
        return storeIds;
    }

    public void setStoreIds(String storeIds) {
        this.storeIds = storeIds;
        if (StringUtils.isNotEmpty(storeIds)) {
            // Splits on commas after trimming only the ends, so "1, 2" yields "1" and " 2".
            // Arrays.asList returns a fixed-size list.
            storeIdList = Arrays.asList(storeIds.trim().split(","));
        }
    }

    public String getUserIds() {
        return userIds;
    }

    public void setUserIds(String userIds) {
        this.userIds = userIds;
    }

    public List<String> getStoreIdList() {
        return storeIdList;
    }

    public String getVersions() {
        return versions;
    }

    public void setVersions(String versions) {
        this.versions = versions;
    }
}
