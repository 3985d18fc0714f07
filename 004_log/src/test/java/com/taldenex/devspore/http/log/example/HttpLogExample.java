/*
 * Starts a local JDK HTTP server on a free port that answers every path with a short text and a
 * custom header. It then sends a GET and a JSON POST through an HttpClient 5 client that has both
 * log interceptors, with custom fields mapped to one request header and one response header. The
 * server is stopped whether or not the calls succeed.
 */
package com.taldenex.devspore.http.log.example;

import com.sun.net.httpserver.HttpServer;
import com.taldenex.devspore.http.log.DevsporeHttpLogFilter;
import com.taldenex.devspore.http.log.config.RequestLogConfig;
import com.taldenex.devspore.http.log.httpclient.httpclient5.HttpClient5RequestInterceptor;
import com.taldenex.devspore.http.log.httpclient.httpclient5.HttpClient5ResponseInterceptor;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

/**
 * Sends a GET and a POST through an HttpClient 5 client with the log interceptors to a local JDK
 * HTTP server; each request gives one log line.
 */
public class HttpLogExample {

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler reads the whole request body to report its size: 0 bytes for the GET and
            // 25 for the JSON POST.
            byte[] requestBody = exchange.getRequestBody().readAllBytes();
            byte[] body = ("you sent " + exchange.getRequestMethod() + " with " + requestBody.length + " bytes")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Server-Node", "node-7");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The application supplies its own user handler; the APM environment id comes from
        // -Ddevspore.http-log.apm-env-id.
        DevsporeHttpLogFilter.userInfoHandler = () -> "user-1001";
        // Custom field names map to header names: tenant is read from the request's X-Tenant
        // header and serverNode from the X-Server-Node response header that the server adds, so
        // each log line carries both.
        RequestLogConfig.setCustomFieldsFromReq(Map.of("tenant", "X-Tenant"));
        RequestLogConfig.setCustomFieldsFromResp(Map.of("serverNode", "X-Server-Node"));
        try (CloseableHttpClient client = HttpClients.custom()
            .addRequestInterceptorLast(new HttpClient5RequestInterceptor())
            .addResponseInterceptorLast(new HttpClient5ResponseInterceptor())
            .build()) {
            HttpGet get = new HttpGet(base + "/orders/42?expand=items&lang=en");
            get.addHeader("X-Tenant", "tenant-a");
            // The response handler reads the body inside execute, and the client closes the
            // response once the handler returns.
            System.out.println("GET  -> " + client.execute(get, response -> EntityUtils.toString(response.getEntity())));

            HttpPost post = new HttpPost(base + "/orders");
            post.addHeader("X-Tenant", "tenant-b");
            post.setEntity(new StringEntity("{\"item\":\"book\",\"count\":2}", ContentType.APPLICATION_JSON));
            System.out.println("POST -> " + client.execute(post, response -> EntityUtils.toString(response.getEntity())));
        } finally {
            // stop(0) shuts the server down at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
