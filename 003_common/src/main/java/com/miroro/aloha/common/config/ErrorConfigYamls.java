/*
 * Binds error.define.errors and, as the map is set, writes each entry into the shared ErrorCode
 * objects held in ErrorCodeUtils.errorCodeMap. Keys are matched after upper-casing; keys with no
 * ErrorCode and blank values are skipped.
 */
package com.miroro.aloha.common.config;

import com.miroro.aloha.common.entity.ErrorCode;
import com.miroro.aloha.common.utils.ErrorCodeUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix="error.define")
public class ErrorConfigYamls {
	private Map<String,String> errors;
	
	public Map<String, String> getErrors() {
		return errors;
	}

	public void setErrors(Map<String, String> errors) {
		Map<String,ErrorCode> errorCodeMap = ErrorCodeUtils.errorCodeMap;
		String errorStr = "";
		for(String key:errors.keySet()) {
			errorStr = errors.get(key);
			if(StringUtils.isNotBlank(errorStr)) {
				ErrorCode errorCode = errorCodeMap.get(key.toUpperCase());
				if(errorCode!=null) {
					String[] errorParams = errorStr.split(",");
					// Each value is code,message,returnCode; a blank or missing part keeps the
					// ErrorCode's current value.
					errorCode.setCode(errorParams.length>0?(StringUtils.isBlank(errorParams[0])?errorCode.getCode():errorParams[0]):errorCode.getCode());
					if(errorParams.length>3) {
						// 消息中含逗号: 首段为code, 末段为returnCode, 中间为message
						errorCode.setMessage(errorStr.substring(errorStr.indexOf(",")+1, errorStr.lastIndexOf(",")));
						errorCode.setReturnCode(errorParams[errorParams.length-1]);
					}else {
						errorCode.setMessage(errorParams.length>1?(StringUtils.isBlank(errorParams[1])?errorCode.getMessage():errorParams[1]):errorCode.getMessage());
						errorCode.setReturnCode(errorParams.length >2? (StringUtils.isBlank(errorParams[2])? errorCode.getReturnCode(): errorParams[2] ):errorCode.getReturnCode());
					}
				}
			}
		}
		
		this.errors = errors;
	}
	
	
}
