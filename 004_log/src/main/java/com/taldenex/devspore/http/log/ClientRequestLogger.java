/*
 * Formats one ClientRequestLog entry as a single key=value line at info level through slf4j. The
 * one-argument form logs the entry with no custom fields.
 */
package com.taldenex.devspore.http.log;

import com.taldenex.devspore.http.log.entity.ClientRequestLog;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one log line for one outbound request.
 */
public class ClientRequestLogger {

    private static final Logger log = LoggerFactory.getLogger(ClientRequestLogger.class);

    public static void log(ClientRequestLog clientRequestLog) {
        log(clientRequestLog, Collections.emptyMap());
    }

    /**
     * The line holds every field of the entry, then the custom fields.
     */
    public static void log(ClientRequestLog clientRequestLog, Map<String, String> customFields) {
        // Placeholders and arguments are paired by position, 15 of each, so a new field needs both
        // in the same place or every later value shifts. A null custom field map is logged as {}
        // rather than null.
        log.info("startTime={} nenvId={} userId={} clientIp={} method={} url={} path={} status={} reqBodySize={} "
                + "resBodySize={} duration={} clientType={} senvId={} tracId={} customFields={}",
            clientRequestLog.getStartTime(), clientRequestLog.getNenvId(), clientRequestLog.getUserId(),
            clientRequestLog.getClientIp(), clientRequestLog.getMethod(), clientRequestLog.getUrl(),
            clientRequestLog.getPath(), clientRequestLog.getStatus(), clientRequestLog.getReqBodySize(),
            clientRequestLog.getResBodySize(), clientRequestLog.getDuration(), clientRequestLog.getClientType(),
            clientRequestLog.getSenvId(), clientRequestLog.getTracId(),
            customFields == null ? Collections.emptyMap() : customFields);
    }
}
