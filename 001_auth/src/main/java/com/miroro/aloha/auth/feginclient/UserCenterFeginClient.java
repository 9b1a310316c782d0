package com.miroro.aloha.auth.feginclient;

import com.miroro.aloha.auth.config.AuthTimeConfig;
import com.miroro.aloha.auth.vo.AuthInfo;
import com.miroro.aloha.common.http.ReqBody;
import com.miroro.aloha.common.http.RespBody;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

@FeignClient(name = "user-center-alias", url = "${auth.url:lb://auth-server}", configuration = AuthTimeConfig.class)
public interface UserCenterFeginClient {

  /**
   * The same endpoint and headers as the gray client; only the configured base URL differs.
   */
  @PostMapping("/auth-server/auth/checkAuth")
  RespBody<Object> checkAuth(@RequestHeader(name = "X-B3-TraceId") String traceId, @RequestHeader(name = "X-B3-ParentSpanId") String spanId, @RequestBody ReqBody<AuthInfo> reqBody);
}
