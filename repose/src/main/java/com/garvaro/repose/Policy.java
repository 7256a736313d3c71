package com.garvaro.repose;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Arrays;

/**
 * The engine's rules: which unlocks and biometric failures count, and when a timed or window
 * reboot is due. Times named lastUnlock, elapsed, snooze and skip are on the elapsed clock in ms.
 */
final class Policy {
    static boolean biometricAccepted(Settings config, String type) {
        String mode = config.s("fail_biometrics");
        return mode.equals(type) || mode.equals("both");
    }

    static boolean unlockAccepted(String scope, String evidence) {
        return switch (scope) {
            case "any" -> evidence.equals("credential") || evidence.equals("biometric") || evidence.equals("trust");
            case "authenticated" -> evidence.equals("credential") || evidence.equals("biometric");
            case "credential" -> evidence.equals("credential");
            default -> false;
        };
    }

    /** "timed" is checked before "window", so the answer does not flip between the two. */
    static String due(Settings config, long lastUnlock, long elapsed, Instant wall, boolean locked, long snooze, long skip) {
        if (lastUnlock < 0 || elapsed < snooze) return "";
        if (config.b("timed_enabled") && elapsed - lastUnlock >= minutes(config, "timed_minutes")
                && (locked || !config.b("timed_wait_locked"))) return "timed";
        if (config.b("window_enabled") && windowAt(config, wall) != null && elapsed >= skip
                && elapsed - lastUnlock >= minutes(config, "window_minutes")
                && (locked || !config.b("window_wait_locked"))) return "window";
        return "";
    }

    /** The end of the window that holds now, else the end of the next window to start. */
    static Instant skipThrough(Settings config, Instant now) {
        ZonedDateTime[] current = windowAt(config, now);
        return (current != null ? current : nextWindow(config, now))[1].toInstant();
    }

    /**
     * The earliest elapsed time at which due() can turn non-empty with the lock state as it is, or
     * Long.MAX_VALUE when none can.
     */
    static long next(Settings config, long lastUnlock, long elapsed, Instant wall, boolean locked, long snooze, long skip) {
        if (lastUnlock < 0) return Long.MAX_VALUE;
        long earliest = Long.MAX_VALUE;
        if (config.b("timed_enabled") && (locked || !config.b("timed_wait_locked"))) {
            earliest = Math.max(lastUnlock + minutes(config, "timed_minutes"), snooze);
        }
        if (config.b("window_enabled") && (locked || !config.b("window_wait_locked"))) {
            long from = Math.max(Math.max(elapsed, lastUnlock + minutes(config, "window_minutes")), Math.max(snooze, skip));
            Instant at = wall.plusMillis(from - elapsed);
            if (windowAt(config, at) == null) {
                // Rounded up, so a window starting within the current millisecond is not reported
                // as due already.
                long nanos = Duration.between(wall, nextWindow(config, at)[0].toInstant()).toNanos();
                from = elapsed + (nanos + 999_999) / 1_000_000;
            }
            earliest = Math.min(earliest, from);
        }
        return earliest;
    }

    private static long minutes(Settings config, String key) {
        return config.n(key) * 60_000L;
    }

    /**
     * The window, as {start, end}, that starts on the given local date, or null when that ISO day
     * is not listed. An end earlier than the start falls on the next day; equal times make a full
     * 24-hour window.
     */
    private static ZonedDateTime[] windowOn(Settings config, LocalDate date) {
        if (!Arrays.asList(config.s("window_days").split(",")).contains(String.valueOf(date.getDayOfWeek().getValue()))) return null;
        LocalTime start = LocalTime.parse(config.s("window_start")), end = LocalTime.parse(config.s("window_end"));
        return new ZonedDateTime[]{date.atTime(start).atZone(config.zone()),
                (end.isAfter(start) ? date : date.plusDays(1)).atTime(end).atZone(config.zone())};
    }

    /** The window that holds the instant (start inclusive, end exclusive), or null. */
    private static ZonedDateTime[] windowAt(Settings config, Instant instant) {
        LocalDate today = instant.atZone(config.zone()).toLocalDate();
        for (LocalDate date : new LocalDate[]{today.minusDays(1), today}) {
            ZonedDateTime[] window = windowOn(config, date);
            if (window != null && !instant.isBefore(window[0].toInstant()) && instant.isBefore(window[1].toInstant())) return window;
        }
        return null;
    }

    /** The first window, as {start, end}, that begins after the instant. */
    private static ZonedDateTime[] nextWindow(Settings config, Instant instant) {
        LocalDate today = instant.atZone(config.zone()).toLocalDate();
        for (int day = 0; day <= 8; day++) {
            ZonedDateTime[] window = windowOn(config, today.plusDays(day));
            if (window != null && window[0].toInstant().isAfter(instant)) return window;
        }
        throw new IllegalStateException("no_window");
    }

    private Policy() {}
}
