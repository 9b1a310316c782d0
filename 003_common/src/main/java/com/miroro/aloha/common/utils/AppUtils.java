/*
 * Holds static helpers only; messageFormat passes to MessageFormat.format, where single quotes
 * escape braces.
 */
package com.miroro.aloha.common.utils;

import java.text.MessageFormat;

/**
 * 通用工具类
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * 按 {0} {1} 格式化消息
     */
    public static String messageFormat(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }
}
