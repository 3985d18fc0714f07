/*
 * Static accessors over TokenStore for four values kept under the fixed keys userId, userName,
 * token and tokenInfo. The authentication filter writes them after a successful authentication,
 * and it clears them at the start of each request and after the authenticated path. tokenInfo
 * holds the token info as a JSON string.
 */
package com.taldenex.devspore.auth.oneaccess.authentication;

import com.taldenex.devspore.auth.oneaccess.util.TokenStore;

public class OneAccessTokenStore {
    public static void clearThreadLocal() {
        TokenStore.clear();
    }

    /**
     * Until the filter has filled the store, each getter returns whatever TokenStore gives for an
     * unset key.
     */
    public static String getId() {
        return TokenStore.getTokenStoreInfoByKey("userId");
    }

    public static void setId(String id) {
        TokenStore.setTokenStoreInfo("userId", id);
    }

    public static String getUserName() {
        return TokenStore.getTokenStoreInfoByKey("userName");
    }

    public static void setUserName(String userName) {
        TokenStore.setTokenStoreInfo("userName", userName);
    }

    public static String getToken() {
        return TokenStore.getTokenStoreInfoByKey("token");
    }

    public static void setToken(String token) {
        TokenStore.setTokenStoreInfo("token", token);
    }

    public static String getTokenInfo() {
        return TokenStore.getTokenStoreInfoByKey("tokenInfo");
    }

    public static void setTokenInfo(String tokenInfo) {
        TokenStore.setTokenStoreInfo("tokenInfo", tokenInfo);
    }
}
