/*
 * Checks when InterstitialHelperBase runs the action handed to show, for each ActionTiming value.
 * The tests use a Helper subclass whose ad readiness is fixed and whose close callback calls
 * finishWithState. Each Helper calls show in its constructor with an action that counts runs. A
 * test reads runs right after construction to see whether the action ran on show, then calls
 * finishWithState or finishIfDismissed to see whether it runs later.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

/**
 * When each ActionTiming runs the pending action: on show, on close (finishWithState) or on
 * dismiss (finishIfDismissed), and never more than once per show.
 */
public class InterstitialHelperBaseTest {

    /**
     * getState returns the timing under test, and all three readiness checks return adReady, so
     * one flag decides whether an ad counts as available.
     */
    private static class Helper extends InterstitialHelperBase {
        final int timing;
        final boolean adReady;
        int runs;

        Helper(int timing, boolean adReady) {
            this.timing = timing;
            this.adReady = adReady;
            // Passes a null activity, which none of the overrides read.
            show(null, () -> runs++);
        }

        @Override
        protected int getState() {
            return timing;
        }

        @Override
        protected boolean canShowAd(Activity context) {
            return adReady;
        }

        @Override
        protected boolean canShowInterstitial(Activity context) {
            return adReady;
        }

        @Override
        protected boolean isReady() {
            return adReady;
        }

        @Override
        protected void onAdClosed() {
            finishWithState();
        }
    }

    @Test
    public void immediateAndAfterRequestRunOnShowEvenWithAnAd() {
        for (int timing : new int[] {ActionTiming.IMMEDIATE, ActionTiming.AFTER_REQUEST}) {
            Helper helper = new Helper(timing, true);
            assertEquals(1, helper.runs);
            // A close after the action has already run on show must not run it a second time.
            helper.finishWithState();
            assertEquals(1, helper.runs);
        }
    }

    @Test
    public void withNoAdEveryTimingRunsOnShowOnce() {
        for (int timing : new int[] {ActionTiming.IMMEDIATE, ActionTiming.AFTER_REQUEST,
                ActionTiming.AFTER_CLOSE, ActionTiming.AFTER_CLOSE_OR_DISMISS}) {
            // With no ad ready, even the timings that wait for close or dismiss run the action
            // once, right on show.
            assertEquals(1, new Helper(timing, false).runs);
        }
    }

    @Test
    public void afterCloseWaitsForCloseAndIgnoresDismiss() {
        Helper dismissed = new Helper(ActionTiming.AFTER_CLOSE, true);
        assertEquals(0, dismissed.runs);
        // AFTER_CLOSE ignores a dismissal and runs only on close.
        dismissed.finishIfDismissed();
        assertEquals(0, dismissed.runs);
        Helper closed = new Helper(ActionTiming.AFTER_CLOSE, true);
        closed.finishWithState();
        assertEquals(1, closed.runs);
    }

    @Test
    public void afterCloseOrDismissRunsOnDismissThenNotAgainOnClose() {
        Helper helper = new Helper(ActionTiming.AFTER_CLOSE_OR_DISMISS, true);
        assertEquals(0, helper.runs);
        helper.finishIfDismissed();
        assertEquals(1, helper.runs);
        // The run on dismiss uses up the action, so the later close does not run it again.
        helper.finishWithState();
        assertEquals(1, helper.runs);
    }
}
