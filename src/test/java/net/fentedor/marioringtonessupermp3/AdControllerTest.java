/*
 * Robolectric tests of the dashboard's tiles and ad slot. A fully set-up Dashboard_000 is built
 * for each test instance. One test checks that tapping a tile starts its screen exactly once. The
 * other checks that resuming ads leaves the banner container empty.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    private final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();

    @Test
    public void tileLaunchWithNoAdRunsAtOnceAndOnce() {
        // Runs posted work so the RecyclerView lays out its tiles; otherwise
        // findViewHolderForAdapterPosition(0) could return null.
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The first started activity must be the class named at index 0 of the dashboard's
        // class-name array, the one that tile 0 maps to.
        assertEquals(dashboard.getClassNamesArray(dashboard)[0], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // A second started activity here would mean the tile launched its screen twice.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void dashboardBannerSlotStaysEmpty() {
        LinearLayout contentAdLayout = (LinearLayout) dashboard.findViewById(R.id.contentAdLayout);
        // Even after AdController.resume(), the dashboard's content ad container is expected to
        // have no child views.
        AdController.resume();
        assertEquals(0, contentAdLayout.getChildCount());
    }
}
