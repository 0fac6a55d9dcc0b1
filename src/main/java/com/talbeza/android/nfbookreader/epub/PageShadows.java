/*
 * Loads the drop-shadow bitmaps from drawable resources and builds four DropShadow variants. These
 * are empty, single, doubleLeft without a right slice, and doubleRight without a left slice.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talbeza.android.nfbookreader.render.PageRenderable;
import com.talbeza.android.nfbookreader.render.StretchedBitmap;
import com.talbeza.android.nfbookreader.render.ThreeSliceBitmap;

final class PageShadows {
    /**
     * Returns null when the name is not a drawable of this package or decoding fails, and
     * DropShadow turns that into an empty side. Top and bottom pieces use StretchedBitmap; left
     * and right pieces use ThreeSliceBitmap.
     */
    private static PageRenderable loadShadow(Context context, String name, BitmapFactory.Options options, boolean repeat) {
        Bitmap bitmap = null;
        String pkg = context.getPackageName();
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "drawable", pkg);
        if (id != 0) bitmap = BitmapFactory.decodeResource(resources, id, options);
        if (bitmap == null) return null;
        return repeat ? new StretchedBitmap(bitmap) : new ThreeSliceBitmap(bitmap);
    }

    public final DropShadow empty;
    public final DropShadow single;
    public final DropShadow doubleLeft;
    public final DropShadow doubleRight;

    public PageShadows(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the bitmap's own pixel size, without density scaling.
        options.inScaled = false;

        // One builder is refilled for every variant, and each build takes the fields as they are
        // at that moment. Fields not reassigned would carry over, which is why right and left are
        // set to null explicitly.
        DropShadow.DropShadowBuilder builder = new DropShadow.DropShadowBuilder();
        builder.left = builder.top = builder.right = builder.bottom = null;
        empty = builder.build();

        builder.left = loadShadow(context, "nfbr_omf_dropshadow_single_left", options, false);
        builder.top = loadShadow(context, "nfbr_omf_dropshadow_single_top", options, true);
        builder.right = loadShadow(context, "nfbr_omf_dropshadow_single_right", options, false);
        builder.bottom = loadShadow(context, "nfbr_omf_dropshadow_single_bottom", options, true);
        single = builder.build();

        builder.left = loadShadow(context, "nfbr_omf_dropshadow_double_leftleft", options, false);
        builder.top = loadShadow(context, "nfbr_omf_dropshadow_double_lefttop", options, true);
        builder.right = null;
        builder.bottom = loadShadow(context, "nfbr_omf_dropshadow_double_leftbottom", options, true);
        doubleLeft = builder.build();

        builder.left = null;
        builder.top = loadShadow(context, "nfbr_omf_dropshadow_double_righttop", options, true);
        builder.right = loadShadow(context, "nfbr_omf_dropshadow_double_rightright", options, false);
        builder.bottom = loadShadow(context, "nfbr_omf_dropshadow_double_rightbottom", options, true);
        doubleRight = builder.build();
    }
}
