/*
 * Keeps a persisted JSON record of boot identity, unlock evidence, failed attempts, snooze and
 * skip deadlines and the current security action, and turns the resulting triggers into reboot,
 * shutdown or profile-pause work. Device events, presence reports, panic entries and remote
 * commands all enter through synchronized methods. They update state under this object's monitor,
 * write it through Store, and may call request, which starts an action on the executor. The
 * executor task runs execute, which re-checks eligibility before and after pausing a profile and
 * then calls Device.reboot without holding the lock. The generation counter links the two sides:
 * timed actions are cancelled if any change bumped it after they started.
 */
package com.garvaro.repose;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks unlock, failure and trigger state and runs the resulting reboot actions.
 */
public final class Engine {
    /**
     * Receives the whole state object on each call; configure, remote and begin write a copy first
     * and only swap it into state after write returns, so a throwing store leaves memory
     * unchanged.
     */
    public interface Store { void write(JSONObject state) throws Exception; }

    /**
     * elapsed is used as milliseconds on the current boot, compared with event times and with
     * snooze and skip deadlines; wall supplies instants for log lines, schedule windows and
     * signed-command expiry.
     */
    public interface Device {
        boolean bfu() throws Exception;
        boolean unlocked(String user) throws Exception;
        boolean locked(String user) throws Exception;
        void pause(String profile, String user) throws Exception;
        void reboot() throws Exception;
        void validate(Settings settings) throws Exception;
        long elapsed();
        Instant wall();
    }

    final Store store;
    final Device device;
    final Executor executor;
    /**
     * Bumped by configure, unlock credit, snooze, skip, resume and acknowledge; start records it,
     * and eligible cancels a timed action when the value has moved.
     */
    long generation;
    JSONObject state; // Protected by this object's monitor.
    /**
     * Replaced as a whole by configure; start captures one reference so a running action keeps the
     * settings it began with.
     */
    volatile Settings config;
    /**
     * Future of the action begun by start; cleared in execute's finally block only if it still
     * refers to that task's handle.
     */
    private CompletableFuture<Boolean> activeAction;

    public Engine(JSONObject initial, String currentBoot, Store store, Device device, Executor executor) throws Exception {
        this.store = store;
        this.device = device;
        this.executor = executor;
        // Round-tripping through a string gives a copy, so later puts never touch the caller's
        // object.
        this.state = new JSONObject(initial.toString());
        this.config = new Settings(state.optJSONObject("config") == null ? new JSONObject() : state.getJSONObject("config"));
        // A new boot id means the device restarted: AFU, unlock, snooze, skip, action and event
        // dedup data all reset, while failures survive unless fail_boot_reset is set.
        if (!currentBoot.equals(state.optString("boot"))) {
            state.put("boot", currentBoot).put("afu", false).put("last_unlock", -1)
                    .put("snooze", 0).put("skip", 0).put("auth_at", -1).put("presence_at", -1)
                    .put("action", "idle").put("events", new JSONObject()).put("admin_counter", -1);
            if (config.b("fail_boot_reset")) state.put("failures", 0);
        }
        // An action marked running when this engine is built has no task in this instance to
        // finish it, so it becomes failed and request will not start another until acknowledge.
        if (state.optString("action").equals("running")) state.put("action", "failed");
        // Pending auth and presence times are cleared on every start so an unlock pairing never
        // spans two engine instances.
        state.put("auth_at", -1).put("presence_at", -1);
        commit();
    }

    private void commit() throws Exception { store.write(state); }

    public synchronized void note(String event) throws Exception {
        JSONArray old = state.optJSONArray("log");
        JSONArray updated = new JSONArray();
        // Keeps the last 63 entries plus the new one, so the log holds at most 64; with 70 old
        // entries copying starts at index 7.
        if (old != null) for (int i = Math.max(0, old.length() - 63); i < old.length(); i++) updated.put(old.getString(i));
        updated.put(device.wall().toString() + " " + event);
        state.put("log", updated);
        commit();
    }

    public synchronized void configure(JSONObject values) throws Exception {
        // Refused while an action runs, because that action holds a snapshot of the current config
        // and generation.
        if (state.optString("action").equals("running")) throw new IllegalStateException("action_running");
        Settings next = new Settings(values);
        device.validate(next);
        JSONObject secrets = state.optJSONObject("secrets") == null ? new JSONObject() : new JSONObject(state.getJSONObject("secrets").toString());
        for (String field : new String[]{"panic_secret", "remote_secret", "public_key", "inbox_token"}) {
            if (!values.has(field)) continue;
            String value = values.getString(field);
            // Every supplied secret field is limited to 4096 characters with no NUL; an empty
            // value is stored as empty, which clears that secret.
            if (value.length() > 4096 || value.indexOf(0) >= 0) throw new IllegalArgumentException("invalid_secret");
            if (field.endsWith("secret") && !value.isEmpty()) {
                // A PIN must be 4 to 256 digits and a password 4 to 256 printable ASCII
                // characters, judged against the new panic_type.
                if (field.equals("panic_secret") && next.s("panic_type").equals("pin") && !value.matches("[0-9]{4,256}")) throw new IllegalArgumentException("invalid_panic_pin");
                if (field.equals("panic_secret") && next.s("panic_type").equals("password") && !value.matches("[ -~]{4,256}")) throw new IllegalArgumentException("invalid_panic_password");
                // Only the result of Crypto.verifier is stored for secret fields, and
                // Crypto.matches later compares input against it.
                value = Crypto.verifier(value);
            }
            // The key is parsed here so that one Crypto.publicKey rejects fails the save before
            // anything is written.
            if (field.equals("public_key") && !value.isEmpty()) Crypto.publicKey(value);
            if (field.equals("inbox_token") && (value.contains("\n") || value.contains("\r"))) throw new IllegalArgumentException("invalid_secret");
            secrets.put(field, value);
        }
        if (next.b("panic_enabled") && secrets.optString("panic_secret").isEmpty()) throw new IllegalArgumentException("missing_panic_secret");
        // Per channel, passphrase acceptance needs a remote secret; otherwise signed acceptance
        // needs both a public key and a device id.
        for (String channel : new String[]{"sms", "inbox"})
            if (next.accepts(channel, "passphrase") && secrets.optString("remote_secret").isEmpty()) throw new IllegalArgumentException("missing_remote_secret");
            else if (next.accepts(channel, "signed") && (secrets.optString("public_key").isEmpty() || next.s("device_id").isEmpty())) throw new IllegalArgumentException("missing_public_key");
        if (!next.s("inbox_mode").equals("off") && secrets.optString("inbox_token").isEmpty()) throw new IllegalArgumentException("missing_inbox_token");
        // Switching between PIN and password leaves the old verifier in the wrong format, so a new
        // panic secret is required while panic stays enabled.
        if (!next.s("panic_type").equals(config.s("panic_type")) && !values.has("panic_secret") && next.b("panic_enabled")) throw new IllegalArgumentException("missing_panic_secret");

        JSONObject complete = new JSONObject(state.toString());
        // Changing who or what counts as an unlock drops recorded unlock evidence, which disarms
        // timed triggers until a new unlock is credited.
        if (!next.s("user").equals(config.s("user")) || !next.s("unlock_scope").equals(config.s("unlock_scope")))
            complete.put("last_unlock", -1).put("auth_at", -1).put("presence_at", -1);
        // Failure counts are tied to the user, source and biometric settings that produced them,
        // so any change, or disabling failure counting, zeroes them.
        if (!next.s("failure_user").equals(config.s("failure_user")) || !next.s("fail_source").equals(config.s("fail_source"))
                || !next.s("fail_biometrics").equals(config.s("fail_biometrics")) || !next.b("fail_enabled"))
                complete.put("failures", 0).put("admin_counter", -1);
        complete.put("config", next.json()).put("secrets", secrets);
        // Written before assignment so a store error leaves state and config as they were.
        store.write(complete);
        state = complete;
        config = next;
        generation++;
        note("settings_saved");
    }

    /**
     * Handles an authentication event from a given source; durableEvent must increase per source,
     * type and user for the event to count.
     */
    public synchronized void event(String type, int userId, long eventElapsed, long durableEvent,
                                   String bootId, String source, int failureCounter) throws Exception {
        long elapsed = device.elapsed();
        // Drops events from another boot, events stamped in the future or more than 10 seconds
        // old, and negative sequence numbers.
        if (!state.getString("boot").equals(bootId) || eventElapsed > elapsed || elapsed - eventElapsed > 10_000 || durableEvent < 0) return;
        JSONObject seen = state.optJSONObject("events");
        if (seen == null) seen = new JSONObject();
        String eventKey = source + ":" + type + ":" + userId;
        // Replay guard: after sequence 7 for hook:face:10, a repeat of 7 or anything lower is
        // ignored, while 8 passes and is recorded even if nothing else changes.
        if (durableEvent <= seen.optLong(eventKey, -1)) return;
        seen.put(eventKey, durableEvent);
        state.put("events", seen);
        // The first value from Settings.identity is compared with the numeric userId of events.
        int primary = Settings.identity(config.s("user"))[0];
        int failureTarget = Settings.identity(config.s("failure_user"))[0];
        if (userId == primary && (type.equals("credential") || type.equals("biometric")))
            state.put("auth_at", eventElapsed).put("auth_kind", type);
        // A successful password clears failures when fail_reset is credential, or otherwise only
        // once the failure user is reported unlocked.
        if (userId == failureTarget && type.equals("password_success") && (config.s("fail_reset").equals("credential") || !device.locked(config.s("failure_user")))) state.put("failures", 0).put("admin_counter", -1);
        boolean passwordFailure = type.equals("password_failure") && source.equals(config.s("fail_source"));
        boolean biometric = (type.equals("fingerprint") || type.equals("face"))
                && source.equals("hook") && Policy.biometricAccepted(config, type);
        if ((passwordFailure || biometric) && userId == failureTarget && config.b("fail_enabled")) {
            if (source.equals("admin")) {
                // Admin-sourced failures need a positive device counter; otherwise only the dedup
                // record is saved.
                if (failureCounter <= 0) { commit(); return; }
                state.put("admin_counter", failureCounter);
            }
            // Capped at one million so repeated failures cannot overflow the counter.
            state.put("failures", Math.min(1_000_000, state.optInt("failures") + 1));
            note("unlock_failed");
            if (state.optInt("failures") >= config.n("fail_limit")) request("failures");
        }
        commit();
        // Runs after commit; it pairs this auth time with a presence report from up to 10 seconds
        // earlier.
        if (userId == primary && (type.equals("credential") || type.equals("biometric"))) creditPresence();
    }

    /** Records that the given user is present on an unlocked device. */
    public synchronized void presence(int userId) throws Exception {
        int failureTarget = Settings.identity(config.s("failure_user"))[0];
        // With fail_reset set to unlock, seeing the failure user both not locked and unlocked
        // clears the counter.
        if (userId == failureTarget && config.s("fail_reset").equals("unlock")
                && !device.locked(config.s("failure_user")) && device.unlocked(config.s("failure_user"))) {
            state.put("failures", 0).put("admin_counter", -1);
            commit();
        }
        int[] target = Settings.identity(config.s("user"));
        if (target[0] != userId || device.locked(config.s("user")) || !device.unlocked(config.s("user"))) return;
        state.put("presence_at", device.elapsed());
        creditPresence();
        commit();
    }

    /**
     * Credits an unlock only when a presence report is under 10 seconds old and the primary user
     * is still unlocked.
     */
    private void creditPresence() throws Exception {
        long presenceAt = state.optLong("presence_at", -1);
        long elapsed = device.elapsed();
        long authAt = state.optLong("auth_at", -1);
        if (presenceAt < 0 || elapsed < presenceAt || elapsed - presenceAt > 10_000 || device.locked(config.s("user")) || !device.unlocked(config.s("user"))) return;
        // With presence at 50,000 and auth at 45,000 the gap is 5,000, so the recorded auth kind
        // is the evidence; with auth at 30,000 the evidence falls back to trust.
        String evidence = authAt >= 0 && Math.abs(presenceAt - authAt) <= 10_000 ? state.optString("auth_kind") : "trust";
        if (!Policy.unlockAccepted(config.s("unlock_scope"), evidence)) return;
        // Both timestamps are cleared so one pairing credits once, and the generation bump cancels
        // any pending timed action.
        state.put("afu", true).put("last_unlock", presenceAt).put("presence_at", -1).put("auth_at", -1);
        generation++;
        note("unlock_observed");
    }

    public synchronized void snooze(int minutes) throws Exception {
        // Up to 525,600 minutes (365 days); the long multiplier matters because 525,600 × 60,000
        // exceeds int range.
        if (minutes < 1 || minutes > 525_600) throw new IllegalArgumentException("invalid_snooze");
        state.put("snooze", device.elapsed() + minutes * 60_000L);
        generation++;
        note("snoozed");
    }

    public synchronized void skip() throws Exception {
        Instant skipThrough = Policy.skipThrough(config, device.wall());
        // Converts Policy's wall-clock end of skip into an elapsed-time deadline by adding the
        // wall-clock gap to the current elapsed value.
        state.put("skip", device.elapsed() + Duration.between(device.wall(), skipThrough).toMillis());
        generation++;
        note("window_skipped");
    }

    public synchronized void resume() throws Exception {
        // Zero deadlines read as neither snoozed nor skipped in status.
        state.put("snooze", 0).put("skip", 0);
        generation++;
        note("resumed");
    }

    public synchronized void acknowledge() throws Exception {
        // Moves a failed or requested action back to idle so request can start new ones, and
        // forgets counted failures.
        if (state.optString("action").equals("running")) throw new IllegalStateException("action_running");
        state.put("action", "idle").put("failures", 0).put("admin_counter", -1);
        generation++;
        note("acknowledged");
    }

    public boolean panic(String secret, int userId, String source) throws Exception {
        synchronized (this) {
            int[] target = Settings.identity(config.s("user"));
            // Panic requires it enabled, the configured user, a source equal to panic_type, and
            // that user currently locked.
            if (!config.b("panic_enabled") || userId != target[0] || !source.equals(config.s("panic_type")) || !device.locked(config.s("user"))) return false;
            if (Crypto.matches(secret, secret("panic_secret"))) { request("panic"); return true; }
        }
        return false;
    }

    public synchronized boolean remote(String channel, String command) throws Exception {
        if (!channel.equals("sms") && !channel.equals("inbox")) throw new IllegalArgumentException("invalid_channel");
        // Oversized commands are refused with false before any secret comparison.
        if (command.length() > 4096) return false;
        if (config.accepts(channel, "passphrase") && Crypto.matches(command, secret("remote_secret"))) { request(channel); return true; }
        // Signed commands carry the R1| prefix; Crypto.verify checks them against device id,
        // public key, current epoch seconds and command_ttl.
        if (config.accepts(channel, "signed") && command.startsWith("R1|")) {
            Crypto.Command verified = Crypto.verify(command, config.s("device_id"), secret("public_key"),
                    device.wall().getEpochSecond(), config.n("command_ttl"));
            JSONObject replay = state.optJSONObject("replay");
            if (replay == null) replay = new JSONObject();
            // The reserved replay record is stored before state is swapped and before request
            // runs, so a store failure requests nothing.
            JSONObject updatedReplay = Crypto.reserve(replay, verified, device.wall().getEpochSecond());
            JSONObject nextState = new JSONObject(state.toString()).put("replay", updatedReplay);
            store.write(nextState);
            state = nextState;
            request(channel); return true;
        }
        return false;
    }

    /**
     * Returns an empty string when no secrets object exists.
     */
    synchronized String secret(String key) { return state.optJSONObject("secrets") == null ? "" : state.optJSONObject("secrets").optString(key); }

    /** Latches AFU once the device no longer reports BFU. */
    private boolean bfu() throws Exception {
        // Once AFU is latched the device is never asked again on this boot.
        if (state.optBoolean("afu")) return false;
        if (device.bfu()) return true;
        state.put("afu", true);
        commit();
        return false;
    }

    /**
     * Returns the name of a due timed trigger, or empty while the device is still BFU.
     */
    private synchronized String due() throws Exception {
        if (bfu()) return "";
        return Policy.due(config, state.optLong("last_unlock", -1), device.elapsed(), device.wall(),
                device.locked(config.s("user")), state.optLong("snooze"), state.optLong("skip"));
    }

    /** Starts only a due security action; otherwise returns the next elapsed deadline. */
    public synchronized long tick() throws Exception {
        // Long.MAX_VALUE means no deadline to wait for: an action is active, the device is BFU, or
        // an action has just been requested.
        if (!state.optString("action", "idle").equals("idle") || bfu()) return Long.MAX_VALUE;
        String trigger = due();
        if (!trigger.isEmpty()) { request(trigger); return Long.MAX_VALUE; }
        return Policy.next(config, state.optLong("last_unlock", -1), device.elapsed(), device.wall(),
                device.locked(config.s("user")), state.optLong("snooze"), state.optLong("skip"));
    }

    /**
     * Starts an action only from idle; running actions may switch trigger and other states ignore
     * the request.
     */
    private synchronized void request(String trigger) throws Exception {
        String action = state.optString("action", "idle");
        if (action.equals("running")) {
            // A non-timed trigger replaces a timed one, and since eligible reads the stored
            // trigger, the running task will no longer be cancelled by unlocks.
            if (!timed(trigger) && timed(state.optString("trigger"))) {
                state.put("trigger", trigger);
                note("security_trigger_priority");
            }
            return;
        }
        // failed, reboot_requested and shutdown_requested block new triggers until acknowledge.
        if (!action.equals("idle")) return;
        if (bfu()) { note("already_bfu"); return; }
        start(trigger);
    }

    /** Requests a reboot or shutdown from the power menu. */
    public synchronized CompletableFuture<Boolean> powerMenu(String target) throws Exception {
        if (!target.equals("reboot") && !target.equals("shutdown")) throw new IllegalArgumentException("invalid_power_action");
        // With the feature off, the result completes as true at once and nothing is recorded.
        if (!config.b("power_menu_enabled")) return CompletableFuture.completedFuture(true);
        String trigger = "power_menu_" + target;
        // With no outstanding future a fresh action starts, whatever the stored action string
        // says.
        if (activeAction == null) return start(trigger);
        // A running timed action is taken over by rewriting its trigger, so the caller shares its
        // future and execute completes it true.
        if (state.optString("action").equals("running") && timed(state.optString("trigger"))) {
            begin(trigger);
            return activeAction;
        }
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Marks the action running with the trigger that execute will later read back.
     */
    private void begin(String trigger) throws Exception {
        JSONObject current = new JSONObject(state.toString()).put("action", "running").put("trigger", trigger);
        store.write(current);
        state = current;
    }

    private CompletableFuture<Boolean> start(String trigger) throws Exception {
        begin(trigger);
        long startedGeneration = generation;
        Settings frozenConfig = config;
        CompletableFuture<Boolean> handle = new CompletableFuture<>();
        activeAction = handle;
        // The task receives the generation and config as they stood when the action began.
        executor.execute(() -> execute(trigger, startedGeneration, frozenConfig, handle));
        return handle;
    }

    /**
     * Only these two triggers come from schedules and can be cancelled by later changes.
     */
    private static boolean timed(String trigger) { return trigger.equals("timed") || trigger.equals("window"); }

    private boolean eligible(String trigger, long startedGeneration) throws Exception {
        synchronized (this) {
            String claimedTrigger = state.optString("trigger", trigger);
            // Example: a timed action started at generation 5; an unlock credit moves it to 6, so
            // the action returns to idle.
            boolean timedStillDue = !timed(claimedTrigger) ||
                    (generation == startedGeneration && claimedTrigger.equals(due()));
            if (timedStillDue) return true;
            state.put("action", "idle");
            note("action_cancelled");
            return false;
        }
    }

    /**
     * Runs on the executor; the profile pause and reboot happen without holding the monitor. Its
     * finally block clears activeAction and completes the handle with false, which has no effect
     * after an earlier true.
     */
    private void execute(String trigger, long startedGeneration, Settings frozenConfig,
                         CompletableFuture<Boolean> handle) {
        try {
            // Checked once before the possibly slow pause and again under the lock afterwards,
            // since state may change in between.
            if (!eligible(trigger, startedGeneration)) return;
            if (!frozenConfig.s("profile").equals("none")) {
                try {
                    device.pause(frozenConfig.s("profile"), frozenConfig.s("user")); note("profile_paused");
                } catch (Exception error) {
                    note("profile_pause_failed");
                    // A pause failure aborts only when profile_failure is abort; otherwise the
                    // reboot still proceeds.
                    if (frozenConfig.s("profile_failure").equals("abort")) throw error;
                }
            }
            synchronized (this) {
                if (!eligible(trigger, startedGeneration)) return;
                String persisted = state.getString("trigger");
                // Only a power-menu shutdown trigger records shutdown_requested; every other
                // trigger records reboot_requested.
                String requested = persisted.equals("power_menu_shutdown") ? "shutdown_requested" : "reboot_requested";
                state.put("action", requested);
                // Power-menu requests are confirmed here without rebooting from this engine.
                if (persisted.startsWith("power_menu_")) {
                    note(persisted + "_requested");
                    // Power-menu callers get true, and the device reboot is never called for them.
                    handle.complete(true);
                    return;
                }
                note(requested);
            }
            // Called outside the lock so engine methods stay usable while the device acts.
            device.reboot();
        } catch (Exception error) {
            synchronized (this) {
                try {
                    // Any exception, including an aborting pause, leaves the action failed until
                    // acknowledged.
                    state.put("action", "failed");
                    note("action_failed_" + error.getClass().getSimpleName());
                } catch (Exception loggingError) {
                    // If even the failure note cannot be stored, the error is rethrown from the
                    // task.
                    throw new IllegalStateException("state_write_failed", loggingError);
                }
            }
        } finally { synchronized (this) { if (activeAction == handle) activeAction = null; handle.complete(false); } }
    }

    /**
     * Reports only whether each secret exists, never its stored value.
     */
    public synchronized JSONObject status() throws Exception {
        JSONObject configWithoutSecrets = config.json();
        for (String secret : new String[]{"panic_secret", "remote_secret", "public_key", "inbox_token"})
            configWithoutSecrets.put("has_" + secret, !secret(secret).isEmpty());
        // The trigger is blank while idle, because an old trigger value stays in state after
        // actions end.
        String action = state.optString("action", "idle");
        return new JSONObject().put("config", configWithoutSecrets).put("action", action)
                .put("trigger", action.equals("idle") ? "" : state.optString("trigger"))
                .put("failures", state.optInt("failures"))
                .put("armed", state.optLong("last_unlock", -1) >= 0)
                .put("snoozed", device.elapsed() < state.optLong("snooze"))
                .put("skipped", device.elapsed() < state.optLong("skip"))
                .put("log", state.optJSONArray("log") == null ? new JSONArray() : state.getJSONArray("log"));
    }
}
