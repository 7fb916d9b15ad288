package com.pelvario.chinesenew.yearsong;

/** When an interstitial's pending action runs. */
public final class ActionTiming {
    public static final int IMMEDIATE = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSE = 2;
    public static final int ON_CLOSE_OR_FAILURE = 3;
}
