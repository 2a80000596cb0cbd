package net.fentedor.marioringtonessupermp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here. It never has an ad to show: banner
 * slots stay empty and the interstitial is never ready, so pending actions run at once.
 */
final class AdNetwork {

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        // No banner to show: the slot is left empty.
    }

    static void resumeBanner() {
        // No banner to resume.
    }

    /**
     * The network's interstitial: the pending action runs when the ad closes, and no ad is ever
     * ready.
     */
    static final class Interstitial extends InterstitialHelperBase {

        @Override
        protected int getState() {
            return ActionTiming.AFTER_CLOSE;
        }

        @Override
        protected boolean canShowAd(Activity context) {
            return isReady();
        }

        @Override
        protected boolean canShowInterstitial(Activity context) {
            return canShowAd(context);
        }

        @Override
        protected boolean isReady() {
            return false;
        }

        @Override
        protected void onAdClosed() {
            finishWithState();
        }
    }
}
