#!/system/bin/sh
# Starts the Repose engine as root, in the background, and returns at once. Magisk runs it at
# boot; the app's Start engine runs it through su.
MODDIR=${0%/*}
mkdir -p /data/adb/repose
CLASSPATH="$MODDIR/repose.apk" nohup /system/bin/app_process /system/bin com.garvaro.repose.Daemon \
    "$MODDIR/repose.apk" "$MODDIR/libalarm.so" </dev/null >>/data/adb/repose/daemon.log 2>&1 &
exit 0
