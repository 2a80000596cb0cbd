package net.fentedor.marioringtonessupermp3;

/**
 * The moments in the interstitial flow at which InterstitialHelperBase runs the pending action,
 * as returned by its getState().
 */
public final class ActionTiming {

    /** Before checking whether an ad can be shown. */
    public static final int IMMEDIATE = 0;

    /** Right after the check, even when an ad will still be shown. */
    public static final int AFTER_REQUEST = 1;

    /** When the ad is closed. */
    public static final int AFTER_CLOSE = 2;

    /** When the ad is closed or dismissed. */
    public static final int AFTER_CLOSE_OR_DISMISS = 3;
}
