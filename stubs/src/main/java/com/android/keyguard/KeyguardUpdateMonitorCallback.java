// Stand-in for SystemUI's com.android.keyguard.KeyguardUpdateMonitorCallback, which no registry
// serves: the callbacks that the observer and the hook override, each doing nothing.
package com.android.keyguard;

import android.hardware.biometrics.BiometricSourceType;

public class KeyguardUpdateMonitorCallback {
    public void onBiometricAuthFailed(BiometricSourceType biometricSourceType) {}

    public void onBiometricAuthenticated(int userId, BiometricSourceType biometricSourceType, boolean isStrongBiometric) {}
}
