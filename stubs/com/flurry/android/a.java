package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK that AndromoApplication starts: it takes the settings it is given
 * and sends nothing anywhere.
 */
public class a {
    /** Listener type of the session callback that the app hands over. */
    public interface Listener {
    }

    public static void a(String sdkVersion) {
    }

    public static void a(Listener listener, boolean logEnabled, int logLevel, boolean captureUncaughtExceptions,
                         long continueSessionMillis, boolean pulseEnabled, boolean reportLocation, int versionCode,
                         Context context, String apiKey) {
    }

    /** The builder settings, as fields. */
    public static class a_2 {
        public static Listener a;
        public boolean b = true;
        public int c = 5;
        public boolean d = true;
        public long e = 10000L;
        public boolean f;
        public boolean g = true;
        public int h;
    }
}
