package net.fentedor.marioringtonessupermp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups.
 */
public final class ThemeUtils {

    /**
     * The resource id a theme attribute refers to, or 0 when the theme doesn't set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A context themed as the manifest's activity of that class name. A class that is no activity,
     * such as Market247912, gets the given context.
     */
    public static Context getActivityThemedContext(Context context, String className) {
        try {
            int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            return new ContextThemeWrapper(context, theme);
        } catch (PackageManager.NameNotFoundException e) {
            return context;
        }
    }

    /**
     * A context themed with the given theme resource, e.g. the toolbar theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of icons and text in the given themed context.
     */
    public static int getIconTint(Context themedContext) {
        return getAttributeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The themed context's secondary text colour; it falls back to the active tint when the theme
     * defines none.
     */
    public static int getInactiveTint(Context themedContext, int activeTint) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, activeTint);
        } finally {
            values.recycle();
        }
    }

    /**
     * The colour a theme attribute refers to, or 0 when the theme doesn't set it.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }
}
