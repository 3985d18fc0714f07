/*
 * Loads the first DevSporeSecurityFactory registered with ServiceLoader and checks that its Crypto
 * round-trips text and that a different master key does not recover it.
 */
package com.taldenex.devspore.security.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.taldenex.devspore.security.commons.DevSporeSecurityFactory;
import com.taldenex.devspore.security.commons.common.SecurityProperty;
import com.taldenex.devspore.security.commons.crypto.Crypto;

import java.util.ServiceLoader;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.jupiter.api.Test;

class DevSporeSecurityExtFactoryTest {

    private static Crypto crypto(String masterKey) {
        // orElseThrow fails the test with NoSuchElementException when no factory is registered.
        DevSporeSecurityFactory factory = ServiceLoader.load(DevSporeSecurityFactory.class).findFirst().orElseThrow();
        return factory.createCrypto(new SecurityProperty(masterKey));
    }

    @Test
    void roundTripThroughTheRegisteredFactory() {
        Crypto crypto = crypto("key-1");
        String encrypted = crypto.encrypt("secret text");
        // The encrypted text must differ from the input.
        assertNotEquals("secret text", encrypted);
        assertEquals("secret text", crypto.decrypt(encrypted));
        // A fresh crypto with the same key decrypts it too, so decryption depends only on the key
        // and not on the instance that encrypted.
        assertEquals("secret text", crypto("key-1").decrypt(encrypted));
    }

    @Test
    void anotherMasterKeyCannotDecrypt() {
        String encrypted = crypto("key-1").encrypt("secret text");
        // A wrong key mostly breaks the padding; now and then the padding happens to fit and other text comes out.
        try {
            // The test passes either way: decrypting throws, or it yields text other than the
            // input.
            assertNotEquals("secret text", crypto("key-2").decrypt(encrypted));
        } catch (EncryptionOperationNotPossibleException expected) {
            // cannot decrypt
        }
    }
}
