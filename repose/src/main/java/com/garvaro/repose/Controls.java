/*
 * Quick Settings tile and ongoing notification for the engine's snooze, resume and skip controls.
 * Neither acts directly: both open MainActivity with a "control" extra naming the command. summary
 * and notification read the engine state JSON. Its config shows whether timed features (timed or
 * window) or always-on features are enabled, and action names an operation in progress. snoozed,
 * skipped and armed qualify the timed state.
 */
package com.garvaro.repose;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import org.json.JSONObject;

public final class Controls extends TileService {
	@Override public void onStartListening() {
		var t = getQsTile();
		if (t != null) {
			// The tile is always shown inactive; only its label is refreshed.
			t.setState(Tile.STATE_INACTIVE);
			t.setLabel(getString(R.string.app_name));
			t.updateTile();
		}
	}

	@Override public void onClick() {
		// unlockAndRun asks for unlock first on a locked device, so snooze is started only after
		// the user authenticates.
		unlockAndRun(() -> {
			var i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("control", "snooze");
			// From API 34 startActivityAndCollapse takes a PendingIntent; older releases use the
			// Intent overload.
			if (Build.VERSION.SDK_INT >= 34)
				startActivityAndCollapse(PendingIntent.getActivity(this, 20, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			else startActivityAndCollapse(i);
		});
	}

	static PendingIntent open(Context c, String command, int id) {
		var i = new Intent(c, MainActivity.class).putExtra("control", command);
		// Intents that differ only in extras share one PendingIntent unless the request code
		// differs, so the codes 0, 1 and 2 keep content, snooze/resume and skip apart under
		// FLAG_UPDATE_CURRENT.
		return PendingIntent.getActivity(c, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	static boolean timers(JSONObject config) {return config.optBoolean("timed_enabled") || config.optBoolean("window_enabled");}

	static boolean untimed(JSONObject config) {
		return config.optBoolean("power_menu_enabled") || config.optBoolean("fail_enabled") || config.optBoolean("panic_enabled") || !config.optString("sms_mode", "off").equals("off") || !config.optString("inbox_mode", "off").equals("off");
	}

	static String summary(Context c, JSONObject state) {
		var config = state.optJSONObject("config");
		var action = state.optString("action", "idle");
		if (!action.equals("idle")) {
			// Looks up a string resource named state_ plus the action; an action with no such
			// resource (identifier 0) shows state_failed.
			var id = c.getResources().getIdentifier("state_" + action, "string", c.getPackageName());
			return c.getString(id == 0 ? R.string.state_failed : id);
		}
		var enabled = timers(config) || untimed(config);
		// No feature enabled gives protection_off, and any untimed feature, or no timers, gives
		// protection_on. With timers only, the result is snoozed if snoozed, protection_on if
		// armed, and otherwise waiting_unlock.
		return c.getString(!enabled ? R.string.protection_off : !timers(config) || untimed(config) ? R.string.protection_on : state.optBoolean("snoozed") ? R.string.snoozed : state.optBoolean("armed") ? R.string.protection_on : R.string.waiting_unlock);
	}

	static void notification(Context c, JSONObject state) {
		var m = c.getSystemService(NotificationManager.class);
		var config = state.optJSONObject("config");
		// The notification is removed only when nothing is enabled and the engine is idle; a
		// running action keeps it shown.
		if (!timers(config) && !untimed(config) && state.optString("action", "idle").equals("idle")) {
			m.cancel(1);
			return;
		}
		// Without notification permission this returns silently; the cancel above runs regardless.
		if (c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
		m.createNotificationChannel(new NotificationChannel("controls", c.getString(R.string.controls), NotificationManager.IMPORTANCE_LOW));
		// Secret visibility hides it on the lock screen, and tapping it opens MainActivity with an
		// empty control.
		var b = new Notification.Builder(c, "controls").setSmallIcon(R.drawable.ic_repose).setContentTitle(c.getString(R.string.app_name)).setContentText(c.getString(R.string.controls)).setContentIntent(open(c, "", 0)).setVisibility(Notification.VISIBILITY_SECRET).setOngoing(true);
		if (timers(config) && state.optString("action", "idle").equals("idle")) {
			// A snoozed or skipped state offers Resume in place of Snooze.
			var paused = state.optBoolean("snoozed") || state.optBoolean("skipped");
			b.addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_repose), c.getString(paused ? R.string.resume : R.string.snooze), open(c, paused ? "resume" : "snooze", 1)).build());
			// Skip appears only when window timing is on and not already skipped.
			if (config.optBoolean("window_enabled") && !state.optBoolean("skipped"))
				b.addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_repose), c.getString(R.string.skip), open(c, "skip", 2)).build());
		}
		m.notify(1, b.build());
	}
}
