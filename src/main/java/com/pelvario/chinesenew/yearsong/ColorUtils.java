package com.pelvario.chinesenew.yearsong;

import android.content.Context;

/**
 * Default colour and the name shown in the "listening to %s" share text.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static int getDefaultColor(Context c) {
        return ThemeUtils.getAttrColor(c, R.attr.colorPrimary);
    }

    /** The app name; the colour does not change it. */
    public static String getName(Context c, int id) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
