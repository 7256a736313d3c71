/*
 * Runs the real Engine against a recording device, a StateFile in a temporary folder and an
 * executor that runs each task at once on the calling thread. engine() applies a config, reports
 * presence and then locks the phone. untilReboot calls tick repeatedly and moves both clocks to
 * each deadline it returns, until a reboot is recorded. Each test then checks how many minutes
 * passed, the wall time reached and the order of the device calls.
 */
package com.garvaro.repose;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The timed and window reboots through the real Engine, a StateFile store and a small device. */
public class EngineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A phone with the owner 0:0 and a work profile 10:12; it records what the engine asks of it. */
    static final class Phone implements Engine.Device {
        long elapsed = 1_000;
        Instant wall = Instant.parse("2026-12-14T02:00:00Z");
        boolean locked;
        final List<String> calls = new ArrayList<>();

        public boolean bfu() {return false;}
        public boolean unlocked(String user) {return true;}
        public boolean locked(String user) {return locked;}
        public void pause(String profile, String user) {calls.add("pause " + profile + " of " + user);}
        public void reboot() {calls.add("reboot");}
        public void validate(Settings settings) {}
        public long elapsed() {return elapsed;}
        public Instant wall() {return wall;}

        /**
         * Both clocks advance together, so elapsed time and wall time keep the same offset through
         * a test.
         */
        void pass(long ms) {
            elapsed += ms;
            wall = wall.plusMillis(ms);
        }
    }

    Phone phone = new Phone();

    Engine engine(JSONObject config) throws Exception {
        Path state = folder.getRoot().toPath().resolve("state.json");
        // Runnable::run serves as the executor, so any work the engine hands off is finished by
        // the time configure, presence or tick returns.
        Engine engine = new Engine(new JSONObject(), "boot", new StateFile(state), phone, Runnable::run);
        engine.configure(config);
        engine.presence(0);
        // The phone is locked only after presence is reported, so every later tick sees a locked
        // phone.
        phone.locked = true;
        return engine;
    }

    /** Ticks at each deadline the engine gives; the minutes from the unlock to the reboot. */
    long untilReboot(Engine engine) throws Exception {
        // Minutes are counted from the elapsed clock as it stands right after presence was
        // reported.
        long unlock = phone.elapsed;
        for (int round = 0; round < 100; round++) {
            long deadline = engine.tick();
            if (phone.calls.contains("reboot")) return (phone.elapsed - unlock) / 60_000;
            // Long.MAX_VALUE means no deadline, so time steps by one minute; otherwise it jumps
            // exactly to the deadline. After 100 rounds the loop gives up.
            phone.pass(deadline == Long.MAX_VALUE ? 60_000 : deadline - phone.elapsed);
        }
        throw new AssertionError("no reboot: " + phone.calls);
    }

    @Test public void timedRebootPausesTheProfileFirst() throws Exception {
        Engine engine = engine(new JSONObject().put("timed_enabled", true).put("timed_minutes", 30).put("profile", "10:12"));
        assertEquals(30, untilReboot(engine));
        assertEquals(List.of("pause 10:12 of 0:0", "reboot"), phone.calls);
        // A second StateFile on the same path reads back what the engine wrote to disk.
        assertEquals("reboot_requested", new StateFile(folder.getRoot().toPath().resolve("state.json")).read().getString("action"));
    }

    @Test public void windowRebootWaitsForTheWindow() throws Exception {
        Engine engine = engine(new JSONObject().put("window_enabled", true).put("window_minutes", 10)
                .put("window_start", "03:00").put("window_end", "05:00").put("timezone", "UTC"));
        // The wall clock starts at 02:00 UTC and the window opens at 03:00. The reboot therefore
        // comes after 60 minutes, even though the 10 window minutes since the unlock ran out long
        // before.
        assertEquals(60, untilReboot(engine));
        assertEquals(Instant.parse("2026-12-14T03:00:00Z"), phone.wall);
        assertEquals(List.of("reboot"), phone.calls);
    }
}
