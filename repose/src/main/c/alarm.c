/* The daemon's alarm: a timerfd on CLOCK_BOOTTIME_ALARM, the clock of SystemClock.elapsedRealtime
 * that also wakes a sleeping phone. Errors throw IllegalStateException to Java. */
#include <errno.h>
#include <jni.h>
#include <stdint.h>
#include <sys/timerfd.h>
#include <time.h>
#include <unistd.h>

static void fail(JNIEnv *env, const char *reason) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), reason);
}

JNIEXPORT jint JNICALL Java_com_garvaro_repose_Daemon_alarmOpen(JNIEnv *env, jclass cls) {
    int fd = timerfd_create(CLOCK_BOOTTIME_ALARM, TFD_CLOEXEC);
    if (fd < 0) fail(env, "alarm_unavailable");
    return fd;
}

/* Arms the alarm at an absolute elapsed time in ms; -1 disarms it. */
JNIEXPORT void JNICALL Java_com_garvaro_repose_Daemon_alarmSet(JNIEnv *env, jclass cls, jint fd, jlong ms) {
    struct itimerspec spec = {0};
    if (ms >= 0) {
        spec.it_value.tv_sec = ms / 1000;
        spec.it_value.tv_nsec = (ms % 1000) * 1000000L;
        /* A zero it_value disarms, so the earliest time is rounded up to 1 ns. */
        if (ms == 0) spec.it_value.tv_nsec = 1;
    }
    if (timerfd_settime(fd, ms >= 0 ? TFD_TIMER_ABSTIME : 0, &spec, NULL) != 0) fail(env, "alarm_set_failed");
}

/* Blocks until the alarm fires. */
JNIEXPORT void JNICALL Java_com_garvaro_repose_Daemon_alarmWait(JNIEnv *env, jclass cls, jint fd) {
    uint64_t expirations;
    ssize_t n;
    do n = read(fd, &expirations, sizeof expirations); while (n < 0 && errno == EINTR);
    if (n != sizeof expirations) fail(env, "alarm_wait_failed");
}
