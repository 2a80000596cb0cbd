/*
 * A root dashboard screen that shows a grid of tiles by filling in the layout, ad, toolbar and
 * analytics hooks of DashboardActivity. A tap on a tile resolves the tile's adapter position to a
 * class name in the activity_000_classes string array and hands that name to ActivityLauncher.
 * When transitions are on, it first names the tile's views for a shared-element transition. Its
 * item-binding helper is one static instance, shared by every instance of this screen.
 */
package net.fentedor.marioringtonessupermp3;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentedor.marioringtonessupermp3.databinding.DashboardItemBinding;

public class Dashboard_000 extends DashboardActivity implements OnDashboardItemClickListener, ItemBindingProvider {

    /**
     * Because this is true, isParentReachable returns false through short-circuit evaluation, and
     * materialChecker is never consulted.
     */
    private static final boolean rootDashboard = true;

    private static AndromoActivity.NavigationChecker materialChecker = new AndromoActivity.NavigationChecker();

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes Android finish any activities above an existing instance of
     * this dashboard in the task, instead of stacking a second copy on top.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Walks the view tree depth-first and detaches each background drawable's callback, so the
     * drawable no longer refers back to its view.
     */
    private void unbindDrawables(View view) {
                if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                // Children are visited before removeAllViews, because removing them first would
                // leave getChildCount at zero and skip the recursion.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Static, so it is created on the first getItemBindingUtils call and then reused by all later
     * instances of this activity.
     */
    private static DashboardItemBindingUtils itemBindingUtils;

    private boolean titleShown = true;
    private boolean toolbarShown = true;

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity acts as both the click listener and the item-binding provider for the
        // adapter it creates.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        // Class.cast passes null through and throws ClassCastException for any binding that is not
        // a DashboardItemBinding.
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // This is the same array onItemClick indexes, so adapter positions map straight onto class
        // names.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4.0F;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The lazy check runs on each call, but only the first call allocates.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }

        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0F;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0F;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Evaluates to false here, since isRootDashboard is fixed to true.
        return !isRootDashboard() && materialChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the base class finishes its setup before the toolbar title
        // is set.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    /**
     * A position at or past the end of the class array, or RecyclerView.NO_POSITION (-1) for a tile
     * being removed or animated, launches nothing and leaves NavigationState untouched.
     */
    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        // classNames is indexed by adapter position, so the tile order must match the order of
        // this array.
        getResources().getStringArray(R.array.activity_000_titles);        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        if (position >= 0 && position < classNames.length) {
            // useTransitions comes from the base class; only this branch prepares shared-element
            // names before the launch.
            if (useTransitions) {
                                boolean collapsing = false;
                                // Reads the target activity's themed app_bar_layout. Either
                                // collapsing layout maps the tile title to "collapsing_toolbar",
                                // and the three standard layouts map it to "toolbar". Any other id
                                // keeps collapsing false, so the title also maps to "toolbar".
                                switch (ThemeUtils.getAttributeResourceId(ThemeUtils.getActivityThemedContext(this, classNames[position]), R.attr.app_bar_layout)) {
                                        case R.layout.collapsing_app_bar_no_image:
                    case R.layout.collapsing_app_bar_with_image: {
                        collapsing = true;
                        break;
                    }
                    case R.layout.standard_app_bar_no_image:
                    case R.layout.standard_app_bar_with_image_inside:
                    case R.layout.standard_app_bar_with_image_outside: {
                        collapsing = false;
                        break;
                    }
                }
                DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
                ConstraintLayout rootView = itemBinding.itemRoot;
                if (rootView != null) {
                    // Including the stable id keeps transition names unique per tile: id 7 gives
                    // "item_root_7" and "item_title_7".
                    ViewCompat.setTransitionName(rootView, "item_root_" + id);
                }
                // Either lookup can return null when the window has no such system bar background.
                View statusBarBackground = findViewById(android.R.id.statusBarBackground);
                View navigationBarBackground = findViewById(android.R.id.navigationBarBackground);
                // At most four pairs are added below, so a capacity of 8 never needs to grow.
                List sharedElements = new ArrayList(8);
                                TextView textView = itemBinding.itemTitle;
                if (textView != null) {
                    ViewCompat.setTransitionName(textView, "item_title_" + id);
                    if (collapsing) {
                        sharedElements.add(Pair.create(textView, "collapsing_toolbar"));
                    }
                    else {
                        sharedElements.add(Pair.create(textView, "toolbar"));
                    }
                }
                sharedElements.add(Pair.create(statusBarBackground, "android:status:background"));
                sharedElements.add(Pair.create(navigationBarBackground, "android:navigation:background"));
                sharedElements.add(Pair.create(toolbar, "toolbar"));

                sharedElements.toArray(new Pair[sharedElements.size()]);
                ActivityLauncher.launch(this, classNames[position]);
            }
            else {
                ActivityLauncher.launch(this, classNames[position]);
            }
            NavigationState.returnPending = false;
            NavigationState.returnCount = 0;
        }
    }

    @Override
    public void onItemClick(View view, DashboardViewHolder viewHolder) {
        // Passes the holder's current adapter position and stable id, so the range check in the
        // four-argument overload also covers holders that have no position.
        onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
