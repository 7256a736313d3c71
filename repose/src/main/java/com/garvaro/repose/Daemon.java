/*
 * Runs as a root process that drives an engine of timed actions and answers JSON requests from
 * local peers. main takes a file lock so only one instance runs, builds a system Context, and
 * calls serve, which starts broadcast receivers, an alarm thread and a socket thread. Each socket
 * client is checked by peer uid, and handle passes its request to the engine and returns a JSON
 * reply. Engine tasks run one at a time under a wake lock. Every path that changes state ends in
 * reschedule, which asks the engine for its next deadline, may start an inbox poll, and arms the
 * native alarm.
 */
package com.garvaro.repose;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Root daemon: loads the native timer and serves a local socket. */
public final class Daemon {
  /**
   * Holds state.json and the lock file that keeps a second instance from starting.
   */
  static final File HOME = new File("/data/adb/repose");
  /**
   * Native timer bindings loaded by main through System.load. alarmOpen returns the descriptor
   * that alarmSet arms with an elapsed-time deadline and that alarmWait blocks on. reschedule
   * passes -1 when the engine has no deadline.
   */
  private static native int alarmOpen();
  private static native void alarmSet(int descriptor, long monotonic);
  private static native void alarmWait(int descriptor);

  final Context context;
  final AndroidDevice device;
  final Engine engine;
  final PowerManager.WakeLock wake;
  /**
   * A single thread, so engine tasks submitted through the Engine callback never run at the same
   * time as each other.
   */
  final ExecutorService actions = Executors.newSingleThreadExecutor();
  /**
   * Runs 2 to 4 worker threads with a 16-slot queue. Once all threads and the queue are full,
   * execute throws RejectedExecutionException and the socket thread closes the connection instead
   * of blocking.
   */
  final ThreadPoolExecutor clients = new ThreadPoolExecutor(
      2, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16));
  final ScheduledExecutorService inbox = Executors.newSingleThreadScheduledExecutor();
  final int alarm;
  /**
   * SHA-256 of the apk passed to main. app compares the installed package's apk against it.
   */
  final byte[] apkDigest;
  /**
   * Kernel boot id, read once. It is handed to the engine and returned by the epoch op.
   */
  final String boot;
  /**
   * Caller uid and lastUpdateTime from the last successful apk hash check. While both stay the
   * same, app skips rehashing.
   */
  int appUid = -1;
  long appUpdated = -1;
  /**
   * Looked up lazily from the systemui package. -1 means not resolved yet.
   */
  int hookUid = -1;
  /**
   * Last capability set reported by the hook and the elapsed time it arrived. These are volatile
   * because hookStatus reads them without the daemon lock.
   */
  volatile JSONObject hooks = new JSONObject();
  volatile long hookSeen = -1;
  /**
   * Guarded by the daemon monitor. polling stays true from the moment a poll is queued until it
   * finishes. nextPoll is the elapsed time the next poll is due, and 0 forces a poll at the next
   * reschedule.
   */
  boolean polling;
  long nextPoll;

  Daemon(Context context, File apk) throws Exception {
    this.context = context;
    device = new AndroidDevice(context);
    boot = new String(Files.readAllBytes(new File("/proc/sys/kernel/random/boot_id").toPath()),
                          StandardCharsets.US_ASCII).trim();
    apkDigest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
    StateFile store = new StateFile(new File(HOME, "state.json").toPath());
    // Each task holds the wake lock while it runs, then releases it and reschedules in finally,
    // even when the task throws.
    engine = new Engine(store.read(), boot, store, device, task -> actions.execute(() -> {
      wakeAcquire();
      try { task.run(); } finally { wakeRelease(); reschedule(); }
    }));
    alarm = Daemon.alarmOpen();
    wake = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Repose:engine");
    // Because the lock is reference counted, each 40-second acquire needs its own release. The
    // isHeld check in wakeRelease avoids an under-locked release after a timeout has already
    // dropped the hold.
    wake.setReferenceCounted(true);
  }

  /**
   * A capability report counts for 90 seconds. For example, a report at elapsed 10_000 is honoured
   * until 100_000. After that an empty object is returned, so every optBoolean check in configure
   * reads false.
   */
  JSONObject hookStatus() {
    return hookSeen >= 0 && device.elapsed() - hookSeen <= 90_000
        ? hooks : new JSONObject();
  }

  void wakeAcquire() {
    wake.acquire(40_000);
  }

  void wakeRelease() {
    if (wake.isHeld()) wake.release();
  }

  /**
   * Accepts a uid only if its app id matches the installed package's and the package manager lists
   * the package for that uid. The app id is uid modulo 100000, so uid 1010123 gives 10123 in any
   * user. On first sight or after an update, the installed apk is hashed and must equal apkDigest.
   * Otherwise apk_module_mismatch reaches the client as its error.
   */
  private boolean app(int uid) throws Exception {
    synchronized (this) {
      PackageInfo installed = context.getPackageManager().getPackageInfo("com.garvaro.repose", 0);
      String[] callers = context.getPackageManager().getPackagesForUid(uid);
      if (uid % 100000 != installed.applicationInfo.uid % 100000 || callers == null
          || !Arrays.asList(callers).contains("com.garvaro.repose")) return false;
      if (appUid != uid || appUpdated != installed.lastUpdateTime) {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] current = Files.readAllBytes(new File(installed.applicationInfo.sourceDir).toPath());
        if (!MessageDigest.isEqual(apkDigest, digest.digest(current)))
          throw new SecurityException("apk_module_mismatch");
        appUid = uid;
        appUpdated = installed.lastUpdateTime;
      }
      return true;
    }
  }

  /**
   * The hook peer is the systemui package's uid or the system uid.
   */
  private boolean hook(int uid) throws Exception {
    if (hookUid < 0) {
      hookUid = context.getPackageManager()
          .getApplicationInfo("com.android.systemui", 0).uid;
    }
    return uid == hookUid || uid == android.os.Process.SYSTEM_UID;
  }

  /**
   * Root skips the uid check. Query ops return their own object. State-changing ops break out of
   * the switch so reschedule runs before the plain ok reply, which lets a new config or a snooze
   * move the alarm at once.
   */
  JSONObject handle(int uid, JSONObject request) throws Exception {
    String op = request.getString("op");
    boolean hookOp = op.equals("hook") || op.equals("panic")
        || op.equals("capabilities") || op.equals("power_menu");
    // epoch is open to both peers, hook operations to the hook, everything else to the app
    if (uid != 0) {
      boolean allowed = op.equals("epoch") ? hook(uid) || app(uid)
          : hookOp ? hook(uid) : app(uid);
      if (!allowed) throw new SecurityException("forbidden");
    }
    switch (op) {
      case "epoch":
        return new JSONObject().put("ok", true).put("boot", boot);
      case "status":
        return engine.status().put("ok", true).put("users", device.inventory())
            .put("hooks", hookStatus()).put("version", BuildConfig.VERSION_NAME)
            .put("sdk", Build.VERSION.SDK_INT);
      case "diagnostics": {
        JSONObject value = engine.status();
        // Masks the device id and inbox URL before the status leaves the daemon.
        value.getJSONObject("config").put("device_id", "[redacted]")
            .put("inbox_url", "[redacted]");
        return value.put("ok", true).put("hooks", hookStatus())
            .put("version", BuildConfig.VERSION_NAME).put("sdk", Build.VERSION.SDK_INT)
            .put("abi", Build.SUPPORTED_ABIS[0])
            .put("android", Build.VERSION.RELEASE)
            .put("security_patch", Build.VERSION.SECURITY_PATCH)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL);
      }
      case "configure": {
        requireUnlocked(uid);
        JSONObject values = request.getJSONObject("config");
        Settings next = new Settings(values);
        JSONObject capabilities = hookStatus();
        // Rejects the whole config with hook_unavailable unless the last hook report supports it.
        // Panic, any unlock scope other than "any", or hook-sourced failure counting needs the
        // credential capability. Panic and the power menu each need their own capability. A
        // biometric mode accepted while failure counting is on needs that mode's capability.
        boolean needs = next.b("panic_enabled")
            || !next.s("unlock_scope").equals("any")
            || next.s("fail_source").equals("hook") && next.b("fail_enabled");
        if (needs && !capabilities.optBoolean("credential")) {
          throw new IllegalStateException("hook_unavailable");
        }
        if (next.b("panic_enabled") && !capabilities.optBoolean("panic")) {
          throw new IllegalStateException("hook_unavailable");
        }
        if (next.b("power_menu_enabled") && !capabilities.optBoolean("power_menu")) {
          throw new IllegalStateException("hook_unavailable");
        }
        for (String mode : new String[]{"fingerprint", "face"}) {
          if (next.b("fail_enabled") && Policy.biometricAccepted(next, mode)
              && !capabilities.optBoolean(mode)) {
            throw new IllegalStateException("hook_unavailable");
          }
        }
        engine.configure(values);
        synchronized (this) {
          // A zero nextPoll makes the reschedule after the switch start an inbox poll right away
          // with the new settings.
          nextPoll = 0;
        }
        break;
      }
      case "resume":
        requireUnlocked(uid);
        engine.resume();
        break;
      case "snooze":
        requireUnlocked(uid);
        engine.snooze(request.getInt("minutes"));
        break;
      case "skip":
        requireUnlocked(uid);
        engine.skip();
        break;
      case "acknowledge":
        requireUnlocked(uid);
        engine.acknowledge();
        break;
      case "admin": {
        // Finds the user whose parsed identity has this serial at index 1 and takes its id from
        // index 0. If several match, the last one wins. The request is then fed in as an
        // admin-sourced event for that user.
        long serial = request.getLong("serial");
        int target = -1;
        JSONArray users = device.inventory();
        for (int index = 0; index < users.length(); index++) {
          int[] value = Settings.identity(
              users.getJSONObject(index).getString("identity"));
          if (value[1] == serial) target = value[0];
        }
        if (target < 0) throw new IllegalArgumentException("unknown_user");
        event(request.put("user", target), "admin");
        break;
      }
      case "sms":
        engine.remote("sms", request.getString("message"));
        break;
      case "hook":
        event(request, "hook");
        break;
      case "capabilities":
        synchronized (this) {
          // Keeps only the Wire.CAPABILITIES keys, with absent ones as false, and stamps the
          // arrival time that hookStatus checks.
          JSONObject value = new JSONObject();
          for (String key : Wire.CAPABILITIES) {
            value.put(key, request.optBoolean(key));
          }
          hooks = value;
          hookSeen = device.elapsed();
        }
        break;
      case "power_menu": {
        // Blocks this worker up to 35 seconds for the engine's decision. A timeout throws
        // TimeoutException, which has no message, so client reports it as engine_TimeoutException.
        boolean proceed = engine.powerMenu(request.getString("action"))
            .get(35, TimeUnit.SECONDS);
        return new JSONObject().put("ok", true).put("proceed", proceed);
      }
      case "panic": {
        boolean matched = engine.panic(request.getString("value"),
            request.getInt("user"), request.getString("type"));
        return new JSONObject().put("ok", true).put("matched", matched);
      }
      default:
        throw new IllegalArgumentException("unknown_operation");
    }
    reschedule();
    return new JSONObject().put("ok", true);
  }

  /**
   * The user id is uid / 100000, so uid 1010123 is user 10. Root belongs to no app user, so the
   * foreground user is checked instead. The user must exist and must not be locked, keyed as
   * "user:serial".
   */
  void requireUnlocked(int uid) throws Exception {
    int user = uid / 100000;
    if (uid == 0) {
      user = (Integer) Class.forName("android.app.ActivityManager")
          .getMethod("getCurrentUser").invoke(null);
    }
    Object info = device.info(user);
    if (info == null
        || device.locked(user + ":" + AndroidDevice.integer(info, "serialNumber"))) {
      throw new SecurityException("unlock_required");
    }
  }

  void event(JSONObject request, String source) throws Exception {
    String kind = request.getString("kind");
    // Only these six kinds are accepted. counter falls back to -1 when the request omits it.
    if (!Arrays.asList("password_success", "password_failure", "credential",
        "biometric", "fingerprint", "face").contains(kind)) {
      throw new IllegalArgumentException("invalid_event");
    }
    engine.event(kind, request.getInt("user"), request.getLong("stamp"),
                 request.getLong("sequence"), request.getString("boot"), source,
                 request.optInt("counter", -1));
  }

  /**
   * Synchronized so that polling and nextPoll change together with poll's finally block. A poll in
   * flight has no next time yet, so nextPoll stays out of the deadline until poll sets it and
   * reschedules again. Long.MAX_VALUE from tick means no engine deadline.
   */
  synchronized void reschedule() {
    try {
      long now = device.elapsed();
      long deadline = engine.tick();
      if (!engine.config.s("inbox_mode").equals("off")) {
        if (now >= nextPoll && !polling) {
          polling = true;
          inbox.execute(this::poll);
        }
        if (!polling) deadline = Math.min(deadline, nextPoll);
      }
      // The alarm never goes off less than 100 ms ahead. At now 5_000, a deadline of 4_000 becomes
      // 5_100.
      Daemon.alarmSet(alarm, deadline == Long.MAX_VALUE ? -1 : Math.max(now + 100, deadline));
    } catch (Exception e) {
      record("engine_" + e.getClass().getSimpleName());
      // If tick or anything before it fails, the failure is noted and the alarm retries a minute
      // later.
      Daemon.alarmSet(alarm, device.elapsed() + 60_000);
    }
  }

  void poll() {
    String address;
    String token;
    wake.acquire(40_000);
    HttpsURLConnection connection = null;
    try {
      // Reads the URL and token under the engine's monitor so they come from the same
      // configuration.
      synchronized (engine) {
        address = engine.config.s("inbox_url");
        token = engine.secret("inbox_token");
      }
      connection = (HttpsURLConnection) new URL(address).openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("Accept", "text/plain");
      connection.setUseCaches(false);
      int status = connection.getResponseCode();
      if (status == 200) {
        try (InputStream input = connection.getInputStream()) {
          // Reading one byte past the 4096-byte limit tells an exact 4096-byte body apart from a
          // longer one that would otherwise be cut off silently.
          byte[] body = input.readNBytes(4097);
          if (body.length > 4096) throw new IOException("command_too_large");
          engine.remote("inbox", new String(body, StandardCharsets.UTF_8));
        }
      } else if (status != 204) record("inbox_http_" + status);
    } catch (Exception e) {
      record("inbox_" + e.getClass().getSimpleName());
    } finally {
      if (connection != null) connection.disconnect();
      if (wake.isHeld()) wake.release();
      // Runs on success or failure: clears polling and sets the next due time from inbox_interval,
      // given in seconds. For example, an interval of 300 sets it 300_000 ms after now.
      synchronized (this) {
        polling = false;
        nextPoll = device.elapsed() + engine.config.n("inbox_interval") * 1000L;
      }
      reschedule();
    }
  }

  void record(String reason) {
    // Failures to store the note are only printed, so recording an error can never throw from a
    // catch block.
    try { engine.note(reason); } catch (Exception e) {
      System.err.println("Repose: state_write_failed");
    }
  }

  void serve() throws Exception {
    IntentFilter filter = new IntentFilter();
    for (String action : new String[]{
        Intent.ACTION_USER_PRESENT, Intent.ACTION_USER_UNLOCKED,
        Intent.ACTION_SCREEN_OFF, Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_TIMEZONE_CHANGED}) filter.addAction(action);
    // Hidden APIs are called by reflection. Registering for UserHandle.ALL delivers these
    // broadcasts from every user, on the main looper that main keeps running.
    Context.class
        .getMethod("registerReceiverAsUser", BroadcastReceiver.class, UserHandle.class,
                   IntentFilter.class, String.class, Handler.class)
        .invoke(context, new BroadcastReceiver() {
          @Override public void onReceive(Context context, Intent intent) {
            try {
              // Only user-present carries a user, taken from the broadcast's sender. Screen-off,
              // unlock and clock changes just make the engine re-evaluate through reschedule.
              if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                int user = (Integer) BroadcastReceiver.class
                    .getMethod("getSendingUserId").invoke(this);
                engine.presence(user);
              }
              reschedule();
            } catch (Exception e) {
              record("event_" + e.getClass().getSimpleName());
            }
          }
        }, UserHandle.class.getField("ALL").get(null), filter, null,
           new Handler(Looper.getMainLooper()));
    IBinder activity = (IBinder) Class.forName("android.os.ServiceManager")
        .getMethod("getService", String.class).invoke(null, "activity");
    // Exits with status 75 when the activity manager's process dies, so the daemon ends together
    // with the system services it uses.
    activity.linkToDeath(() -> System.exit(75), 0);
    new Thread(() -> {
      while (true) {
        // Each wake-up re-evaluates under a wake lock, and reschedule arms the next alarm before
        // the thread blocks again.
        Daemon.alarmWait(alarm);
        wake.acquire(40_000);
        try {
          reschedule();
        } finally {
          if (wake.isHeld()) wake.release();
        }
      }
    }, "Repose-alarm").start();
    new Thread(() -> {
      // If the socket cannot be bound or accept throws, the daemon exits with status 1.
      try (LocalServerSocket server = new LocalServerSocket(Wire.SOCKET)) {
        while (true) {
          LocalSocket client = server.accept();
          try {
            clients.execute(() -> client(client));
          } catch (RejectedExecutionException e) {
            client.close();
          }
        }
      } catch (Exception e) {
        System.err.println("Repose: socket_unavailable");
        System.exit(1);
      }
    }, "Repose-ipc").start();
    record("engine_started");
    reschedule();
  }

  void client(LocalSocket client) {
    try (client) {
      // A 5-second read timeout keeps a silent peer from holding one of the few workers.
      client.setSoTimeout(5000);
      int uid = client.getPeerCredentials().getUid();
      JSONObject response;
      try {
        // Peers that are not root, the hook or the app are dropped without a reply.
        if (uid != 0 && !hook(uid) && !app(uid)) return;
        response = handle(uid, Wire.read(client.getInputStream()));
      } catch (Exception e) {
        String reason = e.getMessage();
        // Lowercase snake_case codes of up to 81 characters are sent as they are. Anything else,
        // such as a null message or text with spaces, becomes "engine_" plus the exception's class
        // name.
        if (reason == null || !reason.matches("[a-z][a-z0-9_]{0,80}")) {
          reason = "engine_" + e.getClass().getSimpleName();
        }
        record("ipc_" + reason);
        response = new JSONObject().put("ok", false).put("error", reason);
      }
      Wire.write(client.getOutputStream(), response);
    } catch (Exception ignored) {}
  }

  /**
   * Requires root and two arguments: the apk path to hash and the native library to load. tryLock
   * returns null if another process already holds the lock file, and this instance then returns
   * quietly. The system context comes from ActivityThread.systemMain, and Looper.loop keeps the
   * main thread delivering broadcasts. Startup errors are reduced to the deepest cause and printed
   * as a code or class name before exiting with status 1.
   */
  public static void main(String[] args) {
    try {
      if (android.os.Process.myUid() != 0 || args.length != 2) {
        throw new SecurityException("root_required");
      }
      System.load(args[1]);
      try (RandomAccessFile lockFile = new RandomAccessFile(new File(HOME, "lock"), "rw");
           FileChannel channel = lockFile.getChannel()) {
        FileLock lock = channel.tryLock();
        if (lock == null) return;
        Looper.prepareMainLooper();
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Object current = activityThread.getMethod("systemMain").invoke(null);
        Context context = (Context) activityThread.getMethod("getSystemContext").invoke(current);
        new Daemon(context, new File(args[0])).serve();
        Looper.loop();
        lock.release();
      }
    } catch (Throwable e) {
      while (e.getCause() != null) e = e.getCause();
      String reason = e.getMessage();
      if (reason == null || !reason.matches("[a-z][a-z0-9_]{0,80}")) {
        reason = e.getClass().getSimpleName();
      }
      System.err.println("Repose startup: " + reason);
      System.exit(1);
    }
  }
}
