/*
 * Checks two small parts under Robolectric. Glide's manifest parser must find exactly one module,
 * a GlideConfiguration, and Glide must initialise with it. AspectRatioImageView, given a 200x100
 * drawable, must size itself to the drawable's 2:1 ratio under each aspect_keep_ratio setting.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstCommitPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideBuildsWithTheManifestModule() {
        java.util.List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // Building the Glide singleton here fails the test if the configured module throws.
        Glide.get(context);
    }

    /**
     * keep is the attribute's flag text; both measure specs are EXACTLY, so any difference from
     * width and height comes from the view.
     */
    private AspectRatioImageView measure(String keep, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_keep_ratio, keep).build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        // With both sides free, the width of 300 is kept and the height becomes 300 / 2 = 150.
        AspectRatioImageView both = measure("width|height", 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Keeping the width of 400 gives a height of 400 / 2 = 200, overriding the exact 50.
        AspectRatioImageView width = measure("width", 400, 50);
        assertEquals(400, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());

        // Keeping the height of 60 gives a width of 60 * 2 = 120, overriding the exact 50.
        AspectRatioImageView height = measure("height", 50, 60);
        assertEquals(120, height.getMeasuredWidth());
        assertEquals(60, height.getMeasuredHeight());
    }
}
