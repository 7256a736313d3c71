/*
 * Sends the result of each screen-lock password attempt to the engine as an admin request. Each
 * callback takes its elapsed-realtime timestamps at once, then moves the work to the shared IO
 * thread. goAsync keeps the broadcast open while that work runs. Any exception is recorded through
 * Client.failure instead of being thrown.
 */
package com.garvaro.repose;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;

import org.json.JSONObject;

public final class Admin extends DeviceAdminReceiver {
	@Override public void onPasswordFailed(Context c, Intent i, UserHandle u) {report(c, u, "password_failure");}
	@Override public void onPasswordSucceeded(Context c, Intent i, UserHandle u) {report(c, u, "password_success");}

	private void report(Context c, UserHandle u, String kind) {
		var stamp = SystemClock.elapsedRealtime();
		var seq = SystemClock.elapsedRealtimeNanos();
		// The finally block below must call finish on every path, success or failure, or this
		// broadcast is never completed.
		var result = goAsync();
		Client.IO.execute(() -> {
			try {
				var serial = c.getSystemService(UserManager.class).getSerialNumberForUser(u);
				if (serial < 0) throw new IllegalStateException("unknown_user");
				// Only a failure carries the device policy's current failed-attempt count; a
				// success always sends 0.
				var counter = kind.equals("password_failure") ? c.getSystemService(DevicePolicyManager.class).getCurrentFailedPasswordAttempts() : 0;
				var boot = Client.call(new JSONObject().put("op", "epoch")).getString("boot");
				Client.call(new JSONObject().put("op", "admin").put("kind", kind).put("serial", serial).put("stamp", stamp).put("sequence", seq).put("boot", boot).put("counter", counter));
			} catch (Exception e) {
				Client.failure(c, "admin_" + e.getClass().getSimpleName());
			} finally {
				result.finish();
			}
		});
	}
}
