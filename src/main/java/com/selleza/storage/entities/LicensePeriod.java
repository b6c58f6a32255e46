/*
 * Classifies a license as a month, quarter or year period from its validity span, and decides
 * which expiry warning, if any, is due. Each period carries the number of days ahead within which
 * warnings may start.
 */
package com.selleza.storage.entities;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.OptionalInt;

public enum LicensePeriod {

    MONTH(4),
    QUARTER(14),
    YEAR(21);

    public static final Duration GRACE_PERIOD = Duration.ofDays(3);
    public static final Duration FINAL_NOTICE_BEFORE_SHUTDOWN = Duration.ofHours(6);

    private static final int[] WARNING_DAYS = {7, 3, 1};

    public final int daysAhead;

    LicensePeriod(int daysAhead) {
        this.daysAhead = daysAhead;
    }

    public Duration daysDuration() {
        return Duration.ofDays(daysAhead);
    }

    public static LicensePeriod estimate(Instant createdAt, Instant validTo) {
        Duration duration = Duration.between(createdAt, validTo);
        if (duration.isNegative()) {
            return YEAR;
        }
        // A 40-day span is not under 35 days, but it is under 106 days, so it is a QUARTER; a
        // negative span falls back to YEAR.
        if (duration.compareTo(Duration.ofDays(31 + MONTH.daysAhead)) < 0) {
            return MONTH;
        }
        if (duration.compareTo(Duration.ofDays(92 + QUARTER.daysAhead)) < 0) {
            return QUARTER;
        }
        return YEAR;
    }

    public static OptionalInt expirationWarningDays(Instant validTo, LicensePeriod period, Instant now) {
        if (!now.isBefore(validTo)) {
            return OptionalInt.empty();
        }
        // For MONTH, where daysAhead is 4, only the 3 and 1 warnings apply. With validTo two days
        // away, 3 has been reached and 1 has not, so the result is 3.
        return Arrays.stream(WARNING_DAYS)
                .filter(days -> days <= period.daysAhead)
                .filter(days -> !validTo.minus(Duration.ofDays(days)).isAfter(now))
                .min();
    }
}
