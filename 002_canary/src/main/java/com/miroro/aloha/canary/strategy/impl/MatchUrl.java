/*
 * Matches the current request path, read from the request context, against the comma-separated
 * URLs at position index of the rule details. Each element is compared by exact string equality,
 * with no patterns or prefixes.
 */
package com.miroro.aloha.canary.strategy.impl;

import com.miroro.aloha.canary.config.RuleInfo;
import com.miroro.aloha.canary.constants.AlohaCanaryConstants;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.canary.strategy.MatchRuleInfoStrategy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component("url")
public class MatchUrl implements MatchRuleInfoStrategy {

    @Override
    public String matchRuleInfo(RuleInfo ruleInfo, Map<String,Object> clientInfo, StrategyRequestContext request, int index) {
        String path = StrategyRequestContext.currentRequestCentxt().getPath();
        String result = null;
        List<String> ruleDetails = ruleInfo.getRuleDetails();
        String urls = null;
        if(CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
            urls = ruleDetails.get(index);
            // Because matching is exact, entry '/a,/b' accepts '/b' but not '/b/c' or '/a/'.
            if (!Arrays.asList(urls.split(",")).contains(path)) {
                result = String.format(AlohaCanaryConstants.PARAM_NOT_MATCH, "url", urls,path);
            }
        }else {
            // A missing details list, or one with no entry at index, fails with the details-null
            // reason rather than passing.
            result = String.format(AlohaCanaryConstants.CANARY_RULE_DETAILS_NULL, "url");
        }
        return result;
    }
}
