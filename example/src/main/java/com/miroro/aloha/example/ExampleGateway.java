/*
 * Runs a reactive gateway whose single route accepts any request, checks it with the auth
 * processor and answers with the canary rule chosen for it. The route reads the body as a string,
 * using "" for an empty one, and runs handle on the boundedElastic scheduler rather than the event
 * loop thread. handle builds a per-request StrategyRequestContext from the headers, body, path and
 * decoded clientInfo header. It then asks AlohaCanary for a rule and wraps either the result or
 * the auth error in a RespBody.
 */
package com.miroro.aloha.example;

import com.miroro.aloha.auth.processor.IAuthProcessor;
import com.miroro.aloha.canary.request.StrategyRequest;
import com.miroro.aloha.canary.request.StrategyRequestContext;
import com.miroro.aloha.canary.rule.AlohaCanary;
import com.miroro.aloha.common.exception.GlobalErrorInfoException;
import com.miroro.aloha.common.http.RespBody;
import com.miroro.aloha.common.utils.JsonUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.Base64Utils;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.scheduler.Schedulers;

/**
 * Example gateway: authenticates every request, then answers the canary decision for it.
 */
@SpringBootApplication
public class ExampleGateway {

    public static void main(String[] args) {
        SpringApplication.run(ExampleGateway.class, args);
    }

    @Bean
    public RouterFunction<ServerResponse> gateway(IAuthProcessor<ServerHttpRequest> authProcessor, AlohaCanary alohaCanary) {
        return RouterFunctions.route(RequestPredicates.all(), request -> request.bodyToMono(String.class).defaultIfEmpty("")
                .publishOn(Schedulers.boundedElastic())
                .map(body -> handle(authProcessor, alohaCanary, request.exchange().getRequest(), body))
                .flatMap(answer -> ServerResponse.ok().bodyValue(answer)));
    }

    private static RespBody<Object> handle(IAuthProcessor<ServerHttpRequest> authProcessor, AlohaCanary alohaCanary,
                                           ServerHttpRequest request, String body) {
        try {
            authProcessor.auth(request, body);
            String header = request.getHeaders().getFirst("clientInfo");
            // clientInfo arrives as Base64-encoded JSON. Without the header, the rules see an
            // empty object.
            String clientInfo = header == null ? "{}" : new String(Base64Utils.decodeFromString(header));
            String path = request.getURI().getRawPath();
            StrategyRequestContext.initHystrixRequestContext(StrategyRequest.builder()
                    .providerServiceId(StringUtils.substringBetween(path + "/", "/", "/"))
                    .headers(request.getHeaders()).body(body).path(path).clientInfo(clientInfo).build());
            AlohaCanary.Canary canary = alohaCanary.parseRule(JsonUtils.parseHeader(clientInfo));
            // A null rule is answered as the string none.
            return new RespBody<>(canary == null ? "none" : canary);
        } catch (GlobalErrorInfoException e) {
            // Any GlobalErrorInfoException thrown in the try becomes an error body carrying its
            // code and message. Other exceptions are not caught here.
            return new RespBody<>(e.getErrorInfo());
        } finally {
            // Runs on every path, so the context set above never stays on the pooled thread for
            // the next request.
            StrategyRequestContext.shutdownHystrixRequestContext();
        }
    }
}
