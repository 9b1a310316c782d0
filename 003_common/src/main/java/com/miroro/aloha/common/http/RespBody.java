/*
 * Response envelope that carries a code, a message and an extended return code, plus the
 * application name, timing, a trace id and a typed result. Constructors without an error fill the
 * codes from GlobalErrorInfoEnum.SUCCESS. Constructors that take an ErrorInfoInterface resolve the
 * codes through ErrorCodeUtils, which prefers a scanned table entry and a non-blank extended
 * message. Besides setErrorInfoInterface, only result, responseTime and traceId have setters, so
 * the codes and appName otherwise stay as construction left them.
 */
package com.miroro.aloha.common.http;

import com.miroro.aloha.common.constant.GlobalErrorInfoEnum;
import com.miroro.aloha.common.exception.ErrorInfoInterface;
import com.miroro.aloha.common.utils.AppNameUtils;
import com.miroro.aloha.common.utils.ErrorCodeUtils;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 类用途说明 Body返回体
 */
@ApiModel
public final class RespBody<T> implements Serializable {

    private static final long serialVersionUID = -3455864552409084052L;

    /**
     * 响应代码
     */
    @ApiModelProperty("响应代码")
    private String code;

    /**
     * 服务名称
     */
    private String appName = AppNameUtils.appName;

    /**
     * 响应消息
     */
    @ApiModelProperty("响应消息")
    private String message;


    /**
     * 请求耗时
     */
    private Long responseTime;

    /**
     * 请求跟踪
     */
    @ApiModelProperty("请求跟踪")
    private String traceId;


    /**
     * 返回结果
     */
    @ApiModelProperty("返回结果")
    private T result;

   /**
     * 拓展响应代码
     */
    @ApiModelProperty("拓展响应代码")
    private String returnCode;

    /**
     * 成功
     */
    public RespBody() {
        // Field initializers run before this body, so appName already holds whatever
        // AppNameUtils.appName contains at construction time. That value is null until Spring has
        // injected it.
        successParam();
    }

    /**
     *
     * 失败
     * @param errorInfo ErrorInfoInterface
     */
    public RespBody(final ErrorInfoInterface errorInfo) {
        // Failure values come from ErrorCodeUtils rather than directly from errorInfo, so a
        // matching errorCodeMap entry or a non-blank extMsg overrides the instance's own values.
        errorInfoParam(errorInfo);
    }


    /**
     * 成功
     *
     * @param result 结果对象
     */
    public RespBody(final T result) {
        successParam();
        this.result = result;
    }

    /**
     * 带结果与错误信息
     *
     * @param result    结果对象
     * @param errorInfo ErrorInfoInterface
     */
    public RespBody(final T result, final ErrorInfoInterface errorInfo) {
        // Resolves the codes the same way as the single-argument failure constructor and keeps the
        // result alongside them.
        errorInfoParam(errorInfo);
        this.result = result;
    }

	public void setErrorInfoInterface(final ErrorInfoInterface errorInfo) {
        // Copies the three values straight from errorInfo, so unlike the constructors it ignores
        // both errorCodeMap and extMsg.
        this.code = errorInfo.getCode();
        this.message = errorInfo.getMessage();
        this.returnCode = errorInfo.getReturnCode();
	}

	/**
	 * 成功参数
	 */
    private void successParam() {
        this.code = GlobalErrorInfoEnum.SUCCESS.getCode();
        this.message = GlobalErrorInfoEnum.SUCCESS.getMessage();
        this.returnCode = GlobalErrorInfoEnum.SUCCESS.getReturnCode();
    }

    /**
     * 失败参数
     *
     * @param errorInfo ErrorInfoInterface
     */
    private void errorInfoParam(final ErrorInfoInterface errorInfo) {
        this.code = ErrorCodeUtils.getCode(errorInfo);
        this.message = ErrorCodeUtils.getMessage(errorInfo);
        this.returnCode = ErrorCodeUtils.getReturnCode(errorInfo);
    }


    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }

    public void setResult(final T result) {
        this.result = result;
    }

    public Long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Long responseTime) {
        this.responseTime = responseTime;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getAppName() {
        return appName;
    }

    public String getReturnCode() {
        return returnCode;
    }

    @Override
    public String toString() {
        return "RespBody{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", responseTime=" + responseTime +
                ", traceId='" + traceId + '\'' +
                ", result=" + result +
                ",appName=" + appName +
                ", returnCode=" + returnCode +
                "}";
    }
}
