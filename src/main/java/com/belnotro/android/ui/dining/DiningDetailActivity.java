/*
 * Shows a single dining booking passed in as a JSON extra and lets the user cancel it. onCreate
 * binds the views before handleIntent fills them, and the cancel button is shown only for status 0
 * or 4. Confirming the prompt calls cancel, which shows a progress dialog and runs DiningCancel on
 * an executor; its result comes back through mHandler, and a successful cancel returns RESULT_OK
 * to the caller before finishing.
 */
package com.belnotro.android.ui.dining;

import android.app.Activity;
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
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class DiningDetailActivity extends MMBaseActivity {
	final static String TAG = DiningDetailActivity.class.getSimpleName();
	
	/**
	 * Key of the string extra holding a JSON object with bookDate, diningType and status.
	 */
	public final static String INTENT_PARMS_JSON = "INTENT_PARMS_JSON";
	
	final static int ACTION_CANCEL_SUCCESS = 100;
	final static int ACTION_CANCEL_FAIL = 101;
	final static int ACTION_CANCEL_COMPLETE = 102;
	
	TextView txtBookDate;
	TextView txtDiningType;
	TextView txtStatus;
	Button btnCancel;
	
	/**
	 * Kept from the intent so a later cancel request can send them.
	 */
	String bookDate;
	String diningType;
	
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		handleIntent();
	}
	
	@Override
	protected int getLayoutId(){
		return R.layout.dining_detail;
	}
	
	protected void initViews(){
		setMMTitle(R.string.title_dining_detail);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		txtBookDate = (TextView)findViewById(R.id.dining_detail_txtBookDate);
		txtDiningType = (TextView)findViewById(R.id.dining_detail_txtDiningType);
		txtStatus = (TextView)findViewById(R.id.dining_detail_txtStatus);
		btnCancel = (Button)findViewById(R.id.dining_detail_btnCancel);
	
		btnCancel.setOnClickListener(onClickListener);
	}
	
	protected void handleIntent(){
		Intent intent = getIntent();
		String jsonStr = intent.getStringExtra(INTENT_PARMS_JSON);
		// A missing or empty extra leaves the views as the layout defines them.
		if(!TextUtils.isEmpty(jsonStr)){
			try{
				JSONObject model = new JSONObject(jsonStr);
				bookDate = model.getString("bookDate");	//1999-01-01
				diningType = model.getString("diningType");
				String status = model.getString("status");
				
				// For example, "1999-01-01" is parsed and shown as the date followed by its
				// weekday from DateTimeUtils in parentheses.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date bd = sdf.parse(bookDate);
				String week = DateTimeUtils.getWeekOfDate(bd);
				
				txtBookDate.setText(String.format("%s(%s)",bookDate,week));
				// diningType and status must be integer strings; a parse failure is logged and
				// skips the remaining updates, including the button visibility.
				txtDiningType.setText(getDiningType(Integer.parseInt(diningType)));
				txtStatus.setText(getStatus(Integer.parseInt(status)));
				
				if("0".equals(status) || "4".equals(status)){ //未就餐 已冻结
					btnCancel.setVisibility(View.VISIBLE);
				}
				else{
					btnCancel.setVisibility(View.GONE);
				}
			}
			catch(Exception e){
				Log.e(TAG,e.toString());
			}
		}
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogUtils.createConfirmDialogV2(DiningDetailActivity.this, null, getString(R.string.alert_dining_cancel_confirm),
				 "是","否",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Here dialog is the confirmation prompt passed in, not the progress
						// dialog field, which cancel shows next.
						cancel();
						dialog.dismiss();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		}
	};
	
	protected void cancel(){
		String userId = AppConfig.getUser(getApplicationContext()).userId;
		
		if(dialog == null){
			dialog = DialogUtils.createRequestDialog(DiningDetailActivity.this,null);
		}		
		dialog.show();		
		Executor executor = MMUtils.getExecutor(getApplicationContext());
		// Passes the values read from the intent; DiningCancel keeps its own copies for the
		// background request.
		executor.execute(new DiningCancel(bookDate,diningType));
	}
	
	class DiningCancel implements Runnable{
		String mBookDate;
		String mDiningType;
		
		public DiningCancel(String bookDate,String diningType){
			this.mBookDate = bookDate;
			this.mDiningType = diningType;
		}
		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			try{
				// Posts bookDate and diningType; the reply wraps its result in "d", where
				// ErrorCode 0 means the booking was cancelled.
				String url = AppConfig.getServer() + "/Phone/AppBookDining.aspx/Cancel";
				
				JSONObject param = new JSONObject();
				param.put("bookDate", mBookDate);
				param.put("diningType", mDiningType);
				String txt = httpUtils.httpPost(url, param);
				
				JSONObject json = new JSONObject(txt);
				JSONObject d = json.getJSONObject("d");
				int error = d.getInt("ErrorCode");
				if(error == 0){
					mHandler.sendEmptyMessage(ACTION_CANCEL_SUCCESS);
				}
				else{
					String errorMsg = d.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,ACTION_CANCEL_FAIL,errorMsg));		
				}
			}
			catch(Exception e){
				// Any network or parsing failure is reported with the alert_user_register_timeout
				// string instead of a server message.
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,ACTION_CANCEL_FAIL, getString(R.string.alert_user_register_timeout)));
			}
			finally{
				// Sent last, so the progress dialog closes after the success or failure message
				// has been queued.
				mHandler.sendEmptyMessage(ACTION_CANCEL_COMPLETE);
			}
		}
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case ACTION_CANCEL_SUCCESS:
					try{
						DialogUtils.createOneButtonIconDialog(DiningDetailActivity.this,
								R.drawable.ic_ok,
								getString(R.string.alert_dining_cancel_success),
								null,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// RESULT_OK tells the caller the booking changed; this
										// dialog parameter is the success dialog, not the progress
										// field.
										dialog.dismiss();
										setResult(Activity.RESULT_OK);
										finish();
									}
								}).show();
					}
					catch(Exception e){
						Log.e(TAG,e.toString());
					}
					break;
				case ACTION_CANCEL_FAIL:
					try{
						// obj is the server's ErrorMsg or the alert_user_register_timeout string;
						// the screen stays open so the user can try again.
						String errorMsg = msg.obj.toString();
						DialogUtils.createOneButtonIconDialog(DiningDetailActivity.this,
								R.drawable.ic_error,
								errorMsg,
								null,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}
					catch(Exception e){
						Log.e(TAG,e.toString());
					}
					break;
				case ACTION_CANCEL_COMPLETE:
					try{
						if(dialog!=null){
							dialog.dismiss();
						}	
					}
					catch(Exception e){
					}
					break;
			}
		}
	};
	
	
	
	/**
	 * Maps meal codes 1 to 3 to their labels; any other code gives an empty string.
	 */
	private String getDiningType(int type){
		String str = "";
		
		switch(type){
		case 1:
			str = "早餐";
			break;
		case 2:
			str = "午餐";
			break;
		case 3:
			str = "晚餐";
			break;
		}
		return str;
	}
	
	/**
	 * Maps status codes 0 to 4 to their labels; any other code gives an empty string, and only 0
	 * and 4 show the cancel button.
	 */
	private String getStatus(int status){
		String str = "";
		
		switch(status){
		case 0:
			str = "未就餐";
			break;
		case 1:
			str = "已就餐";
			break;
		case 2:
			str = "违约未扣款";
			break;
		case 3:
			str = "违约已扣款";
			break;
		case 4:
			str = "已冻结";
			break;
		}
		
		return str;
	}
}
