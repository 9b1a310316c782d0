/*
 * Stops startup when the aloha-common jar on the classpath is older than the required
 * framework.version. The jar's version is read from its file name, and both versions are turned
 * into integers and compared. The check runs once after injection, and only while
 * spring.cloud.consul.enabled is true or unset.
 */
package com.miroro.aloha.common.config;

import com.miroro.aloha.common.http.RespBody;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", matchIfMissing = true)
public class FrameworkCheckConfig {
	private static final Logger LOG = LoggerFactory.getLogger(FrameworkCheckConfig.class);



	/**
	 * Required property; startup fails to inject this bean if it is absent.
	 */
	@Value("${framework.version}")
	public String frameVersion;
	/**
	 * Finds the location RespBody was loaded from and keeps the last regex match. It returns null
	 * when that class is not loaded from a file named that way, for example from an IDE's class
	 * folder.
	 */
	public static String getCheckFramwork(){
		String version = null;
		String common = RespBody.class.getProtectionDomain().getCodeSource().getLocation().toString();
		Pattern p = Pattern.compile("aloha-common-(.*).jar");

		Matcher matcher = p.matcher(common);
		while (matcher.find()){
			version = matcher.group(1);
		}
		return version;
	}



	@PostConstruct
	public void checkFramework() throws Exception {
		// Parsed before the jar lookup, so an invalid required version throws even when the jar
		// version is missing.
		Integer ruleVersion = version2Number(frameVersion);

		String version = getCheckFramwork();
		if (StringUtils.isNotBlank(version)) {
			Integer jarVersion = version2Number(version);
			if(jarVersion < ruleVersion){
				LOG.error("current aloha frameWork verison is {}, please update your aloha framework version",version);
				// Stops the process when the running jar is older than the required version. halt, as
				// exit would wait for Spring's shutdown hook, which waits for this refresh to end.
				Runtime.getRuntime().halt(1);
			}
		}

	}


	/**
	 * Drops anything after the first '-'. A dotless number is used as is. Exactly three dotted
	 * parts are padded and joined: 2.0.3-SNAPSHOT becomes 020003, then 20003. Any other form
	 * throws IllegalArgumentException.
	 */
	private static Integer version2Number(String version) {
		String[] split = version.split("-");
		version = split[0];
		Integer ver;
		if (NumberUtils.isCreatable(version) && version.indexOf('.') == -1) {
			ver = Integer.parseInt(version);
		}else {
			String[] versions = version.split("\\.");
			StringBuilder sb = new StringBuilder();
			if(versions.length == 3){
				// 每段补足两位后拼接, 如 1.2.10 -> 010210
				for (String par:versions){
					if(par.length() == 1){
						sb.append("0"+par);
					}else{
						sb.append(par);
					}
				}
				if(!NumberUtils.isCreatable(sb.toString())){
					throw new IllegalArgumentException("Version is not vaild.");
				}
				ver =  Integer.parseInt(sb.toString());
			}else{
				throw new IllegalArgumentException("Version is not vaild.");
			}
		}
		return ver;
	}
}
