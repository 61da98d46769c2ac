/*
 * Lets the user pick a room from a server list and returns the choice to the calling activity.
 * initViews calls requestRoomlist, which shows the progress bar, hides the list and queues a
 * RequestRoomList task with the user's company_id on an executor. The task posts either the rows
 * or an error message to mHandler, followed by a completion message. On success the handler builds
 * a RoomListAdapter and attaches the click listener. A click returns the room's "id" and "name"
 * with RESULT_OK and finishes the activity.
 */
package com.belnotro.android.ui.repair;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairSelectRoomActivity extends MMBaseActivity {

	static final String TAG = RepairSelectRoomActivity.class.getSimpleName();
	
	static final int ACTION_REQUEST_SUCCESSFULL = 100;
	static final int ACTION_REQUEST_FAIL = 101;
	static final int ACTION_REQUEST_COMPLETE = 102;
	
	ListView mListView;
	ProgressBar mProgressBar;
	RoomListAdapter mAdapter;
	
	private AdapterView.OnItemClickListener onItemClickListener =  new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// This list gets no header or footer, so the adapter is the RoomListAdapter itself and
			// position indexes the array directly.
			RoomListAdapter adpater = RoomListAdapter.class.cast(parent.getAdapter());
			try {
				JSONObject json = adpater.getRoom(position);
				String roomId = json.getString("id");
				String roomName = json.getString("name");
				
				Log.d(TAG, "id:" + roomId + " name:" + roomName);
				
				Bundle bundle = new Bundle();  
				bundle.putString("id", roomId);  
				bundle.putString("name", roomName);	                
				Intent intent = new Intent();
				intent.putExtras(bundle);
				// The caller receives both strings as extras under the keys "id" and "name".
				setResult(Activity.RESULT_OK,intent);
				finish();				
				
			} catch (Exception e) {
				Log.e(TAG,e.toString());
			}	
		}
	};
	
	private Handler mHandler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ACTION_REQUEST_SUCCESSFULL:
				try{
					//display data
					JSONArray array = JSONArray.class.cast(msg.obj);
					mAdapter = new RoomListAdapter(array);
					mListView.setAdapter(mAdapter);
					// The click listener is attached only once rows exist, so no click can reach
					// an adapter that hasn't been set.
					mListView.setOnItemClickListener(onItemClickListener);
					
					mProgressBar.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
				catch(Exception e){
					Log.e(TAG,e.toString());
				}
				break;
			// The list stays hidden from requestRoomlist, so a failure leaves only the toast and
			// an empty screen.
			case ACTION_REQUEST_FAIL:
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(RepairSelectRoomActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// Sent from the task's finally block after success or failure, so the progress bar is
			// hidden in every case.
			case ACTION_REQUEST_COMPLETE:
				mProgressBar.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	class RoomListAdapter extends BaseAdapter{

		JSONArray mArray;
		
		public RoomListAdapter(JSONArray array){
			this.mArray = array;
		}
		
		/**
		 * Each row needs "id" and "name". A missing key throws here and getView falls back to a
		 * blank row.
		 */
		private View makeView(int position, View convertView, ViewGroup parent) throws Exception{
			if(convertView ==null)
				convertView = LayoutInflater.from(RepairSelectRoomActivity.this).
						inflate(R.layout.user_select_company_list_item, parent, false);
			TextView textName = (TextView)convertView.findViewById(R.id.user_select_company_list_txtName);
			JSONObject json = this.mArray.getJSONObject(position);
			String cid = json.getString("id");
			String name = json.getString("name");
			
			textName.setText(name);
			textName.setTag(cid);
			
			return convertView;
		}

		public JSONObject getRoom(int position) throws Exception{
			return this.mArray.getJSONObject(position);
		}
		
		@Override
		public int getCount() {
			return mArray.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				return this.makeView(position, convertView, parent);
			} catch (Exception e) {
				Log.e(TAG,e.toString());
			}
			// Reached only after makeView threw. A reused row keeps its old text, and a fresh one
			// is inflated empty.
			return convertView!=null ? convertView : LayoutInflater.from(RepairSelectRoomActivity.this).
					inflate(R.layout.user_select_company_list_item, parent, false);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initViews();
	}


	@Override
	protected int getLayoutId() {
		return R.layout.repair_select_room;
	}
	
	
	protected void initViews(){
		setMMTitle(R.string.title_select_room);	
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();					
			}
		});
		
		mListView = (ListView)findViewById(R.id.repair_select_room_listview);
		mProgressBar = (ProgressBar)findViewById(R.id.repair_select_room_progress);
		
		requestRoomlist();
	}
	
	
	class RequestRoomList implements Runnable{

		String mId;
		
		public RequestRoomList(String id){
			this.mId = id;
		}
		
		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			
			try {
				
				JSONObject jsonPost = new JSONObject();
				// The company_id passed in from requestRoomlist is sent under the key renterId.
				jsonPost.put("renterId", mId);
				
				String json = httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppRepair.aspx/GetRoomList", jsonPost);
				Log.d(TAG, json);
				
				JSONObject jsonObject = new JSONObject(json);
				
				// The reply is wrapped in "d", with ErrorCode 0 meaning success and "rows" holding
				// the rooms.
				JSONObject data = jsonObject.getJSONObject("d");
				int errorCode = data.getInt("ErrorCode");
				
				if(errorCode==0){
					JSONArray array = data.getJSONArray("rows");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESSFULL,array));
				}
				else{
					String errorMsg = data.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL,errorMsg));
					
				}
				
			} catch (Exception e) {
				
				Log.e(TAG,e.toString());
				// Any exception, whether network, parsing or a missing key, is reported with the
				// timeout text.
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL,getString(R.string.alert_user_change_timeout)));
			}
			finally{
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
		
	}
	
	protected void requestRoomlist() {
		// The progress bar is shown and the list hidden until the handler receives the rows.
		this.mProgressBar.setVisibility(View.VISIBLE);
		this.mListView.setVisibility(View.GONE);
		String companyId = AppConfig.getUser(getApplicationContext()).company_id;
		MMUtils.getExecutor(getApplicationContext()).execute(new RequestRoomList(companyId));
		
	}

}
