/*
 * Wraps an AsyncImageView, which is inflated from the image_with_stroke layout into this
 * LinearLayout, and passes bitmaps and URLs on to it. The view's own size comes from setWidth and
 * setHeight, and onMeasure reads those values.
 */
package com.belnotro.android.greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.belnotro.android.R;

// 带描边的图片控件
// 宽和高都设置为正数时按该尺寸精确测量，否则按默认方式测量
public class FitSizeStrokeImageView extends LinearLayout {

	int mWidth, mHeight;
	AsyncImageView mImageView;
	
	public FitSizeStrokeImageView(Context context) {
		this(context, null);
	}
	
	public FitSizeStrokeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public FitSizeStrokeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.image_with_stroke, this, true);
		mImageView = (AsyncImageView) findViewById(R.id.image_with_stroke_img);
	}
	
	/**
	 * These values are read only in onMeasure, so a change takes effect at the next measure pass.
	 */
	public void setWidth(int width) {
		mWidth = width;
	}
	
	public void setHeight(int height) {
		mHeight = height;
	}
	
	public void setImageBitmap(Bitmap bitmap) {
		mImageView.setImageBitmap(bitmap);
	}
	
	public void setUrl(String url) {
		mImageView.setUrl(url);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if ((mWidth <= 0) || (mHeight <= 0))
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else {
			// EXACTLY replaces whatever the parent asked for. For example, width 120 and height 80
			// measure the view at 120 by 80 pixels, however much space is available.
			int widthSpec  = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
			
			super.onMeasure(widthSpec, heightSpec);
		}
	}
	
}
