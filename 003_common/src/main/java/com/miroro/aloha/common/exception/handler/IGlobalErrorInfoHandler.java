package com.miroro.aloha.common.exception.handler;

import com.alibaba.fastjson.JSON;
import com.miroro.aloha.common.constant.GlobalConstant;
import com.miroro.aloha.common.constant.GlobalErrorInfoEnum;
import com.miroro.aloha.common.exception.ErrorInfoInterface;
import com.miroro.aloha.common.exception.GlobalErrorInfoException;
import com.miroro.aloha.common.exception.LogUtils;
import com.miroro.aloha.common.http.RespBody;

/**
 * Global error information handling interface
 */
public interface IGlobalErrorInfoHandler<T> {
    /**
     * Error handling
     *
     * @param ex error throw information
     * @return result
     */
    T handleThrowable(Throwable ex);


    /**
     * construct the result body
     *
     * @param errorInfo     error detail information
     * @param ex            error information
     * @param withStackTrace with trace stack or not
     * @return result
     */
    default RespBody<Object> getResultBody(ErrorInfoInterface errorInfo, Throwable ex, boolean withStackTrace) {
        //构造基础message,并记录日志
        RespBody<Object> ret = new RespBody<Object>(errorInfo);
        // Only this exception type carries a result to copy into the body.
        if (ex instanceof GlobalErrorInfoException) {
            // 回填 Result
            ret.setResult(((GlobalErrorInfoException) ex).getResult());
        }
        //build jsonlog, response information
        String logMessage = LogUtils.getLogMessage(ret);
        // Only the FAILED code is logged at error level in the branch below. Other codes carried
        // by GlobalErrorInfoException are logged as warnings.
        boolean errorLevel = GlobalErrorInfoEnum.FAILED.getCode().equals(errorInfo.getCode());
        // This branch is checked before the type checks, so withStackTrace set to true always
        // logs at error level.
        if (withStackTrace) {
            //log with Full Stace
            LogUtils.LOG.error("Error Trace:{},{},DC:{}", logMessage, LogUtils.getExceptionStackTrace(ex), GlobalConstant.DC_NAME);
        } else if (ex instanceof GlobalErrorInfoException) {
            if (errorLevel) {
                LogUtils.LOG.error("Error:{},DC:{}", logMessage, GlobalConstant.DC_NAME);
            } else {
                LogUtils.LOG.warn("Error:{},DC:{}", logMessage, GlobalConstant.DC_NAME);
            }
        } else {
            // log with message
            LogUtils.LOG.error("Error:{},{},DC:{}", logMessage, ex.getMessage(), GlobalConstant.DC_NAME);
        }

        // system errors additionally log the error information
        if (GlobalErrorInfoEnum.FAILED.getCode().equals(errorInfo.getCode())) {
            // FAILED errors get this second error line in addition to the one logged above.
            LogUtils.LOG.error("System error,ErrorInfoInterface:{} ,DC:{}",
                    JSON.toJSONString(errorInfo), GlobalConstant.DC_NAME);
        }
        // This is the same body that getLogMessage received, so its responseTime and traceId are
        // already set.
        return ret;
    }
}
