package com.pelvario.chinesenew.yearsong;

/** Holder singleton for the app's options. */
public class OptionsManager {
    public static class Holder {
        public static final OptionsManager INSTANCE = new OptionsManager();
    }
}
