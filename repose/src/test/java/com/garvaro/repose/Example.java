/*
 * Two walkthroughs that print their results rather than assert them. home builds the main activity
 * under Robolectric, lets Client.IO and the main looper settle, prints the visible texts and draws
 * the decor view into target/home.png. hook loads Hook for the SystemUI package and builds a
 * KeyguardUpdateMonitor through XposedBridge.call. It then turns on a hook-sourced failure rule
 * through the daemon's client and feeds in a fingerprint failure, a wrong and a right PIN, and a
 * power-menu restart. After each step it prints the daemon's status.
 */
package com.garvaro.repose;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricSourceType;
import android.os.Looper;
import android.view.View;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;
import com.android.keyguard.KeyguardUpdateMonitor;
import com.android.systemui.globalactions.GlobalActionsDialogLite;
import com.garvaro.repose.stubs.Phone;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's examples: the app's home under Robolectric, its texts printed and a screenshot saved;
 * the hook in SystemUI reporting to the running daemon.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Example {
    @Test public void home() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 30 seconds for an empty task on Client.IO, so work queued before it has had
        // its turn; the idle that follows runs what that work posted to the main thread.
        Client.IO.submit(() -> {}).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivityTest.texts(activity.page).forEach(System.out::println);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the @Config qualifiers: 360 by
        // 640 dp at xhdpi, which is twice mdpi density, gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** LSPosed's and SystemUI's part: load the entry, build the keyguard monitor, report what happens on the lock screen. */
    @Test public void hook() throws Throwable {
        Phone.keepTime();
        new Hook().handleLoadPackage(new XC_LoadPackage.LoadPackageParam("com.android.systemui", getClass().getClassLoader()));
        Context context = RuntimeEnvironment.getApplication();
        KeyguardUpdateMonitor monitor = (KeyguardUpdateMonitor) XposedBridge.call(KeyguardUpdateMonitor.class.getConstructor(Context.class), null, context);
        // Waiting on an empty task on Hook.SEND lets the reports the hook has queued so far go out
        // before the daemon is asked anything.
        Hook.SEND.submit(() -> {}).get(60, TimeUnit.SECONDS);
        // A rule that counts what SystemUI reports: failed unlocks from the hook, fingerprints included.
        JSONObject config = Client.call(new JSONObject().put("op", "status")).getJSONObject("config");
        // The current config is fetched from status and sent back with only the three fail_ keys
        // changed, so every other setting keeps the daemon's value.
        Client.call(new JSONObject().put("op", "configure").put("config", config.put("fail_enabled", true).put("fail_source", "hook").put("fail_biometrics", "fingerprint")));
        monitor.handleBiometricAuthFailed(BiometricSourceType.FINGERPRINT);
        LockPatternUtils utils = new LockPatternUtils(context);
        Method check = LockPatternUtils.class.getMethod("checkCredential", LockscreenCredential.class, int.class, LockPatternUtils.CheckCredentialProgressCallback.class);
        // "0000" is followed by reportFailedPasswordAttempt and "1234" by
        // reportSuccessfulPasswordAttempt. The printed counts therefore show the daemon's failures
        // after a failed attempt and after a successful one.
        for (String pin : new String[]{"0000", "1234"}) {
            DaemonTest.systemUi(check, utils, LockscreenCredential.createPin(pin), 0, null);
            DaemonTest.systemUi(LockPatternUtils.class.getMethod(pin.equals("0000") ? "reportFailedPasswordAttempt" : "reportSuccessfulPasswordAttempt", int.class), utils, 0);
            Hook.SEND.submit(() -> {}).get(60, TimeUnit.SECONDS);
            System.out.println("failures after PIN " + pin + ": " + Client.call(new JSONObject().put("op", "status")).get("failures"));
        }
        // The stub's onPress adds "restart" to carriedOut only when its own body runs, so the
        // printed list shows whether the press went through.
        XposedBridge.call(GlobalActionsDialogLite.RestartAction.class.getMethod("onPress"), new GlobalActionsDialogLite.RestartAction());
        Hook.SEND.submit(() -> {}).get(60, TimeUnit.SECONDS);
        // The looper is idled after the flush so that anything posted to the main thread runs
        // before carriedOut is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("power menu carried out: " + GlobalActionsDialogLite.carriedOut);
        JSONObject status = Client.call(new JSONObject().put("op", "status"));
        System.out.println("hooks: " + status.get("hooks") + "\nfailures: " + status.get("failures") + "\nlog: " + status.get("log"));
    }
}
