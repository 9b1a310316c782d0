package com.miroro.aloha.common.constant;

/**
 * Global configuration
 */
public class GlobalConstant {

    /**
     * System name
     */
    public static String DC_NAME ;
}
