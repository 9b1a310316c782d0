/*
 * Mutable holder of the values sent as param of the checkAuth call. In the auth test, method and
 * url come from the request line, the three tokens from headers, extMap from named headers and
 * param from the body's param object.
 */
package com.miroro.aloha.auth.vo;

import java.util.Map;

/**
 * What the auth server checks for one request.
 */
public class AuthInfo {
    private String method;
    /**
     * Path only: for /shop/list?a=1 the auth test expects /shop/list, with the query string
     * dropped.
     */
    private String url;
    /**
     * In the auth test this is the token field of the JSON held in the Authorization header.
     */
    private String token;
    private String accessToken;
    private String refreshToken;
    private String nameSpace;
    private Map<String, Object> extMap;
    /**
     * JSON text, not an object; a body param of {"id":7} arrives here as the string {"id":7}.
     */
    private String param;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
