// Stand-in for what app_process and Android's system process do for Daemon.main on a phone: under
// Robolectric it registers the device stand-in (Phone), loads the alarm library, keeps the elapsed
// clock in step with the boot clock, makes the Daemon, calls serve() and turns the main looper as
// Looper.loop would. Like Daemon.main, it keeps a single daemon through the lock file in its home.
// Arguments: the APK to fingerprint, the alarm library.
package com.garvaro.repose.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaemonHost {
    public static void main(String[] args) {
        System.setProperty("repose.apk", args[0]);
        System.setProperty("repose.alarm", args[1]);
        Result result = new JUnitCore().run(Request.method(DaemonHost.class, "serve"));
        result.getFailures().forEach(failure -> System.err.println("Repose host: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void serve() throws Exception {
        File apk = new File(System.getProperty("repose.apk"));
        try (RandomAccessFile lockFile = new RandomAccessFile("/data/adb/repose/lock", "rw")) {
            FileLock lock = lockFile.getChannel().tryLock();
            if (lock == null) return;
            Context context = RuntimeEnvironment.getApplication();
            Phone.install(context, apk);
            Phone.load(System.getProperty("repose.alarm"));
            Phone.keepTime();
            Phone.trustInbox();
            Class<?> daemon = Class.forName("com.garvaro.repose.Daemon");
            var constructor = daemon.getDeclaredConstructor(Context.class, File.class);
            constructor.setAccessible(true);
            Object engine = constructor.newInstance(context, apk);
            var serve = daemon.getDeclaredMethod("serve");
            serve.setAccessible(true);
            serve.invoke(engine);
            while (true) {
                Phone.keepTime();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
    }
}
