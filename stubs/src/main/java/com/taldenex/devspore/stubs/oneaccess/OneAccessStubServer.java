// Stand-in for the OneAccess identity server, a sign-in service that is not rebuilt here.
package com.taldenex.devspore.stubs.oneaccess;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the OneAccess identity server, a sign-in service that can't be had here. It makes
 * an RSA key, serves its public JWK set on 127.0.0.1 and mints RS256 tokens signed with it:
 * <ul>
 *     <li>{@code GET /oauth2/jwks}: the JWK set (kid, use sig, RS256);</li>
 *     <li>{@code GET /oauth2/token?sub=alice&userName=alice&id=1001}: a token for the subject, with
 *     iss, iat, nbf, an exp one hour on, and each other parameter as a claim (iss among them).</li>
 * </ul>
 * Run it with the port as the only argument (default 18090); the issuer is its own base URL.
 */
public class OneAccessStubServer {

    private final RSAKey rsaKey;

    private final HttpServer server;

    private final String issuer;

    public OneAccessStubServer(int port) throws IOException, JOSEException {
        this.rsaKey = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).keyUse(KeyUse.SIGNATURE)
            .algorithm(JWSAlgorithm.RS256).generate();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.issuer = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/oauth2/jwks", exchange -> respond(exchange, 200, "application/json",
            new JWKSet(rsaKey).toPublicJWKSet().toString()));
        server.createContext("/oauth2/token", exchange -> {
            Map<String, Object> claims = queryParams(exchange.getRequestURI().getRawQuery());
            Object subject = claims.remove("sub");
            if (subject == null) {
                respond(exchange, 400, "text/plain", "sub is required");
                return;
            }
            respond(exchange, 200, "text/plain", mint(subject.toString(), claims));
        });
    }

    public static void main(String[] args) throws Exception {
        OneAccessStubServer stub = new OneAccessStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
        stub.start();
        System.out.println("OneAccess stand-in running");
        System.out.println("  jwk-set-uri: " + stub.getJwkSetUri());
        System.out.println("  issuer-uri:  " + stub.getIssuer());
        System.out.println("  mint:        " + stub.getIssuer() + "/oauth2/token?sub=alice&userName=alice&id=1001 (sub is the subject, each other parameter a claim)");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getIssuer() {
        return issuer;
    }

    public String getJwkSetUri() {
        return issuer + "/oauth2/jwks";
    }

    public String getKeyId() {
        return rsaKey.getKeyID();
    }

    /**
     * Signs a token for the subject; the claims given are added to, or replace, the standard ones.
     */
    public String mint(String subject, Map<String, Object> claims) {
        long now = System.currentTimeMillis();
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
            .issuer(issuer)
            .subject(subject)
            .jwtID(UUID.randomUUID().toString())
            .issueTime(new Date(now))
            .notBeforeTime(new Date(now))
            .expirationTime(new Date(now + 3600_000L));
        claims.forEach(builder::claim);
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(rsaKey.getKeyID()).build(),
            builder.build());
        try {
            jwt.sign(new RSASSASigner(rsaKey));
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
        return jwt.serialize();
    }

    private static Map<String, Object> queryParams(String query) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                params.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body)
        throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
