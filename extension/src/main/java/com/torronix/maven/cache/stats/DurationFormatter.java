/*
 * Formats durations as text for the cache log lines: formatMillis gives a compact h:m:s:ms form,
 * and formatDuration gives ISO-8601 text that splits whole days into a period.
 */
package com.torronix.maven.cache.stats;

import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.time.DurationFormatUtils;

import java.time.Duration;
import java.time.Period;

class DurationFormatter {
    public static String formatMillis(long duration) {
        // The pattern stops after seconds, and the millisecond remainder is appended separately.
        // For example, 65290 gives "0h:1m:5s:290ms", which is trimmed to "1m:5s:290ms".
        return trimZeroFields(DurationFormatUtils.formatDuration(duration, "H'h:'m'm:'s's:'") + duration % 1000 + "ms");
    }

    public static String formatDuration(Duration duration) {
        if (duration.compareTo(Duration.ofDays(1)) >= 0) {
            // Counts whole days only. For example, 26 hours gives 1 day and "P1D"; the remaining
            // "PT2H" loses its P, which makes "P1DT2H".
            int days = Math.toIntExact(duration.toMillis() / 86400000L);
            String result = Period.ofDays(days).toString();
            Duration remainingDuration = duration.minusDays(days);
            if (remainingDuration.compareTo(Duration.ZERO) > 0) {
                result += remainingDuration.toString().substring(1);
            }
            return result;
        } else {
            return duration.toString();
        }
    }

    // Finish message examples: 1m:5s:290ms 5s:290ms 3h:5m:15s:315ms 5s:4ms 5s:0ms === 5s
    private static String trimZeroFields(String formatted) {
        // Leading zero fields are stripped only at the start, while the trailing patterns match
        // anywhere. For example, "1h:0m:0s:0ms" becomes "1h", and "0h:0m:0s:0ms" becomes "0ms".
        return formatted
                .replaceFirst("^0h:0m:0s:", "")
                .replaceFirst("^0h:0m:", "")
                .replaceFirst("^0h:", "")
                .replace(":0m:0s:0ms", "")
                .replace(":0s:0ms", "")
                .replace(":0ms", "");
    }
}
