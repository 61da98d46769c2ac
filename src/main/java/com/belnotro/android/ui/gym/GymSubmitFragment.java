/*
 * Lets the user fill in a gym booking (number of people, day, start and end time) and posts it to
 * the server. Each row opens a picker whose listener writes the choice into a TextView; the people
 * count is kept as an Integer in txtPeople's tag, and the other values as the shown text. submit()
 * reads them back, rejects unset values, shows a progress dialog and runs GymSubmit on the shared
 * executor; that task posts the outcome to mHandler, which shows a result dialog and closes the
 * progress dialog. initViews() needs the fragment's view, so it runs from onActivityCreated, after
 * onCreateView has inflated the layout.
 */
package com.belnotro.android.ui.gym;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.widget.CustomTimePickerDialog;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class GymSubmitFragment extends GFragment implements View.OnClickListener{
	
	static final String TAG = GymSubmitFragment.class.getSimpleName();
	/**
	 * Message codes for mHandler; each GymSubmit run sends SUCCESS or FAIL and then COMPLETE.
	 */
	static final int ACTION_SUBMIT_SUCCESS = 100;
	static final int ACTION_SUBMIT_FAIL = 101;
	static final int ACTION_SUBMIT_COMPLETE = 102;
	
	LinearLayout btnPeople;
	LinearLayout btnDay;
	LinearLayout btnStartTime;
	LinearLayout btnEndTime;
	
	TextView txtPeople;
	TextView txtDay;
	TextView txtStartTime;
	TextView txtEndTime;
	
	Button btnSubmit;
	
	/**
	 * Progress dialog built on the first submit and reused for later ones.
	 */
	Dialog dialog;
	/**
	 * Time pickers built on first use and kept, so each later open shows the same dialog instance
	 * again.
	 */
	CustomTimePickerDialog startDialog;
	CustomTimePickerDialog endDialog;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gym_submit, container, false);
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gym_submit_peopleLayout:
			selectPeople();
			break;
		case R.id.gym_submit_dayLayout:
			selectDay();
			break;
		case R.id.gym_submit_startTimeLayout:
			selectStartTime();
			break;
		case R.id.gym_submit_endTimeLayout:
			selectEndTime();
			break;
		case R.id.gym_submit_btnSubmit:
			submit();
			break;
		default:
			break;
		}
	}

	protected void initViews() {
		btnPeople = (LinearLayout)getView().findViewById(R.id.gym_submit_peopleLayout);
		btnDay = (LinearLayout)getView().findViewById(R.id.gym_submit_dayLayout);
		btnStartTime = (LinearLayout)getView().findViewById(R.id.gym_submit_startTimeLayout);
		btnEndTime = (LinearLayout)getView().findViewById(R.id.gym_submit_endTimeLayout);
		
		txtPeople = (TextView)getView().findViewById(R.id.gym_submit_people);
		txtDay = (TextView)getView().findViewById(R.id.gym_submit_day);
		txtStartTime = (TextView)getView().findViewById(R.id.gym_submit_startTime);
		txtEndTime = (TextView)getView().findViewById(R.id.gym_submit_endTime);
		btnSubmit = (Button)getView().findViewById(R.id.gym_submit_btnSubmit);
		
		// Defaults the count to one person, so submit() finds an Integer tag even if the people
		// picker is never opened.
		txtPeople.setTag(1);
		
		btnPeople.setOnClickListener(this);
		btnDay.setOnClickListener(this);
		btnStartTime.setOnClickListener(this);
		btnEndTime.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}

	/**
	 * Returns the shown day text with no check; it may still be the prompt text that submit()
	 * treats as unset.
	 */
	public String getDay() {
		return txtDay.getText().toString();
	}
	
	protected void submit() {
		String uid = AppConfig.getUser(getActivity()).userId;
		String cardId = AppConfig.getUser(getActivity()).cardno;
		
		Object obj = txtPeople.getTag();
		String day = txtDay.getText().toString();
		String start = txtStartTime.getText().toString();
		String end = txtEndTime.getText().toString();
		
		if(obj == null) {
			Toast.makeText(getActivity(), R.string.alert_gym_submit_ammount_null, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A field counts as unset when it is empty or still equals its prompt string resource; the
		// first unset field shows its own toast and stops the submit.
		if(TextUtils.isEmpty(day) || day.equals(getString(R.string.txt_gym_select_day))) {
			Toast.makeText(getActivity(), R.string.alert_gym_submit_day_null, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(start) || start.equals(getString(R.string.txt_gym_select_start))) {
			Toast.makeText(getActivity(), R.string.alert_gym_submit_start_null, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(end) || end.equals(getString(R.string.txt_gym_select_end))) {
			Toast.makeText(getActivity(), R.string.alert_gym_submit_end_null, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Start and end share the chosen day: day text D with 09:00 and 10:30 gives "D 09:00" and
		// "D 10:30".
		String startDate = String.format("%s %s", day, start);
		String endDate = String.format("%s %s", day, end);
		
		if(dialog == null) {
			dialog = DialogUtils.createRequestDialog(getActivity(), null);
		}
		dialog.show();
		
		// The tag is cast to Integer because selectPeople() and initViews() store boxed ints
		// there.
		MMUtils.getExecutor(getActivity()).execute(new GymSubmit(uid, cardId, startDate, endDate, (Integer)obj));
	}

	class GymSubmit implements Runnable{
		
		String mUserId;
		String mCardId;
		String mStartDate;
		String mEndDate;
		int mAmount;
		/**
		 * Resolved when the task is built in submit() on the UI thread, so the worker already
		 * holds the failure text when it runs.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);

		public GymSubmit(String uid, String cardId, String start, String end, int amount) {
			mUserId = uid;
			mCardId = cardId;
			mStartDate = start;
			mEndDate = end;
			mAmount = amount;
		}

		@Override
		public void run() {
			HttpUtils h = new HttpUtils(getActivity());
			try {
				JSONObject obj = new JSONObject();
				obj.put("userId", mUserId);
				obj.put("cardId", mCardId);
				obj.put("startDate", mStartDate);
				obj.put("endDate", mEndDate);
				obj.put("amount", mAmount);
				
				// Sends userId, cardId, startDate, endDate and amount as JSON; the reply's "d"
				// object carries ErrorCode, where 0 means accepted and any other code comes with
				// an ErrorMsg for the failure dialog.
				String str = h.httpPost(AppConfig.getServer() + "/Phone/AppBookGym.aspx/Add", obj);
				obj = new JSONObject(str).getJSONObject("d");
				int code = obj.getInt("ErrorCode");
				
				if(code == 0) {
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_SUBMIT_SUCCESS, obj.toString()));
				} else {
					String msg = obj.getString("ErrorMsg"); 
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_SUBMIT_FAIL, msg));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Network failures, bad JSON and missing keys all report the one message held in
				// mTimeout.
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_SUBMIT_FAIL, mTimeout));
			} finally {
				// Sent from finally after the result message, so the progress dialog closes in
				// every outcome and only after the result dialog has been shown.
				mHandler.sendEmptyMessage(ACTION_SUBMIT_COMPLETE);
			}
		}
		
	}

	/**
	 * Bound to the UI thread's looper when the fragment is created, so worker results touch views
	 * and dialogs only here.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_SUBMIT_SUCCESS:
				try {
					DialogUtils.createOneButtonIconDialog(
						getActivity(),
						R.drawable.ic_ok,
						getString(R.string.alert_gym_submit_success),
						null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
					).show();
					// Reached only on success; a failed submit never calls notifyUpdate.
					notifyUpdate(SUBMIT, "submit");
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_SUBMIT_FAIL:
				try {
    				String str = msg.obj.toString();
    				DialogUtils.createOneButtonIconDialog(
    					getActivity(),
    					R.drawable.ic_error,
    					str,
    					null,
    					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
    				).show();
    			} catch (Exception e) {
    				Log.e(TAG, e.toString());
    			}
				break;
			case ACTION_SUBMIT_COMPLETE:
				try {
					// dialog is null until the first submit creates it; any error while dismissing
					// is ignored.
					if(dialog != null) {
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		};
	};
	
	protected void selectPeople() {
		final String[] items = {"1人", "2人"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("选择健身人数");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "which:"+which);
				dialog.dismiss();
				
				// Picker indices start at zero, so item 0 becomes 1 person and item 1 becomes 2;
				// the number goes to both the label and the tag that submit() reads.
				which = which + 1;
				String str = String.format("健身人数：%d人", which);
				txtPeople.setText(str);
				txtPeople.setTag(which);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	protected void selectDay() {
		// The picker opens on today's date each time, not on an earlier choice.
		Calendar c = Calendar.getInstance();
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog dialog = new DatePickerDialog(getActivity(),
				R.style.holodialog, onDayset, year, month, day);
		dialog.setTitle("选择日期");
		dialog.show();
	}
	
	protected void selectStartTime() {
		if(startDialog == null) {
			startDialog = new CustomTimePickerDialog(getActivity());
			startDialog.setTitle("开始时间");
			startDialog.setConfirmClick(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Copies the dialog's chosen time into the field as is; submit() later joins
					// that text to the day.
					String time = ((CustomTimePickerDialog)dialog).getTime();
					txtStartTime.setText(time);
					dialog.dismiss();
				}
			});
			startDialog.setCancelClick(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		startDialog.show();
	}
	
	protected void selectEndTime() {
		if(endDialog == null) {
			endDialog = new CustomTimePickerDialog(getActivity());
			endDialog.setTitle("结束时间");
			endDialog.setConfirmClick(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String time = ((CustomTimePickerDialog)dialog).getTime();
					txtEndTime.setText(time);
					dialog.dismiss();
				}
			});
			endDialog.setCancelClick(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		endDialog.show();
	}
	
	private TimePickerDialog.OnTimeSetListener onEndTimeSet = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String time = String.format("%02d:%02d", hourOfDay, minute);
			txtEndTime.setText(time);
		}
	};
	
	private DatePickerDialog.OnDateSetListener onDayset = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Log.d(TAG, year+" "+monthOfYear+" "+dayOfMonth);
			// DatePicker months start at zero, so 1 is added and both parts are padded:
			// monthOfYear 2 and dayOfMonth 5 give "-03-05" in the yyyy-MM-dd text that submit()
			// sends.
			String time = String.format("%d-%02d-%02d", year, monthOfYear+1, dayOfMonth);
			txtDay.setText(time);
		}
	};
	
}
