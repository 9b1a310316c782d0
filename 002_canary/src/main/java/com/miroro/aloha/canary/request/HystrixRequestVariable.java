package com.miroro.aloha.canary.request;

/**
 * Request-scoped value read through get(); its initial value and cleanup come from the lifecycle
 * callbacks.
 */
public interface HystrixRequestVariable<T> extends HystrixRequestVariableLifecycle<T>{
    
    /**
     * Retrieve the value stored in this request scoped variable.
     * 
     * @return the value of this request variable
     */
    T get();

}
