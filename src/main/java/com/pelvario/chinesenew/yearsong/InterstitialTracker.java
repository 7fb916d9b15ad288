package com.pelvario.chinesenew.yearsong;

/** Told when an interstitial is done, shown or not; nothing in this app tracks them further. */
public final class InterstitialTracker {
    public static void onInterstitialDone() {
    }
}
