/*
 * A RecyclerView that drops its adapter as soon as it is removed from its window.
 */
package net.fentedor.marioringtonessupermp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null adapter unregisters this view from the old adapter's observers. With true, the
        // item views currently attached are removed and recycled.
        swapAdapter(null, true);
    }
}
