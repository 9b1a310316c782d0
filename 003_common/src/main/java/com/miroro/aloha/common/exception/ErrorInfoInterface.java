package com.miroro.aloha.common.exception;

/**
 * error information
 */
public interface ErrorInfoInterface {
    /**
     * error code
     */
    String getCode();

    /**
     * error message
     */
    String getMessage();

    /**
     * system return code
     *
     * @return returnCode
     */
    default String getReturnCode() {
        // Empty by default, so an implementation only has to supply code and message; getExtMsg
        // behaves the same way.
        return "";
    }

    /**
     * extension message
     *
     * @return getExtMsg
     */
    default String getExtMsg() {
        return "";
    }
}
