/*
 * A LinearLayout that, the first time it draws, copies the canvas's maximum bitmap size into
 * BitmapLimits and then stops drawing itself.
 */
package net.fentedor.marioringtonessupermp3;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so this flag is needed for onDraw to run at all.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Limits are recorded only from a hardware-accelerated canvas; the bitmap-limit getters on
        // Canvas exist from API 14.
        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing is switched off after the first pass whether or not limits were recorded, so a
        // software-drawn first frame leaves BitmapLimits unchanged for good.
        setWillNotDraw(true);
    }
}
