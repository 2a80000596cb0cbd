package net.fentedor.marioringtonessupermp3;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 stores four bytes per pixel, using more memory in exchange for full colour
        // depth.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
