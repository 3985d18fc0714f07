/*
 * Runs real requests through an Apache HttpClient 5 client that carries the request and response
 * interceptors, against a local loopback server, then checks the entry read back from the fallback
 * log and the lines the logging writes. The server answers every path with status 200, a
 * 10-character body and a few fixed headers. The logging and fallback settings are static and
 * shared by all tests, so each test turns the fallback log on first and has every setting put back
 * afterwards. Each send builds its own client, so no state is kept between requests.
 */
package com.taldenex.devspore.http.log.httpclient.httpclient5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.devspore.http.log.LogCapture;
import com.taldenex.devspore.http.log.config.FallbackConfig;
import com.taldenex.devspore.http.log.config.RequestLogConfig;
import com.taldenex.devspore.http.log.entity.ClientRequestLog;
import com.taldenex.devspore.http.log.fallback.ClientType;
import com.taldenex.devspore.http.log.fallback.FallbackLog;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.impl.bootstrap.HttpServer;
import org.apache.hc.core5.http.impl.bootstrap.ServerBootstrap;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpClient5InterceptorsTest {

    /**
     * One server is started once and shared by every test in the class.
     */
    private static HttpServer server;

    private static String base;

    /**
     * Sends the header names exactly as written here, lower case included.
     */
    @BeforeAll
    static void startServer() throws Exception {
        // Listener port 0 lets the system pick a free port, which is why base is built from
        // getLocalPort only after start.
        server = ServerBootstrap.bootstrap()
            .setLocalAddress(InetAddress.getLoopbackAddress())
            .setListenerPort(0)
            .setCanonicalHostName("127.0.0.1")
            .register("*", (request, response, context) -> {
                response.setCode(200);
                response.addHeader("X-Node", "node-1");
                // Paths starting with /gtrace get only the gtrace header, and every other path
                // gets the ntrace and nenv headers; the trace-id test depends on this split to
                // cover both cases.
                if (request.getPath().startsWith("/gtrace")) {
                    response.addHeader("lubanops-gtrace-id", "g-1");
                } else {
                    response.addHeader("lubanops-ntrace-id", "n-1");
                    response.addHeader("lubanops-nenv-id", "env-9");
                }
                // Ten characters, which is where every expected resBodySize of 10 comes from.
                response.setEntity(new StringEntity("0123456789", ContentType.TEXT_PLAIN));
            })
            .create();
        server.start();
        base = "http://127.0.0.1:" + server.getLocalPort();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /**
     * The tests read each request's entry back through the fallback log.
     */
    @BeforeEach
    void enableFallbackLog() {
        FallbackConfig.setEnableFallbackLog(true);
    }

    @AfterEach
    void resetConfig() {
        // The settings are static, so without this reset a value changed in one test would carry
        // into whichever test runs next.
        RequestLogConfig.setEnableRequestLogResBodySize(true);
        RequestLogConfig.setCustomFieldsFromReq(new HashMap<>());
        RequestLogConfig.setCustomFieldsFromResp(new HashMap<>());
        FallbackConfig.setEnableFallbackLog(false);
    }

    private static ClientRequestLog send(HttpClient5RequestInterceptor requestInterceptor, HttpUriRequestBase request)
        throws Exception {
        // The client is closed after each request, and the response interceptor is added after any
        // built-in ones.
        try (CloseableHttpClient client = HttpClients.custom()
            .addRequestInterceptorLast(requestInterceptor)
            .addResponseInterceptorLast(new HttpClient5ResponseInterceptor())
            .build()) {
            // The handler reads the whole body and checks it before the log entry is read back.
            assertEquals("0123456789", client.execute(request, response -> EntityUtils.toString(response.getEntity())));
        }
        // Gives the entry last stored for HTTP_CLIENT, so it reflects this request only while the
        // fallback log is on.
        return FallbackLog.getClientRequestLog(ClientType.HTTP_CLIENT);
    }

    @Test
    void logsOneLinePerRequestWithSizesAndCustomFields() throws Exception {
        // Each map goes from log field name to header name: tenant is taken from the request
        // header X-Tenant, and node from the response header X-Node.
        RequestLogConfig.setCustomFieldsFromReq(Map.of("tenant", "X-Tenant"));
        RequestLogConfig.setCustomFieldsFromResp(Map.of("node", "X-Node"));
        HttpGet get = new HttpGet(base + "/orders/42?expand=items");
        get.addHeader("X-Tenant", "t-1");
        HttpPost post = new HttpPost(base + "/orders");
        post.setEntity(new StringEntity("{\"count\":2}", ContentType.APPLICATION_JSON));

        // An array is used because the lambda below cannot assign to local variables.
        ClientRequestLog[] logs = new ClientRequestLog[2];
        List<String> lines = LogCapture.lines(() -> {
            logs[0] = send(new HttpClient5RequestInterceptor(), get);
            logs[1] = send(new HttpClient5RequestInterceptor(), post);
        });

        // Two requests must give exactly two captured lines, one per request.
        assertEquals(2, lines.size());
        // With the default constructor the query ?expand=items is dropped from both url and path.
        assertEquals(base + "/orders/42", logs[0].getUrl());
        assertEquals("/orders/42", logs[0].getPath());
        // The GET has no entity, so it gives 0; the POST body {"count":2} is 11 characters, so it
        // gives 11.
        assertEquals(0L, logs[0].getReqBodySize());
        assertEquals(10L, logs[0].getResBodySize());
        assertEquals(200, logs[0].getStatus());
        assertTrue(lines.get(0).contains("method=GET url=" + base + "/orders/42 path=/orders/42 status=200"));
        assertTrue(lines.get(0).contains("tenant=t-1"));
        assertTrue(lines.get(0).contains("node=node-1"));
        assertEquals("POST", logs[1].getMethod());
        assertEquals(11L, logs[1].getReqBodySize());
        assertTrue(lines.get(1).contains("reqBodySize=11 resBodySize=10"));
    }

    @Test
    void keepsTheQueryWhenParamsAreEnabled() throws Exception {
        // Passing true keeps the query string in the logged url.
        ClientRequestLog log = send(new HttpClient5RequestInterceptor(true), new HttpGet(base + "/a?b=1"));
        assertEquals(base + "/a?b=1", log.getUrl());
    }

    @Test
    void logsMinusTwoWhenBodySizesAreOff() throws Exception {
        RequestLogConfig.setEnableRequestLogResBodySize(false);
        // With body sizes turned off the entry holds -2 instead of the 10 the body would give.
        assertEquals(-2L, send(new HttpClient5RequestInterceptor(), new HttpGet(base + "/a")).getResBodySize());
    }

    @Test
    void readsTraceAndEnvIdsFromResponseHeaders() throws Exception {
        ClientRequestLog log = send(new HttpClient5RequestInterceptor(), new HttpGet(base + "/a"));
        assertEquals("n-1", log.getTracId());
        assertEquals("env-9", log.getSenvId());

        log = send(new HttpClient5RequestInterceptor(), new HttpGet(base + "/gtrace"));
        assertEquals("g-1", log.getTracId());
        // The gtrace response sends no nenv header, so no env id is set.
        assertNull(log.getSenvId());
    }

    @Test
    void keepsTheLastEntryForFallbacksOnlyWhenOn() throws Exception {
        send(new HttpClient5RequestInterceptor(), new HttpGet(base + "/first"));
        assertEquals(base + "/first", FallbackLog.getClientRequestLog(ClientType.HTTP_CLIENT).getUrl());

        FallbackConfig.setEnableFallbackLog(false);
        // Once the fallback log is off, no entry comes back for the new request.
        assertNull(send(new HttpClient5RequestInterceptor(), new HttpGet(base + "/second")));
    }
}
