package com.taldenex.devspore.http.log.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpUtils {

    /**
     * @return this host's address, or null when the host name does not resolve
     */
    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
