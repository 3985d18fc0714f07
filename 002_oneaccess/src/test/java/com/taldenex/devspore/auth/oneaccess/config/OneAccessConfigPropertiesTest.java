/*
 * Starts the example app with two settings and checks their effect.
 * custom-mapping-fields.userName=login makes the user name come from the login claim.
 * auth-patterns limits the filter to /hello and to GET under /admin; the patterns are separated by
 * semicolons, and a pattern may carry an HTTP method prefix.
 */
package com.taldenex.devspore.auth.oneaccess.config;

import static com.taldenex.devspore.auth.oneaccess.OneAccessTestSupport.get;
import static com.taldenex.devspore.auth.oneaccess.OneAccessTestSupport.startApp;
import static com.taldenex.devspore.auth.oneaccess.OneAccessTestSupport.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class OneAccessConfigPropertiesTest {

    private static ConfigurableApplicationContext app;

    @BeforeAll
    static void start() throws Exception {
        app = startApp("devspore.auth.oneaccess.custom-mapping-fields.userName=login",
            "devspore.auth.oneaccess.auth-patterns=/hello;GET:/admin/**");
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    @Test
    void customMappingFieldsMapAClaimOntoTheUserName() throws Exception {
        // The token carries both login and userName claims. The response shows bob.b, so the
        // mapped claim wins and the claim named userName is ignored.
        String token = stub().mint("bob", Map.of("login", "bob.b", "userName", "ignored", "id", "7"));
        HttpResponse<String> response = get(app, "/hello", token);
        assertEquals(200, response.statusCode());
        assertEquals("hello bob (userName=bob.b, id=7)", response.body());
    }

    @Test
    void authPatternsLimitThePathsThatTheFilterChecks() throws Exception {
        // /hello is inside the patterns, so a request without a token gets the filter's 401 with
        // DEV.00000001.
        HttpResponse<String> checked = get(app, "/hello", null);
        assertEquals(401, checked.statusCode());
        assertTrue(checked.body().contains("DEV.00000001"));

        // Outside the patterns the filter leaves the request to the chain's authorization alone.
        HttpResponse<String> unchecked = get(app, "/other", null);
        // The body of the 403 has no DEV error code, which sets it apart from the filter's JSON
        // 401.
        assertEquals(403, unchecked.statusCode());
        assertFalse(unchecked.body().contains("DEV.0000000"));
    }
}
