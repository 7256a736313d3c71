/*
 * Exercises MainActivity, App, the Controls tile and the settings forms under Robolectric, with
 * the daemon socket file removed before each test. settle alternates between waiting on Client.IO
 * and idling the main looper. texts collects the visible text of a view tree in depth-first order.
 * engine() builds a minimal status with the default config and a single owner user, and field
 * looks up a form input by key. The last test starts the engine for real and kills any DaemonHost
 * process it leaves behind.
 */
package com.garvaro.repose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvaro.repose.stubs.ShadowLocalSocket;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's screen through the real App and MainActivity, with no engine reachable. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Lets Client.IO finish what it was given, then runs what it posted to the UI thread. */
    static void settle() throws Exception {
        // Three rounds cover work that hops between Client.IO and the UI thread several times,
        // such as an IO task that posts to the UI, which then queues more IO.
        for (int round = 0; round < 3; round++) {
            Client.IO.submit(() -> {}).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view drops its whole subtree, because children are visited only
        // after this check.
        if (view.getVisibility() != View.VISIBLE) return out;
        // TextViews with empty text, such as unfilled fields, add nothing.
        if (view instanceof TextView text && text.getText().length() > 0) out.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        return out;
    }

    static JSONObject engine() throws Exception {
        // The config comes from Settings over an empty object, so every value is Settings'
        // default.
        return new JSONObject().put("config", new Settings(new JSONObject()).json()).put("action", "idle")
                .put("hooks", new JSONObject()).put("users", new JSONArray()
                        .put(new JSONObject().put("identity", "0:0").put("name", "Owner").put("type", "android.os.usertype.full.SYSTEM").put("parent", "none")));
    }

    static TextInputEditText field(MainActivity activity, String key) {
        return (TextInputEditText) activity.form.fields.get(key);
    }

    /** No engine answers: a daemon left by another test loses its socket file. */
    @Before public void offline() throws Exception {
        Files.deleteIfExists(ShadowLocalSocket.path(Wire.SOCKET));
    }

    @Test public void homeOfflineOffersStartAndOpensEveryGroup() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertTrue(activity.getApplication() instanceof App);
        assertEquals(33, activity.getApplicationInfo().minSdkVersion);
        // Every R field whose name resolves through getIdentifier must equal the id the resources
        // give it. Names that return 0 are skipped.
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                int linked = activity.getResources().getIdentifier(field.getName(), type.getSimpleName(), activity.getPackageName());
                if (linked != 0) assertEquals("pinned " + type.getSimpleName() + "/" + field.getName(), field.getInt(null), linked);
            }
        }
        // status stays null because no engine answered.
        assertNull(activity.status);
        List<String> home = texts(activity.page);
        assertTrue(home.toString(), home.contains("Engine offline") && home.contains("Start engine") && home.contains("Daily window"));
        // Each group's form still offers Start engine while offline, and close returns to home
        // before the next group opens.
        for (String group : MainActivity.GROUPS) {
            activity.open(group);
            assertTrue(texts(activity.page).contains("Start engine"));
            activity.close();
        }
    }

    @Test public void theTileShowsTheApp() {
        Controls tile = Robolectric.buildService(Controls.class).create().get();
        tile.onStartListening();
        assertEquals("Repose", tile.getQsTile().getLabel().toString());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test public void emptyNumberShowsRangeOnItsField() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // status is set by hand because offline it stays null, and the timer form needs a config
        // to show.
        activity.status = engine();
        activity.open("timer");
        field(activity, "timed_minutes").setText("");
        activity.save.performClick();
        // The message is read from form.inputs, the wrapper keyed like form.fields, not from the
        // edit text itself.
        assertEquals("Enter a number from 1 to 525,600.", String.valueOf(activity.form.inputs.get("timed_minutes").getError()));
    }

    @Test public void backOnAChangedFormAsksBeforeDiscarding() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        activity.open("window");
        activity.onBackPressed();
        assertNull("an unchanged form closes at once", activity.form);
        // The second time, window_minutes is changed, so back must show a dialog and leave the
        // form open until the discard is confirmed.
        activity.open("window");
        field(activity, "window_minutes").setText("30");
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(activity.form);
        DaemonTest.confirm();
        // Idling after the confirmation runs what it posted, which clears activity.form.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.form);
    }

    @Test public void formStateSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.get().open("remote");
        field(controller.get(), "inbox_url").setText("https://inbox.example/next");
        field(controller.get(), "remote_secret").setText("typed secret");
        // recreate destroys the activity and builds a new one. The group and the typed URL come
        // back from saved state, but the secret field comes back empty and is listed in reenter.
        controller.recreate();
        settle();
        MainActivity activity = controller.get();
        assertEquals("remote", activity.form.state.group);
        assertEquals("https://inbox.example/next", activity.form.state.draft.getString("inbox_url"));
        assertEquals("", field(activity, "remote_secret").getText().toString());
        assertTrue(activity.form.state.reenter.contains("remote_secret"));
    }

    /** Start engine runs Client.start: su, the module's service.sh, app_process and the daemon's host; a failure shows on the open form. */
    @Test public void startEngineBringsTheEngineUp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Moving service.sh aside makes the first start fail, and the root-denied text must then
        // appear on the open timer form.
        Path script = Path.of("/data/adb/modules/repose/service.sh"), aside = Path.of("/data/adb/modules/repose/service.sh.aside");
        String denied = activity.getString(R.string.error_root_denied);
        try {
            activity.open("timer");
            Files.move(script, aside);
            DaemonTest.button(activity, "Start engine").performClick();
            settle();
            assertTrue(texts(activity.page).toString(), texts(activity.page).contains(denied));
            Files.move(aside, script);
            activity.close();
            DaemonTest.button(activity, "Start engine").performClick();
            // The real start runs su, the script and app_process, so it gets up to 180 seconds
            // before the UI is settled.
            Client.IO.submit(() -> {}).get(180, TimeUnit.SECONDS);
            settle();
            List<String> home = texts(activity.page);
            assertTrue(home.toString(), home.contains("Engine active") && !home.contains(denied));
        } finally {
            // The script is moved back even when an assertion failed while it was aside.
            if (Files.exists(aside, LinkOption.NOFOLLOW_LINKS)) Files.move(aside, script);
            // Any process whose command line mentions DaemonHost is destroyed, so a daemon started
            // here does not outlive the test. Processes that exit before their cmdline is read
            // throw IOException, which is ignored.
            for (ProcessHandle process : ProcessHandle.allProcesses().toList()) {
                try {
                    if (Files.readString(Path.of("/proc/" + process.pid() + "/cmdline")).contains("DaemonHost")) process.destroy();
                } catch (IOException gone) {}
            }
        }
    }
}
