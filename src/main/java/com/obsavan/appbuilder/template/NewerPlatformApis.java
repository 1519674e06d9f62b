/*
 * Gathers the version-gated task description and back-dispatch calls that MainActivity makes only
 * after its SDK checks, so those newer types are touched only here.
 */
package com.obsavan.appbuilder.template;

import android.app.Activity;
import android.app.ActivityManager;
import android.window.OnBackInvokedDispatcher;

/** Wrappers for platform APIs that only exist on newer Android versions. */
final class NewerPlatformApis {
    private NewerPlatformApis() {}

    /**
     * Builds a description from an icon resource id, the form MainActivity uses on API 28 through
     * 32.
     */
    @SuppressWarnings("deprecation")
    static ActivityManager.TaskDescription newTaskDescription(
        String label,
        int iconResourceId,
        int primaryColor
    ) {
        return new ActivityManager.TaskDescription(label, iconResourceId, primaryColor);
    }

    /**
     * Builder form used on API 33 and above; the caller sets the label, icon and colour.
     */
    static ActivityManager.TaskDescription.Builder newTaskDescriptionBuilder() {
        return new ActivityManager.TaskDescription.Builder();
    }

    /**
     * Gives MainActivity the dispatcher it uses to register the back callback in onCreate and to
     * unregister it in onDestroy.
     */
    static OnBackInvokedDispatcher activityDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
