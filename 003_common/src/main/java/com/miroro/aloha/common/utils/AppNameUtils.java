/*
 * Holds the spring.application.name property in a static field, which Spring fills by injecting it
 * through this component's setter.
 */
package com.miroro.aloha.common.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 获取APP名称的工具类
 */
@Component
public class AppNameUtils {

    public static String appName ;

    @Value("${spring.application.name}")
    public void setAppName(String app) {
        appName = app;
    }


}
