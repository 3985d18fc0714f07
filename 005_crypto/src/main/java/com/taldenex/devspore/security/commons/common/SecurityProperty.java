package com.taldenex.devspore.security.commons.common;

/**
 * Security settings handed to a {@link com.taldenex.devspore.security.commons.DevSporeSecurityFactory}.
 */
public class SecurityProperty {

    /**
     * The master key that text is encrypted and decrypted with.
     */
    private String masterKey;

    public SecurityProperty() {
    }

    public SecurityProperty(String masterKey) {
        this.masterKey = masterKey;
    }

    public String getMasterKey() {
        return masterKey;
    }

    public void setMasterKey(String masterKey) {
        this.masterKey = masterKey;
    }
}
