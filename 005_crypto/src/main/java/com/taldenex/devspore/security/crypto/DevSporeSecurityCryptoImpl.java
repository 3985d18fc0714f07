/*
 * Implements Crypto by passing both directions to one Jasypt AES-256 text encryptor keyed with the
 * master key, so decrypt recovers only text encrypted under the same key.
 */
package com.taldenex.devspore.security.crypto;

import com.taldenex.devspore.security.commons.crypto.Crypto;

import org.jasypt.util.text.AES256TextEncryptor;

public class DevSporeSecurityCryptoImpl implements Crypto {

    private AES256TextEncryptor textEncryptor;

    public DevSporeSecurityCryptoImpl(String masterKey) {
        this.textEncryptor = new AES256TextEncryptor();
        // The password has to be set here, before any encrypt or decrypt call initializes the
        // encryptor.
        this.textEncryptor.setPassword(masterKey);
    }

    @Override
    public String encrypt(String content) {
        return textEncryptor.encrypt(content);
    }

    @Override
    public String decrypt(String content) {
        return textEncryptor.decrypt(content);
    }
}
