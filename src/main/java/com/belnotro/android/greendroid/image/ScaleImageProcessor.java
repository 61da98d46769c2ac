/*
 * Produces a new bitmap of exactly the configured size. processImage picks a source rectangle,
 * either the whole image or a centred crop, and a single canvas draw scales that rectangle into a
 * fresh ARGB_8888 output.
 */
package com.belnotro.android.greendroid.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView.ScaleType;

/**
 * Scales a bitmap into width x height: CENTER_CROP fills it and cuts the overflow, any other
 * type stretches to fit.
 */
public class ScaleImageProcessor implements ImageProcessor {

    int mWidth;
    int mHeight;
    ScaleType mScaleType;

    public ScaleImageProcessor(int width, int height, ScaleType scaleType) {
        mWidth = width;
        mHeight = height;
        mScaleType = scaleType;
    }

    @Override
    public Bitmap processImage(Bitmap bitmap) {
        // A null input, or a target width or height of zero or less, returns the bitmap unchanged
        // instead of creating an empty output.
        if (bitmap == null || mWidth <= 0 || mHeight <= 0) {
            return bitmap;
        }
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (mScaleType == ScaleType.CENTER_CROP) {
            // Taking the larger ratio makes the scaled image cover both target sides. For example,
            // a 400x200 image into 100x100 gives scale 0.5, a 200x200 source, left 100 and top 0.
            float scale = Math.max((float) mWidth / bitmap.getWidth(), (float) mHeight / bitmap.getHeight());
            int w = Math.round(mWidth / scale);
            int h = Math.round(mHeight / scale);
            int left = (bitmap.getWidth() - w) / 2;
            int top = (bitmap.getHeight() - h) / 2;
            src = new Rect(left, top, left + w, top + h);
        }
        // The output is always mWidth x mHeight. For any type other than CENTER_CROP, the full
        // source is squeezed into it, so the aspect ratio can change.
        Bitmap output = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        new Canvas(output).drawBitmap(bitmap, src, new Rect(0, 0, mWidth, mHeight), null);
        return output;
    }
}
