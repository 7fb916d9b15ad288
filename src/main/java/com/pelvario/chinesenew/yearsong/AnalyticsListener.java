package com.pelvario.chinesenew.yearsong;

/**
 * The analytics session listener that AndromoApplication hands to the analytics stand-in; it
 * reacts to nothing.
 */
class AnalyticsListener implements com.flurry.android.a.Listener {
}
