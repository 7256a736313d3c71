// Stand-in for the Xposed API's XposedBridge. It records each hook; call() is the host's side: it
// runs a hooked method as SystemUI calling it would, through its before and after callbacks.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    public static final Map<Member, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    public static void hookMethod(Member method, XC_MethodHook callback) {
        hooks.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public static void hookAllConstructors(Class<?> type, XC_MethodHook callback) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) hookMethod(constructor, callback);
    }

    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args) throws Throwable {
        try {
            if (method instanceof Constructor<?> constructor) return constructor.newInstance(args);
            ((Method) method).setAccessible(true);
            return ((Method) method).invoke(thisObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static void log(String text) {
        System.err.println("LSPosed-Bridge: " + text);
    }

    public static void log(Throwable error) {
        log(String.valueOf(error));
    }

    /** The host calls a method (a constructor with thisObject null) as SystemUI would, hooks included. */
    public static Object call(Member method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> callbacks = hooks.getOrDefault(method, List.of());
        // Every before callback runs even after one sets a result, and errors thrown by callbacks
        // propagate; Xposed skips the remaining before callbacks once a result is set, and logs
        // callback errors instead of throwing them.
        for (XC_MethodHook callback : callbacks) callback.beforeHookedMethod(param);
        if (!param.returnEarly) {
            try {
                param.result = invokeOriginalMethod(method, thisObject, args);
                if (method instanceof Constructor) param.thisObject = param.result;
            } catch (Throwable error) {
                param.throwable = error;
            }
        }
        // After callbacks run in the order they were added, while Xposed runs them in reverse.
        for (XC_MethodHook callback : callbacks) callback.afterHookedMethod(param);
        if (param.throwable != null) throw param.throwable;
        return param.result;
    }

    private XposedBridge() {}
}
