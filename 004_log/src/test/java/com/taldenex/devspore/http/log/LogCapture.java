/*
 * Swaps standard error for an in-memory buffer while a task runs, then puts the old stream back.
 * It returns only the captured lines that contain ClientRequestLogger's class name, so a test can
 * count and inspect the request log lines that a call produced.
 */
package com.taldenex.devspore.http.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Collects the request log lines that slf4j-simple writes to standard error while a task runs.
 */
public final class LogCapture {

    public interface Task {
        void run() throws Exception;
    }

    public static List<String> lines(Task task) throws Exception {
        PrintStream original = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so each line reaches the buffer as soon as it is printed.
        System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            task.run();
        } finally {
            // This runs in finally, so even a failing task does not leave later output going into
            // the buffer.
            System.setErr(original);
        }
        return Arrays.stream(buffer.toString(StandardCharsets.UTF_8).split("\n"))
            .filter(line -> line.contains(ClientRequestLogger.class.getName()))
            .collect(Collectors.toList());
    }
}
