/*
 * Builds a checked settings snapshot from a JSON object. Each entry in FIELDS gives a key, a
 * default used when the input lacks that key, and a kind that picks the check for the value. Once
 * every field has been copied into data, cross-field rules check the identities, the pairing of
 * profile and power menu, the window times and days, the time zone, the device ID and the inbox
 * URL. Most failures throw IllegalArgumentException with an invalid_ code, and callers then read
 * values through b, n and s.
 */
package com.garvaro.repose;

import java.net.URI;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class Settings {
    /**
     * Keys must be unique because data is keyed by key alone. Kinds other than bool, number and
     * choice, such as "user" and "profile", fall into the text check. Their format is checked
     * later by identity().
     */
    public static final List<Field> FIELDS = Arrays.asList(
            new Field("device", "user", "0:0", "user", 0, 0),
            choice("device", "unlock_scope", "any", "authenticated", "credential"),
            new Field("device", "profile", "none", "profile", 0, 0),
        flag("device", "power_menu_enabled"),
        choice("device", "profile_failure", "abort", "reboot"),
            flag("timer", "timed_enabled"),
            number("timer", "timed_minutes", 180, 1, 525_600),
        new Field("timer", "timed_wait_locked", Boolean.TRUE, "bool", 0, 0),
            flag("window", "window_enabled"),
            number("window", "window_minutes", 180, 1, 525_600),
            text("window", "window_start", "00:00"),
            text("window", "window_end", "06:00"),
            text("window", "window_days", "1,2,3,4,5,6,7"),
            text("window", "timezone", "system"),
        new Field("window", "window_wait_locked", Boolean.TRUE, "bool", 0, 0),
        number("window", "snooze_minutes", 60, 1, 525_600),
        flag("failures", "fail_enabled"),
        number("failures", "fail_limit", 5, 1, 100_000),
        new Field("failures", "failure_user", "0:0", "failure_user", 0, 0),
        choice("failures", "fail_source", "admin", "hook"),
        choice("failures", "fail_biometrics", "none", "fingerprint", "face", "both"),
        choice("failures", "fail_reset", "credential", "unlock"),
        new Field("failures", "fail_boot_reset", Boolean.TRUE, "bool", 0, 0),
            flag("panic", "panic_enabled"),
            choice("panic", "panic_type", "pin", "password"),
                choice("remote", "sms_mode", "off", "passphrase", "signed", "both"),
            choice("remote", "inbox_mode", "off", "passphrase", "signed", "both"),
            text("remote", "device_id", ""),
            number("remote", "command_ttl", 300, 1, 86_400),
            text("remote", "inbox_url", ""),
            number("remote", "inbox_interval", 60, 15, 86_400));
    /**
     * Holds exactly one entry per FIELDS key after the constructor returns, so the opt accessors
     * never fall back to their defaults for known keys.
     */
    final JSONObject data = new JSONObject();

    static Field flag(String g, String k) {
        return new Field(g, k, false, "bool", 0, 0);
    }

    static Field number(String g, String k, int d, int min, int max) {
        return new Field(g, k, d, "number", min, max);
    }

    static Field text(String g, String k, String d) {
        return new Field(g, k, d, "text", 0, 0);
    }

    // The first choice is the default.
    static Field choice(String g, String k, String... values) {
        // Calls with no values would fail at values[0]. Non-choice fields get an empty choices
        // array through the varargs.
        return new Field(g, k, values[0], "choice", 0, 0, values);
    }

    public Settings(JSONObject input) throws Exception {
        for (Field f : FIELDS) {
            Object value = input.has(f.key) ? input.get(f.key) : f.initial;
            boolean valid = switch (f.kind) {
                case "bool" -> value instanceof Boolean;
                // Requires a whole number in [min, max]. For example, 2.5 fails because its double
                // and long values differ, and 0 fails timed_minutes because its min is 1.
                case "number" -> value instanceof Number number
                        && number.doubleValue() == number.longValue()
                        && number.longValue() >= f.min
                        && number.longValue() <= f.max;
                case "choice" -> value instanceof String && Arrays.asList(f.choices).contains(value);
                // Caps free text at 2048 characters, even though later rules may allow an empty
                // string.
                default -> value instanceof String text && text.length() <= 2048;
            };
            if (!valid) {
                throw new IllegalArgumentException("invalid_" + f.key);
            }
            data.put(f.key, value);
        }
        // The identity() results are discarded here, so each call only validates the "a:b" shape
        // or throws.
        identity(s("user"));
        identity(s("failure_user"));
        // The string "none" means no profile. That is allowed only while the power menu flag is
        // off.
        if (!s("profile").equals("none")) {
            identity(s("profile"));
        } else if (b("power_menu_enabled")) {
            throw new IllegalArgumentException("invalid_profile");
        }
        for (String key : Arrays.asList("window_start", "window_end")) {
            // The regex only checks the shape. LocalTime.parse then rejects out-of-range values
            // such as "29:00", throwing its own parse exception rather than an invalid_ code.
            if (!s(key).matches("[0-2][0-9]:[0-5][0-9]")) {
                throw new IllegalArgumentException("invalid_" + key);
            }
            LocalTime.parse(s(key));
        }
        if (!s("window_days").matches("[1-7](,[1-7])*")) {
            throw new IllegalArgumentException("invalid_window_days");
        }
        String[] days = s("window_days").split(",");
        // "1,2,2" passes the regex, but its distinct count of 2 differs from its length of 3, so
        // repeated days are rejected.
        if (Arrays.stream(days).distinct().count() != days.length) {
            throw new IllegalArgumentException("invalid_window_days");
        }
        // Called only for its side effect: ZoneId.of throws for an unknown zone ID, and "system"
        // always resolves.
        zone();
        if (!s("device_id").isEmpty()
                && !s("device_id").matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("invalid_device_id");
        }
        if (!s("inbox_url").isEmpty()) {
            // A malformed URL throws URISyntaxException from this constructor before the scheme
            // and host checks run.
            URI uri = new URI(s("inbox_url"));
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException("invalid_inbox_url");
            }
        }
        // Any inbox mode other than off requires a URL, while an empty URL is fine when the inbox
        // is off.
        if (!s("inbox_mode").equals("off") && s("inbox_url").isEmpty()) {
            throw new IllegalArgumentException("invalid_inbox_url");
        }
    }

    public static int[] identity(String identity) {
        // Limiting each side to 9 digits keeps the values within int range, since 999999999 is
        // less than 2^31-1. For example, "10:0" yields {10, 0}.
        if (!identity.matches("[0-9]{1,9}:[0-9]{1,9}")) {
            throw new IllegalArgumentException("invalid_identity");
        }
        String[] parts = identity.split(":");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }

    public boolean b(String key) {
        // optBoolean, optInt and optString return false, 0 or "" for absent keys.
        return data.optBoolean(key);
    }

    public int n(String key) {
        return data.optInt(key);
    }

    public String s(String key) {
        return data.optString(key);
    }

    public ZoneId zone() {
        return s("timezone").equals("system")
                ? ZoneId.systemDefault()
                : ZoneId.of(s("timezone"));
    }

    /**
     * The channel name is joined with "_mode". For example, accepts("sms", "signed") is true when
     * sms_mode is "signed" or "both", and false when it is "passphrase".
     */
    public boolean accepts(String channel, String mode) {
        String accepted = s(channel + "_mode");
        return accepted.equals(mode) || accepted.equals("both");
    }

    public JSONObject json() throws Exception {
        // Round-trips through text, so the caller gets a separate object and edits to it do not
        // reach data.
        return new JSONObject(data.toString());
    }

    /**
     * Describes one setting. min and max are used only by number fields, and choices only by
     * choice fields.
     */
    public static final class Field {
        public final String group;
        public final String key;
        public final Object initial;
        public final String kind;
        public final int min;
        public final int max;
        public final String[] choices;

        Field(String group, String key, Object initial, String kind, int min, int max,
                      String... choices) {
            this.group = group;
            this.key = key;
            this.initial = initial;
            this.kind = kind;
            this.min = min;
            this.max = max;
            this.choices = choices;
        }
    }
}
