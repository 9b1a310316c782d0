package com.miroro.aloha.common.exception.handler;

import com.miroro.aloha.common.constant.GlobalErrorInfoEnum;
import com.miroro.aloha.common.http.RespBody;

import org.springframework.stereotype.Component;

/**
 *
 * Asynchronous error handling component
 */
@Component("asyncErrorInfo")
public class AsyncErrorInfoHandler implements IGlobalErrorInfoHandler<RespBody<Object>> {

    /**
     * Asynchronous error reporting
     *
     * @param ex error cause
     * @return failed result
     */
    @Override
    public RespBody<Object> handleThrowable(Throwable ex) {
        // Passing true means every asynchronous failure is logged at error level with its full
        // stack trace, whatever the exception type.
        return getResultBody(GlobalErrorInfoEnum.ASYNC_INVOKE_ERROR, ex, true);
    }
}
