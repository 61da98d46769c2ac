/*
 * Runs a visitor booking form that collects a visitor's name, phone, company, room, visit date and
 * an optional VIP flag, checks it, and posts it to the server. The post runs on an executor. Both
 * background tasks report back by posting message codes to mHandler, which updates the views and
 * opens the QR image screen. The vip flag and the progress dialog are shared between submit() and
 * the handler. initViews() must run only after the view is inflated, because it looks every widget
 * up through getView().
 */
package com.belnotro.android.ui.visitor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.repair.RepairSelectRoomActivity;
import com.belnotro.android.ui.user.MUser;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorSubmitFragment extends VisitorFragment implements View.OnClickListener 
{
	static final String TAG = "VisitorSubmitFragment";
	/**
	 * Message codes that the background tasks post to mHandler; each one selects a branch in
	 * handleMessage.
	 */
	static final int ACTION_REQUEST_SUCCESS = 100;
	static final int ACTION_REQUEST_FAIL = 101;
	static final int ACTION_REQUEST_COMPLETE = 102;
	static final int ACTION_REQUEST_ROOMLIST_SUCCESS = 103;
	/**
	 * Request codes that route results in onActivityResult: one for the room picker, one for the
	 * QR screen.
	 */
	static final int REQUEST_SELECT_ROOM = 200;
	static final int REQUEST_QRCODE = 201;
	
	LinearLayout vipLayout;
	RadioButton rdYes, rdNo;
	EditText nameEdit, mobileEdit, companyEdit;
	TextView txtRoom;
	LinearLayout btnTime, btnRoom;
	/**
	 * submit() sets this from the radio button, and the success branch reads it to pass it on to
	 * the QR screen.
	 */
	boolean vip = false;
	
	TextView txtTime;
	
	Button btnSubmit;
	/**
	 * Progress dialog built once by submit() and reused; it is dismissed when
	 * ACTION_REQUEST_COMPLETE arrives.
	 */
	Dialog dialog;
   
	private DatePickerDialog.OnDateSetListener onDayset = new DatePickerDialog.OnDateSetListener(){
		@Override
		public void onDateSet(DatePicker picker, int year, int month, int day) 
		{
			Log.d(TAG, "" + year + " " + month + " " + day);
			// DatePicker months are zero-based, so one is added; month index 0 prints as 01 and
			// day 7 as 07. This yyyy-MM-dd form is what submit() later extends with a time of day.
			String text = String.format("%d-%02d-%02d", year, (month + 1), day);	
			txtTime.setText(text);
		}
	};
	
	private View.OnClickListener selectRoomListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getActivity(), RepairSelectRoomActivity.class);
			// The chosen room comes back in onActivityResult under REQUEST_SELECT_ROOM.
			startActivityForResult(intent, REQUEST_SELECT_ROOM);
		}
	};
	
	/**
	 * A Handler made with no Looper binds to the thread that builds the fragment, so these view
	 * updates run there rather than on the executor threads.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg){
			
			switch (msg.what) 
			{
				case ACTION_REQUEST_SUCCESS:
					try
					{
						// The object is the server's "d" object, passed on when ErrorCode was 0.
						JSONObject data = (JSONObject)msg.obj;
						
						String url = data.getString("QRCodeUrl");
						
						Intent intent = new Intent(getActivity(), VisitorQRImageActivity.class);
						intent.putExtra("INTENT_PARMS_VIP", vip);
						intent.putExtra("INTENT_PARMS_URL", url);
						startActivityForResult(intent, REQUEST_QRCODE);
						
						// After the QR screen returns, onActivityResult sends a second
						// notification with "qrcode".
						notifyUpdate(SUBMIT, "submit");
					}
					catch(Exception e)
					{
						Log.e(TAG, e.toString());	
					}
					break;
				case ACTION_REQUEST_FAIL:
					try
					{
						// The text is either the server's ErrorMsg or the timeout text when the
						// request itself failed.
						String msgValue = msg.obj.toString();

						// This local dialog shadows the progress-dialog field, so the COMPLETE
						// branch closes the progress dialog, not this error dialog.
						Dialog dialog = DialogUtils.createOneButtonIconDialog(getActivity(),
								R.drawable.ic_error, msgValue,
								null, 
								new DialogInterface.OnClickListener() 
								{

									public void onClick(DialogInterface dialogInterface, int which) 
									{
										dialogInterface.dismiss();
									}

								});

						dialog.show();
					}
					catch(Exception e)
					{
						Log.e(TAG, e.toString());	
					}
					break;
				// Sent from the finally block of each submit attempt, so the progress dialog
				// closes after success and after failure alike.
				case ACTION_REQUEST_COMPLETE:
					try
					{
						if(dialog != null){
							dialog.dismiss();
						}
					}
					catch(Exception e)
					{
						
					}
					break;
				case ACTION_REQUEST_ROOMLIST_SUCCESS:
				{
					try
					{
						JSONArray array = (JSONArray)msg.obj;
						// Only the first room's name is filled in; an empty list leaves the room
						// text as it was.
						if(array.length() > 0)
						{
							JSONObject room = array.getJSONObject(0);
							String room_name = room.getString("name");
							txtRoom.setText(room_name);
						}
					}
					catch(Exception e)
					{
						Log.e(TAG, e.toString());	
					}
					break;
				}
				default:
					break;
			}
		}
	};
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		super.onActivityCreated(savedInstanceState);
		
		initViews();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return LayoutInflater.from(getActivity()).inflate(R.layout.visitor_submit, container, false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentData) 
	{
		if(requestCode == REQUEST_SELECT_ROOM)
		{
			if (resultCode == Activity.RESULT_OK) 
			{
				// A cancelled picker skips this and keeps the earlier room text.
				String name = intentData.getStringExtra("name");
				txtRoom.setText(name);
			}
		}
		else if(requestCode == REQUEST_QRCODE)
		{
			// Sent whatever result code the QR screen returns.
			notifyUpdate(SUBMIT, "qrcode");
		}
	}
	
	@Override
	public void onClick(View view) 
	{
		// The room row has its own listener, so only the time row and the submit button reach this
		// switch.
		switch(view.getId()) 
		{
			case R.id.visitor_submit_selectTime: 
			{
				selectDay();
				break;
			}
			case R.id.visitor_submit_btnSubmit: 
			{
				submit();
				break;
			}
		}
	}
	
	protected void initViews()
	{
		vipLayout = (LinearLayout)getView().findViewById(R.id.visitor_submit_VIP);

		rdYes = (RadioButton)getView().findViewById(R.id.visitor_submit_rdYes);
		rdNo = (RadioButton)getView().findViewById(R.id.visitor_submit_rdNo);
		nameEdit = (EditText)getView().findViewById(R.id.visitor_submit_name);
		mobileEdit = (EditText)getView().findViewById(R.id.visitor_submit_mobile);
		companyEdit = (EditText)getView().findViewById(R.id.visitor_submit_company);
		txtRoom = (TextView)getView().findViewById(R.id.visitor_submit_txtRoom);
		
		btnTime = (LinearLayout)getView().findViewById(R.id.visitor_submit_selectTime);
		btnRoom = (LinearLayout)getView().findViewById(R.id.visitor_submit_selectRoom);
		txtTime = (TextView)getView().findViewById(R.id.visitor_submit_txtTime);
		
		btnSubmit = (Button)getView().findViewById(R.id.visitor_submit_btnSubmit);
		btnTime.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnRoom.setOnClickListener(selectRoomListener);

		// With no stored user, the VIP row keeps its layout default and no room list is requested;
		// only the date is set.
		MUser user = AppConfig.getUser(getActivity());
		if (user != null)
		{
			String appCodeVip = "2";
			String userType = user.usertype;
			// Only a usertype equal to "2" shows the VIP choice.
			if (userType.equals(appCodeVip))
			{
				vipLayout.setVisibility(View.VISIBLE);
			} else
			{
				vipLayout.setVisibility(View.GONE);
			}
			initRoomList();
		}
		
		// Pre-fills today's date so the form can be submitted without opening the picker.
		initTime();
	}
	
	protected void initTime(){
		Calendar date = Calendar.getInstance();
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH);
		int day = date.get(Calendar.DAY_OF_MONTH);
		String text = String.format("%d-%02d-%02d", year, (month + 1), day);
		txtTime.setText(text);
	} 
	
	protected void initRoomList()
	{
		MUser user = AppConfig.getUser(getActivity());
		
		String companyId = user.company_id;
		
		// The network call runs on the executor; its result reaches txtRoom through mHandler.
		Runnable runnable = new RequestRoomList(companyId);
		MMUtils.getExecutor(getActivity()).execute(runnable);
	}
	
	
	protected void submit()
	{	
		MUser user = AppConfig.getUser(getActivity());
		
		String userId = user.userId;
		String renterId = user.company_id;
		String renterName = user.company_name;
		String visitorCompany = companyEdit.getText().toString();
		String visitorPhone = mobileEdit.getText().toString();
		String visitDate = txtTime.getText().toString();
		
		String visitorName = nameEdit.getText().toString();
		String roomName = txtRoom.getText().toString();

		// The server gets 1 or 0, while the boolean is kept for the QR screen opened later by the
		// handler.
		int isVip = 0;
		if (rdYes.isChecked())
		{
			isVip = 1;
			vip = true;
		}
		else
		{
			vip = false;
		}

		// Checks run in order (name, room, date), and the first failure shows a toast and stops.
		// The room and date also fail while they still show their placeholder strings.
		if (TextUtils.isEmpty(visitorName))
		{
			Toast.makeText(getActivity(), R.string.alert_visitor_name_null,
					Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(roomName)
				|| roomName.equals(getString(R.string.txt_visitor_room)))
		{
			Toast.makeText(getActivity(),
					R.string.alert_visitor_room_null, Toast.LENGTH_SHORT)
					.show();
			return;
		} else if (TextUtils.isEmpty(visitDate)
				|| visitDate.equals(getString(R.string.txt_visitor_time)))
		{
			Toast.makeText(getActivity(),
					R.string.alert_visitor_time_null, Toast.LENGTH_SHORT)
					.show();
			return;
		} else
		{
			String dateFormat = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat simpleFormat = new SimpleDateFormat(dateFormat);
			try
			{
				// The visit date is valid until the end of that day
				String time = String.format("%s 23:59:59", visitDate);
				
				// Example: today's date parses to 23:59:59 tonight, which is still after now and
				// passes; yesterday's date falls before now and is rejected. If parsing fails,
				// only the stack trace is printed and the request still goes out.
				Date vdate = simpleFormat.parse(time);
				Date today = new Date();
				long vtime = vdate.getTime();
				long current = today.getTime();
				if (vtime < current)
				{
					Toast.makeText(getActivity(),
							R.string.alert_visitor_timeillegal,
							Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
		}

		if (dialog == null)
		{
			dialog = DialogUtils.createRequestDialog(getActivity(), null);
		}
		dialog.show();

		// The field values are read here on the main thread and captured, so the task never
		// touches the views.
		Runnable task = new SubmitVisitor(userId, renterId, renterName,
				visitorName, visitorPhone, visitorCompany, visitDate, roomName, isVip);
		MMUtils.getExecutor(getActivity()).execute(task);
	}

	protected void selectDay()
	{
		Calendar date = Calendar.getInstance();
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH);
		int day = date.get(Calendar.DAY_OF_MONTH);

		// The picker opens on today; onDayset writes the chosen date into txtTime.
		DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(),
				R.style.holodialog, onDayset, year, month, day);
		pickerDialog.setTitle("选择来访时间");
		pickerDialog.show();
	}
	
	/**
	 * Sends one booking request and turns the response into a SUCCESS or FAIL message, always
	 * followed by COMPLETE.
	 */
	class SubmitVisitor implements Runnable
	{
		String mUserId;
		String mRenterId;
		String mRenterName;
		String mVisitorName;
		String mVisitorMobile;
		String mVisitorCompany;
		String mVisitDate;
		String mRoom;
		int mIsVip;
		/**
		 * Read when the task is constructed, so the worker thread only reads this field.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);
		
		public SubmitVisitor(String userId, String renterId, String renterName, String visitorName, String visitorMobile, String visitorCompany, String visitDate, String room, int isVip)
		{
			mUserId = userId;
			mRenterId = renterId;
			mRenterName = renterName;
			mVisitorName = visitorName;
			mVisitorMobile = visitorMobile;
			mVisitorCompany = visitorCompany;
			mVisitDate = visitDate;
			mRoom = room;
			mIsVip = isVip;
		}
		
		public void run()
		{
			// Get response from http param data
			HttpUtils httpUtils = new HttpUtils(getActivity());

			try 
			{
				// The QR code's validity window spans the whole visit day, from midnight to
				// 23:59:59.
				String startDate = String.format("%s 00:00:00", mVisitDate);
				String endDate = String.format("%s 23:59:59", mVisitDate);
				
				JSONObject jobj = new JSONObject();
				JSONObject dto = new JSONObject();
				dto.put("RenterId", mRenterId);
				dto.put("VisitorName", mVisitorName);
				dto.put("VisitorCompanyName", mVisitorCompany);
				dto.put("QRCodeStartDate", startDate);
				dto.put("QRCodeEndDate", endDate);
				dto.put("AppUserId", mUserId);
				dto.put("RoomNo", mRoom);
				dto.put("VisitorPhone", mVisitorMobile);
				dto.put("IsVIP", mIsVip);
				// The server expects all fields wrapped under a single "dto" key.
				jobj.put("dto", dto);
				
				String url = AppConfig.getServer() + "/Phone/BookVisitor.aspx/Create";
				String retString = httpUtils.httpPost(url, jobj);
				
				// The reply carries its payload under "d", with ErrorCode 0 meaning success.
				JSONObject jresult = new JSONObject(retString);
				JSONObject data = jresult.getJSONObject("d");
				int errorCode = data.getInt("ErrorCode");
				if (errorCode == 0)
				{
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, data));
				}
				else {
					String errorMsg = data.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, errorMsg));	
				}
 
			} catch (Exception e2) 
			{
				// Any network, parse or missing-key error is reported to the user as the timeout
				// text.
				Log.e(TAG, e2.toString());
				
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, mTimeout));
			} 
			finally {
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
	}
	
	/**
	 * Fetches the renter's rooms to pre-fill the room field. A non-zero ErrorCode or an exception
	 * is only logged and posts no message, so the room text stays as it was.
	 */
	class RequestRoomList implements Runnable { 

		String mId;
		
		public RequestRoomList(String companyId){

			mId = companyId;
		}
		
		public void run() {
			
			//Get response from http param data
			HttpUtils httpUtils = new HttpUtils(getActivity());
			
			try{
				
				JSONObject jobj = new JSONObject();
				// The key here is "renterId", and its value is the user's company_id.
				jobj.put("renterId", mId);
				
				String url = AppConfig.getServer() + "/Phone/AppRepair.aspx/GetRoomList";
				String ret = httpUtils.httpPost(url, jobj);
				Log.d(TAG, ret);
				
				JSONObject jresult = new JSONObject(ret);
				JSONObject d = jresult.getJSONObject("d");
				int errorCode = d.getInt("ErrorCode");
				if(errorCode == 0)
				{
					JSONArray contentArray = d.getJSONArray("rows");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_ROOMLIST_SUCCESS, contentArray));
				}
			}
			catch (Exception e2) {
				Log.e(TAG, e2.toString());
			}
		}
	}
		
}
