package com.pelvario.chinesenew.yearsong;

/** Holder singleton for the app's share settings. */
public class ShareManager {
    public static class Holder {
        public static final ShareManager INSTANCE = new ShareManager();
    }
}
