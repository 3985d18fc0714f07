package com.taldenex.devspore.http.log.fallback;

import com.taldenex.devspore.http.log.entity.ClientRequestLog;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the last request log of each client type for the current thread, so that a fallback run
 * after a failed call can read it back.
 */
public class FallbackLog {

    private static final ThreadLocal<Map<ClientType, ClientRequestLog>> LOGS =
        ThreadLocal.withInitial(() -> new EnumMap<>(ClientType.class));

    public static void clear(ClientType clientType) {
        LOGS.get().remove(clientType);
    }

    public static void setClientRequestLog(ClientRequestLog clientRequestLog, ClientType clientType) {
        LOGS.get().put(clientType, clientRequestLog);
    }

    /**
     * @return the last request log of this client type on this thread, or null
     */
    public static ClientRequestLog getClientRequestLog(ClientType clientType) {
        return LOGS.get().get(clientType);
    }
}
