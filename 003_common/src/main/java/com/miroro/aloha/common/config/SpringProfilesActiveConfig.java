/*
 * Runs before the context is refreshed. It reads spring.profiles.active from the classpath
 * bootstrap file and copies it into a JVM system property, overwriting any earlier value. If
 * neither file has the key, nothing changes.
 */
package com.miroro.aloha.common.config;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * @Description <p>从 bootstrap.yaml / bootstrap.yml 读取 spring.profiles.active 并设为系统属性</p>
 */
public class SpringProfilesActiveConfig implements EnvironmentPostProcessor {
    private final YamlPropertySourceLoader loader;
    private static final Logger LOG = LoggerFactory.getLogger(SpringProfilesActiveConfig.class);

    {
        loader = new YamlPropertySourceLoader();
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {

        // bootstrap.yml is read only when bootstrap.yaml is missing, empty or fails to load. A
        // .yaml file without the key still blocks the .yml one.
        Resource path = new ClassPathResource("bootstrap.yaml");
        PropertySource<?> propertySource = loadYaml(path);
        if(propertySource==null){
            path = new ClassPathResource("bootstrap.yml");
            propertySource = loadYaml(path);
        }
        if(propertySource!=null && propertySource.getProperty("spring.profiles.active")!=null){//bootstrap.yml 和bootstrap.yaml文件，只取一个
            System.setProperty("spring.profiles.active",propertySource.getProperty("spring.profiles.active").toString());
        }
    }

    /**
     * Returns the file's first YAML document, or null when the file is absent, has no documents,
     * or throws IOException. The IOException is logged, not rethrown.
     */
    private PropertySource<?> loadYaml(Resource path) {
        if (path.exists()) {
            try {
                // The source name only labels the PropertySource. The source is used to read one
                // key and is never added to the environment.
                List<PropertySource<?>> list = loader.load("aloha-custom-resource", path);
                if (CollectionUtils.isEmpty(list)) {
                    return null;
                }
                return list.get(0);
            } catch (IOException ex) {
                LOG.error("Load property path {} path error,", path, ex);
                return null;
            }
        }
        return null;
    }
}
