/*
 * Shows a name above a column of phone-number rows. The constructor inflates the item layout into
 * itself and finds the name and number containers. setTels turns each number into a styled
 * TextView and adds it to the number container, with the JSONArray overload converting to a String
 * array first.
 */
package com.belnotro.android.ui.widget;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnotro.android.R;

import org.json.JSONArray;
import org.json.JSONException;

public class CommonTelItem extends LinearLayout {

	static final String TAG = CommonTelItem.class.getSimpleName();

	TextView txtName;
	LinearLayout telLayout;

	public CommonTelItem(Context context) {
		this(context, null);
	}

	public CommonTelItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommonTelItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(
				R.layout.public_property_item, this, true);

		txtName = (TextView) this
				.findViewById(R.id.public_property_item_txtName);
		telLayout = (LinearLayout) this
				.findViewById(R.id.public_property_item_telLayout);
	}

	public void setName(CharSequence name) {
		txtName.setText(name);
	}

	/**
	 * An element that cannot be read as a string is logged, its slot stays null, and the whole
	 * array is still passed on.
	 */
	public void setTels(JSONArray tels) {
		String[] arr = new String[tels.length()];
		for (int i = 0; i < tels.length(); i++) {
			try {
				arr[i] = tels.getString(i);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		setTels(arr);
	}

	/**
	 * Rows are appended and none are removed here, so a second call shows both sets.
	 */
	public void setTels(String[] tels) {
		for (String tel : tels) {
			TextView txt = createTextView(tel);
			telLayout.addView(txt);
		}
	}

	/**
	 * Inflating with this as parent but without attaching gives the row layout params from the
	 * parent. The cast below needs the row's text to be held as a Spannable, and the span then
	 * covers every character.
	 */
	protected TextView createTextView(String tel) {
		TextView txt = (TextView) LayoutInflater.from(getContext()).inflate(
				R.layout.public_property_item_tel, this, false);
		txt.setText(tel);

		Spannable spannable = (Spannable) txt.getText();
		NoUnderlineSpan span = new NoUnderlineSpan();
		spannable.setSpan(span, 0, spannable.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return txt;
	}
}
