/*
 * Shows the office address, office phone and remark fetched from the server. onCreate binds the
 * views, then execute shows a request dialog and hands a RequestMessage to a background executor.
 * That task posts to the server and reports through mHandler: a success message carries the parsed
 * JSON, a failure message carries text for a toast, and a final complete message dismisses the
 * dialog.
 */
package com.belnotro.android.ui.common;

import com.belnotro.android.config.AppConfig;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONObject;

public class CommonPropertyActivity extends MMBaseActivity {
	static final String TAG = CommonPropertyActivity.class.getSimpleName();
	static final int ACTION_REQUEST_SUCCESS = 100;
	static final int ACTION_REQUEST_FAIL = 101;
	static final int ACTION_REQUEST_COMPLETE = 102;
	
	Dialog dialog;
	TextView addressView;
	TextView telView;
	TextView remarkView;


	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity, and
	 * messages from the background task are handled there, where touching views is allowed.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case ACTION_REQUEST_SUCCESS:
				try{
					JSONObject obj=(JSONObject)msg.obj;
					// All three keys are read before any view is set, so one missing key throws,
					// is logged, and leaves every view unchanged.
					String address=obj.getString("Address");
					String phone=obj.getString("OfficePhone");
					String remark=obj.getString("Remark");
					addressView.setText(address);
					telView.setText(phone);
					remarkView.setText(remark);
				}catch(Exception e){
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_REQUEST_FAIL:
				try {
					String text=msg.obj.toString();
					
					Toast.makeText(CommonPropertyActivity.this, text, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
				break;
			case ACTION_REQUEST_COMPLETE:
				try {
					if(dialog != null){
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
				break;
			}
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		// Views must be bound before execute, because a success message writes into these fields.
		initViews();
		execute();
    }
	
	@Override
	protected int getLayoutId(){
		return R.layout.public_property;
	}

	protected void initViews(){
		setMMTitle(R.string.title_property);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
        });
		addressView=(TextView)findViewById(R.id.property_detail_txtAddress);
		telView=(TextView)findViewById(R.id.property_detail_txtTel);
		remarkView=(TextView)findViewById(R.id.property_detail_txtRemark);
	}
	
	protected void execute(){
		// The dialog is created once and reused if execute runs again.
		if(dialog == null){
			dialog = DialogUtils.createRequestDialog(CommonPropertyActivity.this, null);
		}
		dialog.show();
		
		MMUtils.getExecutor(getApplicationContext()).execute(new RequestMessage());
	}
	
	// Fetches the property info in the background and reports back through mHandler
	class RequestMessage implements Runnable {

		public RequestMessage() {

		}
		
		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());

			try {
				String response = httpUtils.httpPost(
						AppConfig.getServer() + "/Phone/AppPublicQuery.aspx/GetPropertyInfo", "");
				
				// The server wraps its result in a "d" object, and ErrorCode 0 means success.
				JSONObject jsonObject = new JSONObject(response).getJSONObject("d");
				int errCode = jsonObject.getInt("ErrorCode");

				if (errCode == 0) {
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_REQUEST_SUCCESS, jsonObject));
				} else {
					String errMsg = jsonObject.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_REQUEST_FAIL, errMsg));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Any network or parse failure gets the same timeout message rather than the
				// exception text.
				mHandler.sendMessage(Message.obtain(mHandler,
						ACTION_REQUEST_FAIL, getString(R.string.alert_user_change_timeout)));
			} finally {
				// Sent in finally, after the success or failure message, so the dialog is
				// dismissed on every path.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
	}

}
