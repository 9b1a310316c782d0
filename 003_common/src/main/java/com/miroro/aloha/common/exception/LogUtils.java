/*
 * Builds log text for the web layer: getExceptionStackTrace turns a throwable's printed stack into
 * lines, each prefixed with the MDC trace id, and getLogMessage builds a one-line summary of a
 * response. getLogMessage reads the begin time, logFlag, URL, METHOD, CLIENT_IP, CLASS_METHOD and
 * REQ_TIME from ThreadLocalContextHolder and the trace id from MDC. It must therefore run on the
 * thread where those values were stored. IGlobalErrorInfoHandler.getResultBody calls both methods
 * when it logs a failure.
 */
package com.miroro.aloha.common.exception;

import com.alibaba.fastjson.JSON;
import com.miroro.aloha.common.constant.GlobalConstant;
import com.miroro.aloha.common.http.RespBody;
import com.miroro.aloha.common.utils.ThreadLocalContextHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Log output tool
 */
public class LogUtils {
    /**
     * log object
     */
    public static final Logger LOG = LoggerFactory.getLogger(LogUtils.class);

    /**
     * MDC key of the trace id
     */
    private static final String TRACEID = "traceId";

    /**
     * Only static members, so no instances are made.
     */
    private LogUtils() {}

    /**
     * Convert exception stack information to string
     *
     * @param e exception
     * @return cause of error
     */
    public static String getExceptionStackTrace(Throwable e) {
        // The readers are declared outside the try so that the finally block can close them on
        // every path.
        StringReader sr = null;
        BufferedReader br = null;
        try {
            // A null throwable skips this block and reaches the final return, which gives an empty
            // string.
            if (e != null) {
                // transfer exception into string
                try (StringWriter sw = new StringWriter();
                     PrintWriter pw = new PrintWriter(sw)) {
                    e.printStackTrace(pw);
                    sw.flush();
                    pw.flush();
                    sr = new StringReader(sw.toString());
                    br = new BufferedReader(sr);
                    String str = null;
                    StringBuilder sb = new StringBuilder();
                    while ((str = br.readLine()) != null) {
                        // Each stack line is prefixed with the trace id in brackets, for example
                        // [abc]java.lang.IllegalStateException: x; if MDC holds no trace id, the
                        // prefix reads [null].
                        sb.append("[" + MDC.get(TRACEID) + "]");
                        sb.append(str);
                        sb.append(System.getProperty("line.separator"));
                    }
                    return sb.toString();
                }
            }
        } catch (IOException ioe) {
            // A read failure returns a fixed text instead of throwing.
            return "Throwable is error.";
        } finally {
            // A failure while closing is logged, not rethrown, so the value already returned is
            // kept.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    LOG.error("[{}] close BufferedReader error,", MDC.get(TRACEID), ioe);
                }
            }
            if (sr != null) {
                sr.close();
            }
        }
        return "";
    }

    /**
     * request  / response log 
     *
     * @param ret Result set returned in the controller
     */
    public static String getLogMessage(Object ret) {
        // request begin time
        Long beginTime = ThreadLocalContextHolder.get("begin", Long.class);
        // elapsed time
        Long time = null;
        // time stays null when no begin time was stored, and that null then goes into the response
        // and the log.
        if (beginTime != null) {
            time = System.currentTimeMillis() - beginTime;
        }
        // trace id
        String traceId = MDC.get(TRACEID);
        String retResult = null;
        String logFlag = ThreadLocalContextHolder.get("logFlag", String.class);
        // A RespBody is annotated in place: responseTime and traceId are overwritten on the
        // caller's own object.
        if (ret instanceof RespBody) {
            RespBody<Object> resultBody = (RespBody) ret;
            resultBody.setResponseTime(time);
            resultBody.setTraceId(traceId);
            // A non-blank logFlag hides the payload: the result is swapped for a placeholder only
            // while serializing, then put back so the caller still returns the real result.
            if (StringUtils.isNotBlank(logFlag)) {
                // flag not blank then dont send result completely
                Object result = resultBody.getResult();
                resultBody.setResult("ignore result body");
                retResult = JSON.toJSON(resultBody).toString();
                resultBody.setResult(result);
            } else {
                // flag is blank send result completely
                retResult = JSON.toJSON(resultBody).toString();
            }
        } else {
            // Any other value is wrapped in a new RespBody<String>, whose result is the JSON text
            // of ret, or the text null when ret is null.
            RespBody<String> resultBody = new RespBody<String>();
            resultBody.setResponseTime(time);
            resultBody.setTraceId(traceId);
            if (ret == null) {
                resultBody.setResult("null");
                retResult = JSON.toJSON(resultBody).toString();
            } else {
                if (StringUtils.isNotBlank(logFlag)) {
                    // flag not blank then dont send result completely
                    String result = resultBody.getResult();
                    resultBody.setResult("ignore result body");
                    retResult = JSON.toJSON(resultBody).toString();
                    resultBody.setResult(result);
                } else {
                    // flag is blank send result completely
                    resultBody.setResult(JSON.toJSON(ret).toString());
                    retResult = JSON.toJSON(resultBody).toString();
                }
            }
        }
        // Example output: WEBLOG -->, URL:[/a], METHOD:[GET], CLIENT_IP:[...], CLASS_METHOD:[...],
        // RESPONSE:[{...}],spendtime12,connectiontime-1, DC:name.
        StringBuilder sb = new StringBuilder();
        sb.append("WEBLOG -->");
        sb.append(String.format(", URL:[%s]", ThreadLocalContextHolder.get("URL", String.class)));
        sb.append(String.format(", METHOD:[%s]", ThreadLocalContextHolder.get("METHOD", String.class)));
        sb.append(String.format(", CLIENT_IP:[%s]", ThreadLocalContextHolder.get("CLIENT_IP", String.class)));
        sb.append(String.format(", CLASS_METHOD:[%s]", ThreadLocalContextHolder.get("CLASS_METHOD", String.class)));
        sb.append(String.format(", RESPONSE:[%s]", retResult));
        sb.append(",spendtime").append(time);
        Long reqTime = ThreadLocalContextHolder.get("REQ_TIME", Long.class);
        // A missing REQ_TIME is logged as -1 rather than null.
        if (reqTime == null) {
            reqTime = -1L;
        }
        sb.append(",connectiontime").append(reqTime);
        // DC_NAME is a mutable static; it prints as null until something assigns it.
        sb.append(String.format(", DC:%s", GlobalConstant.DC_NAME));
        return sb.toString();
    }
}
