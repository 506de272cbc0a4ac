/*
 * Stand-in for AndroidAutoSize (me.jessyan.autosize; not served by any registry): the one
 * configuration call the app makes, stopping the adaptation for an activity (before a full-screen
 * ad), which puts back the device's own density on the activity's resources.
 */
package me.jessyan.autosize;

import android.app.Activity;

/**
 * A single eager instance whose stop hands the activity's resources to AutoSizeCompat.cancelAdapt.
 */
public final class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    private AutoSizeConfig() {
    }

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public void stop(Activity activity) {
        AutoSizeCompat.cancelAdapt(activity.getResources());
    }
}
