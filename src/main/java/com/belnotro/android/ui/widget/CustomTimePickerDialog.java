/*
 * Dialog for picking a time of day on the half hour. The constructor runs initViews to inflate the
 * layout and set the picker ranges, then initCurrentTime to preset the pickers from the clock,
 * which needs the pickers found first. OK and Cancel clicks go to the listeners stored by
 * setConfirmClick and setCancelClick, and the getters read the choice back as text.
 */
package com.belnotro.android.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belnotro.android.R;

import java.util.Calendar;

public class CustomTimePickerDialog extends Dialog implements View.OnClickListener {

	static final String TAG = CustomTimePickerDialog.class.getSimpleName();
	/**
	 * The minute picker's value is an index into this array: 0 shows 00 and 1 shows 30.
	 */
	static final String[] MINUTES = { "00", "30" };

	TextView txtTitle;
	NumberPicker hourPicker;
	NumberPicker minPicker;
	Button btnOK;
	Button btnCancel;

	DialogInterface.OnClickListener okListener;
	DialogInterface.OnClickListener cancelListener;

	public CustomTimePickerDialog(final Context context) {
		this(context, R.style.hololightdialog);
	}

	public CustomTimePickerDialog(Context context, int themeResId) {
		super(context, themeResId);

		initViews();
		initCurrentTime();
	}

	protected void initViews() {
		this.setContentView(R.layout.timepicker_dialog);

		txtTitle = (TextView) this.findViewById(R.id.timepicker_dialog_title);
		hourPicker = (NumberPicker) this
				.findViewById(R.id.timepicker_dialog_Hour);
		minPicker = (NumberPicker) this.findViewById(R.id.timepicker_dialog_Min);
		btnOK = (Button) this.findViewById(R.id.timepicker_btnOK);
		btnCancel = (Button) this.findViewById(R.id.timepicker_btnCancel);

		hourPicker.setMinValue(5);
		hourPicker.setMaxValue(21);

		minPicker.setDisplayedValues(MINUTES);
		minPicker.setMinValue(0);
		minPicker.setMaxValue(MINUTES.length - 1);

		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The dialog does not dismiss itself; the listeners get 1 for OK and 0 for Cancel as the
		// which argument and decide what happens next.
		switch (v.getId()) {
		case R.id.timepicker_btnOK:
			if (null != okListener)
				okListener.onClick(this, 1);
			break;
		case R.id.timepicker_btnCancel:
			if (null != cancelListener)
				cancelListener.onClick(this, 0);
			break;
		}
	}

	protected void initCurrentTime() {
		Calendar current = Calendar.getInstance();
		int hour = current.get(Calendar.HOUR_OF_DAY);
		int min = current.get(Calendar.MINUTE);

		// Rounds up to the next half hour: 14:10 gives 14:30 and 14:45 gives 15:00. The hour is
		// not kept within 5 to 21, e.g. 21:45 gives 22.
		if (min > 30)
			hour += 1;

		hourPicker.setValue(hour);
		minPicker.setValue(min > 30 ? 0 : 1);
	}

	/**
	 * Writes into the layout's own title view rather than the window title.
	 */
	@Override
	public void setTitle(CharSequence title) {
		txtTitle.setText(title);
	}

	/**
	 * Pads the hour to two digits and appends the chosen minutes, e.g. hour 9 with index 1 gives
	 * 09:30.
	 */
	public String getTime() {
		return String.format("%s:%s",
				String.format("%02d", hourPicker.getValue()),
				MINUTES[minPicker.getValue()]);
	}

	public String getHour() {
		return String.format("%02d", hourPicker.getValue());
	}

	public String getMin() {
		return MINUTES[minPicker.getValue()];
	}

	public void setConfirmClick(
			DialogInterface.OnClickListener confirmClickListener) {
		this.okListener = confirmClickListener;

	}

	public void setCancelClick(
			DialogInterface.OnClickListener cancelClickListener) {
		this.cancelListener = cancelClickListener;
	}

}
