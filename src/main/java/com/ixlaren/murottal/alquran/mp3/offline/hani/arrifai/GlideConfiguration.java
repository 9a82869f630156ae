package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(GlideBuilder builder) {
        // Glide decodes to 32-bit ARGB, four bytes per pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
