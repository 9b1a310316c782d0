/*
 * Shared string keys and message templates: rule JSON field names read by CanaryRule, canary key
 * names, client info field names, and/or logic values, and error message formats. Interface fields
 * are implicitly public static final.
 */
package com.miroro.aloha.canary.constants;

public interface AlohaCanaryConstants {

    String VERSION = "version";

    String OFS_WEIGHT = "ALOHA_OFS";

    String CLIENT_INFO = "clientInfo";

    String CLIENT_INFO_LOWER = "clientinfo";

    String CLIENT_INFO_VERSION = "av";

    String PROVIDER_SERVICE_ID = "providerServiceId";

    String PROVIDER_VERSION = "providerVersion";

    String CONSUMER_SERVICE_ID = "consumerServiceId";

    String CONSUMER_VERSION = "consumerVersion";

    String PROVIDER_WEIGHT = "providerWeight";

    /**
     * Has the same value as CANARY_KEY_STOREID, just as APPNAME matches CANARY_KEY_APPNAME and
     * VERSION matches CANARY_KEY_VERSION. Changing one of a pair makes them stop comparing equal.
     */
    String STOREIDS ="storeIds";

    String APPNAME = "appName";

    String CANARYKEY = "canaryKey";

    String LOGIC = "logic";

    String LOGIC_AND = "and";

    String LOGIC_OR = "or";

    String CANARY_KEY_STOREID = "storeIds";

    String CANARY_KEY_USERID = "userIds";

    String CANARY_KEY_VERSION = "version";

    String CANARY_KEY_APPNAME_VAERSION = "appNameVersion";

    String CANARY_KEY_APPNAME= "appName";

    String CANARY_KEY_CONTEXT_PATH= "contextPath";

    String CANARY_KEY_URL= "url";

    String CANARY_KEY_WEIGHT = "weight";

    String CANARY_KEY_XPATH_ALL = "all";

    String CLIENT_INFO_STOREID = "storeId";

    String CLINET_INFO_SI = "si";

    String CLIENT_INFO_USERID = "userId";

    String CLIENT_INFO_TYPE = "clientType";

    String CLINET_INFO_UI = "ui";

    String CANARY = "canary";

    String OTHER = "other";

    Integer WEIGHT_MAX_NUMBER = 100;

    String CANARY_PARAM_REQUEST_VERSION = "requestVersion";

    /**
     * Format template with three %s slots: the parameter name, the expected value and the value
     * passed in.
     */
    String PARAM_NOT_MATCH = "%s不匹配, 预期值为:%s,传递的参数值为:%s";

    String PARAM_IS_NULL = "%s值为空";

    String CANARY_RULE_DETAILS_NULL = "%s ruleDetails 设置有误";
}
