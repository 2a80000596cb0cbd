package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static final String PACKAGE = "net.fentedor.marioringtonessupermp3";

    private Dashboard_000 start() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    private static void tapTile(Dashboard_000 dashboard, int position) {
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void startShowsTitleAndOneTilePerEntry() {
        Dashboard_000 dashboard = start();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);

        assertEquals("Mario Ringtones", dashboard.getSupportActionBar().getTitle().toString());
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    /** On a phone 411dp wide in portrait, drawn by the native graphics, each tile holds its whole title. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tileTitlesLieWholeWithinTheirTiles() {
        RecyclerView recycler = (RecyclerView) start().findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View tile = recycler.findViewHolderForAdapterPosition(i).itemView;
            View image = tile.findViewById(R.id.item_image);
            TextView title = (TextView) tile.findViewById(R.id.item_title);
            assertTrue(title.getTop() >= image.getTop() && title.getBottom() <= image.getBottom());
            assertTrue(title.getLayout().getHeight() + title.getTotalPaddingTop() + title.getTotalPaddingBottom()
                    <= title.getHeight());
        }
    }

    @Test
    public void audioTileStartsItsScreen() {
        Dashboard_000 dashboard = start();

        tapTile(dashboard, 0);

        assertEquals(new ComponentName(PACKAGE, PACKAGE + ".Audio319771"), shadowOf(dashboard).getNextStartedActivity().getComponent());
    }

    @Test
    public void marketTileViewsStoreLink() {
        Dashboard_000 dashboard = start();
        Application app = RuntimeEnvironment.getApplication();

        tapTile(dashboard, 7);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + PACKAGE, intent.getDataString());

        ShadowBuild.setManufacturer("Amazon");
        tapTile(dashboard, 7);
        assertEquals("amzn://apps/android?p=" + PACKAGE, shadowOf(dashboard).getNextStartedActivity().getDataString());
        ShadowBuild.setManufacturer("Google");

        // Without an app for market:// links, the store's web page is viewed instead.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        tapTile(dashboard, 7);
        intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, intent.getDataString());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
