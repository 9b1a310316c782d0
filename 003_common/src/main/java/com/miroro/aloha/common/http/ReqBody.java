/*
 * Request body that adds a signature, a timestamp, a payload format and a version to the inherited
 * appName and param, and renders these values as one string for signing.
 */
package com.miroro.aloha.common.http;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 类用途说明 Body请求体
 */
@ApiModel
public final class ReqBody<T> extends BaseReqBody<T> {
    private static final long serialVersionUID = 1L;

    /**
     * 签名
     */
    @ApiModelProperty("签名：必须使用fastjson,然后字符串拼接如下appName + source + timestamp + format + version + (\"json\".equals(format) ? JSONObject.toJSONString(param) : param.toString());将拼接的字段进行resultStr.append(appSecret).append(param).append(appSecret);")
    private String sign;

    /**
     * 时间戳
     */
    @ApiModelProperty("时间戳")
    private String timestamp;

    /**
     * 传入param的转换格式 json 或者string
     * 其中json对应的T是一个对象，用户传入param需要转换成一个json字符串。String则不需要
     */
    @ApiModelProperty("param的格式. json 或者 string，对象是json,基本类型是String")
    private String format;

    /**
     * 版本
     */
    @ApiModelProperty("版本。默认值1.0.0")
    private String version;
    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString(){
        // Joins appName, timestamp, format and version. It then adds param as fastjson JSON when
        // format is exactly "json"; otherwise it adds param.toString(), or an empty string for a
        // null param. For example, "a", "1", "string", "1.0.0" and param 5 give "a1string1.0.05".
        // A null String field appears as "null".
        return appName+timestamp+format+version+("json".equals(format)?JSONObject.toJSONString(param):(param==null?"":param.toString()));
    }
}
