package net.fentedor.marioringtonessupermp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app's side of the ads: banners in the screens' ad slots, and the interstitial flow that
 * dashboard tile launches go through.
 */
public final class AdController {

    private static InterstitialHelperBase interstitial;

    /**
     * Hands the screen's banner slot (R.id.contentAdLayout) to the ad network.
     */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
        AdNetwork.loadBanner(activity, adLayout);
    }

    /**
     * Resumes the banner when a screen comes back into view.
     */
    public static void resume() {
        AdNetwork.resumeBanner();
    }

    /**
     * Runs the action through the interstitial flow; when no ad can be shown it runs at once.
     * The first call creates the network's helper and registers its audio receiver on the
     * application context, once per process.
     */
    public static void show(Activity activity, Runnable action) {
        if (interstitial == null) {
            InterstitialHelperBase.appContext = activity.getApplicationContext();
            InterstitialHelperBase.registerAudioReceiver(InterstitialHelperBase.appContext);
            interstitial = new AdNetwork.Interstitial();
        }
        interstitial.show(activity, action);
    }

    /**
     * Called by InterstitialHelperBase when a flow ends, possibly twice for one flow. Nothing of
     * the app waits on it.
     */
    static void onInterstitialDone() {
    }
}
