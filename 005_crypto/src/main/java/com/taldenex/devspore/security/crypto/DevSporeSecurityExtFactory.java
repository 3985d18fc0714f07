/*
 * Supplies the Crypto implementation, built from the security settings using only their master
 * key.
 */
package com.taldenex.devspore.security.crypto;

import com.taldenex.devspore.security.commons.DevSporeSecurityFactory;
import com.taldenex.devspore.security.commons.common.SecurityProperty;
import com.taldenex.devspore.security.commons.crypto.Crypto;

public class DevSporeSecurityExtFactory implements DevSporeSecurityFactory {

    @Override
    public Crypto createCrypto(SecurityProperty securityProperty) {
        // Each call builds a new encryptor; instances given the same master key can decrypt each
        // other's output.
        return new DevSporeSecurityCryptoImpl(securityProperty.getMasterKey());
    }

}
