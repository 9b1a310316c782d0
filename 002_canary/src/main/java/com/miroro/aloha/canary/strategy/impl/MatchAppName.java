/*
 * Checks whether the current application's name, from RequestUtils.getAppName(), satisfies a
 * canary rule, returning null on a match and a formatted reason otherwise. A rule that has a
 * contextPath but a blank appName takes its allowed names from the comma-separated entry at
 * position index of its rule details. Any other rule is compared against its own appName field.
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

@Component("appName")
public class MatchAppName implements MatchRuleInfoStrategy {

    @Override
    public String matchRuleInfo(RuleInfo ruleInfo, Map<String,Object> clientInfo, StrategyRequestContext request, int index) {
        String appName =  RequestUtils.getAppName();
        String msg = null;
        List<String> ruleDetails = ruleInfo.getRuleDetails();
        String detailValues = null;
        if(StringUtils.isBlank(ruleInfo.getAppName()) && StringUtils.isNotBlank(ruleInfo.getContextPath())) {
            if(CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
                detailValues = ruleInfo.getRuleDetails().get(index);
                // Elements are compared exactly, with no trimming, so entry 'a, b' admits 'a' and
                // ' b' but not 'b'. A blank entry fails regardless of the app name.
                if(StringUtils.isBlank(detailValues) || !Arrays.asList(detailValues.split(",")).contains(appName)) {
                    msg = String.format(AlohaCanaryConstants.PARAM_NOT_MATCH, "appName", detailValues, appName);
                }
            }else {
                // A missing details list, or one too short to hold an entry at index, counts as a
                // failure rather than a pass.
                msg = String.format(AlohaCanaryConstants.CANARY_RULE_DETAILS_NULL, "appName");
            }
        }else {
            // Otherwise the rule's single appName must equal the request's exactly; a rule without one matches nothing.
            if(ruleInfo.getAppName() == null || !ruleInfo.getAppName().equals(appName)) {
                msg = String.format(AlohaCanaryConstants.PARAM_NOT_MATCH, "appName", ruleInfo.getAppName(), appName);
            }
        }
        return msg;
    }
}
