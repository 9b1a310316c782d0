package com.miroro.aloha.canary.strategy;

import com.miroro.aloha.canary.config.RuleInfo;
import com.miroro.aloha.canary.request.StrategyRequestContext;

import java.util.Map;

/**
*
* 规则匹配策略接口
*
*/
public interface MatchRuleInfoStrategy {

    /**
     * 匹配条件, 匹配成功返回null, 否则返回不匹配的原因
     */
    String matchRuleInfo(RuleInfo ruleInfo, Map<String, Object> clientInfo,StrategyRequestContext request, int index);
}
