/*
 * Mutable holder of one error's code, message and return code. The constructor sets all three and
 * each setter replaces one. With no no-argument constructor, an instance can only be built with
 * all three values.
 */
package com.miroro.aloha.common.entity;

/**
 * Code, message and return code of one error
 */
public class ErrorCode {

    private String code;

    private String message;

    private String returnCode;

    public ErrorCode(String code, String message, String returnCode) {
        this.code = code;
        this.message = message;
        this.returnCode = returnCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }
}
