package net.fentedor.marioringtonessupermp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens a dashboard entry by its class name.
 */
public class ActivityLauncher {

    /**
     * The launch goes through the interstitial flow, which runs it at once when no ad is shown.
     */
    public static void launch(Activity activity, String className) {
        AdController.show(activity, () -> open(activity, className));
    }

    /**
     * An activity of the manifest is started. Any other class, such as Market247912, is created
     * and its runIntent(Context) called.
     */
    private static void open(Activity activity, String className) {
        Intent intent = new Intent().setClassName(activity, className);
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
            activity.startActivity(intent);
            return;
        }
        try {
            Object entry = Class.forName(className).getConstructor().newInstance();
            entry.getClass().getMethod("runIntent", Context.class).invoke(entry, activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot open " + className, e);
        }
    }
}
