/*
 * Loads the stub server's JWK set through EnhancedJWKSet with the flag for ignoring SSL on, and
 * checks that the set holds the stub's key.
 */
package com.taldenex.devspore.auth.oneaccess.jwk;

import static com.taldenex.devspore.auth.oneaccess.OneAccessTestSupport.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nimbusds.jose.jwk.JWKSet;

import java.net.URL;

import org.junit.jupiter.api.Test;

class EnhancedJWKSetTest {

    @Test
    void sslIgnoredLoadReadsTheSetThroughHttpClientUtil() throws Exception {
        JWKSet set = EnhancedJWKSet.load(new URL(stub().getJwkSetUri()), 5000, 5000, 0, true);
        // The stub publishes a single key, so the test expects exactly one key, with the stub's
        // key id.
        assertEquals(1, set.getKeys().size());
        assertEquals(stub().getKeyId(), set.getKeys().get(0).getKeyID());
    }
}
