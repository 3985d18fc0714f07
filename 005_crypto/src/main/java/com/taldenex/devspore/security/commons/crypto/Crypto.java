package com.taldenex.devspore.security.commons.crypto;

/**
 * Encrypts and decrypts text.
 */
public interface Crypto {

    /**
     * @param content plain text
     * @return the encrypted text
     */
    String encrypt(String content);

    /**
     * @param content text that {@link #encrypt(String)} gave
     * @return the plain text
     */
    String decrypt(String content);
}
