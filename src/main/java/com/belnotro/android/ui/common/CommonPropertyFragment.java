/*
 * Fetches the public property record from the server and shows its company name, address and
 * grouped phone numbers. onActivityCreated binds the views and then calls execute, which shows a
 * progress dialog and hands a RequestMessage to a shared executor. The request runs off the UI
 * thread and reports back only through mHandler, first with a success or failure message and then
 * with a completion message that closes the dialog.
 */
package com.belnotro.android.ui.common;

import com.belnotro.android.config.AppConfig;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.ui.widget.CommonTelItem;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonPropertyFragment extends CFragment{
	final static String TAG = CommonPropertyFragment.class.getSimpleName();
	
	/**
	 * Message codes sent from RequestMessage to mHandler; COMPLETE is sent after SUCCESS or FAIL,
	 * so the result is handled before the dialog is dismissed.
	 */
	final static int ACTION_REQUEST_SUCCESS = 100;
	final static int ACTION_REQUEST_FAIL = 101;
	final static int ACTION_REQUEST_COMPLETE = 102;
	
	TextView companyView;
	TextView addressView;
	LinearLayout telList;
	
	TextView remarkView;
	TextView telView;
	
	Dialog dialog;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case ACTION_REQUEST_COMPLETE:
					try{
						if(dialog!=null){
							dialog.dismiss();
						}
					}
					catch(Exception e){
					}
					break;
				case ACTION_REQUEST_SUCCESS:
					try{
						// obj is the server's "d" object; a missing "Address" or "OfficePhoneV1"
						// throws before any view changes, while a missing "Property" becomes an
						// empty string.
						JSONObject json  = (JSONObject)msg.obj;
						
						String address = json.getString("Address");
						String property = json.optString("Property");
						JSONArray telArr = json.getJSONArray("OfficePhoneV1");
						
						companyView.setText(property);
						addressView.setText(address);
						
						bindTels(telArr);
					}
					catch(Exception e){
						Log.e(TAG,e.toString());
					}
					break;
				case ACTION_REQUEST_FAIL:
					try{
						// obj is either the server's ErrorMsg or the mTimeout string chosen in
						// RequestMessage.
						String errorMsg = msg.obj.toString();
						Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
					}
					catch(Exception e){
					}
					break;
			}
		}
	};
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up before the request starts because the handler writes to them when
		// the result arrives.
		initViews();
		execute();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.public_property,container,false);
		return layout;
	}
	
	protected void initViews(){
		companyView = (TextView)getView().findViewById(R.id.property_detail_txtCompany);
		addressView = (TextView)getView().findViewById(R.id.property_detail_txtAddress);
		telList = (LinearLayout)getView().findViewById(R.id.property_detail_telList);
	}
	
	protected void execute(){
		if(dialog == null){
			dialog = DialogUtils.createRequestDialog(getActivity(),null);
		}
		dialog.show();
		
		Executor executor = MMUtils.getExecutor(getActivity());
		executor.execute(new RequestMessage());
	}
	
	/**
	 * Adds one CommonTelItem per entry, using its "type" as the name and its "telArr" as the
	 * numbers; an empty array leaves the list empty.
	 */
	protected void bindTels(JSONArray telArr){
		for(int i=0;i<telArr.length();i++){
			try{
				JSONObject tel = telArr.getJSONObject(i);
				
				String typeStr = tel.getString("type");
				JSONArray telNumArr = tel.getJSONArray("telArr");
				
				CommonTelItem telItem = new CommonTelItem(getActivity());
				telItem.setName(typeStr);
				telItem.setTels(telNumArr);
				
				// Every entry except the last is followed by a divider, so three entries give
				// item, divider, item, divider, item; an entry that fails to parse is logged and
				// skipped.
				if(i < (telArr.length() - 1)){
					telList.addView(telItem);
					
					View view = LayoutInflater.from(getActivity()).inflate(R.layout.divider_line,null);
					telList.addView(view);
				}
				else{
					// Padding is read first because setting a background drawable can replace the
					// view's padding; it is then restored with 5 extra pixels at the bottom.
					int left = telItem.getPaddingLeft();
					int right = telItem.getPaddingRight();
					int top = telItem.getPaddingTop();
					int bottom = telItem.getPaddingBottom();
					
					telItem.setBackgroundResource(R.drawable.bg_mldetail_d);
					telItem.setPadding(left, top, right, bottom + 5);
					
					telList.addView(telItem);
				}
			}
			catch(Exception e){
				Log.e(TAG,e.toString());
			}
		}
	}	

	class RequestMessage implements Runnable{
		/**
		 * Resolved when the runnable is built in execute, on the UI thread, rather than inside
		 * run.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);
		public RequestMessage(){
		}
		
		@Override
		public void run(){
			HttpUtils httpUtils = new HttpUtils(getActivity());
			try{
				String url = AppConfig.getServer() + "/Phone/AppPublicQuery.aspx/GetPropertyInfoV1";
				JSONObject param = new JSONObject();
				
				// Posts an empty JSON object; the reply wraps its payload in "d", where ErrorCode
				// 0 means success.
				String txt = httpUtils.httpPost(url, param);
				
				JSONObject json = new JSONObject(txt);
				JSONObject d = json.getJSONObject("d");
				int error = d.getInt("ErrorCode");
				if(error == 0){
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, d));
				}
				else{
					String errorMsg = d.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,ACTION_REQUEST_FAIL,errorMsg));
				}
			}
			catch(Exception e){
				// Network, parse or missing-field errors all end here and are reported with
				// mTimeout.
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,ACTION_REQUEST_FAIL, mTimeout));
			}
			finally{
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
	}
}
