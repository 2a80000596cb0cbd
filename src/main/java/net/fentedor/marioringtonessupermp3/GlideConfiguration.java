/*
 * A Glide module that sets the global bitmap decode format and registers no extra components.
 */
package net.fentedor.marioringtonessupermp3;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 stores four bytes per pixel with full alpha, so a 100x100 image decodes to
        // about 40,000 bytes.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
