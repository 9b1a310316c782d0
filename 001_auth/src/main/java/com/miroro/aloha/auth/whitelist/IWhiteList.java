/*
 * Contract for deciding whether a reactive HTTP request may skip authentication.
 */
package com.miroro.aloha.auth.whitelist;

import org.springframework.http.server.reactive.ServerHttpRequest;

public interface IWhiteList {

    /**
     * 判定是否在白名单中
     */
    boolean white(ServerHttpRequest request);
}
