/*
 * Adds a static loader to the Nimbus JWKSet. When sslIgnored is set, it fetches the set as a UTF-8
 * string through HttpClientUtil with the given timeouts and parses it. Otherwise it uses the
 * JWKSet URL loader, and sizeLimit is applied only in that branch.
 */
package com.taldenex.devspore.auth.oneaccess.jwk;

import com.taldenex.devspore.auth.oneaccess.util.HttpClientUtil;
import com.nimbusds.jose.jwk.JWKSet;

import java.net.URL;

/**
 * 加强版的JWKSet, 集成httpclient发出请求(可以忽略ssl证书), 获取jwkset
 * 
 */
public class EnhancedJWKSet extends JWKSet{

	private static final String CHARSET = "UTF-8";
	
	private static final long serialVersionUID = -4117006921123696471L;

    public static JWKSet load(final URL url, final int connectTimeout, final int readTimeout, final int sizeLimit,
                              final boolean sslIgnored) throws Exception {

        if (sslIgnored) {
        	
        	String res = HttpClientUtil.get(url.toString(), CHARSET, connectTimeout, readTimeout);
        	
            return parse(res);
        } else {
            // The null argument is the proxy, so the request is made directly.
            return load(url, connectTimeout, readTimeout, sizeLimit, null);
        }
    }
}
