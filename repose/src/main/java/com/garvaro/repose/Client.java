/*
 * Gateway to the root-side engine. call relays JSON requests through Wire, and start launches the
 * module's service script as root, then polls status until the engine answers. failure stores the
 * latest receiver error in device-protected preferences, which can be written before the user
 * unlocks. IO is the single background thread that receivers share.
 */
package com.garvaro.repose;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class Client {
	/**
	 * With one thread, queued work such as Admin reports runs strictly in submission order.
	 */
	static final ExecutorService IO = Executors.newSingleThreadExecutor();

	public static JSONObject call(JSONObject request) throws Exception {return Wire.call(request);}

	static void start() throws Exception {
		Process p;
		// The script's output is not read, so it goes to /dev/null rather than into a pipe that could fill.
		try {
			p = new ProcessBuilder("su", "-c", "/system/bin/sh /data/adb/modules/repose/service.sh").redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		} catch (IOException e) {
			// Fall back to the absolute su path only when "su" was not found on PATH.
			if (e.getMessage() == null || !e.getMessage().contains("error=2,")) throw e;
			p = new ProcessBuilder("/system/bin/su", "-c", "/system/bin/sh /data/adb/modules/repose/service.sh").redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		}
		// The script gets 30 seconds; a hung process is killed and reported as root_timeout, and
		// any nonzero exit counts as root_denied.
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IOException("root_timeout");
		}
		if (p.exitValue() != 0) throw new IOException("root_denied");
		// The engine then gets 10 seconds to answer status, retried every 250 ms. The last error
		// from call is rethrown, or engine_unavailable if no attempt ran.
		var deadline = SystemClock.elapsedRealtime() + 10000;
		Exception last = new IOException("engine_unavailable");
		while (SystemClock.elapsedRealtime() < deadline) {
			try {
				call(new JSONObject().put("op", "status"));
				return;
			} catch (Exception e) {
				last = e;
				Thread.sleep(250);
			}
		}
		throw last;
	}

	static void failure(Context c, String error) {
		// Only the most recent error is kept, since the same key is overwritten; apply writes it
		// in the background.
		c.createDeviceProtectedStorageContext().getSharedPreferences("receiver_status", Context.MODE_PRIVATE).edit().putString("error", error).apply();
	}

	private Client() {}
}
