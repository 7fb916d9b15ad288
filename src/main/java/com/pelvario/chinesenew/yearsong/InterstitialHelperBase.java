/*
 * Runs a caller's follow-up action around an interstitial display. Depending on the subclass's
 * timing value, the action runs before showing, right after it, on close, or on failure. show
 * stores the action, subclasses report outcomes through handleClosed or handleFailed, and each
 * path informs InterstitialTracker when done. A single static receiver, shared across the class,
 * listens for playback-state broadcasts and captures the current item when a pause is awaited.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    static boolean awaitingState;
    static boolean playbackActive;
    static AudioItem currentItem;
    private static AudioServiceReceiver audioReceiver;
    boolean enabled = true;
    private Runnable pendingAction;

    /**
     * The static field makes registration happen once per process; later calls do nothing until
     * unregisterAudioReceiver clears it.
     */
    static void registerAudioReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            // Unregistering a receiver this context never registered throws
            // IllegalArgumentException; the field is still cleared so a later register starts
            // fresh.
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        // The field is cleared only after run returns, so an action that throws stays pending.
        Runnable action = pendingAction;
        if (action != null) {
            action.run();
            pendingAction = null;
        }
    }

    /** Tells when the pending action runs, as one of the {@link ActionTiming} values. */
    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isReady();

    protected abstract boolean tryShow(Activity activity);

    protected abstract void load();

    /**
     * Any earlier action that has not run yet is overwritten here.
     */
    public final boolean show(Activity activity, Runnable runnable) {
        pendingAction = runnable;

        if (getState() == ActionTiming.IMMEDIATE) {
            runPendingAction();
            InterstitialTracker.onInterstitialDone();
        }

        boolean shown = tryShow(activity);

        // Nothing was shown, or the action is due right after showing
        if (!shown || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            InterstitialTracker.onInterstitialDone();
        }
        return shown;
    }

    protected void onHidden() {
    }

    protected final void handleClosed() {
        if (getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }

        InterstitialTracker.onInterstitialDone();

    }

    protected final void handleFailed() {
        // Failure runs the action only for ON_CLOSE_OR_FAILURE, while the tracker is notified in
        // every case.
        if (getState() == ActionTiming.ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }

        InterstitialTracker.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {

                    case Paused:
                        // Only the first Paused broadcast after awaitingState is set records the
                        // item; clearing the flag stops later pauses from replacing it.
                        if (awaitingState) {
                            currentItem = intent.getParcelableExtra("com.pelvario.chinesenew.yearsong.extra.CURRENT_ITEM");
                            awaitingState = false;
                        }
                        break;

                    default:
                        break;

                }
            }
        }
    }
}
