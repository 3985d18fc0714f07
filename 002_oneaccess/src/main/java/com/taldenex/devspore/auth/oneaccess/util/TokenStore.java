/*
 * Keeps per-thread string values, such as the token and user or tenant details, in a map held in a
 * ThreadLocal under the key constants below. One thread never sees another thread's values, and on
 * a pooled thread the values stay until clear is called.
 */
package com.taldenex.devspore.auth.oneaccess.util;

import java.util.HashMap;
import java.util.Map;

public class TokenStore {
    public static final ThreadLocal<Map<String, String>> TOKEN_STORE = new ThreadLocal<>();

    public static final String TOKEN = "token";
    public static final String TOKEN_INFO = "tokenInfo";
    public static final String USER_ID = "userId";
    public static final String USER_NAME = "userName";
    public static final String TENANT = "tenant";
    public static final String TENANT_ID = "tenantId";
    public static final String PROJECT_NAME = "projectName";
    public static final String PROJECT_ID = "projectId";
    public static final String REGION = "region";
    public static final String CLIENT_ID = "clientId";
    public static final String CLIENT_APM_ID = "clientApmId";
    public static final String CLIENT_URL = "clientUrl";
    public static final String ENV = "env";

    /**
     * clearTokenStore.
     */
    public static void clear() {
        TOKEN_STORE.remove();
    }

    /**
     * Obtains the token storage information based on the key.
     *
     * @param tokenInfoKey tokenInfoKey
     * @return tokenInfoValue
     */
    public static String getTokenStoreInfoByKey(String tokenInfoKey) {
        // The map is never null, so an absent key returns null instead of throwing.
        return getTokenStoreInfoMap().get(tokenInfoKey);
    }

    /**
     * setTokenStoreInfo.
     *
     * @param tokenInfoKey tokenInfoKey
     * @param tokenInfoValue tokenInfoValue
     */
    public static void setTokenStoreInfo(String tokenInfoKey, String tokenInfoValue) {
        Map<String, String> tokenInfoMap = getTokenStoreInfoMap();
        tokenInfoMap.put(tokenInfoKey, tokenInfoValue);
        // Storing the map back is what makes the first put persist, because getTokenStoreInfoMap
        // hands out a new, unstored map when the thread has none.
        TOKEN_STORE.set(tokenInfoMap);
    }

    /**
     * getTokenStoreInfoMap.
     *
     * @return tokenInfoMap
     */
    public static Map<String, String> getTokenStoreInfoMap() {
        Map<String, String> tokenInfoMap = TOKEN_STORE.get();
        if (tokenInfoMap == null) {
            // This fresh map is not put into the ThreadLocal, so changes to it are lost unless
            // setTokenStoreInfo stores it.
            tokenInfoMap = new HashMap<>();
        }
        return tokenInfoMap;
    }
}
