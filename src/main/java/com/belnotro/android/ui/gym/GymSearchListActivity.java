/*
 * Shows how many places are taken in each gym time slot for one day, in a pull-to-refresh list.
 * The day comes from the launching intent's date extra. A result that was already fetched may also
 * arrive as a JSON extra, and it is shown at once without a request. Pulling the list calls
 * execute(), which runs GymPublicSearch on a shared executor; that task posts the server answer to
 * mHandler, which rebuilds GymListAdapter from the rows and stops the refresh spinner.
 * lastUpdateTime is shared by the refresh label and the handler, which resets it on each
 * successful load.
 */
package com.belnotro.android.ui.gym;

import com.belnotro.android.config.AppConfig;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GymSearchListActivity extends MMBaseActivity {

	final static String TAG = GymSearchListActivity.class.getSimpleName();
	/**
	 * Message codes for mHandler; each network request sends SUCCESS or FAIL and then COMPLETE,
	 * while the intent's JSON sends only SUCCESS.
	 */
	final static int ACTION_REQUEST_SUCCESS = 100;
	final static int ACTION_REQUEST_FAIL = 101;
	final static int ACTION_REQUEST_COMPLETE = 102;
	
	public static final String INTENT_PARMS_JSON = "INTENT_PARMS_JSON";
	public static final String INTENT_PARMS_DATE = "INTENT_PARMS_DATE";

	PullToRefreshListView mListView;
	GymListAdapter mAdapter;
	long lastUpdateTime;

	@Override
	protected int getLayoutId() {
		return R.layout.gym_search_list;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		handleIntent();
	}

	protected void initViews() {
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Seeded with the screen's start time so the first pull has a time to show even before any
		// load succeeds.
		lastUpdateTime = System.currentTimeMillis();
		
		mListView = (PullToRefreshListView)findViewById(R.id.gym_search_listview);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Milliseconds are cut to whole seconds before DateTimeUtils.fixTime2, so
				// 123456789 ms is passed as "123456".
				String label = String.format("上次更新时间：%s",
						DateTimeUtils.fixTime2(String.valueOf(lastUpdateTime/1000)));
				
				mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				execute();
			}
		});
    }
	
	protected void handleIntent() {
    	String json = getIntent().getStringExtra(INTENT_PARMS_JSON);
    	String date = getIntent().getStringExtra(INTENT_PARMS_DATE);
    	
    	// The extra must already be the inner result object holding MaxAmount and rows, because it
    	// goes to the handler as is, unlike the server reply, whose "d" member is unwrapped first.
    	// A string that fails to parse is only logged and leaves the list empty.
    	if(!TextUtils.isEmpty(json)) {
    		try {
	    		JSONObject obj = new JSONObject(json);
	    		mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, obj));
	    	} catch (Exception e) {
	    		Log.e(TAG, e.toString());
	    	}
    	}
    	
    	if(!TextUtils.isEmpty(date)) {
    		setMMTitle(date);
    	}
    }
	
	/**
	 * Refreshes always query the date from the launching intent; with no date, no request is made.
	 */
	protected void execute() {
		String day = getIntent().getStringExtra(INTENT_PARMS_DATE);
		if(TextUtils.isEmpty(day)) {
			return;
		}
		MMUtils.getExecutor(getApplicationContext()).execute(new GymPublicSearch(day));
	}
	
	class GymPublicSearch implements Runnable{
		
		String gDate;
		
		public GymPublicSearch(String d) {
			gDate = d;
		}

		@Override
		public void run() {
			HttpUtils h = new HttpUtils(getApplicationContext());
			try {
				JSONObject obj = new JSONObject();
				obj.put("queryTime", gDate);
				// Posts {"queryTime": day} and reads the result from the reply's "d" object;
				// ErrorCode 0 means success, and any other code sends the server's ErrorMsg to be
				// toasted.
				String str = h.httpPost(AppConfig.getServer() + "/Phone/AppPublicQuery.aspx/GetBookGymInfo", obj);
				
				obj = new JSONObject(str).getJSONObject("d");
				int code = obj.getInt("ErrorCode");
				if(code == 0) {
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, obj));
				} else {
					String msg = obj.getString("ErrorMsg"); 
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, msg));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Network, parse and missing-key errors all end here and show one fixed message
				// string.
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, getString(R.string.alert_user_register_timeout)));
			} finally {
				// Sent from finally, after the result message on the same queue, so the spinner
				// stops only after the list is updated or the error is toasted.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
		
	}
	
	/**
	 * Created with the UI thread's looper, so results posted from the worker thread are applied to
	 * the views here.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_REQUEST_SUCCESS:
				try {
					lastUpdateTime = System.currentTimeMillis();
					JSONObject obj = (JSONObject) msg.obj;
					int max = obj.getInt("MaxAmount");
					JSONArray array = obj.getJSONArray("rows");
					
					// Each success sets a new adapter rather than updating the old one, so the
					// list is fully replaced by the latest rows; MaxAmount is the figure shown
					// beside each slot's Amount.
					mAdapter = new GymListAdapter(array, max);
					mListView.getRefreshableView().setAdapter(mAdapter);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;

			case ACTION_REQUEST_FAIL:
				try {
    				String msgStr = msg.obj.toString();
    				Toast.makeText(GymSearchListActivity.this, msgStr, Toast.LENGTH_SHORT).show();
    			} catch (Exception e) {
    				Log.e(TAG, e.toString());
    			}
				break;
			case ACTION_REQUEST_COMPLETE:
				try {
					mListView.onRefreshComplete();
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		};
	};
	
	class GymListAdapter extends BaseAdapter{
		
		JSONArray mArray;
		int mMax = 0;
		
		public GymListAdapter(JSONArray array, int max) {
			mArray = array;
			mMax = max;
		}

		@Override
		public int getCount() {
			return mArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the JSON row; callers must read mArray themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				view = makeView(position, convertView, parent);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				view = convertView != null ? convertView : LayoutInflater.from(GymSearchListActivity.this)
						.inflate(R.layout.gym_search_list_item, parent, false);
			}
			return view;
		}
		
		private View makeView(int position, View convertView, ViewGroup parent) throws Exception{
			View view = convertView;
			if(view == null) {
				LayoutInflater inflater = LayoutInflater.from(GymSearchListActivity.this);
				view = inflater.inflate(R.layout.gym_search_list_item, parent, false);
			}
			
			TextView txtTime = (TextView)view.findViewById(R.id.gym_search_list_txtTime);
			TextView txtAmount = (TextView)view.findViewById(R.id.gym_search_list_txtAmount);
			
			JSONObject obj = mArray.getJSONObject(position);
			String day = obj.getString("BookDate");
			String time = obj.getString("StartTime");
			int amount = obj.getInt("Amount");
			
			// The joined text must begin in the yyyy-MM-dd HH:mm pattern, or parse throws and
			// getView takes its fallback.
			String start = String.format("%s %s", day, time);	
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date starDate = format.parse(start);
			
			// each slot lasts 30 minutes
			Calendar cal = Calendar.getInstance();
			cal.setTime(starDate);
			// Example: StartTime 09:30 gives 09:30-10:00; 23:45 rolls into the next day but shows
			// as 23:45-00:15, since only HH:mm is printed.
			cal.add(Calendar.MINUTE, 30);
			Date endDate = cal.getTime();
			
			format = new SimpleDateFormat("HH:mm");
			day = String.format("%s-%s", format.format(starDate), format.format(endDate));
			
			txtTime.setText(day);
			// Example: Amount 3 with MaxAmount 20 shows 3/20.
			day = String.format("%d/%d", amount, mMax);
			txtAmount.setText(day);
			
			return view;
		}
		
	}

}
