package com.miroro.aloha.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the request that the current thread serves, such as "begin" and "URL".
 */
public final class ThreadLocalContextHolder {

    private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    private ThreadLocalContextHolder() {
    }

    public static void put(String key, Object value) {
        CONTEXT.get().put(key, value);
    }

    public static <T> T get(String key, Class<T> type) {
        return type.cast(CONTEXT.get().get(key));
    }
}
