// Stand-in for the phone's system services that AndroidDevice and Daemon.serve reach through
// ServiceManager ("user", "trust", "activity", "device_policy"): a small in-memory device with the
// owner (user 0) and a managed work profile (user 10), registered through Robolectric's
// ShadowServiceManager. Unlocking a user sends ACTION_USER_PRESENT and locking the screen
// ACTION_SCREEN_OFF, as the phone does.
package com.garvaro.repose.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.IDevicePolicyManager;
import android.app.trust.ITrustManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.UserInfo;
import android.os.IInterface;
import android.os.IUserManager;
import android.os.SystemClock;
import android.os.UserHandle;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

public final class Phone {
    public static final class User {
        public final int id, serial, parent;
        public final String type, name;
        public volatile boolean unlocked = true, locked, quiet, running = true;

        User(int id, int serial, String type, String name, int parent) {
            this.id = id;
            this.serial = serial;
            this.type = type;
            this.name = name;
            this.parent = parent;
        }

        UserInfo info() {
            UserInfo info = new UserInfo(id, name, null, parent < 0 ? UserInfo.FLAG_PRIMARY | UserInfo.FLAG_ADMIN | UserInfo.FLAG_FULL | UserInfo.FLAG_SYSTEM : UserInfo.FLAG_MANAGED_PROFILE | UserInfo.FLAG_PROFILE, type);
            info.serialNumber = serial;
            info.profileGroupId = parent < 0 ? id : parent;
            return info;
        }
    }

    public static final Map<Integer, User> users = new ConcurrentHashMap<>();
    public static volatile boolean adminActive, quietModeRefused;
    public static volatile int failedAttempts;
    public static final int SYSTEMUI_UID = 10_100;
    static Context context;
    static boolean loaded;

    /** Lays the device out afresh: the owner and the work profile unlocked, SystemUI installed. */
    public static void install(Context context, File apk) {
        Phone.context = context;
        users.clear();
        users.put(0, new User(0, 0, "android.os.usertype.full.SYSTEM", "Owner", -1));
        users.put(10, new User(10, 12, "android.os.usertype.profile.MANAGED", "Work", 0));
        adminActive = quietModeRefused = false;
        failedAttempts = 0;
        register("user", IUserManager.class, (proxy, method, args) -> switch (method.getName()) {
            case "getUserInfo" -> users.containsKey((Integer) args[0]) ? users.get((Integer) args[0]).info() : null;
            case "getUsers" -> {
                List<UserInfo> all = new ArrayList<>();
                for (User user : users.values()) all.add(user.info());
                yield all;
            }
            case "getProfileParent" -> {
                User user = users.get((Integer) args[0]);
                yield user == null || user.parent < 0 ? null : users.get(user.parent).info();
            }
            case "isUserUnlocked" -> users.containsKey((Integer) args[0]) && users.get((Integer) args[0]).unlocked;
            case "isQuietModeEnabled" -> users.get((Integer) args[0]).quiet;
            case "requestQuietModeEnabled" -> {
                User user = users.get((Integer) args[2]);
                if (quietModeRefused || user == null) yield false;
                user.quiet = (Boolean) args[1];
                user.running = !user.quiet;
                yield true;
            }
            // Any other method of these services answers false, zero or null and does nothing,
            // where the phone's service would carry out the call.
            default -> none(method.getReturnType());
        });
        register("trust", ITrustManager.class, (proxy, method, args) -> method.getName().equals("isDeviceLocked")
                ? users.get((Integer) args[0]).locked : none(method.getReturnType()));
        register("activity", IActivityManager.class, (proxy, method, args) -> method.getName().equals("isUserRunning")
                ? users.get((Integer) args[0]).running : none(method.getReturnType()));
        register("device_policy", IDevicePolicyManager.class, (proxy, method, args) -> switch (method.getName()) {
            // The admin component and user arguments are ignored, so one flag answers for every
            // admin, where the phone checks the given component for the given user.
            case "isAdminActive" -> adminActive;
            // One count serves every user and the user argument is ignored, while the phone keeps
            // failed password attempts per user.
            case "getCurrentFailedPasswordAttempts" -> failedAttempts;
            default -> none(method.getReturnType());
        });
        PackageInfo systemui = new PackageInfo();
        systemui.packageName = "com.android.systemui";
        systemui.applicationInfo = new ApplicationInfo();
        systemui.applicationInfo.packageName = systemui.packageName;
        systemui.applicationInfo.uid = SYSTEMUI_UID;
        shadowOf(context.getPackageManager()).installPackage(systemui);
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        app.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(context.getPackageManager()).setPackagesForUid(app.applicationInfo.uid, context.getPackageName());
    }

    static <T extends IInterface> void register(String name, Class<T> type, InvocationHandler handler) {
        ShadowServiceManager.addBinderService(name, type, type.cast(Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[]{type}, handler)));
    }

    static Object none(Class<?> type) {
        return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
    }

    /** The user enters the right credential: the user is unlocked and the phone says so. */
    public static void unlock(int user) {
        users.get(user).unlocked = true;
        users.get(user).locked = false;
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    }

    public static void lockScreen() {
        for (User user : users.values()) user.locked = true;
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    /** A wrong credential on the lock screen: counted, and reported to the active device admin. */
    public static void failPassword(int user) {
        failedAttempts++;
        if (adminActive) context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
                .setComponent(new ComponentName(context, "com.garvaro.repose.Admin")).putExtra(Intent.EXTRA_USER, UserHandle.of(user)));
    }

    /** Loads the alarm library into the caller's sandbox, from a copy of its own. */
    public static synchronized void load(String library) throws Exception {
        if (loaded) return;
        Path copy = Files.createTempFile("alarm", ".so");
        Files.copy(Path.of(library), copy, StandardCopyOption.REPLACE_EXISTING);
        copy.toFile().deleteOnExit();
        System.load(copy.toString());
        loaded = true;
    }

    /** The phone's trust store: the inbox server's certificate is trusted, as a user-installed one would be. */
    public static void trustInbox() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("inbox", InboxServer.keystore().getCertificate("inbox"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = InboxServer.tls();
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Moves the elapsed clock up to the boot clock that the alarm's timerfd runs on. */
    public static void keepTime() throws Exception {
        long boot = (long) (Double.parseDouble(Files.readString(Path.of("/proc/uptime")).split(" ")[0]) * 1000);
        long behind = boot - SystemClock.elapsedRealtime();
        if (behind > 0) ShadowSystemClock.advanceBy(behind, TimeUnit.MILLISECONDS);
    }

    private Phone() {}
}
