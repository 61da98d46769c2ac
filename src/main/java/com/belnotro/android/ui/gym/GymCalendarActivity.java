/*
 * Lets the user pick a day on a KCalendar month grid and search the gym bookings for that day.
 * onCreate wires the views and then calls initDate, which can preselect a yyyy-MM-dd date passed
 * in the intent. Calendar clicks update mSelectDate, and the search button runs GymPublicSearch on
 * a background executor. The worker posts a success or failure message and then a completion
 * message to mHandler. The handler either opens GymSearchListActivity with the response JSON or
 * shows an error dialog, and the completion message dismisses the progress dialog.
 */
package com.belnotro.android.ui.gym;

import com.belnotro.android.config.AppConfig;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMFragmentActivity;
import com.belnotro.android.ui.widget.KCalendar;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class GymCalendarActivity extends MMFragmentActivity implements
		View.OnClickListener {

	static final String TAG = GymCalendarActivity.class.getSimpleName();
	public static final String INTENT_PARMS_DATE = "INTENT_PARMS_DATE";
	/**
	 * Message codes the worker posts to mHandler; COMPLETE is sent after either SUCCESS or FAIL.
	 */
	static final int ACTION_REQUEST_SUCCESS = 100;
	static final int ACTION_REQUEST_FAIL = 101;
	static final int ACTION_REQUEST_COMPLETE = 102;
	KCalendar mCalendar;
	RelativeLayout btnLast;
	RelativeLayout btnNext;
	Button btnSearch;
	TextView currentMonth;
	/**
	 * Day the search runs for; null until a day is clicked or a valid intent date is parsed, in
	 * which case execute falls back to today.
	 */
	Date mSelectDate;
	/**
	 * Date whose month is labelled at start; null only when the intent date fails to parse.
	 */
	Date mDate;
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMMTitle(R.string.title_gym_search);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initViews must run first, since initDate uses mCalendar and currentMonth.
		initViews();
		initDate();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.popupwindow_calendar_last_month:
			mCalendar.lastMonth();
			break;
		case R.id.popupwindow_calendar_next_month:
			mCalendar.nextMonth();
			break;
		case R.id.gym_calendar_btnSearch:
			execute();
			break;
		}
	}

	protected void initViews() {
		mCalendar = (KCalendar) findViewById(R.id.gym_calendar);
		btnLast = (RelativeLayout) findViewById(R.id.popupwindow_calendar_last_month);
		btnNext = (RelativeLayout) findViewById(R.id.popupwindow_calendar_next_month);
		currentMonth = (TextView) findViewById(R.id.popupwindow_calendar_month);
		btnSearch = (Button) findViewById(R.id.gym_calendar_btnSearch);
		btnLast.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		mCalendar.setOnCalendarClickListener(onCalendarClickListener);
		mCalendar
				.setOnCalendarDateChangedListener(onCalendarDateChangedListener);
	}

	protected void initDate() {
		String dateValue = getIntent().getStringExtra(INTENT_PARMS_DATE);
		// With no date passed, the label shows the current month but no day is highlighted and
		// mSelectDate stays null.
		if (TextUtils.isEmpty(dateValue)) {
			mDate = new Date();
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				mDate = sdf.parse(dateValue);
				Calendar cal = Calendar.getInstance();
				cal.setTime(mDate);
				int yearDefault = cal.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, so the +1 turns March (2) into 3 before it is
				// passed to showCalendar.
				int monthDefault = cal.get(Calendar.MONTH) + 1;
				mCalendar.showCalendar(yearDefault, monthDefault);
				mCalendar.setCalendarDayBgColor(mDate,
						R.drawable.calendar_date_focused);
				// Parsed a second time rather than reusing mDate, so the selection gets its own
				// Date instance.
				mSelectDate = sdf.parse(dateValue);
			} catch (ParseException e) {
				// On a malformed string mDate stays null and no month label is set.
				Log.e(TAG, e.toString());
			}
		}
		if (mDate != null) {
			String currentDate = new SimpleDateFormat("yyyy年MM月").format(mDate);
			currentMonth.setText(currentDate);
		}
	}

	private KCalendar.OnCalendarClickListener onCalendarClickListener = new KCalendar.OnCalendarClickListener() {
		// Clicking a day that belongs to an adjacent month flips the grid to that month instead of
		// selecting it; only days of the shown month become the selection.
		public void onCalendarClick(int row, int col, String dateFormat) {
			Log.d(TAG, "onCalendarClick:" + dateFormat);
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = sdf.parse(dateFormat);
				Calendar select = Calendar.getInstance();
				select.setTime(date);
				int month = select.get(Calendar.MONTH) + 1;
				Log.d(TAG,"month:"+month);
				// Year wrap example: with January (1) shown and a December day clicked, 1 - 12 =
				// -11 and the grid moves back; with December shown and a January day clicked,
				// month - shown = -11 and it moves forward.
				if (mCalendar.getCalendarMonth() - month == 1// 跳过一个月显示其它月
						|| mCalendar.getCalendarMonth() - month == -11) {
					mCalendar.lastMonth();
				} else if (month - mCalendar.getCalendarMonth() == 1
						|| month - mCalendar.getCalendarMonth() == -11) {
					mCalendar.nextMonth();
				} else {
					// Clears the previous highlight so only one day is marked.
					mCalendar.removeAllBgColor();
					mCalendar.setCalendarDayBgColor(dateFormat,
							R.drawable.calendar_date_focused);
					mSelectDate = date;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		};
	};

	private KCalendar.OnCalendarDateChangedListener onCalendarDateChangedListener = new KCalendar.OnCalendarDateChangedListener() {
		public void onCalendarDateChanged(int year, int month) {
			// %02d pads the month, so year 2024 and month 3 give 2024年03月, the same form initDate
			// uses.
			String text = String.format("%d年%02d月", year, month);
			currentMonth.setText(text);
		}
	};

	protected void execute() {
		// With nothing selected, the search uses today's date.
		if (mSelectDate == null) {
			mSelectDate = new Date();
		}
		String gDate = new SimpleDateFormat("yyyy-MM-dd").format(mSelectDate);
		// The progress dialog is created once and reused across searches; the COMPLETE message
		// dismisses it.
		if (dialog == null) {
			dialog = DialogUtils.createRequestDialog(this, null);
		}
		dialog.show();
		// Network work runs off the UI thread, and results come back only through mHandler
		// messages.
		MMUtils.getExecutor(getApplicationContext()).execute(
				new GymPublicSearch(gDate));
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_REQUEST_SUCCESS:
				try {
					// Passes the response's d object as a string, plus the selected day, to the
					// list screen.
					JSONObject data = (JSONObject) msg.obj;
					String selectDate = new SimpleDateFormat("yyyy-MM-dd")
							.format(mSelectDate);
					Intent intent = new Intent(getApplicationContext(),
							GymSearchListActivity.class);
					intent.putExtra(GymSearchListActivity.INTENT_PARMS_JSON,
							data.toString());
					intent.putExtra(INTENT_PARMS_DATE, selectDate);
					startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;

			case ACTION_REQUEST_FAIL:
				try {
					// msg.obj is the server's ErrorMsg or, after an exception, the timeout string
					// resource.
					String error = msg.obj.toString();
					Dialog dialog = DialogUtils.createOneButtonIconDialog(
							GymCalendarActivity.this, R.drawable.ic_error,
							error, null, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_REQUEST_COMPLETE:
				try {
					// This is the progress dialog field, not the error dialog local declared in
					// the FAIL case.
					if (dialog != null) {
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
				break;
			}
		}

	};

	@Override
	protected int getLayoutId() {
		return R.layout.gym_calendar_activity;
	}

	/**
	 * Posts queryTime to GetBookGymInfo and reads the d object of the JSON reply, which holds
	 * ErrorCode and, on failure, ErrorMsg.
	 */
	class GymPublicSearch implements Runnable {

		String gDate;

		public GymPublicSearch(String gDate) {
			this.gDate = gDate;
		}

		@Override
		public void run() {
			HttpUtils http = new HttpUtils(getApplicationContext());
			try {
				JSONObject param = new JSONObject();
				param.put("queryTime", gDate);
				String result = http.httpPost(AppConfig.getServer() + "/Phone/AppPublicQuery.aspx/GetBookGymInfo", param);
				JSONObject json = new JSONObject(result);
				JSONObject data = json.getJSONObject("d");
				int code = data.getInt("ErrorCode");
				// ErrorCode 0 means success; any other value is reported with the server's
				// ErrorMsg.
				if (code == 0) {
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_REQUEST_SUCCESS, data));
				} else {
					String error = data.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_REQUEST_FAIL, error));
				}
			} catch (Exception e) {
				// Any network or JSON failure, including a missing d or ErrorCode, reaches the
				// user as the timeout message.
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,
						ACTION_REQUEST_FAIL, getString(R.string.alert_user_register_timeout)));
			} finally {
				// finally makes sure the progress dialog is dismissed whatever the outcome;
				// COMPLETE is queued after SUCCESS or FAIL, so it is handled after them.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}

	}

}
