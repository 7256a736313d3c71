// Stand-in for the Xposed API's XposedHelpers: finds a method by class and parameter names or
// classes and hooks it through XposedBridge.
package de.robv.android.xposed;

import java.lang.reflect.Method;

public final class XposedHelpers {
    public static void findAndHookMethod(String className, ClassLoader loader, String name, Object... typesAndCallback) throws ClassNotFoundException, NoSuchMethodException {
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) {
            types[i] = typesAndCallback[i] instanceof Class<?> type ? type : Class.forName((String) typesAndCallback[i], false, loader);
        }
        Method method = Class.forName(className, false, loader).getDeclaredMethod(name, types);
        XposedBridge.hookMethod(method, (XC_MethodHook) typesAndCallback[types.length]);
    }

    private XposedHelpers() {}
}
