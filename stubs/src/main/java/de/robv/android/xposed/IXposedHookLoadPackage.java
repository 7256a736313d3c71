// Stand-in for the Xposed API's IXposedHookLoadPackage (no registry serves the API): the entry that
// LSPosed calls for each package it loads the module into.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable;
}
