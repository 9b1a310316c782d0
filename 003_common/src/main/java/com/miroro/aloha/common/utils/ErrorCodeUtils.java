/*
 * Builds a static table of error codes by scanning the classpath for enums that implement
 * ErrorInfoInterface. It answers code, message and return-code lookups from that table and falls
 * back to the ErrorInfoInterface instance itself. initErrorCodeMap must run before lookups can
 * return table values; until then every lookup uses the instance's own getters.
 */
package com.miroro.aloha.common.utils;

import com.miroro.aloha.common.entity.ErrorCode;
import com.miroro.aloha.common.exception.ErrorInfoInterface;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorCodeUtils {
    private static final String PACKAGE_NAME = "com.miroro";
    private static final Logger LOG = LoggerFactory.getLogger(ErrorCodeUtils.class);
    /**
     * Keyed by each enum constant's toString(), which is its name unless the enum overrides it.
     * Constants with the same key in different enums overwrite one another, and the last one
     * scanned wins.
     */
    public static Map<String, ErrorCode> errorCodeMap = new HashMap<>();


    /**
     * 获取所有继承子类
     *
     * @param cls
     * @return
     */
    public static Set<Class> getAllAssignedClass(Class cls) throws Exception {
        ConfigurationBuilder config = new ConfigurationBuilder();
        // Starts from classpath URLs that hold the com.miroro package. It then drops any URL whose
        // text contains "sentinel" and additionally filters out the sentinel exception package.
        Collection<URL> scannerPkg = ClasspathHelper.forPackage(PACKAGE_NAME);
        FilterBuilder filter = new FilterBuilder().excludePackage("com.miroro.aloha.alibaba.sentinel.exception");
        config.setUrls(scannerPkg);
        Set<URL> urlSet = config.getUrls();
        Set<URL> temp = new HashSet<URL>();
        for (URL url : urlSet) {
            if (!(url.toString().contains("sentinel"))) {
                temp.add(url);
            }
        }
        config.setUrls(temp);
        config.filterInputsBy(filter);

        Reflections reflections = new Reflections(config);
        return reflections.getSubTypesOf(cls);
    }

    /**
     * 初始化错误码key:枚举、value
     *
     * @throws Exception
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void initErrorCodeMap() throws Exception {
        Set<Class> allAssignedClass = getAllAssignedClass(ErrorInfoInterface.class);
        Method getCode = null;
        Method getMessage = null;
        Method getReturnCode = null;
        for (Class cs : allAssignedClass) {
            // Records only enums; plain classes that implement the interface are skipped because
            // their instances cannot be enumerated.
            if (cs.isEnum()) {
                getCode = cs.getMethod("getCode");
                getMessage = cs.getMethod("getMessage");
                getReturnCode = cs.getMethod("getReturnCode");
                Object[] enumConstants = cs.getEnumConstants();
                if (enumConstants != null) {
                    for (Object obj : enumConstants) {
                        // A null returnCode is stored as an empty string, while a null code or
                        // message throws NullPointerException and aborts the scan.
                        errorCodeMap.put(obj.toString(), new ErrorCode(getCode.invoke(obj).toString(),
                                getMessage.invoke(obj).toString(), getReturnCode.invoke(obj) == null ? "" : getReturnCode.invoke(obj).toString()));
                    }
                }
            }
        }
    }

    /**
     * 获取code
     *
     * @param errorInfo
     * @return
     */
    public static String getCode(ErrorInfoInterface errorInfo) {
        // Looks up by errorInfo.toString(), so a constant whose name was last registered by
        // another enum gets that enum's code. With no entry, as happens before initErrorCodeMap
        // runs, errorInfo.getCode() is returned.
        return errorCodeMap.get(errorInfo.toString()) == null ? errorInfo.getCode() :
                errorCodeMap.get(errorInfo.toString()).getCode();
    }

    /**
     * 获取msg
     *
     * @param errorInfo
     * @return
     */
    public static String getMessage(ErrorInfoInterface errorInfo) {
        // A non-blank extended message takes priority over both the table and the instance's
        // getMessage().
        if (StringUtils.isNotBlank(errorInfo.getExtMsg())) {
            return errorInfo.getExtMsg();
        }
        return errorCodeMap.get(errorInfo.toString()) == null ? errorInfo.getMessage() :
                errorCodeMap.get(errorInfo.toString()).getMessage();
    }

    /**
     * 获取returnCode
     *
     * @param errorInfo
     * @return
     */
    public static String getReturnCode(ErrorInfoInterface errorInfo) {
        // Same lookup as getCode. A table entry has turned a null returnCode into an empty string,
        // while the fallback returns the instance's value unchanged.
        return errorCodeMap.get(errorInfo.toString()) == null ? errorInfo.getReturnCode() :
                errorCodeMap.get(errorInfo.toString()).getReturnCode();
    }
}
