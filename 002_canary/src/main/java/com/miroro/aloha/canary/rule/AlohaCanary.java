/*
 * Chooses whether the current request goes to a canary deployment and, if so, where. parseRule
 * finds a RuleInfo by provider service id, client app name or the "other" fallback. It then checks
 * the rule's time window and evaluates the rule's comma-separated canary keys against clientInfo,
 * the request body and the values in StrategyRequestContext. It builds a Canary with server URL,
 * version and an optional redirect. The public version helpers turn dotted versions into integers
 * and compare them under the rule's operator.
 */
package com.miroro.aloha.canary.rule;

import com.miroro.aloha.canary.config.CanaryRuleBase;
import com.miroro.aloha.canary.config.RuleInfo;
import com.miroro.aloha.canary.constants.AlohaCanaryConstants;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.canary.util.RequestUtils;
import com.miroro.aloha.common.utils.JsonUtils;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * version rule parser.
 * 
 */
public class AlohaCanary {
    
    @Autowired
    private CanaryRuleBase canaryRuleBase;
	
	private static final Logger LOG = LoggerFactory.getLogger(AlohaCanary.class);
  
	

	/**
	 * Rule type 1 and any type other than 2 give null, meaning no canary routing. Every exception
	 * from matching, such as a malformed version or user id, is logged and also gives null.
	 */
	public Canary parseRule(Map<String, Object> clientInfo) {
		int type = canaryRuleBase.getType();
		try {
			if (type == 1) {
				return null;
			} else if (type == 2) {
				RuleInfo ruleInfo = matchRuleInfo(clientInfo);

				if (ruleInfo == null) {
					return null;
				}

				return matchCanaryRule(clientInfo, ruleInfo);
			}
		} catch (Exception e) {
			LOG.error("parseRule error : ", e);
			return null;
		}
		return null;
	}

	/**
	 * Resolves the rule in priority order. The provider service id is tried first in the
	 * contextPath map, then the client type in the appName map, and finally the "other" entry. The
	 * client type itself comes from clientInfo, then the "alohaAppName" header, then the body's
	 * "appName".
	 */
	private RuleInfo matchRuleInfo(Map<String, Object> clientInfo) {

		String clientType = RequestUtils.clientType(clientInfo);
		if (StringUtils.isBlank(clientType)) {
		    clientType = StrategyRequestContext.currentRequestCentxt().getHeaders().getFirst("alohaAppName");
		    if (StringUtils.isBlank(clientType)) {
		        clientType = JsonUtils.xpath(StrategyRequestContext.currentRequestCentxt().getBody(), "appName");
		    }
		        
		}
		String version = RequestUtils.clientVersion(clientInfo);
		if (StringUtils.isBlank(version)) {
		    version = JsonUtils.xpath(StrategyRequestContext.currentRequestCentxt().getBody(), "version");
		}
		
		String contextPath = StrategyRequestContext.currentRequestCentxt().getProviderServiceId();

		RuleInfo ruleInfo = canaryRuleBase.getContextPathMap().get(contextPath);
		if(ruleInfo == null) {
		    ruleInfo = canaryRuleBase.getAppNameMap().get(clientType);
		}
		if (ruleInfo == null) {
		    ruleInfo = canaryRuleBase.getAppNameMap().get("other");
		}
		return ruleInfo;
	}

	/**
	 * The window check uses strict comparisons when only one bound is set, but accepts both bounds
	 * when both are set. For example, with 09:00–18:00, a time of 18:00 passes and 18:00:01 fails.
	 */
	private Canary matchCanaryRule(Map<String, Object> clientInfo, RuleInfo ruleInfo) {
		boolean flag = true;
		LocalTime nowTime = LocalTime.now();
		if (ruleInfo.getsTime() != null
				&& ruleInfo.geteTime() == null) {
			flag = nowTime.isAfter(ruleInfo.getsTime());
		} else if (ruleInfo.getsTime() == null
				&& ruleInfo.geteTime() != null) {
			flag = nowTime.isBefore(ruleInfo.geteTime());
		} else if (ruleInfo.getsTime() != null
				&& ruleInfo.geteTime() != null) {
			if (nowTime.isBefore(ruleInfo.getsTime()) || nowTime.isAfter(ruleInfo.geteTime())) {
				flag = false;
			}
		}
		if (flag) {
			// The key match only decides yes or no; the Canary is still built from the rule passed
			// in.
			RuleInfo info = ruleInfo(clientInfo, ruleInfo);
			if (info != null) {
				return canary(clientInfo, ruleInfo);
			}
		}
		return null;
	}

	/**
	 * With a redirect URL set, the redirect is used only when the client sent a version that fails
	 * the rule's version test. Canary server URL and version are still filled in. Without a
	 * redirect, only the server URL is set. An invalid rule gives null in both branches.
	 */
	private Canary canary(Map<String, Object> clientInfo, RuleInfo ruleInfo) {
		if (clientInfo != null && ruleInfo != null) {
			Canary canary = new Canary();
			canary.setVersionRule(ruleInfo.getVersionRule());
			if (StringUtils.isNotEmpty(ruleInfo.getRedirectUrl())){
				if(ruleInfo.valid()) {
					if(StringUtils.isNotEmpty(RequestUtils.clientVersion(clientInfo))) {
						if(!compareVersion(clientInfo, ruleInfo.getVersion(), ruleInfo.getVersionRule())) {
							canary.setRedirectUrl(ruleInfo.getRedirectUrl());
						} 
					}
					canary.setCanaryServerUrl(ruleInfo.getCanaryServerUrl());
					canary.setCanaryVersion(ruleInfo.getVersion());
					return canary;
				}
			}else {
				if(ruleInfo.valid()) {
					canary.setCanaryServerUrl(ruleInfo.getCanaryServerUrl());
					return canary;
				}
			}
		}
		return null;
	}

	

	/**
	 * True only when the three-argument compareVersion returns 0, meaning the client version meets
	 * the rule.
	 */
	public boolean compareVersion(Map<String, Object> clientInfo,String ruleVersion,String versionRule) {
		int result = compareVersion(ruleVersion, versionRule, RequestUtils.clientVersion(clientInfo));
		return result == 0;
	}
	
	/**
	 * Returns 0 when the client sent no version; otherwise it returns the raw -1/0/1 result of
	 * comparing against the canary version.
	 */
	public int compareUpCase(Map<String, Object> clientInfo, Canary canary) {
		String canaryVersion = canary.getCanaryVersion();
		String versionRule = canary.getVersionRule();
		
		String version = RequestUtils.clientVersion(clientInfo);
		if(StringUtils.isEmpty(version)) {
			return 0;
		}
		return compareVersion(canaryVersion, versionRule, version);
	}

	/**
	 * Returns 0 when the client satisfies the operator. On failure it returns -1 for ">" and ">=",
	 * and 1 for "<" and "<=". A null or unknown operator means equality: 1 if the client is
	 * higher, 0 if equal, -1 if lower.
	 */
	private int compareVersion(String canaryVersion, String versionRule, String version) {
		int result = -1;
		int clientInfoVersionNumber = version2Number(version);
		int ruleVersionNumber = version2Number(canaryVersion);
		
		if(versionRule == null){
			versionRule="=";
		}
		
		switch (versionRule) {
		case ">":
			if(clientInfoVersionNumber > ruleVersionNumber){
				result = 0;
			}
			break;
		case ">=":
			if(clientInfoVersionNumber >= ruleVersionNumber){
				result = 0;
			}
			break;
		case "<":
			if(clientInfoVersionNumber < ruleVersionNumber){
				result = 0;
			}else{
				result = 1;
			}
			break;
		case "<=":
			if(clientInfoVersionNumber <= ruleVersionNumber){
				result = 0;
			}else{
				result = 1;
			}
			break;
		default:
			if(clientInfoVersionNumber > ruleVersionNumber){
				result = 1;
			}else if (clientInfoVersionNumber == ruleVersionNumber) {
				result = 0;
			}
			break;
		}
		return result;
	}

	/**
	 * A plain integer without a dot is parsed as is. Otherwise exactly three dot-separated parts
	 * are required, and single-digit parts are zero-padded. For example, "1.2.3" becomes "010203",
	 * which is 10203, and "1.12.3" becomes 11203. "1.2" throws IllegalArgumentException.
	 */
	public Integer version2Number(String version) {
		Integer ver;
	    if (NumberUtils.isParsable(version) && version.indexOf('.') == -1) {
	        ver = Integer.parseInt(version);
	    } else {
	        String[] versions = version.split("\\.");
	        StringBuilder sb = new StringBuilder();
	        if (versions.length != 3) {
	            throw new IllegalArgumentException("Version is not vaild.");
	        }
	        for (String par : versions) {
	            if (par.length() == 1) {
	                sb.append("0" + par);
	            } else {
	                sb.append(par);
	            }
	        }
	        if (!NumberUtils.isDigits(sb.toString())) {
	            throw new IllegalArgumentException("Version is not vaild.");
	        } else {
	            ver = Integer.parseInt(sb.toString());
	        }
	    }
	    
	    return ver;
	}
	
	/**
	 * Splits canaryKey by comma; the position of each key is also its index into ruleDetails and
	 * the xpath list. Logic "or" accepts on the first matching key. Any other value requires every
	 * key to match. For example, "appName,weight" under "and" needs both.
	 */
	public RuleInfo ruleInfo(Map<String, Object> clientInfo, RuleInfo ruleInfo) {
		String logic = ruleInfo.getLogic();
		String[] canaryKeys = ruleInfo.getCanaryKey().split(",");
		if ("or".equals(logic)) {
			for (int i = 0; i < canaryKeys.length; i++) {
			   RuleInfo resultInfo = matchCanaryKey(clientInfo, ruleInfo, canaryKeys[i], i);
			   if (resultInfo != null) {
				   return ruleInfo;
			   }
			}
		} else {
			for (int i = 0; i < canaryKeys.length; i++) {
			   ruleInfo = matchCanaryKey(clientInfo, ruleInfo, canaryKeys[i], i);
			   if (ruleInfo == null) {
				   return null;
			   }
			}
			return ruleInfo;
		}
		return null;
	}

	/**
	 * Returns ruleInfo when the key matches and null otherwise; each case reads its expected
	 * values from ruleDetails at the same index.
	 */
	private RuleInfo matchCanaryKey(Map<String, Object> clientInfo, RuleInfo ruleInfo,
			String key, int index) {
		List<String> ruleDetails = ruleInfo.getRuleDetails();
		StrategyRequestContext request = StrategyRequestContext.currentRequestCentxt();
		String keyXpath;
		String detailValues = null;
		switch(key) {
		case "storeIds":
			keyXpath = xpath(ruleInfo,request.getPath(),request.getBody(),clientInfo,index);
			if (StringUtils.isEmpty(keyXpath)) {
				return null;
			} 
			if (CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
				detailValues = ruleDetails.get(index);
				if (StringUtils.isBlank(detailValues)) {
					return null;
				}
				if (Arrays.asList(detailValues.split(",")).contains(keyXpath)) {
					return ruleInfo;
				}
			}
			break;
			
		// Accepts a user id given as an inclusive-free range, a comma list, or a single id;
		// checkUserId decides which form applies.
		case "userIds":
			String userId = xpath(ruleInfo,request.getPath(),request.getBody(),clientInfo,index);
			if (StringUtils.isEmpty(userId)) {
				return null;
			} else {
				if (CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
					detailValues = ruleDetails.get(index);
					// ~  1000000~2000000 or  1000000,2000000,3000000
					if (StringUtils.isNotBlank(detailValues) && checkUserId(detailValues,userId)) {
						return ruleInfo;
					}
				}
			}
			break;
			
		// Compares against the rule's requestVersion list rather than ruleDetails; the version
		// comes from clientInfo first, then the body.
		case "version":
			String version = RequestUtils.clientVersion(clientInfo);
			if (StringUtils.isBlank(version)) {
			    version = JsonUtils.xpath(StrategyRequestContext.currentRequestCentxt().getBody(), "version");
			}
			List<String> reqVersionList = ruleInfo.getRequestVersion();
			if (CollectionUtils.isNotEmpty(reqVersionList) && reqVersionList.contains(version)) {
				return ruleInfo;
			}
			break;
			
		// Here the body "appName" is checked before the "alohaAppname" header, the reverse of
		// matchRuleInfo.
		case "appName":
			String clientType = RequestUtils.clientType(clientInfo);
	          if (StringUtils.isBlank(clientType)) {
	              clientType = JsonUtils.xpath(StrategyRequestContext.currentRequestCentxt().getBody(), "appName");
	              if(StringUtils.isBlank(clientType)){
	                  clientType = request.getHeaders().get("alohaAppname") == null ? "" :request.getHeaders().get("alohaAppname").get(0);
	              }
	          }
	          // When the rule is keyed by context path only, the allowed app names come from
	          // ruleDetails. Otherwise the client type must equal the rule's own appName.
	          if (StringUtils.isBlank(ruleInfo.getAppName()) && StringUtils.isNotBlank(ruleInfo.getContextPath())) {
	        	  if (CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
						detailValues = ruleInfo.getRuleDetails().get(index);
						if (StringUtils.isNotBlank(detailValues) && Arrays.asList(detailValues.split(",")).contains(clientType)) {
							return ruleInfo;
						}
				  }
	          } else if (ruleInfo.getAppName().equals(clientType)) {
	        	  return ruleInfo;
	          }
	          break;
	          
        // This mirrors the appName case: with an appName on the rule, the allowed service ids come
        // from ruleDetails; otherwise the provider id must equal the rule's contextPath.
        case "contextPath":
            String serviceId = StrategyRequestContext.currentRequestCentxt().getProviderServiceId();
            if (StringUtils.isNotBlank(ruleInfo.getAppName())) {
                if (CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
                    detailValues = ruleInfo.getRuleDetails().get(index);
                    if (StringUtils.isNotBlank(detailValues) && Arrays.asList(detailValues.split(",")).contains(serviceId)) {
                        return ruleInfo;
                    }
                }
            } else {
                if(serviceId.equals(ruleInfo.getContextPath())) {
                    return ruleInfo;
                }
            }
            break;
	          
        case "url":
        	String path = StrategyRequestContext.currentRequestCentxt().getPath();
	    if (CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
	        detailValues = ruleInfo.getRuleDetails().get(index);
	        if (StringUtils.isNotBlank(detailValues) && Arrays.asList(detailValues.split(",")).contains(path)) {
			return ruleInfo;
		 }
	    }
			break;	
        // A weight at or above WEIGHT_MAX_NUMBER always routes to canary; a smaller weight w
        // splits picks between w and the remainder.
        case "weight":
            String weight = ruleInfo.getRuleDetails().get(index);
        	if (StringUtils.isNotBlank(weight)) {
            	int canaryWeight = Integer.parseInt(weight);
            	if (canaryWeight >= AlohaCanaryConstants.WEIGHT_MAX_NUMBER) {
            		return ruleInfo;
            	}
            	// weighted pick: index 0 means the request goes to canary
            	int weightIndex = RequestUtils.getIndex(new int[]{canaryWeight,AlohaCanaryConstants.WEIGHT_MAX_NUMBER - canaryWeight});
            	if (weightIndex == 0) {
            		return ruleInfo;
            	}
        	}
			break;
		default :
			keyXpath = xpath(ruleInfo,request.getPath(),request.getBody(),clientInfo,index);
			if (CollectionUtils.isNotEmpty(ruleDetails) && ruleDetails.size() > index) {
				detailValues = ruleDetails.get(index);
				if (StringUtils.isNotBlank(detailValues) && Arrays.asList(detailValues.split(",")).contains(keyXpath)) {
					return ruleInfo;
				}
			}
			break;
		}
		return null;
		
	}

	/**
	 * Each key's xpath map is keyed by request path, with an optional "all" entry listing fallback
	 * names. When the path has its own expression, clientInfo values named in "all" win, and the
	 * body lookup is the fallback. Without one, clientInfo is tried first, then each "all" entry
	 * as a body expression.
	 */
	private String xpath(RuleInfo ruleInfo, String url, String body, Map<String, Object> clientInfo, int index) {
		List<Map<String,String>> xpaths = ruleInfo.getXpaths();
		if (CollectionUtils.isEmpty(xpaths)) {
			return null;
		}
		Map<String,String> xpathMap = xpaths.get(index);
		if (MapUtils.isEmpty(xpathMap)) {
			return null;
		}
		String xpath = xpathMap.get(url);
		if (StringUtils.isNotEmpty(xpath)) {
			String clientValue = xpathClientInfo(xpathMap,clientInfo);
			if(StringUtils.isNotBlank(clientValue)) {
				return clientValue;
			}
			return JsonUtils.xpath(body, xpath);
		}
		xpath = xpathClientInfo(xpathMap,clientInfo);
		if(StringUtils.isNotBlank(xpath)) {
			return xpath;
		}
		xpath = xpathMatch(body,xpathMap);
		if(StringUtils.isNotBlank(xpath)) {
			return xpath;
		}
		return null;
	}

	/**
	 * Returns the first non-null clientInfo value among the comma-separated "all" names, as a
	 * String.
	 */
	private String xpathClientInfo(Map<String, String> xpathMap, Map<String, Object> clientInfo) {
		String allValue = xpathMap.get("all");
		if(StringUtils.isNotBlank(allValue)) {
			String[] splitStr = allValue.split(",");
			for (String allKey : splitStr) {
				Object xpath = clientInfo.get(allKey);
				if (xpath != null) {
					return String.valueOf(xpath);
				}
			}
		}
		return null;
		
	}

	/**
	 * Tries each "all" entry as a body expression in listed order and returns the first non-empty
	 * result.
	 */
	private String xpathMatch(String body, Map<String,String> xpaths) {
		String xpath = xpaths.get("all");
		if (StringUtils.isEmpty(xpath)) {
			return null;
		}
		String[] orderArr = xpath.split(",");
		for(String order : orderArr) {
			xpath = JsonUtils.xpath(body, order);
			if(StringUtils.isNotEmpty(xpath)) {
				return xpath;
			}
		}
		return null;
	}

	/**
	 * A "~" range excludes both ends. With "1000000~2000000", 1500000 matches but 1000000 does
	 * not. A non-numeric id then throws NumberFormatException. A rule without "~" or "," must
	 * equal the id exactly.
	 */
	private boolean checkUserId(String ruleUserIds, String userId) {
		if(StringUtils.isNotBlank(ruleUserIds)) {
			if(ruleUserIds.indexOf('~') != -1) {
				long userIdLong = Long.parseLong(userId);
				List<String> userIdsRegion = Arrays.asList(ruleUserIds.split("~"));
				return userIdLong > Long.parseLong(userIdsRegion.get(0)) && userIdLong < Long.parseLong(userIdsRegion.get(1));
			}else if(ruleUserIds.indexOf(',') != -1) {
				List<String> userIdsRegion = Arrays.asList(ruleUserIds.split(","));
				if(userIdsRegion.contains(String.valueOf(userId))) {
					return true;
				}
			}else {
				return ruleUserIds.equals(userId);
			}
		}
		return false;
	}

    
    /**
     * Inner (non-static) class, so each instance is tied to the AlohaCanary that created it in
     * canary().
     */
    public class Canary {

        private String redirectUrl;

        private String canaryServerUrl;

        private String canaryVersion;

        private String versionRule;

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public String getCanaryServerUrl() {
            return canaryServerUrl;
        }

        public void setCanaryServerUrl(String canaryServerUrl) {
            this.canaryServerUrl = canaryServerUrl;
        }

        public String getCanaryVersion() {
            return canaryVersion;
        }

        public void setCanaryVersion(String canaryVersion) {
            this.canaryVersion = canaryVersion;
        }

        public String getVersionRule() {
            return versionRule;
        }

        public void setVersionRule(String versionRule) {
            this.versionRule = versionRule;
        }

        @Override
        public String toString() {
            return "Canary [redirectUrl=" + redirectUrl + ", canaryServerUrl=" + canaryServerUrl + ", canaryVersion="
                    + canaryVersion + "versionRule=" + versionRule + "]";
        }
        
        
    }
}
