#!/bin/sh
# Stand-in for the phone's paths that Client.start and the module use: /system/bin/sh, su and
# app_process, the module folder /data/adb/modules/repose (service.sh, module.prop, the APK and the
# alarm library of this checkout's build) and the daemon's home /data/adb/repose. Run as root.
set -e
app=$(cd "$(dirname "$0")/../../repose" && pwd)
java=$(command -v java)
mkdir -p /system/bin /data/adb/modules/repose /data/adb/repose
ln -sf /bin/sh /system/bin/sh
cat > /system/bin/su <<EOF2
#!/bin/sh
# Stand-in for su: this machine's user is root already, so "su -c COMMAND" runs COMMAND.
[ "\$1" = -c ] || exit 1
exec /bin/sh -c "\$2"
EOF2
cat > /system/bin/app_process <<EOF2
#!/bin/sh
# Stand-in for app_process: runs the daemon's host (stubs' DaemonHost) on the build's classpath.
[ "\$2" = com.garvaro.repose.Daemon ] || exit 1
shift 2
exec $java -Drobolectric.usePreinstrumentedJars=false -cp "$app/target/test-classes:$app/target/classes:\$(cat $app/target/host.classpath)" com.garvaro.repose.stubs.DaemonHost "\$@"
EOF2
chmod +x /system/bin/su /system/bin/app_process
for file in src/main/module/service.sh src/main/module/module.prop target/resources.ap_:repose.apk target/libalarm.so; do
    ln -sf "$app/${file%%:*}" "/data/adb/modules/repose/$(basename "${file#*:}")"
done
