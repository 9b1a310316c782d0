/*
 * Runtime exception that carries an ErrorInfoInterface and an optional result object, and builds
 * its exception message from the error's code, return code and message. Constructors that take a
 * cause set isPrint to true, and those without one set it to false.
 * IGlobalErrorInfoHandler.getResultBody reads getResult to fill the RespBody it returns.
 */
package com.miroro.aloha.common.exception;

import com.miroro.aloha.common.utils.AppUtils;
import com.miroro.aloha.common.utils.ErrorCodeUtils;

/**
 * Global error message exception class
 */
public class GlobalErrorInfoException extends RuntimeException {


    private static final long serialVersionUID = 1L;
    /**
     * Error information
     */
    private final transient ErrorInfoInterface errorInfo;
    /**
     * Return result
     */
    private Object result;

    /**
     * Fixed by which constructor ran: true only for the two constructors that take a cause, false
     * for the other two.
     */
    private final boolean isPrint;

    /**
     * Construction function
     * @param errorInfo             Error information
     * @param cause             Cause
     */
    public GlobalErrorInfoException(ErrorInfoInterface errorInfo, Throwable cause) {
        // The message is formatted inside the super call because super must run first; code,
        // return code and message all come through ErrorCodeUtils, not straight from errorInfo.
        super(AppUtils.messageFormat("error code:{0},returnCode:{1},msg:{2}", ErrorCodeUtils.getCode(errorInfo), ErrorCodeUtils.getReturnCode(errorInfo), ErrorCodeUtils.getMessage(errorInfo)), cause);
        this.isPrint = true;
        this.errorInfo = errorInfo;
    }

    public GlobalErrorInfoException(ErrorInfoInterface errorInfo) {
        super(AppUtils.messageFormat("error code:{0},returnCode:{1},msg:{2}", ErrorCodeUtils.getCode(errorInfo), ErrorCodeUtils.getReturnCode(errorInfo), ErrorCodeUtils.getMessage(errorInfo)));
        this.isPrint = false;
        this.errorInfo = errorInfo;
    }
   
    /**
     * The result is kept for the error handlers, which copy it into the response body's result.
     */
    public GlobalErrorInfoException(ErrorInfoInterface errorInfo, Object result, Throwable cause) {
        super(AppUtils.messageFormat("error code:{0},returnCode:{1},msg:{2}", ErrorCodeUtils.getCode(errorInfo), ErrorCodeUtils.getReturnCode(errorInfo), ErrorCodeUtils.getMessage(errorInfo)), cause);
        this.isPrint = true;
        this.errorInfo = errorInfo;
        this.result = result;
    }

    public GlobalErrorInfoException(ErrorInfoInterface errorInfo, Object result) {
        super(AppUtils.messageFormat("error code:{0},returnCode:{1},msg:{2}", ErrorCodeUtils.getCode(errorInfo), ErrorCodeUtils.getReturnCode(errorInfo), ErrorCodeUtils.getMessage(errorInfo)));
        this.isPrint = false;
        this.errorInfo = errorInfo;
        this.result = result;
    }


    /**
     * Null when a constructor without a result argument was used.
     */
    public Object getResult() {
        return result;
    }

    public ErrorInfoInterface getErrorInfo() {
        return errorInfo;
    }

    public boolean isPrint() {
        return isPrint;
    }


}
