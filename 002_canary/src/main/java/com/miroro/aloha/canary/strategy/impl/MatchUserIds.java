/*
 * Matches a user id, extracted by RequestUtils.xpath for position index, against the rule detail
 * at the same position. checkUserId reads that detail as an exclusive numeric range, a comma list
 * or a single value. An empty extracted id fails. A details list with no entry at index leaves the
 * result null, so the rule passes.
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

@Component("userIds")
public class MatchUserIds implements MatchRuleInfoStrategy{

    @Override
    public String matchRuleInfo(RuleInfo ruleInfo, Map<String,Object> clientInfo, StrategyRequestContext request, int index) {
        List<String> ruleDetails = ruleInfo.getRuleDetails();
        String result = null;
        String detailValue = null;
        String userId = RequestUtils.xpath(ruleInfo, request.getBody(), clientInfo, index);
        if(StringUtils.isEmpty(userId)) {
            result = String.format(AlohaCanaryConstants.PARAM_IS_NULL, "userIds");
        }else {
            if(CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
                detailValue = ruleDetails.get(index);
                if (StringUtils.isBlank(detailValue) || !checkUserId(detailValue, userId)) {
                    result = String.format(AlohaCanaryConstants.PARAM_NOT_MATCH, "userIds",
                            detailValue, userId);
                }
            }
        }
        return result;
    }

    /**
     * 规则支持区间(a~b, 不含边界)、逗号分隔列表或单个值
     */
    private boolean checkUserId(String ruleUserIds, String userId) {
        if(StringUtils.isNotBlank(ruleUserIds)){
            // The range form is tested first, so a '~' takes precedence over any commas. For
            // example, '100~200' accepts 150 but rejects 100 and 200, because both bounds are
            // strict.
            if( ruleUserIds.indexOf('~') != -1 ) {
                // The user id and both bounds must parse as long; a non-numeric value throws
                // NumberFormatException rather than returning false.
                long userIdLong = Long.parseLong(userId);
                // Only the first two pieces are read, so '1~5~9' behaves as '1~5'.
                List<String> userIdsRegion = Arrays.asList(ruleUserIds.split("~"));
                if (userIdLong > Long.parseLong(userIdsRegion.get(0))
                        && userIdLong < Long.parseLong(userIdsRegion.get(1))) {
                    return true;
                }
            }else if(ruleUserIds.indexOf(',') != -1){
                List<String> userIdsRegion = Arrays.asList(ruleUserIds.split(","));
                // This is an exact, untrimmed lookup: list '7,8' accepts '8' but not ' 8'.
                if (userIdsRegion.contains(String.valueOf(userId) )) {
                    return true;
                }
            }else {
                // A single value uses exact string equality, so rule '007' does not match user id
                // '7'.
                return ruleUserIds.equals(userId);
            }
        }
       return false;
    }
}
