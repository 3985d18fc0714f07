/*
 * Passes every read, skip, mark and reset through to a wrapped character reader while counting the
 * characters that the read calls return. The first close records that count as the response body
 * size on the shared ClientRequestLog. It then sends the log and custom fields to
 * ClientRequestLogger and closes the wrapped reader. The logged size is complete only if reading
 * finishes before close.
 */
package com.taldenex.devspore.http.log.wrapper;

import com.taldenex.devspore.http.log.ClientRequestLogger;
import com.taldenex.devspore.http.log.entity.ClientRequestLog;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.Map;

import org.springframework.lang.NonNull;

/**
 * Reader wrapper for log data
 */
public class ReaderWrapper extends Reader {
    private final Reader reader;
    private final ClientRequestLog clientRequestLog;
    private final Map<String, String> customFields;
    /**
     * Counts characters, not bytes, returned by the read methods; skip does not add to it, so the
     * value can be less than the length of the body.
     */
    private long length;
    /**
     * Set on the first close so later calls neither overwrite the size nor log again.
     */
    private boolean closed;

    /**
     * Constructor
     * @param reader Real reader
     * @param clientRequestLog Client request log instance
     * @param customFields Custom fields
     */
    public ReaderWrapper(@NonNull final Reader reader, @NonNull final ClientRequestLog clientRequestLog,
            @NonNull final Map<String, String> customFields) {
        this.reader = reader;
        this.clientRequestLog = clientRequestLog;
        this.customFields = customFields;
    }

    @Override
    public int read(@NonNull final CharBuffer target) throws IOException {
        int len = reader.read(target);
        // read(CharBuffer) returns -1 at end of input; adding it would lower the total.
        if (len != -1) {
            length += len;
        }
        return len;
    }

    @Override
    public int read() throws IOException {
        int res = reader.read();
        if (res != -1) {
            length += 1;
        }
        return res;
    }

    @Override
    public int read(@NonNull final char[] cbuf, final int off, final int len) throws IOException {
        // readLen can be 0 when len is 0, which leaves length unchanged; -1 means end of input.
        int readLen = reader.read(cbuf, off, len);
        if (readLen != -1) {
            length += readLen;
        }
        return readLen;
    }

    @Override
    public int read(@NonNull final char[] cbuf) throws IOException {
        int readLen = reader.read(cbuf);
        if (readLen != -1) {
            length += readLen;
        }
        return readLen;
    }

    @Override
    public long skip(final long n) throws IOException {
        return reader.skip(n);
    }

    @Override
    public boolean ready() throws IOException {
        return reader.ready();
    }

    @Override
    public boolean markSupported() {
        return reader.markSupported();
    }

    @Override
    public void mark(final int readAheadLimit) throws IOException {
        reader.mark(readAheadLimit);
    }

    @Override
    public void reset() throws IOException {
        reader.reset();
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            // The flag is set before logging and closing, so a repeated close does nothing.
            closed = true;
            clientRequestLog.setResBodySize(length);
            ClientRequestLogger.log(clientRequestLog, customFields);
            reader.close();
        }
    }

    public long getLength() {
        return length;
    }
}
