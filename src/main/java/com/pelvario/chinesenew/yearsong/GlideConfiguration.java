package com.pelvario.chinesenew.yearsong;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide reads this as its builder hook when building its instance.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer full 32-bit ARGB decoding over lower-memory formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
