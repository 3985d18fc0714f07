/*
 * When request logging is enabled, records data about each outgoing request as HttpContext
 * attributes just before it is sent. The data is start time, environment id, user id, local IP,
 * method, URL, path, request body size and configured header values. The response interceptor in
 * this package reads these attributes back from the same context, so both must share the
 * "devspore.requestLog.*" key names. Any exception is logged and swallowed, so the request still
 * goes out. Attributes set before the failure stay in the context.
 */
package com.taldenex.devspore.http.log.httpclient.httpclient5;

import com.taldenex.devspore.http.log.DevsporeHttpLogFilter;
import com.taldenex.devspore.http.log.config.RequestLogConfig;
import com.taldenex.devspore.http.log.util.DateUtil;
import com.taldenex.devspore.http.log.util.IpUtils;
import com.taldenex.devspore.http.log.util.UrlUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpRequestInterceptor that stores request log data in the HttpContext
 *
 */
public class HttpClient5RequestInterceptor implements HttpRequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(HttpClient5RequestInterceptor.class);

    /**
     * False when the no-argument constructor is used. In that case the logged URL has its
     * parameters removed by UrlUtils.trimParams; when true, the full URI string is kept.
     */
    private boolean enableParams;


    @Override
    public void process(HttpRequest httpRequest, EntityDetails entityDetails, HttpContext httpContext) {
        if (!RequestLogConfig.enableRequestLog()) {
            return;
        }
        // Declared outside the try so the error log can show it. It is still null if the failure
        // happens before the URL is built.
        String finalUrl = null;
        try {
            // One clock reading is stored twice: once as a formatted string for the log, and once
            // as raw milliseconds so the response side can work out the duration.
            long startTime = System.currentTimeMillis();
            httpContext.setAttribute("devspore.requestLog.startTime", DateUtil.getTimeStr(startTime));
            httpContext.setAttribute("devspore.requestLog.startTimestamp", startTime);
            httpContext.setAttribute("devspore.requestLog.nenvId", DevsporeHttpLogFilter.getSelfApmEnvId());
            httpContext.setAttribute("devspore.requestLog.userId", DevsporeHttpLogFilter.userInfoHandler.getUserId());
            httpContext.setAttribute("devspore.requestLog.clientIp", IpUtils.getLocalIp());

            finalUrl = this.enableParams ? httpRequest.getUri().toString() : UrlUtils.trimParams(httpRequest.getUri().toString());
            httpContext.setAttribute("devspore.requestLog.method", httpRequest.getMethod());
            httpContext.setAttribute("devspore.requestLog.url", finalUrl);
            httpContext.setAttribute("devspore.requestLog.path", httpRequest.getUri().getPath());

            // Only POST and PUT record their entity's content length; every other request
            // records 0. The client hands interceptors a copy of the request, so the length is
            // read from the entity details. A negative length means it is unknown, and that value
            // is stored as it is.
            if (Method.POST.isSame(httpRequest.getMethod()) || Method.PUT.isSame(httpRequest.getMethod())) {
                httpContext.setAttribute("devspore.requestLog.reqBodySize",
                        Objects.nonNull(entityDetails) ? entityDetails.getContentLength() : 0L);
            } else {
                httpContext.setAttribute("devspore.requestLog.reqBodySize", 0L);
            }

            // custom fields
            getCustomReqFields(httpRequest, httpContext);
        } catch (Exception e) {
            log.error("Create clientRequestLog failed, request is {}:{}, error is {}.", httpRequest.getMethod(), finalUrl, e.getMessage());
        }

    }

    /**
     * Each configured entry maps a context attribute name (the key) to a request header name (the
     * value). All headers with that name are joined with no separator, so two values "a" and "b"
     * are stored as "ab". A lookup that returns an empty array stores an empty string.
     */
    private void getCustomReqFields(HttpRequest httpRequest, HttpContext httpContext) {
        Map<String, String> customFieldsFromReq = RequestLogConfig.getCustomFieldsFromReq();
        if (Objects.nonNull(customFieldsFromReq) && !customFieldsFromReq.isEmpty()) {
            for (Map.Entry<String, String> entry : customFieldsFromReq.entrySet()) {
                Header[] headers = httpRequest.getHeaders(entry.getValue());
                if (Objects.nonNull(headers)) {
                    StringBuffer stringBuffer = new StringBuffer();
                    Arrays.stream(headers).forEach(header -> stringBuffer.append(header.getValue()));
                    httpContext.setAttribute(entry.getKey(), stringBuffer.toString());
                }
            }
        }
    }

    /**
     * Passing true keeps query parameters in the logged URL.
     */
    public HttpClient5RequestInterceptor(boolean enableParams) {
        this.enableParams = enableParams;
    }

    public HttpClient5RequestInterceptor() {}

}
