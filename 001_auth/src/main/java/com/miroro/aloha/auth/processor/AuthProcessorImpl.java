/*
 * Authenticates each gateway request that is not white-listed. It builds an AuthInfo from the
 * method, raw path, token headers, configured extra headers and the body, then posts it to the
 * auth server. setAppName runs first and yields the app name, which selects a canary rule from
 * AuthCheckConfig; if AlohaCanary returns a rule, the gray client is called instead of the default
 * one. A reply code other than "0", or a Feign retryable failure, becomes a
 * GlobalErrorInfoException. A normal return means the request passed.
 */
package com.miroro.aloha.auth.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.miroro.aloha.auth.config.AuthCheckConfig;
import com.miroro.aloha.auth.config.AuthHeadConfig;
import com.miroro.aloha.auth.feginclient.AuthServerGrayFeginClient;
import com.miroro.aloha.auth.feginclient.UserCenterFeginClient;
import com.miroro.aloha.auth.vo.AuthInfo;
import com.miroro.aloha.auth.whitelist.IWhiteList;
import com.miroro.aloha.canary.config.RuleInfo;
import com.miroro.aloha.canary.request.StrategyRequest;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.canary.rule.AlohaCanary;
import com.miroro.aloha.common.constant.GlobalErrorInfoEnum;
import com.miroro.aloha.common.entity.ErrorCode;
import com.miroro.aloha.common.exception.ErrorInfoInterface;
import com.miroro.aloha.common.exception.GlobalErrorInfoException;
import com.miroro.aloha.common.http.ReqBody;
import com.miroro.aloha.common.http.RespBody;
import com.miroro.aloha.common.utils.JsonUtils;

import feign.RetryableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.Base64Utils;

public class AuthProcessorImpl implements IAuthProcessor<ServerHttpRequest> {
    /**
     * 认证头，header中token的key
     */
    private static final String AUTHORIZATION = "Authorization";
    @Resource(name = "whiteList4File")
    private IWhiteList iWhiteList;
    private final static String X_FORWARDED_FOR = "X-Forwarded-For";
    @Autowired
    private UserCenterFeginClient userCenterFeginClient;
    @Autowired
    private AuthServerGrayFeginClient authServerGrayFeginClient;
    private static final Logger LOG = LoggerFactory.getLogger(AuthProcessorImpl.class);
    @Autowired
    private AuthHeadConfig authHeadConfig;
    @Autowired
    private AuthCheckConfig authCheckConfig;
    @Autowired
    private AlohaCanary alohaCanary;

  @Override
  public void auth(ServerHttpRequest request,String body) {
      // A white-listed request skips every step below and makes no remote call.
      boolean whiteListed = iWhiteList.white(request);
      if (!whiteListed){
          String path = request.getURI().getRawPath();
          ReqBody<AuthInfo> req = new ReqBody<>();
          AuthInfo authInfo = new AuthInfo();
          //放入请求类型和路径
          authInfo.setMethod(request.getMethodValue());
          authInfo.setUrl(path);
          //从请求头的Authorization中解析token
          String authorization = request.getHeaders().getFirst(AUTHORIZATION);
          // The token is taken at path "token" from the Authorization value via JsonUtils.xpath. A
          // missing header gives an empty token, not null.
          authInfo.setToken(authorization==null?"":JsonUtils.xpath(authorization,"token"));
          authInfo.setAccessToken(request.getHeaders().getFirst("accessToken"));
          authInfo.setRefreshToken(request.getHeaders().getFirst("refreshToken"));
          //从配置文件中拿到命名空间并加入到authInfo中
          authInfo.setNameSpace(authCheckConfig.getNamespace());
          List<String> headers =authHeadConfig.getHeaders();
          // Only configured header names whose value is non-blank are copied. With no configured
          // names, extMap stays unset.
          if (CollectionUtils.isNotEmpty(headers)) {
              Map<String,Object> extMap = new HashMap<>();
              for (String e : headers) {
                  if (StringUtils.isNotBlank(request.getHeaders().getFirst(e))) {
                      extMap.put(e,request.getHeaders().getFirst(e));
                  }
              }
              authInfo.setExtMap(extMap);
          }
          // This must run before req.setParam, because setAppName copies the parsed body's
          // properties into req, param included. Setting the AuthInfo afterwards makes it the
          // param that is sent.
          String appName = setAppName(request,req,body,authInfo);
          req.setParam(authInfo);
          try {
              RespBody<Object> respBody;
              // Stays true unless the canary check is enabled, a rule exists for appName, and
              // alohaCanary returns a rule. For example, appName "noAppName" with no such rule
              // goes to the default client.
              boolean notCanary = true;
              if (!authCheckConfig.isSkipAuthCanary()) {
                  Map<String, RuleInfo> ruleMap = authCheckConfig.getRuleMap();
                  if (MapUtils.isNotEmpty(ruleMap)&&authCheckConfig.getRuleMap().get(appName)!=null) {
                      RuleInfo ruleInfo = authCheckConfig.getRuleMap().get(appName);
                      StrategyRequest.Builder builder = StrategyRequest.builder().consumerVersion("").
                              consumerServiceId(ruleInfo.getAppName()).providerServiceId(ruleInfo.getAppName()).
                              headers(request.getHeaders());
                      Object clientInfo;
                      // 请求头没有clientInfo则使用空map
                      if (CollectionUtils.isNotEmpty(request.getHeaders().get("clientInfo"))) {
                          // Only the first clientInfo value is used; it is Base64-decoded and
                          // parsed as a JSON object.
                          clientInfo = JSON.parseObject(new String(Base64Utils.decodeFromString(request.getHeaders().get("clientInfo").get(0))));
                      }else {
                          clientInfo = new HashMap<>();
                      }
                      builder.body(body);
                      builder.clientInfo(JSON.toJSONString(clientInfo));
                      builder.path(request.getURI().getRawPath());
                      // The strategy request is put into the request context before the rule check
                      // runs.
                      StrategyRequestContext.initHystrixRequestContext(builder.build());
                      // The raw Map cast works because clientInfo is either the parsed JSONObject
                      // or an empty HashMap.
                      RuleInfo info = alohaCanary.ruleInfo((Map)clientInfo,ruleInfo);
                      if (info != null) {
                          notCanary = false;
                      }
                  }
              }
              if (notCanary) {
                  // The traceId and spanId come from the logging MDC and are sent as B3 headers.
                  respBody = userCenterFeginClient.checkAuth(MDC.get("traceId"), MDC.get("spanId"), req);
              }else {
                  respBody = authServerGrayFeginClient.checkAuth(MDC.get("traceId"), MDC.get("spanId"), req);
              }
              if (!respBody.getCode().equals("0")) {
                  LOG.warn("Auth failed,user-center:{}.{},from ip {}", JSON.toJSON(req), respBody, request.getHeaders().getFirst(X_FORWARDED_FOR));
                  // Codes "-617" and "-914" both map to the fixed unauthorized error.
                  if ("-617".equals(respBody.getCode()) ||
                    "-914".equals(respBody.getCode())) {
                      throw new GlobalErrorInfoException(GlobalErrorInfoEnum.AUTH_USER_UNAUTH);
                  } else if (!("-909".equals(respBody.getCode())
                          && authCheckConfig.isSkipFlag())) {
                      // Other failure codes are rethrown with the server's message, code and
                      // return code. The exception is "-909" while skipFlag is true: for example,
                      // code "-909" with skipFlag true throws nothing and the request passes.
                      throw new GlobalErrorInfoException(new ErrorInfoInterface() {
                          @Override
                          public String getMessage() {
                              return respBody.getMessage();
                          }

                          @Override
                          public String getCode() {
                              return respBody.getCode();
                          }

                          @Override
                          public String getReturnCode() {
                              return respBody.getReturnCode();
                          }
                      });
                  }
              }
          } catch (RetryableException e) {
              // Feign raises RetryableException for I/O failures such as a read timeout past the
              // 50 ms default. These map to a fixed "-26" Read Timeout error.
              ErrorCode errorCode = new ErrorCode("-26","Read Timeout","99990202");
              LOG.error("authProcessorImpl check auth  time out, {}", JsonUtils.object2Str(errorCode),e);
              throw new GlobalErrorInfoException(new ErrorInfoInterface() {
                  @Override
                  public String getMessage() {
                      return "Read Timeout";
                  }

                  @Override
                  public String getCode() {
                      return "-26";
                  }

                  @Override
                  public String getReturnCode() {
                      return "99990202";
                  }
              });
          }
      }
  }

    /**
     * Picks the app name in this order: appName from a JSON object body, then clientType from the
     * Base64 clientInfo header, then the alohaAppName header, else "noAppName". It also copies the
     * body's fields into req and stores the body text as authInfo's param.
     */
    private String setAppName(ServerHttpRequest request,ReqBody<AuthInfo> req, String body, AuthInfo authInfo) {
        String clientInfo = request.getHeaders().getFirst("clientInfo");
        String appName = null;
        // The content type must equal application/json or application/json;charset=UTF-8 exactly,
        // and the body must be a JSON object, not an array.
        if ((MediaType.APPLICATION_JSON.equals(request.getHeaders().getContentType())||MediaType.APPLICATION_JSON_UTF8.equals(request.getHeaders().getContentType()))
                && JSONObject.isValidObject(body)
                && !JSONObject.isValidArray(body)
        ) {
            ReqBody<Object> reqBody = JSONObject.parseObject(body, new TypeReference<ReqBody<Object>>(){});
            BeanUtils.copyProperties(reqBody,req);
            appName = reqBody.getAppName();
            // Only the inner param is kept. For example, {"appName":"a","param":{"x":1}} gives
            // appName "a" and param {"x":1}. A non-JSON body is stored unchanged.
            body = JSON.toJSONString(reqBody.getParam());
        }
        if (StringUtils.isBlank(appName) && StringUtils.isNotBlank(clientInfo)) {
            clientInfo = new String(Base64Utils.decodeFromString(clientInfo));
            JSONObject jsonObject = JSON.parseObject(clientInfo);
            Object object = jsonObject.get("clientType");
            if (object != null) {
                // A non-string clientType is turned into text, so 3 becomes "3".
                appName = String.valueOf(object);
            }
        }
        if (StringUtils.isBlank(appName) && StringUtils.isNotBlank(request.getHeaders().getFirst("alohaAppName"))) {
            appName = request.getHeaders().getFirst("alohaAppName");
        }
        if (StringUtils.isBlank(appName)) {
            appName = "noAppName";
        }
        req.setAppName(appName);
        authInfo.setParam(body);
        return appName;
    }
}
