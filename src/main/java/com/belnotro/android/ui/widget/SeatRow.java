/*
 * Row of cinema seats built from the seatSize and rowNumber XML attributes. initSeats creates
 * numbered Seat children and labels the row. The row listens to each seat it creates and forwards
 * every change to its own listener. setState, setReadOnly and getCheckedSeatID walk the children,
 * act only on Seat views, and log and skip any that throw.
 */
package com.belnotro.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnotro.android.R;

import java.util.ArrayList;
import java.util.List;

public class SeatRow extends LinearLayout implements Seat.onSeatCheckChangedListener {

	static final String TAG = SeatRow.class.getSimpleName();

	LinearLayout layoutRow;
	TextView txtRows;

	int seatSize = 0;
	int rowNumber = 1;

	Seat.onSeatCheckChangedListener mlistener;

	public SeatRow(Context context) {
		this(context, null);
	}

	public SeatRow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SeatRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(R.layout.cinema_seat_row, this,
				true);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.SeatRow, defStyle, 0);
		// Without attributes, as from the one-argument constructor, seatSize is 0 and the row gets
		// no seats, since initSeats runs only in the constructor.
		seatSize = typedArray.getInt(R.styleable.SeatRow_seatSize, 0);
		rowNumber = typedArray.getInt(R.styleable.SeatRow_rowNumber, 1);
		typedArray.recycle();

		txtRows = (TextView) findViewById(R.id.cinema_seat_row_txtRow);
		layoutRow = (LinearLayout) findViewById(R.id.cinema_seat_row_layout);
		initSeats();
	}

	protected void initSeats() {

		for (int i = 0; i < seatSize; i++) {
			Seat seat = new Seat(getContext());
			seat.setRow(rowNumber);
			// Seats are numbered from 1, so with rowNumber 2 the third seat has ID 23.
			seat.setNumber(i + 1);
			seat.setOnSeatCheckChangedListener(this);
			layoutRow.addView(seat);
		}
		txtRows.setText(String.valueOf(rowNumber));
	}

	/**
	 * Matches seats by getSeatID, so the list holds joined row-and-number IDs, e.g. 25 for row 2
	 * seat 5. Call this before setReadOnly, since a read-only seat undoes a checked change.
	 */
	public void setState(List<Integer> seats, int state) {

		for (int i = 0; i < layoutRow.getChildCount(); i++) {
			try {
				View view = layoutRow.getChildAt(i);
				if (view instanceof Seat) {
					Seat seat = (Seat) view;
					if (seats.contains(seat.getSeatID()))
						seat.setState(state);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	public void setReadOnly() {
		for (int i = 0; i < layoutRow.getChildCount(); i++) {
			try {
				View view = layoutRow.getChildAt(i);
				if (view instanceof Seat) {
					Seat seat = (Seat) view;
					seat.setReadOnly(true);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	public void onCheckedChanged(Seat seat, boolean isChecked) {
		if (mlistener != null)
			mlistener.onCheckedChanged(seat, isChecked);
	}

	public void setOnSeatCheckChangedListener(Seat.onSeatCheckChangedListener listener) {
		this.mlistener = listener;
	}

	/**
	 * IDs come back in child order, which is seat-number order for the seats made by initSeats.
	 */
	public List<Integer> getCheckedSeatID() {
		List<Integer> seats = new ArrayList<Integer>();

		for (int i = 0; i < layoutRow.getChildCount(); i++) {
			try {
				View view = layoutRow.getChildAt(i);
				if (view instanceof Seat) {
					Seat seat = (Seat) view;
					if (seat.isChecked())
						seats.add(seat.getSeatID());
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		return seats;
	}
}
