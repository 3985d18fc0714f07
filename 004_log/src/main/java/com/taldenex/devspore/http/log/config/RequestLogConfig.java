package com.taldenex.devspore.http.log.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Request log settings, set by the application. By default request logging and body sizes are on
 * and there are no custom fields.
 */
public class RequestLogConfig {

    private static volatile boolean requestLogEnabled = true;

    private static volatile boolean resBodySizeEnabled = true;

    /**
     * Custom field name mapped to the request header that it is read from.
     */
    private static volatile Map<String, String> customFieldsFromReq = new HashMap<>();

    /**
     * Custom field name mapped to the response header that it is read from.
     */
    private static volatile Map<String, String> customFieldsFromResp = new HashMap<>();

    public static boolean enableRequestLog() {
        return requestLogEnabled;
    }

    public static void setEnableRequestLog(boolean enabled) {
        requestLogEnabled = enabled;
    }

    public static boolean enableRequestLogResBodySize() {
        return resBodySizeEnabled;
    }

    public static void setEnableRequestLogResBodySize(boolean enabled) {
        resBodySizeEnabled = enabled;
    }

    public static Map<String, String> getCustomFieldsFromReq() {
        return customFieldsFromReq;
    }

    public static void setCustomFieldsFromReq(Map<String, String> fields) {
        customFieldsFromReq = fields;
    }

    public static Map<String, String> getCustomFieldsFromResp() {
        return customFieldsFromResp;
    }

    public static void setCustomFieldsFromResp(Map<String, String> fields) {
        customFieldsFromResp = fields;
    }
}
