/*
 * Passes every read, skip, mark and reset through to a wrapped byte stream while counting the
 * bytes that the read calls return. On the first close it stores that count as the response body
 * size on the shared ClientRequestLog. It then hands the log and custom fields to
 * ClientRequestLogger and closes the wrapped stream. The logged size is complete only if reading
 * finishes before close.
 */
package com.taldenex.devspore.http.log.wrapper;

import com.taldenex.devspore.http.log.ClientRequestLogger;
import com.taldenex.devspore.http.log.entity.ClientRequestLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.springframework.lang.NonNull;

/**
 * Input stream wrapper for log data
 */
public class InputStreamWrapper extends InputStream {
    private final InputStream realInputStream;
    private final ClientRequestLog clientRequestLog;
    private final Map<String, String> customFields;
    /**
     * Guards close so the size is set and the log entry is written at most once, even if close is
     * called several times.
     */
    private boolean closed;
    /**
     * Running total of bytes returned by the read methods; bytes passed over by skip are not
     * added.
     */
    private long length;

    /**
     * Constructor
     *  @param inputStream The real inputstream
     * @param clientRequestLog Client request log instance
     * @param customFields Custom fields
     */
    public InputStreamWrapper(@NonNull final InputStream inputStream,
            @NonNull final ClientRequestLog clientRequestLog,
            final Map<String, String> customFields) {
        this.realInputStream = inputStream;
        this.clientRequestLog = clientRequestLog;
        this.customFields = customFields;
    }

    @Override
    public int read() throws IOException {
        int result = realInputStream.read();
        // -1 marks end of stream and must not be added; for example, two single-byte reads
        // followed by end of stream leave length at 2.
        if (result != -1) {
            length += 1L;
        }
        return result;
    }

    @Override
    public int read(@NonNull final byte[] b) throws IOException {
        int result = realInputStream.read(b);
        if (result != -1) {
            length += result;
        }
        return result;
    }

    @Override
    public int read(@NonNull final byte[] b, final int off, final int len) throws IOException {
        int result = realInputStream.read(b, off, len);
        if (result != -1) {
            length += result;
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        return realInputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return realInputStream.available();
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            // The size is set before logging so the log entry carries the final count.
            clientRequestLog.setResBodySize(length);
            ClientRequestLogger.log(clientRequestLog, customFields);
            realInputStream.close();
        }
    }

    @Override
    public synchronized void mark(final int readlimit) {
        realInputStream.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        realInputStream.reset();
    }

    @Override
    public boolean markSupported() {
        return realInputStream.markSupported();
    }

    public long getLength() {
        return length;
    }
}
