/*
 * Icon-and-label menu button whose icon and text come from the menuIcon and menuText XML
 * attributes, read once in the constructor. It also holds an unread dot and an unread count badge,
 * which callers toggle independently through showDot and setCount.
 */
package com.belnotro.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnotro.android.R;

public class MenuButton extends LinearLayout {

	static final String TAG = MenuButton.class.getSimpleName();

	ImageView mImage;
	TextView mTextView;
	LinearLayout mLayout;

	ImageView mDot;
	TextView mCountView;

	OnClickListener onClickListener;

	public MenuButton(Context context) {
		this(context, null);
	}

	public MenuButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(R.layout.menu_custom_button, this,
				true);

		// An absent attribute yields null.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.MenuButton, defStyle, 0);
		Drawable icon = typedArray.getDrawable(R.styleable.MenuButton_menuIcon);
		String text = typedArray.getString(R.styleable.MenuButton_menuText);
		// Both values are read out before recycle, since the array must not be used after it.
		typedArray.recycle();

		mLayout = (LinearLayout) findViewById(R.id.menu_custom_button_layout);
		mImage = (ImageView) findViewById(R.id.menu_custom_button_image);
		mTextView = (TextView) findViewById(R.id.menu_custom_button_text);
		mDot = (ImageView) findViewById(R.id.menu_custom_button_unread);
		mCountView = (TextView) findViewById(R.id.menu_custom_button_txtunread);

		// With no attributes given, as from the one-argument constructor, both values are null and
		// the image and text start empty.
		mImage.setImageDrawable(icon);
		mTextView.setText(text);
	}

	public void showDot(boolean show) {
		if (show) {
			mDot.setVisibility(View.VISIBLE);
		} else {
			mDot.setVisibility(View.GONE);
		}
	}

	/**
	 * Zero or negative counts hide the badge and keep its last text; a positive count is shown as
	 * its decimal number, e.g. 3 shows 3.
	 */
	public void setCount(int count) {
		if (count > 0) {
			mCountView.setText(String.valueOf(count));
			mCountView.setVisibility(View.VISIBLE);
		} else {
			mCountView.setVisibility(View.GONE);
		}
	}
}
