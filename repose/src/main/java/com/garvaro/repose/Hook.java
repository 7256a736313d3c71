package com.garvaro.repose;

import android.app.ActivityManager;
import android.hardware.biometrics.BiometricSourceType;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.internal.widget.LockscreenCredential;
import com.android.keyguard.KeyguardUpdateMonitor;
import com.android.keyguard.KeyguardUpdateMonitorCallback;
import com.garvaro.repose.observer.KeyguardObserver;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The SystemUI hook that LSPosed loads (assets/xposed_init): it reports biometric and credential
 * results, the typed lock-screen secret and power-menu presses to the engine. Every send runs on one
 * background thread; a failure is logged, never thrown into SystemUI.
 */
public final class Hook implements IXposedHookLoadPackage {
    static final ScheduledThreadPoolExecutor SEND = new ScheduledThreadPoolExecutor(1);
    static final String LOCK = "com.android.internal.widget.LockPatternUtils";
    final JSONObject capabilities = new JSONObject();

    @Override public void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable {
        if (!param.packageName.equals("com.android.systemui")) return;
        ClassLoader loader = param.classLoader;
        capabilities.put("op", "capabilities");
        install(new String[]{"fingerprint", "face"}, () -> XposedBridge.hookAllConstructors(
                Class.forName("com.android.keyguard.KeyguardUpdateMonitor", false, loader), new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam hooked) {
                KeyguardUpdateMonitor monitor = (KeyguardUpdateMonitor) hooked.thisObject;
                monitor.registerCallback(new KeyguardObserver(type -> {
                    // Daemon.event takes fingerprint and face only.
                    if (type.equals("FINGERPRINT") || type.equals("FACE")) event(type.toLowerCase(Locale.ROOT), ActivityManager.getCurrentUser());
                }));
                monitor.registerCallback(new KeyguardUpdateMonitorCallback() {
                    @Override public void onBiometricAuthenticated(int userId, BiometricSourceType type, boolean strong) {
                        event("biometric", userId);
                    }
                });
            }
        }));
        install(new String[]{"credential"}, () -> {
            XposedHelpers.findAndHookMethod(LOCK, loader, "reportSuccessfulPasswordAttempt", int.class, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam hooked) {
                    event("password_success", (Integer) hooked.args[0]);
                    event("credential", (Integer) hooked.args[0]);
                }
            });
            XposedHelpers.findAndHookMethod(LOCK, loader, "reportFailedPasswordAttempt", int.class, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam hooked) {
                    event("password_failure", (Integer) hooked.args[0]);
                }
            });
        });
        install(new String[]{"panic"}, () -> XposedHelpers.findAndHookMethod(LOCK, loader, "checkCredential",
                "com.android.internal.widget.LockscreenCredential", int.class, LOCK + "$CheckCredentialProgressCallback", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam hooked) {
                LockscreenCredential credential = (LockscreenCredential) hooked.args[0];
                // Patterns are not sent.
                if (!credential.isPin() && !credential.isPassword()) return;
                try {
                    send(new JSONObject().put("op", "panic").put("value", new String(credential.getCredential(), StandardCharsets.UTF_8))
                            .put("user", hooked.args[1]).put("type", credential.isPin() ? "pin" : "password"));
                } catch (Exception e) {
                    XposedBridge.log(e);
                }
            }
        }));
        install(new String[]{"power_menu"}, () -> {
            power(loader, "RestartAction", "reboot");
            power(loader, "ShutDownAction", "shutdown");
        });
        // The daemon forgets capabilities after 90 s.
        SEND.scheduleAtFixedRate(() -> call(capabilities), 0, 60, TimeUnit.SECONDS);
    }

    interface Installer {
        void run() throws Exception;
    }

    /** Installs hooks; the capabilities are reported only when all of them went in. */
    void install(String[] names, Installer installer) {
        try {
            installer.run();
            for (String name : names) capabilities.put(name, true);
        } catch (Throwable e) {
            XposedBridge.log(e);
        }
    }

    /** The press waits off the UI thread for Wire.powerMenu and is carried out when the engine agrees or cannot be reached. */
    void power(ClassLoader loader, String action, String target) throws Exception {
        XposedHelpers.findAndHookMethod("com.android.systemui.globalactions.GlobalActionsDialogLite$" + action, loader, "onPress", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam hooked) {
                hooked.setResult(null);
                SEND.execute(() -> {
                    try {
                        if (!Wire.powerMenu(target)) return;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                XposedBridge.invokeOriginalMethod(hooked.method, hooked.thisObject, hooked.args);
                            } catch (Throwable e) {
                                XposedBridge.log(e);
                            }
                        });
                    } catch (Exception e) {
                        XposedBridge.log(e);
                    }
                });
            }
        });
    }

    /** A "hook" event for the user; both clocks are read when SystemUI reports it, as Admin does. */
    void event(String kind, int user) {
        long stamp = SystemClock.elapsedRealtime(), sequence = SystemClock.elapsedRealtimeNanos();
        SEND.execute(() -> {
            try {
                String boot = Client.call(new JSONObject().put("op", "epoch")).getString("boot");
                Client.call(new JSONObject().put("op", "hook").put("kind", kind).put("user", user)
                        .put("stamp", stamp).put("sequence", sequence).put("boot", boot));
            } catch (Exception e) {
                XposedBridge.log(e);
            }
        });
    }

    void send(JSONObject request) {
        SEND.execute(() -> call(request));
    }

    void call(JSONObject request) {
        try {
            Client.call(request);
        } catch (Exception e) {
            XposedBridge.log(e);
        }
    }
}
