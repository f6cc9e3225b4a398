package com.mivorio.dev661033.app964542;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoding prefers full 32-bit ARGB over lower-memory formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
