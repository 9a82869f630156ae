/*
 * Checks that Glide.get, which builds the singleton from the application, ends up with
 * PREFER_ARGB_8888 as its decode format. The format is read through a private lookup, because the
 * getter is not public.
 */
package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void manifestModuleMakesGlideDecodeToArgb8888() throws Throwable {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's getDecodeFormat is package-private.
        MethodHandle getDecodeFormat = MethodHandles.privateLookupIn(Glide.class, MethodHandles.lookup())
                .findVirtual(Glide.class, "getDecodeFormat", MethodType.methodType(DecodeFormat.class));
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
