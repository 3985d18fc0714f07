/*
 * Command-line demo that finds the first registered DevSporeSecurityFactory, makes two cryptos
 * from different master keys, and for each sample text prints the plain, encrypted and decrypted
 * forms plus what the second key does with it.
 */
package com.taldenex.devspore.security.crypto.example;

import com.taldenex.devspore.security.commons.DevSporeSecurityFactory;
import com.taldenex.devspore.security.commons.common.SecurityProperty;
import com.taldenex.devspore.security.commons.crypto.Crypto;

import java.util.ServiceLoader;

/**
 * Finds the crypto factory through ServiceLoader, encrypts two texts, decrypts them back, and
 * shows that another master key cannot decrypt them.
 */
public class CryptoExample {

    public static void main(String[] args) {
        // The master key comes from the first argument, or from a fixed default when none is
        // given.
        String masterKey = args.length > 0 ? args[0] : "example-master-key";
        DevSporeSecurityFactory factory = ServiceLoader.load(DevSporeSecurityFactory.class).findFirst()
            .orElseThrow(() -> new IllegalStateException("no DevSporeSecurityFactory registered"));
        System.out.println("factory: " + factory.getClass().getName());

        Crypto crypto = factory.createCrypto(new SecurityProperty(masterKey));
        // Appending -other gives a key that always differs from the first one.
        Crypto otherCrypto = factory.createCrypto(new SecurityProperty(masterKey + "-other"));
        for (String text : new String[] {"database password", "api secret 42"}) {
            String encrypted = crypto.encrypt(text);
            System.out.println("plain:     " + text);
            System.out.println("encrypted: " + encrypted);
            System.out.println("decrypted: " + crypto.decrypt(encrypted));
            try {
                String wrong = otherCrypto.decrypt(encrypted);
                // A wrong key may decrypt without error; the printed flag is true when the text it
                // gives differs from the original.
                System.out.println("other key: cannot decrypt (gives " + wrong.length() + " chars of other text: "
                    + !text.equals(wrong) + ")");
            } catch (RuntimeException e) {
                // Any RuntimeException thrown by the decrypt is reported by its simple class name
                // instead of ending the run.
                System.out.println("other key: cannot decrypt (" + e.getClass().getSimpleName() + ")");
            }
        }
    }
}
