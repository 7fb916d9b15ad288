package com.pelvario.chinesenew.yearsong;

import android.preference.PreferenceManager;

import java.io.File;

/**
 * When the download cache may be used. Static: callers have no Context.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    // Caching needs a writable cache folder.
    public static boolean isCachingAllowed() {
        File dir = AndromoApplication.getAppContext().getCacheDir();
        return dir != null && dir.canWrite();
    }

    // Queued downloads start by themselves only when the "auto_download" preference is set.
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean("auto_download", false);
    }
}
