/*
 * Fixed framework errors, each pairing a string code with a message that ErrorInfoInterface
 * callers read. The auth tests expect auth-server answers -617 and -914 to surface as
 * AUTH_USER_UNAUTH.
 */
package com.miroro.aloha.common.constant;

import com.miroro.aloha.common.exception.ErrorInfoInterface;

/**
 * Framework error codes
 */
public enum GlobalErrorInfoEnum implements ErrorInfoInterface {
    /**
     * 成功
     */
    SUCCESS("0", "success"),
    /**
     * 系统错误
     */
    FAILED("-1", "系统错误"),
    /**
     * 用户未认证
     */
    AUTH_USER_UNAUTH("-617", "用户未认证"),
    /**
     * 异步调用错误
     */
    ASYNC_INVOKE_ERROR("-2", "异步调用错误");

    private final String code;

    private final String message;

    GlobalErrorInfoEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
