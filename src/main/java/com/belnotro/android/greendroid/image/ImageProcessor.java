/*
 * Declares a single operation that takes one Bitmap and returns a Bitmap.
 */
package com.belnotro.android.greendroid.image;

import android.graphics.Bitmap;

public interface ImageProcessor {

    Bitmap processImage(Bitmap bitmap);

}
