package com.taldenex.devspore.http.log.util;

public class UrlUtils {

    /**
     * Drops the query string: "http://h/p?a=1" gives "http://h/p".
     */
    public static String trimParams(String url) {
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }
}
