// Stand-in for SystemUI's com.android.keyguard.KeyguardUpdateMonitor, which no registry serves: it
// keeps the registered callbacks and hands them the biometric results that SystemUI reports.
package com.android.keyguard;

import android.content.Context;
import android.hardware.biometrics.BiometricSourceType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyguardUpdateMonitor {
    final List<KeyguardUpdateMonitorCallback> callbacks = new CopyOnWriteArrayList<>();

    public KeyguardUpdateMonitor(Context context) {}

    public void registerCallback(KeyguardUpdateMonitorCallback callback) {
        callbacks.add(callback);
    }

    public void handleBiometricAuthFailed(BiometricSourceType type) {
        for (KeyguardUpdateMonitorCallback callback : callbacks) callback.onBiometricAuthFailed(type);
    }

    public void handleBiometricAuthenticated(int userId, BiometricSourceType type, boolean isStrongBiometric) {
        for (KeyguardUpdateMonitorCallback callback : callbacks) callback.onBiometricAuthenticated(userId, type, isStrongBiometric);
    }
}
