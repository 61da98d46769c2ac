/*
 * One checkable cinema seat identified by a row and a number. Check-box changes go to a single
 * listener unless the seat is read-only, in which case they are reverted. setState drives the box
 * for the three states and keeps the state value for getState.
 */
package com.belnotro.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.belnotro.android.R;

public class Seat extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

	static final String TAG = Seat.class.getSimpleName();

	public static final int STATE_UNCHECKED = 1;
	public static final int STATE_CHECKED = 2;
	public static final int STATE_SELLED = 3;

	CheckBox mCheckBox;

	int mRow = 1;
	int mNumber = 1;
	int mState = STATE_UNCHECKED;
	
	boolean mReadOnly = false;

	onSeatCheckChangedListener mListener;

	public Seat(Context context) {
		this(context, null);
	}

	public Seat(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Seat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(R.layout.cinema_seat, this, true);
		mCheckBox = (CheckBox) this.findViewById(R.id.cinema_seat_chk);
		mCheckBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mReadOnly) {
			// Sets the box back to its previous value without telling the listener; this also
			// undoes checked changes made by setState, so states are set before setReadOnly.
			mCheckBox.setChecked(!isChecked);
		} else {
			if (mListener != null)
				mListener.onCheckedChanged(this, isChecked);
		}
	}

	public void setOnSeatCheckChangedListener(onSeatCheckChangedListener listener) {
		this.mListener = listener;
	}
	
	public void setReadOnly(boolean readonly) {
		mReadOnly = readonly;
	}

	public boolean isChecked() {
		return mCheckBox.isChecked();
	}

	public void setRow(int row) {
		this.mRow = row;
	}

	public int getRow() {
		return mRow;
	}

	public void setNumber(int number) {
		this.mNumber = number;
	}

	public int getNumber() {
		return mNumber;
	}
	
	public int getSeatID() {
		// Joins the decimal digits of row and number, e.g. row 3 seat 12 gives 312.
		String tmp = String.format("%d%d", mRow, mNumber);
		return Integer.parseInt(tmp);
	}

	/**
	 * A checked value that changes fires onCheckedChanged, so the listener also hears state
	 * changes. The sold state only disables the box and keeps its checked value, and an unknown
	 * value is stored without touching the box.
	 */
	public void setState(int state) {
		mState = state;

		switch (state) {
		case STATE_UNCHECKED:
			mCheckBox.setChecked(false);
			mCheckBox.setEnabled(true);
			break;
		case STATE_CHECKED:
			mCheckBox.setChecked(true);
			mCheckBox.setEnabled(true);
			break;
		case STATE_SELLED:
			mCheckBox.setEnabled(false);
			break;
		}
	}

	public int getState() {
		return mState;
	}

	public interface onSeatCheckChangedListener {
		void onCheckedChanged(Seat seat, boolean isChecked);
	}
}
