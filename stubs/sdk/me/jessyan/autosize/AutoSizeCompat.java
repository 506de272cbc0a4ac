/*
 * Stand-in for AndroidAutoSize (me.jessyan.autosize; not served by any registry): the density
 * calls the app makes around its dialogs, lists and pages. Only the DisplayMetrics change; the
 * Configuration keeps the device's own density and font scale, from which they are put back.
 * - autoConvertDensity(res, designSize, isBaseOnWidth) sets the density so that the screen's
 *   width (or height) in pixels spans designSize dp, keeping the user's font scale;
 * - autoConvertDensityOfGlobal and cancelAdapt put back the device's own density (the app
 *   declares no global design size). A null Resources is left alone.
 */
package me.jessyan.autosize;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * apply sets density, scaledDensity as density times the font scale, and densityDpi as density
 * times 160. For example, a 1080-pixel-wide screen at designSize 360 gets density 3.0 and
 * densityDpi 480.
 */
public final class AutoSizeCompat {

    private AutoSizeCompat() {
    }

    public static void autoConvertDensity(Resources resources, float designSize, boolean isBaseOnWidth) {
        if (resources == null || designSize <= 0) {
            return;
        }
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int screenSize = isBaseOnWidth ? metrics.widthPixels : metrics.heightPixels;
        if (screenSize > 0) {
            apply(resources, screenSize / designSize);
        }
    }

    public static void autoConvertDensityOfGlobal(Resources resources) {
        cancelAdapt(resources);
    }

    public static void cancelAdapt(Resources resources) {
        if (resources != null && resources.getConfiguration().densityDpi > 0) {
            apply(resources, resources.getConfiguration().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        }
    }

    private static void apply(Resources resources, float density) {
        Configuration config = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        metrics.density = density;
        metrics.scaledDensity = density * (config.fontScale > 0 ? config.fontScale : 1f);
        metrics.densityDpi = Math.round(density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
