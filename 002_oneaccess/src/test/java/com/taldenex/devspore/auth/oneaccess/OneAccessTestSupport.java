package com.taldenex.devspore.auth.oneaccess;

import com.taldenex.devspore.auth.oneaccess.example.OneAccessExampleApplication;
import com.taldenex.devspore.stubs.oneaccess.OneAccessStubServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The one OneAccess stand-in of this JVM (the JWK set is cached once per JVM), and the example app
 * started against it.
 */
public final class OneAccessTestSupport {

    private static OneAccessStubServer stub;

    public static synchronized OneAccessStubServer stub() throws Exception {
        if (stub == null) {
            stub = new OneAccessStubServer(0);
            stub.start();
        }
        return stub;
    }

    public static ConfigurableApplicationContext startApp(String... properties) throws Exception {
        List<String> all = new ArrayList<>(List.of(properties));
        all.add("server.port=0");
        all.add("devspore.auth.oneaccess.jwt.jwk-set-uri=" + stub().getJwkSetUri());
        all.add("devspore.auth.oneaccess.jwt.issuer-uri=" + stub().getIssuer());
        // As arguments, they take precedence over the example's own properties.
        return new SpringApplicationBuilder(OneAccessExampleApplication.class)
            .run(all.stream().map(property -> "--" + property).toArray(String[]::new));
    }

    /**
     * GETs a path of the app, with the token unless it is null.
     */
    public static HttpResponse<String> get(ConfigurableApplicationContext app, String path, String token)
        throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(
            URI.create("http://127.0.0.1:" + app.getEnvironment().getProperty("local.server.port") + path));
        if (token != null) {
            request.header("X-Auth-Token", token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
