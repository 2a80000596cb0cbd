package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    @Test
    public void bannerSlotHandedToTheNetworkStaysEmpty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout contentAdLayout = new LinearLayout(activity);
        AdController.loadInto(activity, contentAdLayout);
        AdController.resume();
        assertEquals(0, contentAdLayout.getChildCount());
    }
}
