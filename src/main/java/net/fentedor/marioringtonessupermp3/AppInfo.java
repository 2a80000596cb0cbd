package net.fentedor.marioringtonessupermp3;

import android.content.Context;

/**
 * Gives the app's name for the share text when no track text is available.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * Returns the resource id of the app's label, or 0 when the label is not a resource.
     */
    public static int getAppLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelRes) {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
