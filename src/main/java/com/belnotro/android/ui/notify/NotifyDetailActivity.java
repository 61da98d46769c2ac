/*
 * Shows one notice fetched by id from the GetInfo service. onCreate reads the id from the
 * launching intent; execute shows the progress bar, hides the content and queues a RequestDetail
 * on the shared executor, which reports to mHandler on the UI thread. A success fills the title,
 * time and content views and reveals them, while a failure only shows a toast and leaves the
 * content hidden. ACTION_REQUEST_COMPLETE, sent after either result, hides the progress bar.
 */
package com.belnotro.android.ui.notify;

import com.belnotro.android.config.AppConfig;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.greendroid.widget.AsyncImageView;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONObject;

public class NotifyDetailActivity extends MMBaseActivity {

	final static String TAG = NotifyDetailActivity.class.getSimpleName();	
	final static int ACTION_REQUEST_SUCCESS = 100;
	final static int ACTION_REQUEST_FAIL = 101;
	final static int ACTION_REQUEST_COMPLETE = 102;
	
	/**
	 * Intent extra keys: showValues reads the id and bindValues reads the JSON.
	 */
	public final static String INTENT_PARMS_ID = "INTENT_PARMS_ID";
	public final static String INTENT_PARMS_JSON = "INTENT_PARMS_JSON";
	
	ScrollView mScrollView;
	AsyncImageView imageView;
	TextView txtTitle;
	TextView txtTime;
	TextView txtContent;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Views must be found first, because execute changes progressBar and mScrollView.
		initViews();
		showValues();
	}
	
	protected void initViews() {
		setMMTitle(R.string.title_notify_detail);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			} 			
		});
		
		mScrollView = (ScrollView)findViewById(R.id.notify_detail_scrollView);
		
		progressBar = (ProgressBar)findViewById(R.id.notify_detail_progress);
		txtTime = (TextView)findViewById(R.id.notify_detail_time);
		txtTitle = (TextView)findViewById(R.id.notify_detail_title);
		txtContent = (TextView)findViewById(R.id.notify_detail_content);
	}
	
	protected void showValues() {
		String noticeId = this.getIntent().getStringExtra(INTENT_PARMS_ID);
		// With a missing or empty id no request is made, and the views keep the state the layout
		// gives them.
		if (TextUtils.isEmpty(noticeId)) {
			return;
		}
		
		execute(noticeId);
	}
	
	/**
	 * Fills the views straight from a notice JSON extra without a request. getString on noticeId
	 * throws if the key is absent, so such JSON leaves the views untouched. The time is shown as
	 * the raw string.
	 */
	protected void bindValues() {
		String json = getIntent().getStringExtra(INTENT_PARMS_JSON);
		if (TextUtils.isEmpty(json)) {
			return;
		}
		
		try{
			JSONObject JO = new JSONObject(json);
			JO.getString("noticeId");
			String title = JO.getString("title");
			String time = JO.getString("publishDate");
			String content = JO.getString("contents");
			
			txtTitle.setText(title);
			txtTime.setText(time);
			txtContent.setText(content);
		}
		catch(Exception ex) {
			Log.e(TAG, ex.toString());
		}		
	}
	
	protected void execute(String noticeId) {
		progressBar.setVisibility(View.VISIBLE);
		// The content stays hidden until a successful reply reveals it.
		mScrollView.setVisibility(View.GONE);
		MMUtils.getExecutor(getApplicationContext())
				.execute(new RequestDetail(noticeId));
	}
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
				case ACTION_REQUEST_SUCCESS:{
					try{
						// obj is the whole "d" object, and its fields are read directly;
						// publishDate is shown unformatted.
						JSONObject JO = (JSONObject)msg.obj;
						
						String title = JO.getString("title");
						String time = JO.getString("publishDate");
						String content = JO.getString("contents");
						
						txtTitle.setText(title);
						txtTime.setText(time);
						txtContent.setText(content);
						
						// Only a success reveals the content.
						mScrollView.setVisibility(View.VISIBLE);
					}
					catch(Exception ex) {
						Log.e(TAG, ex.toString());
					}
				}
					break;
				case ACTION_REQUEST_FAIL:{
					try{
						String msgText = msg.obj.toString();
						Toast.makeText(NotifyDetailActivity.this, msgText, Toast.LENGTH_SHORT)
							.show();
					}
					catch(Exception ex) {
						
					}
				}
					break;
				case ACTION_REQUEST_COMPLETE:{
					try{
						// Runs after both success and failure.
						progressBar.setVisibility(View.GONE);
					}
					catch(Exception ex) {
						
					}
				}
				break;
			}			
		}		
	};

	@Override
	protected int getLayoutId() {
		return R.layout.notify_detail;
	}
	
	class RequestDetail implements Runnable {

		String mId;
		
		public RequestDetail(String id) {
			mId = id;
		}
		
		@Override
		public void run() {
			HttpUtils http = new HttpUtils(getApplicationContext());
			
			try{
				JSONObject params = new JSONObject();
				params.put("noticeId", mId);
				
				String json = http
						.httpPost(AppConfig.getServer() + "/Phone/AppNotice.aspx/GetInfo", params);
				JSONObject JO = new JSONObject(json);
				JO = JO.getJSONObject("d");
				
				if (JO.getInt("ErrorCode") == 0) {
					
					
					// The whole "d" object is handed to the handler rather than copied field by
					// field.
					Message ms = Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, JO);
					mHandler.sendMessage(ms);
				}
				else {
					String errMsg = JO.getString("ErrorMsg");
					
					Message ms = Message.obtain(mHandler, ACTION_REQUEST_FAIL, errMsg);
					mHandler.sendMessage(ms);
				}
			}
			catch(Exception ex) {
				Log.e(TAG, ex.toString());
				
				// Any exception, network or JSON, becomes the timeout message; getString here runs
				// on the worker thread.
				Message ms = Message.obtain(mHandler, ACTION_REQUEST_FAIL, getString(R.string.alert_user_change_timeout));
				mHandler.sendMessage(ms);
			}
			finally {
				// finally ensures the progress bar is hidden whatever the outcome.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}		
	}
}
