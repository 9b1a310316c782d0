/*
 * Binds the list under the auth.headers property; headers stays null when that property is absent,
 * and its entries name the request headers to copy.
 */
package com.miroro.aloha.auth.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Names of the request headers copied into AuthInfo.extMap.
 */
@ConfigurationProperties(prefix = "auth")
public class AuthHeadConfig {
    private List<String> headers;

    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }
}
