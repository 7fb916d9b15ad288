package com.pelvario.chinesenew.yearsong;

import android.app.Application;

/**
 * Stand-in for the push-service base application: a plain Application that registers with no
 * push service.
 */
public class AirBopApplication extends Application {
}
