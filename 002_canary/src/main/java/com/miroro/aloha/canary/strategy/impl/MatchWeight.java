/*
 * Decides by weight whether a request falls into the canary. The entry at position index of the
 * rule details is a weight out of AlohaCanaryConstants.WEIGHT_MAX_NUMBER. RequestUtils.getIndex
 * picks slot 0 (canary) or slot 1 (the rest) from a two-slot array built from that weight.
 */
package com.miroro.aloha.canary.strategy.impl;

import com.miroro.aloha.canary.config.RuleInfo;
import com.miroro.aloha.canary.constants.AlohaCanaryConstants;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.canary.strategy.MatchRuleInfoStrategy;
import com.miroro.aloha.canary.util.RequestUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("weight")
public class MatchWeight implements MatchRuleInfoStrategy {
    @Override
    public String matchRuleInfo(RuleInfo ruleInfo, Map<String, Object> clientInfo, StrategyRequestContext request, int index) {
        String result = null;
        // Precondition: the details list holds an entry at index, and a non-blank entry parses as
        // an int.
        String weight = ruleInfo.getRuleDetails().get(index);
        if(StringUtils.isNotBlank(weight)) {
            int canaryWeight = Integer.parseInt(weight);
            // A full weight matches the request directly, without consulting getIndex.
            if(canaryWeight == AlohaCanaryConstants.WEIGHT_MAX_NUMBER) {
                return null;
            }
            // 下标0为灰度权重, 下标1为剩余权重
            int[]array = {canaryWeight,AlohaCanaryConstants.WEIGHT_MAX_NUMBER -canaryWeight };
            int weightIndex = RequestUtils.getIndex(array);
            // Slot 0 means the request landed in the canary share, so null is returned as a match;
            // any other slot yields the off-weight reason.
            if (weightIndex == 0) {
                return result;
            }
            result = "没有落在权重上";
        } else {
            result = "参数错误:权重比例为空";
        }
        return result;
    }
}
