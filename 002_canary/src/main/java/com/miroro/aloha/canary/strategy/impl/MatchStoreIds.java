/*
 * Matches a store id against the rule's allowed ids and returns null on a match.
 * RequestUtils.xpath extracts the id for position index from the request body and client info. The
 * allowed ids are the comma-separated entry at the same position of the rule details.
 */
package com.miroro.aloha.canary.strategy.impl;

import com.miroro.aloha.canary.config.RuleInfo;
import com.miroro.aloha.canary.constants.AlohaCanaryConstants;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.canary.strategy.MatchRuleInfoStrategy;
import com.miroro.aloha.canary.util.RequestUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("storeIds")
public class MatchStoreIds implements MatchRuleInfoStrategy {
    @Override
    public String matchRuleInfo(RuleInfo ruleInfo, Map<String, Object> clientInfo,StrategyRequestContext request, int index) {
        String result = null;
        String clientStoreId = RequestUtils.xpath(ruleInfo, request.getBody(), clientInfo, index);
        // An empty or blank extracted id fails at once, before the rule details are read.
        if(StringUtils.isNotBlank(clientStoreId)) {
            String detailValues = null;
            List<String> ruleDetails = ruleInfo.getRuleDetails();
            // When the details list has no entry at index, result stays null, so the rule counts
            // as matched.
            if(CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
                detailValues = ruleDetails.get(index);
                // The comparison is exact and untrimmed: entry '10,20' accepts '20' but not ' 20'
                // or '2'.
                if(StringUtils.isBlank(detailValues) || !Arrays.asList(detailValues.split(",")).contains(clientStoreId)) {
                    result = String.format(AlohaCanaryConstants.PARAM_NOT_MATCH, "storeIds",
                            detailValues,clientStoreId);
                }
            }
        }else {
            result = String.format(AlohaCanaryConstants.PARAM_IS_NULL, "storeIds");
        }
        return result;
    }
}
