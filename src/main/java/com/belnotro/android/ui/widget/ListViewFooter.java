/*
 * List footer that switches between a tap-to-load text and a loading indicator. Callers use
 * showLoading when a load starts, onComplete when it ends and onLastPage once nothing remains.
 * Taps reach the registered listener unless the text shows the last-page message.
 */
package com.belnotro.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnotro.android.R;

public class ListViewFooter extends LinearLayout {

	static final String TAG = ListViewFooter.class.getSimpleName();
	onFooterClickListener mListener;

	LinearLayout container;
	TextView mTextView;
	LinearLayout loadingLayout;

	public ListViewFooter(Context context) {
		this(context, null);
	}

	public ListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.footer, this, true);

		container = (LinearLayout) findViewById(R.id.footer_container);
		mTextView = (TextView) findViewById(R.id.footer_more);
		loadingLayout = (LinearLayout) findViewById(R.id.footer_loading);

		// The listener field is set by its initializer, which runs after super returns and before
		// this line, so it is not null here.
		container.setOnClickListener(onClickListener);
		mTextView.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			// Once onLastPage has set the last-page text, taps are ignored until reset or setText
			// changes the text.
			if (mTextView.getText().equals(
					getResources().getString(R.string.alert_footer_last))) {
				return;
			}
			if (mListener != null) {
				mListener.onClick(ListViewFooter.this);
			}
		}
	};

	/**
	 * Rounds up: 25 items at 10 per page give 3, 20 give 2, and zero or fewer items give 0; a
	 * limit of 0 throws ArithmeticException on the remainder.
	 */
	public static int caculatePageCount(long data, int limit) {
		if (data <= 0) {
			return 0;
		}
		int rtn = 0;
		if (data % limit <= 0) {
			rtn = (int) (data / limit);
		} else {
			rtn = (int) (data / limit) + 1;
		}
		return rtn;
	}

	public void reset() {
		mTextView.setText(R.string.alert_footer_more);
	}

	public void showLoading() {
		mTextView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	public void onComplete() {
		loadingLayout.setVisibility(View.GONE);
		mTextView.setVisibility(View.VISIBLE);
	}

	public void onLastPage() {
		mTextView.setText(R.string.alert_footer_last);
	}

	public void setText(int resId) {
		mTextView.setText(resId);
	}

	public void setText(CharSequence text) {
		mTextView.setText(text);
	}

	public interface onFooterClickListener {
		void onClick(ListViewFooter footer);
	}

	public void setonFooterClickListener(onFooterClickListener listener) {
		this.mListener = listener;
	}

}
