/*
 * Runs on each response when request logging is enabled and builds a ClientRequestLog. It combines
 * the attributes stored in the HttpContext by the request interceptor with the response status and
 * the environment and trace headers. The log is then written at once, or, when body size logging
 * is on and the response has a wrappable entity, handed to an HttpClient5EntityWrapper that
 * replaces the entity. Custom fields come from request-side context attributes and response
 * headers. The fallback log cached for the previous request is cleared first, and the new log is
 * stored when fallback logging is enabled.
 */
package com.taldenex.devspore.http.log.httpclient.httpclient5;

import com.taldenex.devspore.http.log.ClientRequestLogger;
import com.taldenex.devspore.http.log.config.FallbackConfig;
import com.taldenex.devspore.http.log.config.RequestLogConfig;
import com.taldenex.devspore.http.log.entity.ClientRequestLog;
import com.taldenex.devspore.http.log.fallback.ClientType;
import com.taldenex.devspore.http.log.fallback.FallbackLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class HttpClient5ResponseInterceptor implements HttpResponseInterceptor {
    private static final Logger log = LoggerFactory.getLogger(HttpClient5ResponseInterceptor.class);
    @Override
    public void process(HttpResponse httpResponse, EntityDetails entityDetails, HttpContext httpContext) {

        if (!RequestLogConfig.enableRequestLog()) {
            return;
        }
        // 清除上一个请求日志对应的缓存的fallback日志
        FallbackLog.clear(ClientType.HTTP_CLIENT);

        // Created before the try. If the builder throws, the catch returns, but the finally block
        // still runs, so this empty instance is the one logged or wrapped.
        ClientRequestLog clientRequestLog = new ClientRequestLog();
        Map<String, String> customFields = getCustomFields(httpResponse, httpContext);

        try {
            // May be absent if the request interceptor failed early, in which case it becomes 0.
            // Other missing attributes become the text "null" through String.valueOf. A missing
            // start timestamp makes parseLong throw, which sends control to the catch. Example: a
            // start of 1000 and a current time of 1250 give a duration of 250.
            Object requestBodySize = httpContext.getAttribute("devspore.requestLog.reqBodySize");
            clientRequestLog = ClientRequestLog.builder()
                    .startTime(String.valueOf(httpContext.getAttribute("devspore.requestLog.startTime")))
                    .nenvId(String.valueOf(httpContext.getAttribute("devspore.requestLog.nenvId")))
                    .userId(String.valueOf(httpContext.getAttribute("devspore.requestLog.userId")))
                    .clientIp(String.valueOf(httpContext.getAttribute("devspore.requestLog.clientIp")))
                    .method(String.valueOf(httpContext.getAttribute("devspore.requestLog.method")))
                    .url(String.valueOf(httpContext.getAttribute("devspore.requestLog.url")))
                    .path(String.valueOf(httpContext.getAttribute("devspore.requestLog.path")))
                    .reqBodySize((Objects.nonNull(requestBodySize) ? Long.parseLong(String.valueOf(requestBodySize)) : 0L))
                    .duration(System.currentTimeMillis() - Long.parseLong(String.valueOf(httpContext.getAttribute("devspore.requestLog.startTimestamp"))))
                    .clientType("httpClient." + httpResponse.getClass().getSimpleName())
                    .senvId(getHeaderByKey(httpResponse.getHeaders(), "lubanops-nenv-id"))
                    .tracId(getTraceId(httpResponse.getHeaders()))
                    .build();
            clientRequestLog.setStatus(httpResponse.getCode());
        } catch (Exception e) {
            log.error("Create clientRequestLog (httpclient) failed, error is {}.", e.getMessage());
            return;
        } finally {
            // Three outcomes. If body size logging is off, the size is set to -2 and the log is
            // written without custom fields. If the entity is non-null and the response is not a
            // CloseableHttpResponse, the entity is wrapped and nothing is logged here. Otherwise
            // the size is set to 0 and the log is written with custom fields. The casts require a
            // BasicClassicHttpResponse.
            if(!RequestLogConfig.enableRequestLogResBodySize()) {
                clientRequestLog.setResBodySize(-2L);
                ClientRequestLogger.log(clientRequestLog);
            } else if (!Objects.isNull(((BasicClassicHttpResponse)httpResponse).getEntity())
                    && !(httpResponse instanceof CloseableHttpResponse)) {
                ((BasicClassicHttpResponse)httpResponse).setEntity(new HttpClient5EntityWrapper(((BasicClassicHttpResponse)httpResponse).getEntity(), clientRequestLog, customFields));
            } else {
                clientRequestLog.setResBodySize(0L);
                ClientRequestLogger.log(clientRequestLog, customFields);
            }
            // fallback log
            if (FallbackConfig.enableFallbackLog()) {
                // Runs after every branch. In the wrapping case, the cached object is the same
                // instance the wrapper holds.
                FallbackLog.setClientRequestLog(clientRequestLog, ClientType.HTTP_CLIENT);
            }
        }
    }

    /**
     * Request-side keys are read back from context attributes, and a missing attribute becomes
     * "null". Response header values are joined with no separator. A response key equal to a
     * request key overwrites the request value because it is put later.
     */
    private Map<String, String> getCustomFields(HttpResponse httpResponse, HttpContext httpContext) {
        Map<String, String> customFields = new HashMap<>();
        // from request
        Map<String, String> customFieldsFromReq = RequestLogConfig.getCustomFieldsFromReq();
        if (Objects.nonNull(customFieldsFromReq) && !customFieldsFromReq.isEmpty()) {
            for (Map.Entry<String, String> entry : customFieldsFromReq.entrySet()) {
                customFields.put(entry.getKey(), String.valueOf(httpContext.getAttribute(entry.getKey())));
            }
        }
        // from response
        Map<String, String> customFieldsFromResp = RequestLogConfig.getCustomFieldsFromResp();
        if (Objects.nonNull(customFieldsFromResp) && !customFieldsFromResp.isEmpty()) {
            for (Map.Entry<String, String> entry : customFieldsFromResp.entrySet()) {
                Header[] headers = httpResponse.getHeaders(entry.getValue());
                if (Objects.nonNull(headers)) {
                    StringBuffer stringBuffer = new StringBuffer();
                    Arrays.stream(headers).forEach(header -> stringBuffer.append(header.getValue()));
                    customFields.put(entry.getKey(), stringBuffer.toString());
                }
            }
        }
        return customFields;
    }

    /**
     * Matches names exactly and case-sensitively with equals, and returns the first match. Returns
     * null when the array is null or no header matches.
     */
    private String getHeaderByKey(Header[] allHeaders, String headerKey) {
        if(Objects.isNull(allHeaders)) {
            return null;
        }
        Optional<Header> optionalHeader = Arrays.stream(allHeaders)
                .filter(header -> headerKey.equals(header.getName())).findFirst();
        return optionalHeader.isPresent() ? optionalHeader.get().getValue() : null;
    }

    /**
     * Prefers the ntrace header and falls back to the gtrace header when the first is null or
     * empty. The result is null if neither is present.
     */
    private String getTraceId(Header[] allHeaders) {
        String traceId = getHeaderByKey(allHeaders, "lubanops-ntrace-id");
        if (!StringUtils.hasLength(traceId)) {
            traceId = getHeaderByKey(allHeaders, "lubanops-gtrace-id");
        }
        return traceId;
    }
}
