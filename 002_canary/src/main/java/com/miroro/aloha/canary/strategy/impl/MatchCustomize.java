/*
 * Matches a rule's custom canary key. RequestUtils.xpath extracts a value for the rule at position
 * index from the request body and client info. That value must appear in the comma-separated list
 * at the same position of the rule details.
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

@Component("customize")
public class MatchCustomize implements MatchRuleInfoStrategy {

    @Override
    public String matchRuleInfo(RuleInfo ruleInfo, Map<String,Object> clientInfo, StrategyRequestContext request, int index) {
        String result = null;
        List<String> ruleDetails = ruleInfo.getRuleDetails();
        if(CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
            String keyXpath = RequestUtils.xpath(ruleInfo, request.getBody(), clientInfo, index);
            String detailValues = ruleDetails.get(index);
            // A blank details entry passes here, which differs from the other list matchers. Only
            // a non-blank list that lacks the extracted value fails; for example, entry 'A,B' with
            // extracted value 'C'.
            if (StringUtils.isNotBlank(detailValues) && !Arrays.asList(detailValues.split(",")).contains(keyXpath)) {
                result = String.format(AlohaCanaryConstants.PARAM_NOT_MATCH, ruleInfo.getCanaryKey(),
                        detailValues, keyXpath);
            }
        }else {
            // When there is no entry at index, the canary key is reported as missing, and xpath is
            // never called.
            result = String.format(AlohaCanaryConstants.PARAM_IS_NULL, ruleInfo.getCanaryKey());
        }
        return result;
    }
}
