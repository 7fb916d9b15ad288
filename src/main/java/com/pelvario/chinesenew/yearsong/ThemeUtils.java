package com.pelvario.chinesenew.yearsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme lookups for the toolbar and control bar colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** Resource id an attribute points to, 0 if none. */
    public static int getAttrResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        if (c.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The style's android:background colour, -1 when it has none. */
    public static int getThemeStyle(Context c, int styleResId) {
        TypedArray a = c.obtainStyledAttributes(styleResId, new int[] { android.R.attr.background });
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the given background. */
    public static int getStyleColor(int style) {
        double luminance = 0.299 * Color.red(style) + 0.587 * Color.green(style) + 0.114 * Color.blue(style);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /** primaryColor halfway towards the background. */
    public static int getSecondaryColor(int style, int primaryColor) {
        return Color.rgb((Color.red(style) + Color.red(primaryColor)) / 2,
                (Color.green(style) + Color.green(primaryColor)) / 2,
                (Color.blue(style) + Color.blue(primaryColor)) / 2);
    }
}
