/*
 * Runs a real Daemon inside Robolectric and drives it the way the phone would: over its local
 * socket with call(), through the SystemUI hook, through SMS broadcasts, and through an HTTPS
 * inbox. serve() builds a fresh daemon for each test, and stop() disarms it afterwards. Each test
 * configures the engine, triggers an event, then calls settle() before asserting on status, the
 * reboot count, or the screen. settle() drains the daemon's action queue, the client and hook
 * executors, and the main looper, so every assertion sees the work that event chained across them.
 */
package com.garvaro.repose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.biometrics.BiometricSourceType;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;
import com.android.keyguard.KeyguardUpdateMonitor;
import com.android.systemui.globalactions.GlobalActionsDialogLite;
import com.garvaro.repose.stubs.InboxServer;
import com.garvaro.repose.stubs.Phone;
import com.garvaro.repose.stubs.ShadowLocalSocket;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The root daemon here: Daemon, AndroidDevice and Engine on the phone's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DaemonTest {
    /**
     * The same resources archive is passed to Phone.install and to the Daemon constructor.
     */
    static final File APK = new File("target/resources.ap_");
    Context context;
    Daemon daemon;

    /**
     * Order matters: state.json is removed before the Daemon is built, so it finds no file left by
     * an earlier test, and the socket file is removed just before serve() creates its own.
     */
    @Before public void serve() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Phone.install(context, APK);
        Phone.load("target/libalarm.so");
        Phone.keepTime();
        new File(Daemon.HOME, "state.json").delete();
        daemon = new Daemon(context, APK);
        // The previous test's daemon is still listening: only this one's socket file may answer.
        Files.deleteIfExists(ShadowLocalSocket.path(Wire.SOCKET));
        daemon.serve();
        // Polls "epoch" until the new daemon answers: tries runs from 0 and the IOException is
        // rethrown once tries exceeds 100, so there are at most 102 attempts with about 5 seconds
        // of sleeps between them.
        for (int tries = 0; ; tries++) {
            try {
                call("epoch");
                break;
            } catch (IOException starting) {
                if (tries > 100) throw starting;
                Thread.sleep(50);
            }
        }
    }

    /** Leaves this test's daemon inert: its alarm disarmed, its socket taken by the next one, no hook heartbeat left. */
    @After public void stop() throws Exception {
        // Settling first lets queued work finish before the hook queue is emptied, so nothing is
        // enqueued again after the clear.
        settle();
        Hook.SEND.getQueue().clear();
        // alarmSet is private, so it is reached by reflection; a deadline of -1 disarms this
        // daemon's alarm so it cannot fire into the next test.
        Method set = Daemon.class.getDeclaredMethod("alarmSet", int.class, long.class);
        set.setAccessible(true);
        set.invoke(null, daemon.alarm, -1L);
    }

    /**
     * Work finishing on one executor can enqueue more on another, so three rounds are run, each
     * waiting in turn for an empty task on every queue and then idling the main looper. A queue
     * that stays busy past its timeout fails the test with a TimeoutException.
     */
    void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            daemon.actions.submit(() -> {}).get(30, TimeUnit.SECONDS);
            Client.IO.submit(() -> {}).get(30, TimeUnit.SECONDS);
            Hook.SEND.submit(() -> {}).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * pairs alternate key and value, so an odd count fails on pairs[i + 1]; a refused request
     * surfaces as an IOException whose message is the error code, as the panic test relies on.
     */
    JSONObject call(String op, Object... pairs) throws Exception {
        JSONObject request = new JSONObject().put("op", op);
        for (int i = 0; i < pairs.length; i += 2) request.put((String) pairs[i], pairs[i + 1]);
        return Client.call(request);
    }

    /**
     * Starts from the defaults that Settings writes for an empty object, then overrides only the
     * given keys.
     */
    static JSONObject config(Object... pairs) throws Exception {
        JSONObject config = new Settings(new JSONObject()).json();
        for (int i = 0; i < pairs.length; i += 2) config.put((String) pairs[i], pairs[i + 1]);
        return config;
    }

    /**
     * Counts the reboots recorded by Robolectric's PowerManager shadow; each successful action in
     * these tests adds one.
     */
    int reboots() {
        return shadowOf(context.getSystemService(PowerManager.class)).getTimesRebooted();
    }

    /**
     * Status lists user 0 first, then profile 10 with its name and parent; the diagnostics export
     * masks device_id and inbox_url but keeps the keys.
     */
    @Test public void statusCarriesTheUsersAndTheExportedDiagnosticsHideTheInbox() throws Exception {
        call("configure", "config", config("device_id", "phone-1", "inbox_url", "https://inbox.example/q"));
        JSONArray users = call("status").getJSONArray("users");
        assertEquals("0:0", users.getJSONObject(0).getString("identity"));
        assertEquals("10:12 Work 0:0", users.getJSONObject(1).getString("identity") + " " + users.getJSONObject(1).getString("name") + " " + users.getJSONObject(1).getString("parent"));
        MainActivity activity = home(null);
        button(activity, "Export diagnostics").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File exported = new File(context.getCacheDir(), "diagnostics.json");
        // The export waits for a document picker, so the result is fed back with a file in the
        // cache directory, which is read once the writes settle.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        settle();
        JSONObject diagnostics = new JSONObject(Files.readString(exported.toPath())).getJSONObject("config");
        assertEquals("[redacted] [redacted]", diagnostics.getString("device_id") + " " + diagnostics.getString("inbox_url"));
    }

    /**
     * timed_minutes 1 is 60,000 ms, so advancing 61 s after the unlock passes the threshold;
     * reschedule() then makes the daemon evaluate at once, and the reboot follows pausing profile
     * 10.
     */
    @Test public void unlockArmsTheTimerAndTheTimedRebootPausesTheProfile() throws Exception {
        call("configure", "config", config("timed_enabled", true, "timed_minutes", 1, "profile", "10:12"));
        assertFalse(call("status").getBoolean("armed"));
        Phone.unlock(0);
        settle();
        assertTrue(call("status").getBoolean("armed"));
        Phone.lockScreen();
        ShadowSystemClock.advanceBy(61, TimeUnit.SECONDS);
        daemon.reschedule();
        settle();
        assertTrue(Phone.users.get(10).quiet);
        assertEquals(1, reboots());
        assertEquals("reboot_requested", call("status").getString("action"));
    }

    /**
     * With profile_failure set to abort, a refused quiet-mode request stops the sequence: no
     * reboot, and the action stays "failed".
     */
    @Test public void aRefusedPauseWithAbortEndsInTheFailedAction() throws Exception {
        call("configure", "config", config("timed_enabled", true, "timed_minutes", 1, "profile", "10:12", "profile_failure", "abort"));
        Phone.quietModeRefused = true;
        Phone.unlock(0);
        settle();
        Phone.lockScreen();
        ShadowSystemClock.advanceBy(61, TimeUnit.SECONDS);
        daemon.reschedule();
        settle();
        assertEquals(0, reboots());
        assertEquals("failed", call("status").getString("action"));
    }

    /**
     * Activation is only requested from the form; after the shadow marks the admin active, pause
     * and resume redraw the page without the activate button.
     */
    @Test public void adminFailuresRebootAtTheLimit() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        settle();
        activity.open("failures");
        button(activity, "Activate device admin").performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(context, Admin.class));
        screen.pause().resume();
        settle();
        assertFalse("back from activation, the form shows the admin active", MainActivityTest.texts(activity.page).contains("Activate device admin"));
        Phone.adminActive = true;
        call("configure", "config", config("fail_enabled", true, "fail_limit", 2));
        Phone.failPassword(0);
        settle();
        assertEquals(1, call("status").getInt("failures"));
        // With fail_limit 2, the first wrong password leaves failures at 1 and the second, a
        // second later, triggers the reboot.
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
        Phone.failPassword(0);
        settle();
        assertEquals(1, reboots());
    }

    /**
     * handle() decides by caller uid and op: the app may ask for status and SystemUI may report
     * capabilities, but the app reporting capabilities, another uid, or SystemUI asking for status
     * all throw SecurityException("forbidden").
     */
    @Test public void peersAreCheckedByUid() throws Exception {
        int app = context.getApplicationInfo().uid;
        JSONObject hook = new JSONObject().put("op", "capabilities").put("credential", true);
        assertTrue(daemon.handle(app, new JSONObject().put("op", "status")).getBoolean("ok"));
        assertTrue(daemon.handle(Phone.SYSTEMUI_UID, hook).getBoolean("ok"));
        for (Object[] refused : new Object[][]{{app, hook}, {app + 7, new JSONObject().put("op", "status")}, {Phone.SYSTEMUI_UID, new JSONObject().put("op", "status")}}) {
            try {
                daemon.handle((Integer) refused[0], (JSONObject) refused[1]);
                throw new AssertionError("accepted " + refused[1] + " from " + refused[0]);
            } catch (SecurityException expected) {
                assertEquals("forbidden", expected.getMessage());
            }
        }
    }

    /**
     * The native alarm is set 400 ms ahead on the elapsed clock and waited on; the wake is
     * accepted between 370 and 2,000 ms measured with nanoTime, which allows for scheduling
     * jitter.
     */
    @Test public void theAlarmWakesItsWaiterAtTheDeadline() throws Exception {
        Method open = Daemon.class.getDeclaredMethod("alarmOpen"), set = Daemon.class.getDeclaredMethod("alarmSet", int.class, long.class),
                await = Daemon.class.getDeclaredMethod("alarmWait", int.class);
        for (Method method : new Method[]{open, set, await}) method.setAccessible(true);
        int alarm = (Integer) open.invoke(null);
        Phone.keepTime();
        long start = System.nanoTime();
        set.invoke(null, alarm, SystemClock.elapsedRealtime() + 400);
        await.invoke(null, alarm);
        long waited = (System.nanoTime() - start) / 1_000_000;
        assertTrue("woke after " + waited + " ms", waited >= 370 && waited < 2_000);
    }

    /**
     * Settles after setup so the screen's first daemon calls have answered before the test reads
     * the page.
     */
    MainActivity home(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Matches the button's text exactly among the page's touchables; on failure the message lists
     * every text shown.
     */
    static View button(MainActivity activity, String text) {
        for (View view : activity.page.getTouchables()) {
            if (view instanceof Button button && button.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no button " + text + " in " + MainActivityTest.texts(activity.page));
    }

    /**
     * A saved form closes (form becomes null). Panic is refused with the hook-unavailable error
     * until capabilities report panic support, and after that "12a4" is rejected on the
     * panic_secret field itself.
     */
    @Test public void savingAFormConfiguresTheEngineAndRefusalsShowOnTheirField() throws Exception {
        MainActivity activity = home(null);
        assertTrue(MainActivityTest.texts(activity.page).contains("Engine active"));
        activity.open("timer");
        ((CompoundButton) activity.form.fields.get("timed_enabled")).setChecked(true);
        MainActivityTest.field(activity, "timed_minutes").setText("45");
        activity.save.performClick();
        settle();
        assertEquals(null, activity.form);
        assertEquals(45, call("status").getJSONObject("config").getInt("timed_minutes"));
        activity.open("panic");
        ((CompoundButton) activity.form.fields.get("panic_enabled")).setChecked(true);
        MainActivityTest.field(activity, "panic_secret").setText("1234");
        activity.save.performClick();
        settle();
        assertEquals(activity.getString(R.string.error_hook_unavailable), activity.form.error.getText().toString());
        call("capabilities", "credential", true, "panic", true);
        settle();
        MainActivityTest.field(activity, "panic_secret").setText("12a4");
        activity.save.performClick();
        settle();
        assertEquals(activity.getString(R.string.error_invalid_panic_pin), String.valueOf(activity.form.inputs.get("panic_secret").getError()));
    }

    /**
     * Snooze shows a notification whose first action is Resume. Because the activity is
     * single-top, each control extra reaches the running screen, where it is confirmed in a
     * dialog.
     */
    @Test public void controlsChangeTheEngineAndTheNotification() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("configure", "config", config("window_enabled", true, "snooze_minutes", 15));
        MainActivity activity = home(null);
        button(activity, "Snooze").performClick();
        settle();
        assertTrue(call("status").getBoolean("snoozed"));
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Resume", shown.actions[0].title.toString());
        assertEquals("the running screen takes the control", ActivityInfo.LAUNCH_SINGLE_TOP, context.getPackageManager().getActivityInfo(new ComponentName(context, MainActivity.class), 0).launchMode);
        for (String control : new String[]{"resume", "skip"}) {
            home(new Intent().putExtra("control", control));
            confirm();
            settle();
        }
        JSONObject status = call("status");
        assertFalse(status.getBoolean("snoozed"));
        assertTrue(status.getBoolean("skipped"));
        // state is changed under the engine's lock so the daemon never sees it half-written;
        // forcing "failed" lets acknowledge be checked back to "idle".
        synchronized (daemon.engine) {
            daemon.engine.state.put("action", "failed");
        }
        activity = home(new Intent().putExtra("control", "acknowledge"));
        confirm();
        settle();
        assertEquals("idle", call("status").getString("action"));
        // Once the screen is locked, Resume is refused, and the unlock-required error appears on
        // the page.
        Phone.lockScreen();
        settle();
        button(activity, "Resume").performClick();
        confirm();
        settle();
        assertTrue(MainActivityTest.texts(activity.page).contains(activity.getString(R.string.error_unlock_required)));
    }

    /** LSPosed's part: the hook loaded into SystemUI, which then builds its keyguard monitor. */
    KeyguardUpdateMonitor systemUi() throws Throwable {
        // Clearing the registered hooks and the recorded actions first keeps hooks from earlier
        // tests from running twice.
        XposedBridge.hooks.clear();
        GlobalActionsDialogLite.carriedOut.clear();
        new Hook().handleLoadPackage(new XC_LoadPackage.LoadPackageParam("com.android.systemui", getClass().getClassLoader()));
        settle();
        // The monitor is constructed through XposedBridge.call so the hooks installed on its
        // constructor run.
        return (KeyguardUpdateMonitor) XposedBridge.call(KeyguardUpdateMonitor.class.getConstructor(Context.class), null, context);
    }

    /** SystemUI calls a LockPatternUtils method (see systemUi), then the daemon settles. */
    void lockScreenCalls(String method, Object... args) throws Throwable {
        // A single argument selects the (int) report methods; otherwise the three-argument
        // checkCredential signature is used.
        Class<?>[] types = args.length == 1 ? new Class<?>[]{int.class} : new Class<?>[]{LockscreenCredential.class, int.class, LockPatternUtils.CheckCredentialProgressCallback.class};
        systemUi(LockPatternUtils.class.getMethod(method, types), new LockPatternUtils(context), args);
        settle();
    }

    /** SystemUI calls a method through its hooks; where its own work needs services this machine lacks, the hooks have run. */
    static void systemUi(Method method, Object target, Object... args) throws Throwable {
        // Exceptions thrown by the framework's own method body are dropped: the tests assert only
        // on what the hooks did before it failed.
        try {
            XposedBridge.call(method, target, args);
        } catch (RuntimeException | RemoteException framework) {
        }
    }

    /**
     * fail_biometrics "fingerprint" makes fingerprint failures count, and fail_limit 2 means the
     * second failure reboots; reboots stays 0 before each attempt.
     */
    @Test public void fingerprintFailuresFromSystemUiRebootAtTheLimit() throws Throwable {
        KeyguardUpdateMonitor monitor = systemUi();
        call("configure", "config", config("fail_enabled", true, "fail_source", "hook", "fail_biometrics", "fingerprint", "fail_limit", 2));
        for (int attempt = 0; attempt < 2; attempt++) {
            assertEquals(0, reboots());
            monitor.handleBiometricAuthFailed(BiometricSourceType.FINGERPRINT);
            ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
            settle();
        }
        assertEquals(1, reboots());
    }

    /**
     * unlock_scope "credential" accepts only credential evidence, so the password report has to
     * come before the unlock for the timer to arm; the later wrong password counts as one failure.
     */
    @Test public void aRightCredentialArmsTheTimerAndAWrongOneCounts() throws Throwable {
        systemUi();
        call("configure", "config", config("unlock_scope", "credential", "timed_enabled", true, "fail_enabled", true, "fail_source", "hook"));
        lockScreenCalls("reportSuccessfulPasswordAttempt", 0);
        Phone.unlock(0);
        settle();
        assertTrue(call("status").getBoolean("armed"));
        lockScreenCalls("reportFailedPasswordAttempt", 0);
        assertEquals(1, call("status").getInt("failures"));
    }

    /**
     * Configuring panic is refused with hook_unavailable until the hook has loaded; after that, a
     * wrong PIN leaves reboots at 0 and the configured PIN reboots once.
     */
    @Test public void thePanicPinRebootsOnceTheHookHasReportedIn() throws Throwable {
        JSONObject panic = config("panic_enabled", true, "panic_secret", "2468");
        try {
            call("configure", "config", panic);
            throw new AssertionError("accepted without the hook");
        } catch (IOException refused) {
            assertEquals("hook_unavailable", refused.getMessage());
        }
        systemUi();
        call("configure", "config", panic);
        Phone.lockScreen();
        lockScreenCalls("checkCredential", LockscreenCredential.createPin("1357"), 0, null);
        assertEquals(0, reboots());
        lockScreenCalls("checkCredential", LockscreenCredential.createPin("2468"), 0, null);
        assertEquals(1, reboots());
    }

    /**
     * The restart is held back until the engine has paused profile 10 and answered. With the
     * socket file deleted the daemon cannot be reached, yet the shutdown is still carried out.
     */
    @Test public void thePowerMenuWaitsForTheEngine() throws Throwable {
        systemUi();
        call("configure", "config", config("power_menu_enabled", true, "profile", "10:12"));
        XposedBridge.call(GlobalActionsDialogLite.RestartAction.class.getMethod("onPress"), new GlobalActionsDialogLite.RestartAction());
        assertTrue(GlobalActionsDialogLite.carriedOut.isEmpty());
        settle();
        assertTrue(Phone.users.get(10).quiet);
        assertEquals(List.of("restart"), GlobalActionsDialogLite.carriedOut);
        Files.delete(ShadowLocalSocket.path(Wire.SOCKET));
        XposedBridge.call(GlobalActionsDialogLite.ShutDownAction.class.getMethod("onPress"), new GlobalActionsDialogLite.ShutDownAction());
        settle();
        assertEquals(List.of("restart", "shutdown"), GlobalActionsDialogLite.carriedOut);
    }

    /** The phone receives a text: SMS_RECEIVED with its PDUs, 150 characters each. */
    void sms(String body) throws Exception {
        // Splits the body into 150-character parts; each part's encoded submit PDU is copied one
        // byte along, with the first byte left at zero by new byte[], and every PDU goes into the
        // broadcast's "pdus" extra.
        List<byte[]> pdus = new ArrayList<>();
        for (int from = 0; from < body.length(); from += 150) {
            byte[] submit = SmsMessage.getSubmitPdu(null, "+15550100", body.substring(from, Math.min(body.length(), from + 150)), false).encodedMessage;
            byte[] pdu = new byte[submit.length + 1];
            System.arraycopy(submit, 0, pdu, 1, submit.length);
            pdus.add(pdu);
        }
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", (Serializable) pdus.toArray()).putExtra("format", "3gpp"));
        settle();
    }

    /**
     * One P-256 key pair, created when the class loads, signs every command; signed() puts its
     * public key into the config.
     */
    static final KeyPair SIGNER;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            SIGNER = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A signed R1 command for device phone-1, valid from issued to expires (epoch seconds). */
    static String command(long issued, long expires) throws Exception {
        // Five '|' fields are signed as ASCII: R1, device id, issued, expires, and 16 random bytes
        // as 32 hex digits, which keeps each command unique. The ECDSA signature follows as
        // unpadded base64url.
        String signed = "R1|phone-1|" + issued + "|" + expires + "|" + HexFormat.of().formatHex(new SecureRandom().generateSeed(16));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(SIGNER.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "|" + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
    }

    /**
     * Wraps the X.509 encoding of the public key in PEM header and footer lines.
     */
    static JSONObject signed(Object... pairs) throws Exception {
        return config(pairs).put("device_id", "phone-1").put("public_key", "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getEncoder().encodeToString(SIGNER.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----");
    }

    /**
     * The status log as one JSON string, so contains() can search it for event codes.
     */
    String log() throws Exception {
        return call("status").getJSONArray("log").toString();
    }

    @Test public void theSmsPassphraseRebootsAndOtherTextsDoNot() throws Exception {
        call("configure", "config", config("sms_mode", "passphrase", "remote_secret", "quiet harbour"));
        MainActivity activity = home(null);
        activity.open("remote");
        button(activity, "Allow SMS").performClick();
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // "harbor" is spelled differently from the secret, so it must not match.
        sms("quiet harbor");
        // "quiet harbour" is 13 characters, so 316 copies make 4,108 characters, sent as 28 PDUs
        // (27 of 150 plus one of 58); this text must not reboot either.
        sms("quiet harbour".repeat(316));
        assertEquals(0, reboots());
        sms("quiet harbour");
        assertEquals(1, reboots());
    }

    /**
     * A command that expired one second ago is logged as expired, and the receiver's IOException
     * shows on home. A valid command (now-5 to now+120) reboots once, and sending it again is
     * logged as a replay.
     */
    @Test public void aSignedSmsRebootsOnceAndNeverWhenExpired() throws Exception {
        call("configure", "config", signed("sms_mode", "signed"));
        long now = Instant.now().getEpochSecond();
        sms(command(now - 200, now - 1));
        assertTrue(log(), log().contains("ipc_expired_command"));
        assertTrue("the receiver's error shows on home", MainActivityTest.texts(home(null).page).toString().contains("(sms_IOException)"));
        String command = command(now - 5, now + 120);
        sms(command);
        assertEquals(1, reboots());
        sms(command);
        assertTrue(log(), log().contains("ipc_replayed_command"));
    }

    @Test public void theInboxIsPolledWithTheToken() throws Exception {
        // Port 0 lets the server pick a free port; it accepts only the given token.
        InboxServer inbox = new InboxServer(0, "inbox-token-1");
        try {
            Phone.trustInbox();
            String url = "https://localhost:" + inbox.port() + "/inbox";
            call("configure", "config", signed("inbox_mode", "signed", "inbox_url", url, "inbox_token", "wrong-token"));
            // Waiting for an empty task on the inbox executor lets the poll started by configure
            // finish first; the wrong token leaves inbox_http_401 in the log.
            daemon.inbox.submit(() -> {}).get(30, TimeUnit.SECONDS);
            assertTrue(log(), log().contains("inbox_http_401"));
            call("configure", "config", signed("inbox_mode", "signed", "inbox_url", url, "inbox_token", "inbox-token-1"));
            daemon.inbox.submit(() -> {}).get(30, TimeUnit.SECONDS);
            JSONObject before = call("status");
            assertEquals("idle", before.getString("action"));
            assertTrue(before.getJSONArray("log").toString().endsWith("settings_saved\"]"));
            long now = Instant.now().getEpochSecond();
            inbox.commands.add(command(now - 5, now + 120));
            // nextPoll is changed under the daemon's lock; zero makes a poll due at once when
            // reschedule() runs.
            synchronized (daemon) {
                daemon.nextPoll = 0;
            }
            daemon.reschedule();
            daemon.inbox.submit(() -> {}).get(30, TimeUnit.SECONDS);
            settle();
            assertEquals(1, reboots());
        } finally {
            // The server is stopped in finally so its port and thread do not outlive a failed
            // test.
            inbox.stop();
        }
    }
}
