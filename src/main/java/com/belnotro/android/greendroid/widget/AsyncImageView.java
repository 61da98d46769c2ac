/*
 * Loads a remote picture for an ImageView on the shared MMUtils pool. reload() shows the
 * placeholder, downloads and decodes the URL on a worker thread, runs the optional processor
 * there, and posts the result back to the view's thread. setUrl and setImageProcessor only store
 * values, so they take effect at the next reload().
 */
package com.belnotro.android.greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belnotro.android.R;
import com.belnotro.android.greendroid.image.ImageProcessor;
import com.belnotro.android.utils.MMUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageView that loads its picture from a URL off the main thread, through its
 * ImageProcessor, showing pic_default until it arrives.
 */
public class AsyncImageView extends ImageView {

    String mUrl;
    ImageProcessor mImageProcessor;

    public AsyncImageView(Context context) {
        this(context, null);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageProcessor(ImageProcessor processor) {
        mImageProcessor = processor;
    }

    /** The picture's address; reload() fetches it. */
    public void setUrl(String url) {
        mUrl = url;
    }

    public void reload() {
        // The URL and processor are copied into finals, so the worker uses this call's values even
        // if the setters run again while it downloads.
        final String url = mUrl;
        setImageResource(R.drawable.pic_default);
        if (url == null) {
            return;
        }
        final ImageProcessor processor = mImageProcessor;
        MMUtils.getExecutor(getContext()).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // Processing runs on the worker thread, so a processor such as a scaler does
                    // not block the UI; a failed decode skips it.
                    if (bitmap != null && processor != null) {
                        bitmap = processor.processImage(bitmap);
                    }
                    final Bitmap result = bitmap;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The bitmap is applied only if the view still wants this URL, so a
                            // slow earlier download cannot overwrite a newer one; a null decode
                            // leaves the placeholder.
                            if (result != null && url.equals(mUrl)) {
                                setImageBitmap(result);
                            }
                        }
                    });
                } catch (Exception e) {
                    // The placeholder stays.
                }
            }
        });
    }
}
