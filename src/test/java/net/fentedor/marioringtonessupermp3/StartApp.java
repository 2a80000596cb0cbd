/*
 * Creates the app's launcher activity under Robolectric and prints its class name, title and tile
 * titles. It asserts nothing, so it passes whenever the screen builds.
 */
package net.fentedor.marioringtonessupermp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: `mvn -B -q test -Dtest=StartApp` creates the manifest's launcher activity under
 * Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The package manager resolves the launcher from the manifest, so the screen's class is
        // not named here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs work posted during setup, so the list has its tiles before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + launcher.getSimpleName());
        System.out.println("Title:  " + activity.getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only views the RecyclerView has laid out, not every adapter item,
        // so only those tiles are printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.item_title);
            System.out.println("Tile " + (i + 1) + ": " + title.getText());
        }
    }
}
