/*
 * Reads canary-routing inputs from a request's client-info map and JSON body. The map accessors
 * turn values into strings, and some fall back from a short key to a long one. getAppName reads
 * the current request context instead of taking arguments. xpath resolves one rule entry against
 * the client info and then the body, and getIndex picks a weighted random index.
 */
package com.miroro.aloha.canary.util;

import com.miroro.aloha.canary.config.RuleInfo;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.common.utils.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public final class RequestUtils {

	private RequestUtils() {
	}

	public static String clientType(final Map<String, Object> clientMap) {
		return getValue4Map(clientMap, "clientType");
	}

	public static String clientVersion(final Map<String, Object> clientMap) {
		return getValue4Map(clientMap, "av");
	}

	/**
	 * The short key "ui" wins, and "userId" is read only when "ui" is absent or blank.
	 */
	public static String clientUserId(final Map<String, Object> clientMap) {
		String userId = getValue4Map(clientMap, "ui");
		if (StringUtils.isBlank(userId)) {
			userId = getValue4Map(clientMap, "userId");
		}
		return userId;
	}

	public static String clientStoreId(final Map<String, Object> clientMap) {
		String storeId = getValue4Map(clientMap, "si");
		if (StringUtils.isBlank(storeId)) {
			storeId = getValue4Map(clientMap, "storeId");
		}
		return storeId;
	}
	
	/**
	 * isNumeric accepts digits only, so "-1", "1.5" or a missing key all give 0.
	 */
	public static int canary(final Map<String, Object> clientMap) {
		String canaryStr = getValue4Map(clientMap, "canary");
		int canary = 0;
		if (StringUtils.isNotEmpty(canaryStr) && StringUtils.isNumeric(canaryStr)) {
			canary = Integer.parseInt(canaryStr);
		}
		return canary;
	}
	
	private static String getValue4Map(final Map<String, Object> map, final String key) {
		Object v = map.get(key);
		if (v != null) {
			return v.toString();
		}
		return null;
	}

	/**
	 * If neither the client-info "clientType" nor the body "appName" yields a value, appName stays
	 * null and toString throws; the catch then returns "other", as it does for any other failure.
	 */
	public static String getAppName() {
		Object appName = null;
		try {
			StrategyRequestContext context = StrategyRequestContext.currentRequestCentxt();
			String clientInfoStr = context.getClientInfo();
			String body = context.getBody();
			if (StringUtils.isNotBlank(context.getClientInfo())) {
				Map<String, Object> map = JsonUtils.parseHeader(clientInfoStr);
				appName = map.get("clientType");
			}
			if ((appName == null || StringUtils.isBlank(appName.toString()))) {
				appName = JsonUtils.xpath(body, "appName");
			}
			return appName.toString();
		} catch (Exception e) {
		}
		return "other";
	}
	
	/**
	 * index must be a valid position in the rule's xpaths list, or get throws. Client info is
	 * checked before the body, so a client value overrides a body value.
	 */
	public static String xpath(final RuleInfo ruleInfo, final String body, final Map<String, Object> clientInfo, final int index) {
		List<Map<String, String>> xpaths = ruleInfo.getXpaths();
		if(CollectionUtils.isEmpty(xpaths)) {
			return null;
		}
		Map<String, String> xpathMap = xpaths.get(index);
		if(MapUtils.isEmpty(xpathMap)) {
			return null;
		}
		// 第一步， 判断all 是否是canary客户端节点
		String xpath = xpathClientInfo(xpathMap, "all", clientInfo);
		if(StringUtils.isNotBlank(xpath)) {
			return xpath;
		}
		// 第二步，判断 同名报文节点all
		xpath = xpathMatch("all", body, xpathMap);
		if(StringUtils.isNotBlank(xpath)) {
			return xpath;
		}
		return null;
	}
	
	/**
	 * 判断 * 是否canary节点，如果是判断具体节点值
	 */
	private static String xpathClientInfo(final Map<String, String> xpathMap, String key, final Map<String, Object> clientInfo) {
		String allValue = xpathMap.get(key);
		if(StringUtils.isNotBlank(allValue)) {
			// The value is a comma-separated list of client-info keys, tried in order; the first
			// non-null value wins, even if it is blank.
			String[] splitStr = allValue.split(",");
			for(String allKey : splitStr) {
				Object xpath = clientInfo.get(allKey);
				if(xpath != null) {
					return String.valueOf(xpath);
				}
			}
		}
		return null;
	}
	
	private static String xpathMatch(final String key, final String body, final Map<String, String> xpaths) {
		String xpath = xpaths.get(key);
		if (StringUtils.isEmpty(xpath)) {
			return null;
		}
		// Each comma-separated path is evaluated against the body in order, and the first
		// non-empty result is returned.
		String[] orderArr = xpath.split(",");
		for (String order : orderArr) {
			xpath = JsonUtils.xpath(body, order);
			if (StringUtils.isNotEmpty(xpath)) {
				return xpath;
			}
		}
		return null;
	}
	
	/**
	 * 按权重随机选出一个下标，权重不大于0的项不会被选中
	 */
	public static int getIndex(int[] weights) {
		// Each row holds an original index and a running total. Skipped rows stay {0, 0} and can
		// never match, because hitWeight is at least 1.
		int[][] weightHolder = new int[weights.length][2];
		int totalWeight = 0;
		for(int i=0; i< weights.length; i++) {
			if (weights[i] > 0) {
				totalWeight += weights[i];
				weightHolder[i][0] = i;
				weightHolder[i][1] = totalWeight;
			}
		}
		// For example, with {2,0,3} the totals are 2,0,5, and a hit of 1 to 5 maps to 0,0,2,2,2.
		// If no weight is positive, nextInt(0) throws IllegalArgumentException.
		int hitWeight = ThreadLocalRandom.current().nextInt(totalWeight) + 1;
		for(int i=0; i< weightHolder.length; i++) {
			if(hitWeight <= weightHolder [i][1]) {
				return weightHolder [i][0];
			}
		}
		return weightHolder[0][0];
	}
}
