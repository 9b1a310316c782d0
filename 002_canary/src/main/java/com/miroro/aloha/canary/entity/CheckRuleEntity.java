/*
 * Plain holder of four strings (request URL, rule info, client info and request body), stored as
 * given, with no parsing or checks in the setters.
 */
package com.miroro.aloha.canary.entity;

public class CheckRuleEntity {
	
	private String requestUrl;
	
	private String ruleInfo;
	
	private String clientInfo;
	
	private String reqBody;

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public String getRuleInfo() {
		return ruleInfo;
	}

	public void setRuleInfo(String ruleInfo) {
		this.ruleInfo = ruleInfo;
	}

	public String getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(String clientInfo) {
		this.clientInfo = clientInfo;
	}

	public String getReqBody() {
		return reqBody;
	}

	public void setReqBody(String reqBody) {
		this.reqBody = reqBody;
	}

}
