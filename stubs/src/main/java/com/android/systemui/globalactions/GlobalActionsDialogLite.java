// Stand-in for SystemUI's power menu (com.android.systemui.globalactions.GlobalActionsDialogLite),
// which no registry serves: its restart and shutdown actions, which record that they were carried
// out instead of restarting this machine.
package com.android.systemui.globalactions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GlobalActionsDialogLite {
    public static final List<String> carriedOut = new CopyOnWriteArrayList<>();

    public static class RestartAction {
        public void onPress() {
            carriedOut.add("restart");
        }
    }

    public static class ShutDownAction {
        public void onPress() {
            carriedOut.add("shutdown");
        }
    }
}
