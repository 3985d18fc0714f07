package com.taldenex.devspore.http.log.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One outbound request's log entry. The response interceptor builds it from what the request
 * interceptor stored, then sets the status and the response body size.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClientRequestLog {
    private String startTime;

    /**
     * APM environment id of this service.
     */
    private String nenvId;

    private String userId;

    private String clientIp;

    private String method;

    private String url;

    private String path;

    private long reqBodySize;

    /**
     * Milliseconds from the request to the response.
     */
    private long duration;

    private String clientType;

    /**
     * APM environment id of the called service, from its response.
     */
    private String senvId;

    private String tracId;

    private int status;

    /**
     * Bytes of the response body read, or -2 when body sizes are not logged.
     */
    private long resBodySize;
}
