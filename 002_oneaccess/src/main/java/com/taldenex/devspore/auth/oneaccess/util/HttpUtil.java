/*
 * Builds Apache HttpClient instances for https calls. Their socket factory allows only TLSv1.2
 * with four ECDHE GCM cipher suites and uses default hostname verification, and each client also
 * gets a Keep-Alive-driven connection lifetime and a retry handler. createSSLInsecureClient puts
 * these parts together, optionally on a connection manager the caller supplies, and wraps any
 * GeneralSecurityException from building the SSL context in DevSporeOneAccessException.
 */
package com.taldenex.devspore.auth.oneaccess.util;

import com.taldenex.devspore.auth.oneaccess.exception.DevSporeOneAccessException;

import java.io.IOException;
import java.net.HttpRetryException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    /**
     * 1000 serves as the seconds-to-milliseconds factor, the default keep-alive of one second and
     * the pause before each retry.
     */
    private static final int MILLIS_PER_SECOND = 1000;

    /**
     * create https client.
     *
     * @param cm  PoolingHttpClientConnectionManager
     * @return CloseableHttpClient
     */
    public static CloseableHttpClient createSSLInsecureClient(HttpClientConnectionManager cm) {
        try {
            SSLConnectionSocketFactory sslsf = createSSLConnectionSocketFactory();
            RetryHandler retryHandler = new RetryHandler();
            ConnectionKeepAliveStrategy keepAliveStrategy = getConnectionKeepAliveStrategy();
            HttpClientBuilder httpClientBuilder = HttpClients.custom()
                    .setMaxConnPerRoute(800)
                    .setMaxConnTotal(800).setSSLSocketFactory(sslsf)
                    .useSystemProperties().setKeepAliveStrategy(keepAliveStrategy)
                    .setRetryHandler(retryHandler);
            // When a connection manager is supplied, HttpClientBuilder uses it in place of the one
            // it would build, so the socket factory and the 800-connection limits set above do not
            // apply to it.
            if (cm != null) {
                httpClientBuilder.setConnectionManager(cm);
            }
            return httpClientBuilder.build();
        } catch (GeneralSecurityException e) {
            throw new DevSporeOneAccessException(e.getMessage());
        }
    }

    private static ConnectionKeepAliveStrategy getConnectionKeepAliveStrategy() {
        // Reads the timeout parameter of the response's Keep-Alive header, given in seconds:
        // "Keep-Alive: timeout=5, max=100" keeps the connection for 5000 ms. Without that
        // parameter the connection is kept for 1000 ms, and a non-numeric value throws
        // NumberFormatException.
        return (response, context) -> {
            HeaderElementIterator it = new BasicHeaderElementIterator(
                    response.headerIterator("Keep-Alive"));
            while (it.hasNext()) {
                HeaderElement he = it.nextElement();
                String param = he.getName();
                String value = he.getValue();
                if (value != null && param.equalsIgnoreCase("timeout")) {
                    return Long.parseLong(value) * MILLIS_PER_SECOND;
                }
            }
            return MILLIS_PER_SECOND;
        };
    }

    /**
     * create https client.
     *
     * @return CloseableHttpClient
     */
    public static CloseableHttpClient createSSLInsecureClient() {
        return createSSLInsecureClient(null);
    }

    /**
     * Create SSLConnectionSocketFactory with the default trust store and hostname verification.
     *
     * @return SSLConnectionSocketFactory
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyManagementException KeyManagementException
     */
    public static SSLConnectionSocketFactory createSSLConnectionSocketFactory()
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        // No key or trust material is loaded, so the context falls back to the JVM's default trust
        // managers.
        SSLContext sslContext = SSLContextBuilder.create()
                .build();

        // Only TLSv1.2 is offered.
        final String[] supportedProtocols = new String[]{"TLSv1.2"};
        String cipherSuites = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,"
                + "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,"
                + "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"
                + "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";
        // The suites are written as one comma-joined string and split into the array that the
        // socket factory expects.
        final String[] supportedCipherSuites = cipherSuites.split(",");

        return new SSLConnectionSocketFactory(sslContext,
                supportedProtocols, supportedCipherSuites, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
    }

    /**
     * retry request handler.
     */
    public static class RetryHandler implements HttpRequestRetryHandler {

        private static final Logger log = LoggerFactory.getLogger(RetryHandler.class);
        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            boolean needRetry = true;
            // HttpClient passes the number of failed executions so far, so the first (1) and
            // second (2) failures are retried and the third (3) is not, which makes three attempts
            // in all.
            if (executionCount >= 3) { // max retry count is 3
                log.error("executionCount exceed 3 times, abord retry");
                return false;
            }
            // HttpRetryException is never retried; every other IOException is retried after the
            // pause below.
            if (exception instanceof HttpRetryException) {
                needRetry = false;
            }

            if (needRetry) {
                try {
                    // The one-second pause blocks the thread that is executing the request.
                    Thread.sleep(MILLIS_PER_SECOND);
                } catch (InterruptedException ex) {
                    log.error("InterruptedException :" + ex.getMessage());
                    // Keep the interrupt and give up, so that a cancelled request is not retried.
                    Thread.currentThread().interrupt();
                    needRetry = false;
                }
            }
            return needRetry;
        }

    }

}
