package net.fentedor.marioringtonessupermp3;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dashboard: its layout hooks shape a grid of tiles in R.id.recycler, filled by createAdapter().
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    /**
     * Space around each tile, in dp.
     */
    protected abstract float getDecorationSize();

    /**
     * 0 for no space around the tiles.
     */
    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    /**
     * True to fit as many columns as the screen width holds, within the span limits; false to use
     * getLayoutColumns().
     */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /**
     * Widest tile in dp, 0 for no limit.
     */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    /**
     * Narrowest tile in dp.
     */
    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        if (getBackgroundImageEnabled()) {
            recycler.setBackgroundResource(getBackgroundImageDrawableId());
        }
        recycler.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        if (getDecorationType() != 0) {
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        recycler.setAdapter(createAdapter());
        if (getShowAdsOnDashboard()) {
            AdController.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    private int getSpanCount() {
        if (!getLayoutMatchNaturalSpanSize()) {
            return getLayoutColumns();
        }
        Configuration config = getResources().getConfiguration();
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // As many tiles of the narrowest width as fit, or more where tiles would pass the widest.
        int spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
        }
        return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
    }
}
