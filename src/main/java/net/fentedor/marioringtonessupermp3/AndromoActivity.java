package net.fentedor.marioringtonessupermp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import java.util.Arrays;

/**
 * Base of every screen: it sets the screen's layout through the setContentView() hook, makes the
 * layout's toolbar the action bar, and sends Up to the parent named in the manifest.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * True when the window allows shared-element transitions between activities.
     */
    protected boolean useTransitions;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Class names of the tiles on the parent dashboard.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; onCreate calls it before it looks for the toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called with the toolbar's swatch colour and tint once they are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useTransitions = getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu the caller has inflated into. With shareAction the menu gets a
     * share action that shares the app's name.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareAction) {
        if (shareAction) {
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.menu_share)
                    .setIcon(R.drawable.ic_share_black_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.share:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
                startActivity(sendIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Decides whether a screen offers Up to its parent dashboard.
     */
    public static class NavigationChecker {

        /**
         * Up is offered in the "material" navigation style only, to a screen whose manifest names
         * a parent and whose parent dashboard lists it among its tiles.
         */
        public boolean canReachParent(AndromoActivity activity, String style) {
            return "material".equals(style) && NavUtils.getParentActivityName(activity) != null
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}
