/*
 * Replaces Robolectric's shadows of TabHost, TabSpec, ActivityGroup, TabActivity and
 * LocalActivityManager, so tab activities really run. Embedded keeps one ActivityController per
 * tab id. startActivity builds a tab on its first use. The group's dispatch calls carry its
 * lifecycle to the current tab (resume, pause) or to every tab (stop, destroy). The resumed flag
 * records whether the group sits between dispatchResume and dispatchPause, and only then does a
 * tab switch resume the tab it switches to.
 */
package com.dalnono.prontoapp.android.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host: on a device a TabActivity runs each tab's activity inside its own window
 * (TabHost, LocalActivityManager). Robolectric's shadows of these classes only record the
 * tabs, so these take their place: the framework's TabHost runs, and the tabs' activities
 * are created and driven through their lifecycle as LocalActivityManager does.
 */
public class HostShadowTabs {
    /**
     * With no implementation methods here, the framework's own TabHost code runs under this
     * shadow.
     */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    @Implements(LocalActivityManager.class)
    public static class Embedded {
        /**
         * Controllers by tab id in the order the tabs were first started; dispatchStop and
         * dispatchDestroy walk them in that order.
         */
        private final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<String, ActivityController<? extends Activity>>();
        /**
         * Ids of tabs that dispatchStop stopped and resume has not yet restarted.
         */
        private final Set<String> stopped = new HashSet<String>();
        private String current;
        /**
         * True from dispatchResume until dispatchPause.
         */
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            ActivityController<? extends Activity> tab = tabs.get(id);
            // Switching away from a resumed tab pauses it first; starting the tab that is already
            // current pauses nothing.
            if (current != null && !current.equals(id) && resumed) {
                tabs.get(current).pause();
            }
            if (tab == null) {
                // The intent must name an explicit component, since its class name is loaded
                // directly.
                tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                tabs.put(id, tab);
                // A new tab is created and started but not resumed; the resume below happens only
                // while the group is resumed.
                tab.create().start().postCreate(null);
            }
            current = id;
            if (resumed) {
                resume(id);
            }
            // TabHost puts this window into the tab's content area.
            return tab.get().getWindow();
        }

        /** A stopped tab's activity comes back through onRestart and onStart, as moveToState does. */
        private void resume(String id) {
            // remove is true only for a tab stopped earlier, so restart is never called on a tab
            // that was not stopped.
            if (stopped.remove(id)) {
                tabs.get(id).restart();
            }
            tabs.get(id).resume();
        }

        /** Whether a tab's activity has finished: on a device that finishes the TabActivity too (finishFromChild). */
        public boolean isTabFinishing() {
            for (ActivityController<? extends Activity> tab : tabs.values()) {
                if (tab.get().isFinishing()) {
                    return true;
                }
            }
            return false;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : tabs.get(current).get();
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return tabs.containsKey(id) ? tabs.get(id).get() : null;
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (current != null) {
                resume(current);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // Checking resumed keeps a second dispatchPause from pausing the tab twice.
            if (resumed && current != null) {
                tabs.get(current).pause();
            }
            resumed = false;
        }

        @Implementation
        protected void dispatchStop() {
            for (Map.Entry<String, ActivityController<? extends Activity>> tab : tabs.entrySet()) {
                // add is false for a tab already in the set, so a repeated dispatchStop stops no
                // tab twice.
                if (stopped.add(tab.getKey())) {
                    tab.getValue().stop();
                }
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> tab : tabs.values()) {
                tab.destroy();
            }
            // Clearing both collections lets the same ids build fresh tabs afterwards.
            tabs.clear();
            stopped.clear();
        }
    }
}
