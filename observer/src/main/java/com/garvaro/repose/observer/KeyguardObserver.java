package com.garvaro.repose.observer;

import android.hardware.biometrics.BiometricSourceType;

import com.android.keyguard.KeyguardUpdateMonitorCallback;

import java.util.function.Consumer;

public final class KeyguardObserver extends KeyguardUpdateMonitorCallback {

    private Consumer<String> failure;

    public KeyguardObserver(Consumer<String> failure) {
        initialize(failure);
    }

    /**
     * Later failures go only to the newest consumer.
     */
    public void initialize(Consumer<String> failure) {
        this.failure = failure;
    }

    @Override
    public void onBiometricAuthFailed(BiometricSourceType type) {
        // Passes the enum constant name, and throws NullPointerException if the consumer is null.
        failure.accept(type.name());
    }
}
