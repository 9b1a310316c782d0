/*
 * Shape of a request body: appName plus a param of caller-chosen type T, as in
 * {"appName":"shop","param":{"id":7}}. Java serialization of an instance also needs T to be
 * serializable.
 */
package com.miroro.aloha.common.http;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 类用途说明 请求体公共部分
 */
public class BaseReqBody<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 应用名称
     */
    @ApiModelProperty("应用名称")
    protected String appName;

    /**
     * 请求参数
     */
    @ApiModelProperty("请求参数")
    protected T param;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public T getParam() {
        return param;
    }

    public void setParam(T param) {
        this.param = param;
    }
}
