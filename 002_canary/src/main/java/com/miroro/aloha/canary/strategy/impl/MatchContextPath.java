/*
 * Compares a rule's contextPath with the provider service id held in the current request context.
 * The request argument and index are not used, and only exactly equal strings match.
 */
package com.miroro.aloha.canary.strategy.impl;

import com.miroro.aloha.canary.config.RuleInfo;
import com.miroro.aloha.canary.constants.AlohaCanaryConstants;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.canary.strategy.MatchRuleInfoStrategy;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component("contextPath")
public class MatchContextPath implements MatchRuleInfoStrategy {
    @Override
    public String matchRuleInfo(RuleInfo ruleInfo, Map<String, Object> clientInfo, StrategyRequestContext request, int index) {
        String result = null;
        String serviceId = StrategyRequestContext.currentRequestCentxt().getProviderServiceId();
        // The service id is dereferenced before the comparison, so a null provider service id
        // throws instead of producing a reason.
        if(!serviceId.equals(ruleInfo.getContextPath())) {
            result = String.format(AlohaCanaryConstants.PARAM_NOT_MATCH, "contextPath",
                    ruleInfo.getContextPath(),serviceId);
        }
        return result;
    }
}
