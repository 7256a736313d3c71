/*
 * Implements Engine.Device by calling hidden Android system services (user, trust, activity,
 * device_policy) through reflection on ServiceManager and their AIDL stubs. A user is named by an
 * identity that Settings.identity splits into user id and serial number. verify reads that user
 * again and rejects it if the id or serial no longer match or the user is ephemeral, so a reused
 * user id is not taken for the configured one. Most operations call verify before acting. pause
 * drives a managed profile into quiet mode and polls until the profile has stopped.
 */
package com.garvaro.repose;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentSender;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidDevice implements Engine.Device {
	// Looks up a hidden system service through ServiceManager and wraps it in its AIDL interface.
	static Object service(String name, String self) throws Exception {
		// getService returns null for a service that is not registered, and a dead binder is
		// rejected too, so callers get service_unavailable instead of a later remote error.
		var b = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, name);
		if (b == null || !b.isBinderAlive()) throw new IllegalStateException("service_unavailable");
		// The nested $Stub class of the interface has a static asInterface that wraps the raw
		// binder in a callable proxy.
		return Class.forName(self + "$Stub").getMethod("asInterface", IBinder.class).invoke(null, b);
	}
	/**
	 * The method is looked up on the named interface class, not on o's runtime class, and the
	 * exact parameter types in p pick the overload.
	 */
	static Object call(Object o, String n, String method, Class<?>[] p, Object... a) throws Exception {return Class.forName(n).getMethod(method, p).invoke(o, a);}
	Object users() throws Exception {return service("user", "android.os.IUserManager");}
	Object userCall(String method, Class<?>[] p, Object... a) throws Exception {return call(users(), "android.os.IUserManager", method, p, a);}
	Object info(int u) throws Exception {return userCall("getUserInfo", new Class<?>[]{int.class}, u);}
	List<?> allUsers() throws Exception {
		// The three-boolean overload is tried first, with all filters true; only when it does not
		// exist is the one-boolean form used.
		try {return (List<?>) userCall("getUsers", new Class<?>[]{boolean.class, boolean.class, boolean.class}, true, true, true);}
		catch (NoSuchMethodException ignored) {return (List<?>) userCall("getUsers", new Class<?>[]{boolean.class}, true);}
	}
	static int integer(Object o, String n) throws Exception {return o.getClass().getField(n).getInt(o);}
	static String type(Object info) throws Exception {return (String) info.getClass().getField("userType").get(info);}
	static boolean flag(Object o, String method) throws Exception {
		return (Boolean) o.getClass().getMethod(method).invoke(o);
	}
	Object verify(String id) throws Exception {
		var p = Settings.identity(id);
		var o = info(p[0]);
		// For an identity whose parts are 10 and 25, this passes only while user 10 still exists
		// with serial 25; a removed and recreated user 10 with a new serial throws
		// identity_changed.
		if (o == null || integer(o, "id") != p[0] || integer(o, "serialNumber") != p[1] || flag(o, "isEphemeral")) throw new IllegalStateException("identity_changed");
		return o;
	}
	void verifyProfile(String p, String parent) throws Exception {
		var pi = verify(p);
		verify(parent);
		var parentInfo = userCall("getProfileParent", new Class<?>[]{int.class}, Settings.identity(p)[0]);
		// The profile must be a managed profile, and the parent returned for the profile's own id
		// must match both parts of the parent identity.
		if (!type(pi).equals("android.os.usertype.profile.MANAGED") || parentInfo == null || integer(parentInfo, "id") != Settings.identity(parent)[0] || integer(parentInfo, "serialNumber") != Settings.identity(parent)[1]) throw new IllegalStateException("invalid_profile");
	}
	@Override public void validate(Settings s) throws Exception {
		// The main user may not be any profile type, and failure_user only has to exist. A
		// non-"none" profile must be a managed profile of the main user. Failures read from the
		// admin source need the Admin receiver active for the failure user.
		if (type(verify(s.s("user"))).startsWith("android.os.usertype.profile.")) throw new IllegalArgumentException("invalid_user");
		verify(s.s("failure_user"));
		if (!s.s("profile").equals("none")) verifyProfile(s.s("profile"), s.s("user"));
		if (s.b("fail_enabled") && s.s("fail_source").equals("admin") && !(boolean) call(service("device_policy", "android.app.admin.IDevicePolicyManager"), "android.app.admin.IDevicePolicyManager", "isAdminActive", new Class<?>[]{ComponentName.class, int.class}, new ComponentName("com.garvaro.repose", "com.garvaro.repose.Admin"), Settings.identity(s.s("failure_user"))[0])) throw new IllegalStateException("admin_required");
	}
	@Override public long elapsed() {return SystemClock.elapsedRealtime();}
	@Override public Instant wall() {return Instant.now();}
	@Override public boolean unlocked(String id) throws Exception {
		verify(id);
		return (boolean) userCall("isUserUnlocked", new Class<?>[]{int.class}, Settings.identity(id)[0]);
	}
	@Override public boolean bfu() throws Exception {
		// allUsers is not verified here; a single unlocked user of any kind makes the result
		// false.
		for (var u : allUsers()) if ((boolean) userCall("isUserUnlocked", new Class<?>[]{int.class}, integer(u, "id"))) return false;
		return true;
	}
	@Override public boolean locked(String id) throws Exception {
		verify(id);
		var o = service("trust", "android.app.trust.ITrustManager");
		// The two-int overload is tried first, with 0 as the second argument, and the one-int form
		// is the fallback.
		try {return (boolean) call(o, "android.app.trust.ITrustManager", "isDeviceLocked", new Class<?>[]{int.class, int.class}, Settings.identity(id)[0], 0);}
		catch (NoSuchMethodException e) {return (boolean) call(o, "android.app.trust.ITrustManager", "isDeviceLocked", new Class<?>[]{int.class}, Settings.identity(id)[0]);}
	}
	void enableQuietMode(String p, String parent) throws Exception {
		verifyProfile(p, parent);
		// The request is made on behalf of "android"; any result other than TRUE counts as
		// rejected.
		if (!Boolean.TRUE.equals(userCall("requestQuietModeEnabled", new Class<?>[]{String.class, boolean.class, int.class, IntentSender.class, int.class}, "android", true, Settings.identity(p)[0], null, 0))) throw new IllegalStateException("profile_pause_rejected");
	}
	@Override public void pause(String p, String parent) throws Exception {
		verifyProfile(p, parent);
		var u = Settings.identity(p)[0];
		// An already-quiet profile skips the request but still goes through the wait, because it
		// may still be running.
		if (!(boolean) userCall("isQuietModeEnabled", new Class<?>[]{int.class}, u)) enableQuietMode(p, parent);
		// Wait until the profile is both in quiet mode and no longer running.
		var deadline = elapsed() + 20000;
		while (elapsed() < deadline) {
			verifyProfile(p, parent);
			var quiet = (boolean) userCall("isQuietModeEnabled", new Class<?>[]{int.class}, u);
			var running = (boolean) call(service("activity", "android.app.IActivityManager"), "android.app.IActivityManager", "isUserRunning", new Class<?>[]{int.class, int.class}, u, 0);
			if (quiet && !running) return;
			Thread.sleep(200);
		}
		throw new IllegalStateException("profile_pause_timeout");
	}
	@Override public void reboot() {context.getSystemService(PowerManager.class).reboot(null);}

	/**
	 * Used only by reboot to reach PowerManager.
	 */
	final Context context;

	AndroidDevice(Context c) {context = c;}

	JSONArray inventory() throws Exception {
		var a = new JSONArray();
		for (var o : allUsers()) {
			// Ephemeral users are left out, since verify would reject any identity built from
			// them.
			if (flag(o, "isEphemeral")) continue;
			var id = integer(o, "id");
			var parent = userCall("getProfileParent", new Class<?>[]{int.class}, id);
			// A user without a parent gets "none", the same value validate treats as no profile.
			a.put(new JSONObject().put("identity", id + ":" + integer(o, "serialNumber")).put("type", type(o)).put("name", o.getClass().getField("name").get(o)).put("parent", parent == null ? "none" : integer(parent, "id") + ":" + integer(parent, "serialNumber")));
		}
		return a;
	}
}
