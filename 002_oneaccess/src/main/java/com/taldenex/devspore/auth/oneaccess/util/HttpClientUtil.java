/*
 * Sends HTTP GET requests and returns the response body as a string in the given charset. Plain
 * http URLs go through one pooled client, which the static block builds once and every call
 * shares. Each https call gets a new client from HttpUtil that is closed when the call ends. A URL
 * with another scheme returns an empty string without sending a request, and transport or read
 * failures surface as DevSporeOneAccessException.
 */
package com.taldenex.devspore.auth.oneaccess.util;

import com.taldenex.devspore.auth.oneaccess.exception.DevSporeOneAccessException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http client utils.
 *
 */
public class HttpClientUtil {
    private static final Logger log = LoggerFactory.getLogger(HttpClientUtil.class);

    /**
     * Pool size and inactivity interval (ms) before pooled connections are validated.
     */
    public static final int VALIDATE_AFTER_INACTIVITY = 800;

    /**
     * Global CloseableHttpClient.
     */
    private static CloseableHttpClient client = null;

    static {
        // Disable JVM-level HTTP keep-alive.
        System.setProperty("http.keepAlive", "false");
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // One constant sets both the pool limits and the validation interval: up to 800
        // connections in total and per route, and a pooled connection idle for more than 800 ms is
        // validated before reuse.
        cm.setMaxTotal(VALIDATE_AFTER_INACTIVITY);
        cm.setDefaultMaxPerRoute(VALIDATE_AFTER_INACTIVITY);
        cm.setValidateAfterInactivity(VALIDATE_AFTER_INACTIVITY);
        client = HttpClients.custom().setConnectionManager(cm).build();
    }

    /**
     * http get request without connect and read timeouts.
     *
     * @param url       https url
     * @param charset   charset
     * @return http response
     */
    public static String get(String url, String charset) throws Exception {
        // Null timeouts are left unset, so the RequestConfig defaults apply.
        return get(url, charset, null, null);
    }

    /**
     * http get request.
     *
     * @param url          https url
     * @param charset      charset
     * @param connTimeout  Unit ms
     * @param readTimeout  Unit ms
     * @return http response
     */
    public static String get(String url, String charset, Integer connTimeout, Integer readTimeout) {
        HttpClient httpClient = null;
        InputStream in = null;
        String result = "";
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            return result;
        }
        HttpGet get = new HttpGet(url);
        try {
            RequestConfig.Builder customConf = RequestConfig.custom();
            if (connTimeout != null) {
                customConf.setConnectTimeout(connTimeout);
            }
            if (readTimeout != null) {
                customConf.setSocketTimeout(readTimeout);
            }
            get.setConfig(customConf.build());
            HttpResponse res;
            if (url.startsWith("https")) {
                // execute https get
                httpClient = HttpUtil.createSSLInsecureClient();
                res = httpClient.execute(get);
            } else {
                // execute http get
                httpClient = client;
                res = httpClient.execute(get);
            }
            // A response without a body leaves the result empty.
            if (res.getEntity() != null) {
                in = res.getEntity().getContent();
                result = IOUtils.toString(in, charset);
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so it has to be caught first, as Java
            // requires for a subclass, to keep its own message.
            throw new DevSporeOneAccessException("Failed to send the GET request.");
        } catch (IOException e) {
            throw new DevSporeOneAccessException("Failed to convert httpResponse to charset.");
        } finally {
            get.releaseConnection();
            if (url.startsWith("https") && httpClient != null && httpClient instanceof CloseableHttpClient) {
                try {
                    ((CloseableHttpClient) httpClient).close();
                } catch (IOException e) {
                    log.error("Failed to release httpClient.");
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("Failed to release resources.");
                }
            }
        }
        return result;
    }

}
