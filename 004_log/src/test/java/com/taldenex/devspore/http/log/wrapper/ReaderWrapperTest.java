/*
 * Checks that ReaderWrapper counts the characters actually read into the ClientRequestLog and
 * writes its log line only once, however often it is closed.
 */
package com.taldenex.devspore.http.log.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldenex.devspore.http.log.LogCapture;
import com.taldenex.devspore.http.log.entity.ClientRequestLog;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReaderWrapperTest {

    @Test
    void countsCharactersReadAndLogsOnceOnTheFirstClose() throws Exception {
        ClientRequestLog log = new ClientRequestLog();
        List<String> lines = LogCapture.lines(() -> {
            // The é counts as one character, since a Reader works in chars, not bytes.
            ReaderWrapper reader = new ReaderWrapper(new StringReader("héllo, world"), log, Map.of());
            reader.read();
            reader.read(new char[4], 0, 4);
            reader.close();
            reader.close();
        });
        // One char from read() plus four from the array read gives 5.
        assertEquals(5L, log.getResBodySize());
        // The second close adds no line.
        assertEquals(1, lines.size());
    }
}
