/*
 * End-to-end tests of the OneAccess token filter. One example app is started for the whole class
 * against the shared stub server, and requests carry tokens in X-Auth-Token. A token minted by the
 * stub reaches the controller. A missing or unparsable header gives DEV.00000001, a token signed
 * by another key or naming another issuer gives DEV.00000002, and an excluded path passes with no
 * token.
 */
package com.taldenex.devspore.auth.oneaccess.authentication;

import static com.taldenex.devspore.auth.oneaccess.OneAccessTestSupport.get;
import static com.taldenex.devspore.auth.oneaccess.OneAccessTestSupport.startApp;
import static com.taldenex.devspore.auth.oneaccess.OneAccessTestSupport.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class DevSporeAuthOneAccessAuthenticationFilterTest {

    private static ConfigurableApplicationContext app;

    @BeforeAll
    static void start() throws Exception {
        // One app serves every test in the class and is closed after the last one.
        app = startApp();
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    private static void assertRejected(HttpResponse<String> response, String code) {
        assertEquals(401, response.statusCode());
        // The code is matched as the text of the body's JSON "code" field; the body doubles as the
        // failure message.
        assertTrue(response.body().contains("\"code\":\"" + code + "\""), response.body());
    }

    @Test
    void validTokenReachesTheControllerWithTheTokenStoreValues() throws Exception {
        // The stub signs a token for subject alice with two extra claims. The response shows the
        // principal name and the userName and id that the token store took from those claims.
        String token = stub().mint("alice", Map.of("userName", "alice.w", "id", "1001"));
        HttpResponse<String> response = get(app, "/hello", token);
        assertEquals(200, response.statusCode());
        assertEquals("hello alice (userName=alice.w, id=1001)", response.body());
    }

    @Test
    void missingTokenIsRejected() throws Exception {
        assertRejected(get(app, "/hello", null), "DEV.00000001");
        // A header value that is not a token is treated like no header.
        assertRejected(get(app, "/hello", "Bearer abc"), "DEV.00000001");
    }

    @Test
    void tokenOfAnotherKeyOrIssuerIsRejected() throws Exception {
        // The forged key reuses the stub's key id. The token therefore names a key that the JWK
        // set does contain, and only the signature differs.
        RSAKey otherKey = new RSAKeyGenerator(2048).keyID(stub().getKeyId()).generate();
        long now = System.currentTimeMillis();
        // The claims mirror a valid token: the right issuer, issued and valid from now, and
        // expiring after 60_000 ms, that is one minute.
        SignedJWT forged = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(otherKey.getKeyID()).build(),
            new JWTClaimsSet.Builder().issuer(stub().getIssuer()).subject("mallory").issueTime(new Date(now))
                .notBeforeTime(new Date(now)).expirationTime(new Date(now + 60_000)).build());
        forged.sign(new RSASSASigner(otherKey));
        assertRejected(get(app, "/hello", forged.serialize()), "DEV.00000002");

        // A stub-signed token whose iss is set to another issuer through the extra claims gets the
        // same code as a bad signature.
        assertRejected(get(app, "/hello", stub().mint("alice", Map.of("iss", "http://127.0.0.1:1/other"))),
            "DEV.00000002");
    }

    @Test
    void excludedPathPassesWithoutToken() throws Exception {
        // /public/docs matches the example's /public/{name} handler and answers 200 with no token.
        HttpResponse<String> response = get(app, "/public/docs", null);
        assertEquals(200, response.statusCode());
        assertEquals("public docs", response.body());
    }
}
