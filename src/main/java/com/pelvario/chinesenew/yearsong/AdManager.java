package com.pelvario.chinesenew.yearsong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is set up, no ad is loaded or shown, and the ad
 * container stays empty.
 */
public final class AdManager {
    /** No ad network to set up. */
    public static void init() {
    }

    public static void attach(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void refresh() {
    }
}
