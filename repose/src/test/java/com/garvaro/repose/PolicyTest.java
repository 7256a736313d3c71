/*
 * Calls Policy's static functions directly, with Settings built from key/value pairs in UTC unless
 * a test names another zone. inWindow holds everything but the wall time fixed: unlocked at 0,
 * 1,000 minutes elapsed, locked, and both trailing arguments 0. That way only the window settings
 * decide. Other tests vary the unlock time, elapsed time, lock state and the two trailing values
 * to check snooze, skip, wait-for-lock and how next places its deadline.
 */
package com.garvaro.repose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;

/** Policy's rules: scopes, biometrics, window edges, skip, snooze, wait-for-lock and next(). */
public class PolicyTest {
    static final long MINUTE = 60_000;

    static Settings settings(Object... pairs) throws Exception {
        JSONObject values = new JSONObject().put("timezone", "UTC");
        // Pairs alternate key and value, and a later put replaces the default timezone. An odd
        // count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1]);
        return new Settings(values);
    }

    /** Whether a window reboot is due at that wall time, long after an unlock and with the phone locked. */
    static boolean inWindow(Settings config, String wall) {
        // 1,000 minutes after the unlock is far beyond the window_minutes that any test here sets.
        return Policy.due(config, 0, 1_000 * MINUTE, Instant.parse(wall), true, 0, 0).equals("window");
    }

    @Test public void scopesAndBiometrics() throws Exception {
        // Each row names a scope and the evidence it accepts; each is checked against every
        // evidence type.
        String[][] table = {{"any", "credential biometric trust"}, {"authenticated", "credential biometric"}, {"credential", "credential"}};
        for (String[] row : table) {
            for (String evidence : new String[]{"credential", "biometric", "trust"}) {
                assertEquals(row[0] + " " + evidence, row[1].contains(evidence), Policy.unlockAccepted(row[0], evidence));
            }
        }
        // For "none" the expected list is empty, and an empty string contains neither type, so
        // nothing is accepted.
        String[][] biometrics = {{"none", ""}, {"fingerprint", "fingerprint"}, {"face", "face"}, {"both", "fingerprint face"}};
        for (String[] row : biometrics) {
            for (String type : new String[]{"fingerprint", "face"}) {
                assertEquals(row[0] + " " + type, row[1].contains(type), Policy.biometricAccepted(settings("fail_biometrics", row[0]), type));
            }
        }
    }

    @Test public void windowEdges() throws Exception {
        // 2026-12-14 is a Monday (ISO day 1).
        Settings overnight = settings("window_enabled", true, "window_start", "22:00", "window_end", "06:00", "window_days", "1");
        assertFalse(inWindow(overnight, "2026-12-14T21:59:59Z"));
        assertTrue(inWindow(overnight, "2026-12-14T22:00:00Z"));
        assertTrue("began yesterday", inWindow(overnight, "2026-12-15T05:59:59Z"));
        assertFalse("end is exclusive", inWindow(overnight, "2026-12-15T06:00:00Z"));
        assertFalse("Tuesday is not listed", inWindow(overnight, "2026-12-15T23:00:00Z"));
        // A start equal to its end makes a 24-hour window, from 08:00 to 08:00 the next day.
        Settings fullDay = settings("window_enabled", true, "window_start", "08:00", "window_end", "08:00", "window_days", "1");
        assertTrue(inWindow(fullDay, "2026-12-14T08:00:00Z"));
        assertTrue(inWindow(fullDay, "2026-12-15T07:59:59Z"));
        assertFalse(inWindow(fullDay, "2026-12-15T08:00:00Z"));
        // Tokyo is nine hours ahead of UTC, so 01:00 to 02:00 there is 16:00 to 17:00 UTC the day
        // before. 16:30Z falls inside; 01:30Z is 10:30 in Tokyo and falls outside.
        Settings tokyo = settings("window_enabled", true, "window_start", "01:00", "window_end", "02:00", "timezone", "Asia/Tokyo");
        assertTrue(inWindow(tokyo, "2026-12-14T16:30:00Z"));
        assertFalse(inWindow(tokyo, "2026-12-14T01:30:00Z"));
    }

    @Test public void skipRunsThroughTheCurrentOrNextWindow() throws Exception {
        Settings config = settings("window_enabled", true, "window_start", "22:00", "window_end", "06:00", "window_days", "1,3");
        // At 01:00 Tuesday the Monday window is still open, so the skip lasts until its 06:00 end.
        // At 07:00 Tuesday no window is open and day 2 is not listed, so the skip runs to the end
        // of Wednesday's window, Thursday at 06:00.
        assertEquals(Instant.parse("2026-12-15T06:00:00Z"), Policy.skipThrough(config, Instant.parse("2026-12-15T01:00:00Z")));
        assertEquals("Tuesday is not listed: Wednesday's window", Instant.parse("2026-12-17T06:00:00Z"),
                Policy.skipThrough(config, Instant.parse("2026-12-15T07:00:00Z")));
        // With the skip value at 200 minutes, due stays empty one millisecond before it and fires
        // the window reboot exactly at it.
        long skip = 200 * MINUTE;
        assertEquals("", Policy.due(config, 0, skip - 1, Instant.parse("2026-12-14T23:00:00Z"), true, 0, skip));
        assertEquals("window", Policy.due(config, 0, skip, Instant.parse("2026-12-14T23:00:00Z"), true, 0, skip));
    }

    @Test public void snoozeAndWaitingForTheLock() throws Exception {
        Settings timed = settings("timed_enabled", true, "timed_minutes", 30);
        Instant wall = Instant.parse("2026-12-14T12:00:00Z");
        // An unlock time of -1 leaves nothing due and no deadline.
        assertEquals("", Policy.due(timed, -1, 100 * MINUTE, wall, true, 0, 0));
        assertEquals(Long.MAX_VALUE, Policy.next(timed, -1, 100 * MINUTE, wall, true, 0, 0));
        // Timed would be due at 40 minutes, but the value of 50 minutes holds it back, and next
        // returns that value as the deadline.
        assertEquals("", Policy.due(timed, 0, 40 * MINUTE, wall, true, 50 * MINUTE, 0));
        assertEquals(50 * MINUTE, Policy.next(timed, 0, 40 * MINUTE, wall, true, 50 * MINUTE, 0));
        // With the phone unlocked and waiting for the lock left at its default, nothing is due and
        // no deadline is set. The settings with timed_wait_locked false fire at exactly 30 minutes
        // while unlocked.
        assertEquals("", Policy.due(timed, 0, 40 * MINUTE, wall, false, 0, 0));
        assertEquals(Long.MAX_VALUE, Policy.next(timed, 0, 40 * MINUTE, wall, false, 0, 0));
        Settings unlocked = settings("timed_enabled", true, "timed_minutes", 30, "timed_wait_locked", false);
        assertEquals("timed", Policy.due(unlocked, 0, 30 * MINUTE, wall, false, 0, 0));
        Settings both = settings("timed_enabled", true, "timed_minutes", 30, "window_enabled", true, "window_start", "11:00", "window_end", "13:00");
        // At 12:00 the 11:00 to 13:00 window is open and 30 timed minutes have passed, so both
        // triggers apply and timed is returned.
        assertEquals("timed comes first", "timed", Policy.due(both, 0, 40 * MINUTE, wall, true, 0, 0));
    }

    @Test public void nextIsNeverInThePastForATriggerNotYetDue() throws Exception {
        Settings config = settings("window_enabled", true, "window_minutes", 10, "window_start", "03:00", "window_end", "05:00");
        // Half a millisecond before 03:00, a deadline rounded down to the millisecond would lie in
        // the past; next returns elapsed plus one instead.
        Instant justBefore = Instant.parse("2026-12-14T02:59:59.999500Z");
        long elapsed = 100 * MINUTE;
        assertEquals("", Policy.due(config, 0, elapsed, justBefore, true, 0, 0));
        assertEquals(elapsed + 1, Policy.next(config, 0, elapsed, justBefore, true, 0, 0));
        Instant inside = Instant.parse("2026-12-14T03:30:00Z");
        // Inside the window with the unlock 5 minutes back, the 10 window minutes run out 5
        // minutes from now.
        assertEquals("unlocked 5 minutes ago", elapsed + 5 * MINUTE, Policy.next(config, elapsed - 5 * MINUTE, elapsed, inside, true, 0, 0));
        // The skip ends 90 minutes after 03:30, at the 05:00 close of this window. The next window
        // opens at 03:00 tomorrow, 23 hours 30 minutes from now.
        assertEquals("skipped past this window: tomorrow's", elapsed + (23 * 60 + 30) * MINUTE,
                Policy.next(config, 0, elapsed, inside, true, 0, elapsed + 90 * MINUTE));
    }
}
