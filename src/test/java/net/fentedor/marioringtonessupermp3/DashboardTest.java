/*
 * Starts the dashboard activity under Robolectric and checks its tile grid. The tests cover titles
 * against the resource array, tile fit on one phone configuration, image measuring, and taps that
 * open the audio screen or a store listing or do nothing. start() builds the activity through
 * setup and idles the main looper, so the RecyclerView has bound its view holders before tests
 * look them up by adapter position. Taps go through tapTile, and the activities they start are
 * read back from the activity's shadow one at a time with getNextStartedActivity.
 */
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
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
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

    /**
     * setup takes the activity through create, start and resume. The idle then runs posted layout
     * work; without it a view holder lookup can return null and the tap helpers would throw.
     */
    private Dashboard_000 start() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    private static void tapTile(Dashboard_000 dashboard, int position) {
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Clicks the holder's item view, so the tile's own click listener decides what starts.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void startShowsTitleAndOneTilePerEntry() {
        Dashboard_000 dashboard = start();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);

        assertEquals("Mario Ringtones", dashboard.getSupportActionBar().getTitle().toString());
        // The child count equals the title count only when every tile is laid out at once in the
        // test window.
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
        // Native graphics mode measures real text, so title.getLayout() reflects how the title
        // actually wraps at this width.
        RecyclerView recycler = (RecyclerView) start().findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View tile = recycler.findViewHolderForAdapterPosition(i).itemView;
            View image = tile.findViewById(R.id.item_image);
            TextView title = (TextView) tile.findViewById(R.id.item_title);
            // The first check keeps the title's box inside the image's vertical bounds. The second
            // requires the laid-out text height plus its padding to fit the view's height, so no
            // line of the title is cut off.
            assertTrue(title.getTop() >= image.getTop() && title.getBottom() <= image.getBottom());
            assertTrue(title.getLayout().getHeight() + title.getTotalPaddingTop() + title.getTotalPaddingBottom()
                    <= title.getHeight());
        }
    }

    @Test
    public void audioTileStartsItsScreen() {
        Dashboard_000 dashboard = start();

        tapTile(dashboard, 0);

        // Tile 0 starts the Audio319771 screen.
        assertEquals(new ComponentName(PACKAGE, PACKAGE + ".Audio319771"), shadowOf(dashboard).getNextStartedActivity().getComponent());
    }

    /** A tap on a tile whose place the list does not know yet, as after a change of the list, opens nothing. */
    @Test
    public void tapOnATileBeingReboundOpensNothing() {
        Dashboard_000 dashboard = start();
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        View tile = recycler.findViewHolderForAdapterPosition(0).itemView;
        // notifyDataSetChanged leaves the existing holders without a known adapter position until
        // the next layout, and the click below happens before that layout.
        recycler.getAdapter().notifyDataSetChanged();

        tile.performClick();

        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    /**
     * The tile image's view, capped by a view that is not its ancestor, lays out in the window; fitted
     * to its drawable with an open height, as in a scrolling list, it takes the drawable's shape.
     */
    @Test
    public void tileImageViewMeasuresWithAnOutsideCapOrAnOpenHeight() {
        Dashboard_000 dashboard = start();
        // relativeTo names item_title, which is not an ancestor of the image once it is added to
        // contentAdLayout. The ratio is 0.5, and adjustToDrawable covers both width and height.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.relativeTo, "@id/item_title")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.adjustToDrawable, "width|height").build();
        AspectRatioImageView image = new AspectRatioImageView(dashboard, attrs);
        image.setImageResource(R.drawable.tile_background);
        ((ViewGroup) dashboard.findViewById(R.id.contentAdLayout)).addView(image);
        // Idling lays out the window with the image attached, which must not fail even though the
        // referenced view lies outside its parents.
        shadowOf(Looper.getMainLooper()).idle();

        // An exact width of 400 with an unspecified height lets the height follow the drawable's
        // shape. For example, a drawable 200 wide and 150 tall gives round(400 * 150 / 200) = 300.
        image.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(400, image.getMeasuredWidth());
        assertEquals(Math.round(400.0 * image.getDrawable().getIntrinsicHeight() / image.getDrawable().getIntrinsicWidth()),
                image.getMeasuredHeight());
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
        // The fallback tap started exactly one activity, the web view.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
