/*
 * Matches the client's version against the rule's requestVersion list, returning null on a match.
 * The version comes from the client info via RequestUtils.clientVersion. When that is blank, it is
 * taken from the 'version' field of the current request context body via JsonUtils.xpath.
 */
package com.miroro.aloha.canary.strategy.impl;

import com.miroro.aloha.canary.config.RuleInfo;
import com.miroro.aloha.canary.constants.AlohaCanaryConstants;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.canary.strategy.MatchRuleInfoStrategy;
import com.miroro.aloha.canary.util.RequestUtils;
import com.miroro.aloha.common.utils.JsonUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("version")
public class MatchVersion implements MatchRuleInfoStrategy {
    @Override
    public String matchRuleInfo(RuleInfo ruleInfo, Map<String, Object> clientInfo,
                                StrategyRequestContext request, int index) {
        String version =  RequestUtils.clientVersion(clientInfo);
        String result = null;
        if(StringUtils.isBlank(version)) {
            // The fallback reads the body from StrategyRequestContext.currentRequestCentxt(), not
            // from the request argument passed in.
            version = JsonUtils.xpath(StrategyRequestContext.currentRequestCentxt().getBody(), "version");
        }
        List<String> reqVersionList = ruleInfo.getRequestVersion();
        // An empty or absent version list is a failure, reported as a missing requestVersion,
        // whatever version the client sent.
        if(CollectionUtils.isEmpty(reqVersionList)) {
            result = String.format(AlohaCanaryConstants.PARAM_IS_NULL, "requestVersion");
        }else {
            // The check is exact list membership. The list is serialized to JSON only to fill in
            // the reason message.
            if(!reqVersionList.contains(version)) {
                result = String.format(AlohaCanaryConstants.PARAM_NOT_MATCH, "version",
                        JsonUtils.object2Str(reqVersionList), version);
            }
        }
        return result;
    }
}
