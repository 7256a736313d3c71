/*
 * Applies Material dynamic colors to all activities where the device supports them.
 */
package com.garvaro.repose;

import android.app.Application;

import com.google.android.material.color.DynamicColors;

public final class App extends Application {
	@Override public void onCreate() {super.onCreate(); DynamicColors.applyToActivitiesIfAvailable(this);}
}
