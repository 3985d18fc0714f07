package com.taldenex.devspore.security.commons;

import com.taldenex.devspore.security.commons.common.SecurityProperty;
import com.taldenex.devspore.security.commons.crypto.Crypto;

/**
 * Extension point of the security commons. Implementations are found through
 * {@link java.util.ServiceLoader}, registered under META-INF/services.
 */
public interface DevSporeSecurityFactory {

    /**
     * Creates a crypto for the given security settings.
     *
     * @param securityProperty the security settings, the master key among them
     * @return the crypto
     */
    Crypto createCrypto(SecurityProperty securityProperty);
}
