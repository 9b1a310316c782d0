package com.miroro.aloha.canary.request;

/**
 * Callbacks for a request variable: one supplies the initial value, the other releases it when the
 * context is shut down.
 */
public interface HystrixRequestVariableLifecycle<T> {

    /**
     * Invoked the first time an initial value needs to be retrieved for a {@link HystrixRequestVariable}
     * in a particular {@link HystrixRequestContext}.
     * 
     * @return the initial value to use
     */
    public T initialValue();

    /**
     * Invoked when the {@link HystrixRequestContext} is shut down.
     * 
     * @param value the value set on the {@link HystrixRequestVariable} at the time of cleanup
     */
    public void shutdown(T value);
}
