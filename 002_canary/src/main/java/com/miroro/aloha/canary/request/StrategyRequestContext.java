/*
 * Binds one StrategyRequest to the current Hystrix request context, so code running later in that
 * request can reach it through the static accessor. initHystrixRequestContext must run before
 * currentRequestCentxt, and shutdownHystrixRequestContext ends the context. The getters only
 * delegate to the wrapped request.
 */
package com.miroro.aloha.canary.request;

import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariableDefault;

import org.springframework.util.MultiValueMap;

public class StrategyRequestContext {

    /**
     * One Hystrix request variable shared by all threads; the value it returns depends on the
     * request context active on the calling thread.
     */
    private static final HystrixRequestVariableDefault<StrategyRequestContext>     currentContext =
                                                                                                        new HystrixRequestVariableDefault<StrategyRequestContext>();

    private final StrategyRequest gatewayRequest;

    private StrategyRequestContext(StrategyRequest gatewayRequest) {

        this.gatewayRequest = gatewayRequest;
    }

    /**
     * Reads the value stored by initHystrixRequestContext for the active context, so it needs that
     * call to have happened first in the same request.
     */
    public static StrategyRequestContext currentRequestCentxt() {
        return currentContext.get();
    }

    /**
     * Reuses an already initialized context rather than opening a new one. Calling it again
     * replaces the stored request with the new one.
     */
    public static void initHystrixRequestContext(StrategyRequest gatewayRequest) {
        if (!HystrixRequestContext.isCurrentThreadInitialized()) {
            HystrixRequestContext.initializeContext();
        }
        currentContext.set(new StrategyRequestContext(gatewayRequest));
    }

    /**
     * Does nothing when no context is initialized, so calling it twice or without an init does not
     * fail.
     */
    public static void shutdownHystrixRequestContext() {
        if (HystrixRequestContext.isCurrentThreadInitialized()) {
            HystrixRequestContext.getContextForCurrentThread().shutdown();
        }
    }

    public String getConsumerServiceId() {
        return gatewayRequest.getConsumerServiceId();
    }

    public String getProviderServiceId() {
        return gatewayRequest.getProviderServiceId();
    }

    public MultiValueMap<String, String> getFormData() {
        return gatewayRequest.getFormData();
    }

    public String getConsumerVersion() {
        return gatewayRequest.getConsumerVersion();
    }
    
    public String getBody() {
        return gatewayRequest.getBody();
    }
    
    public String getPath() {
        return gatewayRequest.getPath();
    }
    
    public String getClientInfo() {
        return gatewayRequest.getClientInfo();
    }
    
    public MultiValueMap<String, String> getHeaders() {
        return gatewayRequest.getHeaders();
    }
}
