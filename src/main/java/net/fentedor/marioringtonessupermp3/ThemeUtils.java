package net.fentedor.marioringtonessupermp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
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
    public static Context getActivityTheme(Context context, String className) {
        try {
            int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            return new ContextThemeWrapper(context, theme);
        } catch (PackageManager.NameNotFoundException e) {
            return context;
        }
    }
}
