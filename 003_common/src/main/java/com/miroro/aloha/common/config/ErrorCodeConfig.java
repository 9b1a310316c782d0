package com.miroro.aloha.common.config;

import com.miroro.aloha.common.utils.ErrorCodeUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Adds each error_*.yml or error_*.yaml on the classpath as a property source. Any exception is
 * logged, not rethrown, so startup continues.
 */
public class ErrorCodeConfig implements EnvironmentPostProcessor{
	private static final Logger LOG = LoggerFactory.getLogger(ErrorCodeConfig.class);
	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		 YamlPropertySourceLoader lo = new YamlPropertySourceLoader();
		 try {
			//初始错误码
			ErrorCodeUtils.initErrorCodeMap();
			 //加载错误码
			Resource[] rs =  new PathMatchingResourcePatternResolver().getResources("classpath*:error_*.y*ml");
			// The counter gives every file a distinct source name.
			int i = 0;
			for(Resource r:rs) {
				try {
					List<PropertySource<?>> p = lo.load("error-code-yaml"+ (i++),r);
					// addLast puts these below all existing sources, so those win on conflicts. Only
					// the first YAML document is used; a file that is empty or fails to load is
					// logged and skipped.
					environment.getPropertySources().addLast(p.get(0));
				} catch (Exception e) {
					LOG.error("Load error yaml {} failed,notice:may be error code is error", r, e);
				}
			}
		} catch (Exception e) {
			LOG.error("Load error yaml failed,notice:may be error code is error",e);
		}
	}
}
