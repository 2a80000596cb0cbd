/*
 * Runs a caller's action around an interstitial ad, at the moment set by the subclass's getState
 * timing. show stores the action and runs it either right away or when the subclass reports a
 * close or dismiss. Static fields, fed by a broadcast receiver, track the audio player's state
 * across all helpers.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

        /**
         * Registered once through registerAudioReceiver. It records the current AudioItem from the
         * first Paused state broadcast that arrives after awaitingItem is set.
         */
        public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if ("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.STATE");
                // valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for a name that is not a PlayerState constant.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    case Paused:
                        // Clearing the flag means only the first Paused broadcast is captured;
                        // later pauses leave currentItem as it is.
                        if (awaitingItem) {
                            currentItem = (AudioItem) intent.getParcelableExtra("net.fentedor.marioringtonessupermp3.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }
        protected void onHidden() { } // do nothing by default
    
        /**
         * Belongs to each instance, unlike the static audio fields below, which all helpers share.
         */
        private Runnable pendingAction;
    private static AudioServiceReceiver audioReceiver;
    static Context appContext;
    
    static boolean paused;
    static boolean awaitingItem;
    static AudioItem currentItem;
    boolean enabled = true;

    
    protected abstract int getState();

    protected abstract boolean canShowAd(Activity context);

    /**
     * With AFTER_CLOSE and an ad that can show, the action is held until finishWithState runs.
     * With IMMEDIATE, the action runs at once, so the later check finds nothing pending. The
     * return value tells the caller whether an ad can be shown.
     */
    public final boolean show(Activity context, Runnable action) {
        pendingAction = action;
        if (getState() == ActionTiming.IMMEDIATE) {
            runPendingAction();
            AdController.onInterstitialDone();
        }
        boolean canShow = canShowInterstitial(context);
        if (!canShow || (getState() == ActionTiming.AFTER_REQUEST)) {
            runPendingAction();
            AdController.onInterstitialDone();
        }
        return canShow;
    }

    protected abstract boolean isReady();

        protected abstract boolean canShowInterstitial(Activity context);
    
        protected abstract void onAdClosed();

        /**
         * Runs the held action only for the two after-close timings; AdController is notified in
         * every case.
         */
        protected final void finishWithState() {
        if (getState() == ActionTiming.AFTER_CLOSE || getState() == ActionTiming.AFTER_CLOSE_OR_DISMISS) {
            runPendingAction();
        }
        AdController.onInterstitialDone();
    }

    /**
     * Only the AFTER_CLOSE_OR_DISMISS timing runs the action on dismissal.
     */
    protected final void finishIfDismissed() {
        if (getState() == ActionTiming.AFTER_CLOSE_OR_DISMISS) {
            runPendingAction();
        }
        AdController.onInterstitialDone();
    }

    /**
     * Nulling the action after it runs means each show call runs its action at most once.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * The static null check makes repeat calls do nothing until unregisterAudioReceiver clears the
     * field.
     */
    static void registerAudioReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                // Android throws IllegalArgumentException if the receiver was never registered
                // with this context.
                context.unregisterReceiver(audioReceiver);
            }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering fails, so the next register call creates and
            // registers a new receiver.
            audioReceiver = null;
        }
    }    
}
