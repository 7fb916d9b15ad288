/*
 * Sets up process-wide state when the application starts. Multidex support is installed before
 * anything else runs. onCreate then caches the application resources and context in static fields
 * and forces the ShareManager and OptionsManager holders to create their instances. It also builds
 * a configuration object and passes it, with a new AnalyticsListener, to an initialisation call,
 * and finally calls AdManager.init.
 */
package com.pelvario.chinesenew.yearsong;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    private a libraryHandle;

    private static Context appContext;


    /**
     * Returns null until onCreate has stored the context, so callers that run earlier in process
     * start-up get nothing.
     */
    public static Context getAppContext() {
        return AndromoApplication.appContext;
    }

    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext rather than onCreate so classes in secondary dex files
        // can be loaded before any other start-up code uses them.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.libraryHandle = a.a;
        resources = getResources();
        appContext = getApplicationContext();
        // Reading Holder.INSTANCE makes the JVM initialise the holder class, so the singleton is
        // created here on the main thread; the later reads return the same object.
        ShareManager shareA = ShareManager.Holder.INSTANCE;
        ShareManager shareB = ShareManager.Holder.INSTANCE;
        ShareManager shareC = ShareManager.Holder.INSTANCE;
        ShareManager shareD = ShareManager.Holder.INSTANCE;

        com.flurry.android.a.a("5.0.11");

        com.flurry.android.a.a_2 config = new com.flurry.android.a.a_2();
        config.b = false;
        config.c = 2;
        com.flurry.android.a.a_2.a = new AnalyticsListener();
        com.flurry.android.a.a(
                com.flurry.android.a.a_2.a,
                config.b,
                config.c,
                config.d,
                config.e,
                config.f,
                config.g,
                config.h,
                this, "YOUR_FLURRY_API_KEY");

        // Runs after the analytics set-up above has completed.
        AdManager.init();
        OptionsManager opt = OptionsManager.Holder.INSTANCE;
        OptionsManager optF = OptionsManager.Holder.INSTANCE;
    }
}
