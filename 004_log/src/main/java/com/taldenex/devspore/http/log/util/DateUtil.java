package com.taldenex.devspore.http.log.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateUtil {

    private static final DateTimeFormatter FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    /**
     * @param timeMillis epoch milliseconds
     * @return the time in the system zone, such as "2024-05-01 13:45:12.345"
     */
    public static String getTimeStr(long timeMillis) {
        return FORMATTER.format(Instant.ofEpochMilli(timeMillis));
    }
}
