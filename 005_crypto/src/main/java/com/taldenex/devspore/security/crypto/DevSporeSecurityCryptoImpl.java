package com.taldenex.devspore.security.crypto;

import com.taldenex.devspore.security.commons.crypto.Crypto;

import org.jasypt.util.text.AES256TextEncryptor;

public class DevSporeSecurityCryptoImpl implements Crypto {

    private AES256TextEncryptor passwordEncryptor;

    public DevSporeSecurityCryptoImpl(String masterKey) {
        this.passwordEncryptor = new AES256TextEncryptor();
        // Only an instance built with the same master key can decrypt the text this one encrypts.
        this.passwordEncryptor.setPassword(masterKey);
    }

    @Override
    public String encrypt(String content) {
        // A random salt makes output differ on each call.
        return passwordEncryptor.encrypt(content);
    }

    @Override
    public String decrypt(String content) {
        return passwordEncryptor.decrypt(content);
    }
}
