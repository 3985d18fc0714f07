/*
 * Replaces a wrapped HTTP entity's content stream with an InputStreamWrapper that carries the
 * request log and custom fields. The wrapper stream is built on the first getContent call and
 * reused after that. writeTo copies from that same stream, so content read by either route passes
 * through the wrapper.
 */
package com.taldenex.devspore.http.log.httpclient.httpclient5;

import com.taldenex.devspore.http.log.entity.ClientRequestLog;
import com.taldenex.devspore.http.log.wrapper.InputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.HttpEntityWrapper;
import org.apache.hc.core5.util.Args;
import org.springframework.lang.NonNull;

/**
 * Rewrite HttpEntityWrapper
 * Add InputStreamWrapper
 *
 */
public class HttpClient5EntityWrapper extends HttpEntityWrapper {
    private final ClientRequestLog clientRequestLog;

    /**
     * Stays null until the first getContent call. After that it is reused, so later calls do not
     * open a second stream from the wrapped entity.
     */
    private InputStreamWrapper inputStreamWrapper;

    private Map<String, String> customFields;

    /**
     * Creates a new entity wrapper.
     *
     * @param httpEntity a non-null HTTP entity to wrap
     * @param clientRequestLog the request log completed when the content is read
     * @param customFields the custom fields logged with the request
     */
    public HttpClient5EntityWrapper(@NonNull HttpEntity httpEntity, @NonNull ClientRequestLog clientRequestLog,
                                    @NonNull Map<String, String> customFields) {
        super(httpEntity);
        this.clientRequestLog = clientRequestLog;
        this.customFields = customFields;
    }

    @Override
    public InputStream getContent() throws IOException {
        // The check creates the wrapper once. Callers that call getContent twice get the same
        // partly read stream back, not a fresh one.
        if (inputStreamWrapper == null) {
            inputStreamWrapper = new InputStreamWrapper(super.getContent(), clientRequestLog, customFields);
        }
        return inputStreamWrapper;
    }

    @Override
    public void writeTo(final OutputStream outStream) throws IOException {
        Args.notNull(outStream, "Output stream");
        // Reads through getContent instead of the parent's writeTo, so the copied bytes go through
        // the InputStreamWrapper. Try-with-resources closes that stream once the copy ends at the
        // -1 end-of-stream marker.
        try (final InputStream inStream = getContent()) {
            final byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        }
    }
}
