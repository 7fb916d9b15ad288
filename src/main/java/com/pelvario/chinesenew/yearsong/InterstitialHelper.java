package com.pelvario.chinesenew.yearsong;

import android.app.Activity;

/**
 * Stand-in for the interstitial ad network: it never has an ad to show, so the pending action
 * runs as soon as showing fails.
 */
public class InterstitialHelper extends InterstitialHelperBase {
    @Override
    protected int getState() {
        return ActionTiming.ON_CLOSE_OR_FAILURE;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected void load() {
    }
}
