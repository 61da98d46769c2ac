/*
 * Shows the route entries of one express order in a pull-to-refresh list. onCreate sets up the
 * title bar and list, then replays the rows passed in by ExpressRouteFragment through mHandler as
 * if they had just been fetched. Pulling the list runs RequestRouteList on the app executor, which
 * posts the order number from the intent to the same GetRouteList endpoint and reports success,
 * failure and completion to mHandler. The handler swaps in a new adapter on success, toasts the
 * error on failure and ends the refresh animation on completion.
 */
package com.belnotro.android.ui.express;

import com.belnotro.android.config.AppConfig;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressRouteListActivity extends MMBaseActivity{

	final static String TAG = "ExpressRouteListActivity";

	final static int ACTION_REQUEST_SUCCESS = 100;
	final static int ACTION_REQUEST_FAIL = 101;
	final static int ACTION_REQUEST_COMPLETE = 102;

	/**
	 * Intent extra keys: the rows as a JSON array string, and the order number used when the list
	 * is refreshed.
	 */
	final static String INTENT_PARMS_JSON="INTENT_PARMS_JSON";
	final static String INTENT_PARMS_ID="INTENT_PARMS_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initViews must run first because the success message posted by handleIntent sets the
		// adapter on mListView.
		initViews();
		handleIntent();
	}

	PullToRefreshListView mListView;
	ExpressRouteAdpater mAdpater;
	/**
	 * Time of the last successful load in milliseconds, shown as the last-updated label on the
	 * next pull.
	 */
	long lastUpdateTime;

	protected void initViews(){
		setMMTitle(R.string.title_express_route);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new android.view.View.OnClickListener(){
			@Override
			public void onClick(android.view.View v) {
				finish();
			}
		});

		//表示将会从1970年1月1日到现在经过的毫秒数
		lastUpdateTime = System.currentTimeMillis();

		mListView=(PullToRefreshListView)findViewById(R.id.express_route_listview);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TAG, "lastUpdateTime:"+lastUpdateTime);
				// Dividing by 1000 turns milliseconds into whole seconds before formatting; for
				// example, 5500 becomes "5".
				String time = String.format("上次更新时间：%s",
						DateTimeUtils.fixTime2(String.valueOf(lastUpdateTime/1000)));

				mListView.getLoadingLayoutProxy().setLastUpdatedLabel(time);
				execute();
			}
		});
	}

	protected void handleIntent(){
		String routeJson=getIntent().getStringExtra(INTENT_PARMS_JSON);
		// Without passed rows, the list stays empty until the user pulls to refresh.
		if(TextUtils.isEmpty(routeJson)){
			return;
		}else{
			try {
				JSONArray routeArray=new JSONArray(routeJson);
				// Posting the rows, instead of setting the adapter directly, reuses the success
				// path, which also stamps lastUpdateTime; the adapter is set after onCreate
				// returns.
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, routeArray));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	protected void execute(){
		final String orderNo=getIntent().getStringExtra(INTENT_PARMS_ID);
		// With no order number there is nothing to request, so the refresh indicator is stopped at
		// once rather than left spinning.
		if(TextUtils.isEmpty(orderNo)){
			mListView.onRefreshComplete();
			return;
		}else{
			MMUtils.getExecutor(getApplicationContext()).execute(new RequestRouteList(orderNo));
		}
	}

	private Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ACTION_REQUEST_SUCCESS:
				try {
					lastUpdateTime = System.currentTimeMillis();
					//查询成功
					JSONArray routeArray=(JSONArray)msg.obj;

					// Each result gets a new adapter, so a refresh replaces the whole list rather
					// than adding to it.
					mAdpater=new ExpressRouteAdpater(routeArray);
					mListView.getRefreshableView().setAdapter(mAdpater);
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
				break;
			case ACTION_REQUEST_FAIL:
				//查询失败
				try {
					String errorMsg=msg.obj.toString();
					Toast.makeText(ExpressRouteListActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
				}
				break;
			case ACTION_REQUEST_COMPLETE:
				try {
					mListView.onRefreshComplete();
				} catch (Exception e) {
				}
				break;
			}
		};
	};

	/**
	 * Adapter over the JSONArray of route objects, each of which must hold a route text and a
	 * routeTime in yyyy-MM-dd HH:mm:ss form.
	 */
	class ExpressRouteAdpater extends BaseAdapter{

		JSONArray mArray;

		public ExpressRouteAdpater(JSONArray array){
			mArray=array;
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

		/**
		 * Throws on a missing key or an unparseable time, and getView catches it.
		 */
		private View makeView(int position,View convertView,ViewGroup parent) throws Exception{
			if(convertView==null){
				convertView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.express_route_list_item, parent, false);
			}

			LinearLayout mRouteLinearLayout=(LinearLayout)convertView.findViewById(R.id.express_route_list_item_layout);
			LinearLayout mRouteTimeLayout = (LinearLayout) convertView.findViewById(R.id.express_route_list_item_timeLayout);
			TextView mRouteTextView=(TextView)convertView.findViewById(R.id.express_route_list_item_txt);
			TextView tvDay=(TextView)convertView.findViewById(R.id.express_route_list_item_day);
			TextView tvTime=(TextView)convertView.findViewById(R.id.express_route_list_item_time);



			//设置背景、Padding
			final int count=mArray.length();
			int resource=R.drawable.direction_bus_list_mid;
			// Picks the timeline drawable by position: a lone row gets the single line; otherwise
			// the first row gets the start line, the last row the end line and the rest the
			// middle. For 3 rows, positions 0, 1 and 2 get start, mid and end.
			if(count<=1){
				resource=R.drawable.direction_bus_list_single_line;
			}else{
				if(position==(count-1)){
					resource=R.drawable.direction_bus_list_end_line;
				}else if(position==0){
					resource=R.drawable.direction_bus_list_start_line;
				}else{
					resource=R.drawable.direction_bus_list_mid;
				}
			}
			mRouteLinearLayout.setBackgroundResource(resource);
			// Gravity and padding follow the chosen drawable so the text lines up with its line
			// segment: bottom for single and end rows, top for the start row, centred for middle
			// rows.
			switch (resource) {
			case R.drawable.direction_bus_list_single_line:
			case R.drawable.direction_bus_list_end_line:
				mRouteLinearLayout.setGravity(Gravity.BOTTOM);
				mRouteTimeLayout.setGravity(Gravity.BOTTOM);
				mRouteLinearLayout.setPadding(0, 60, 0, 1);
				break;
			case R.drawable.direction_bus_list_mid:
				mRouteLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
				mRouteTimeLayout.setGravity(Gravity.CENTER_VERTICAL);
				mRouteLinearLayout.setPadding(0, 30, 0, 30);
				break;
			case R.drawable.direction_bus_list_start_line:
				mRouteLinearLayout.setGravity(Gravity.TOP);
				mRouteTimeLayout.setGravity(Gravity.TOP);
				mRouteLinearLayout.setPadding(0, 1, 0, 60);
				break;
			}

			JSONObject routeJsonObject=mArray.getJSONObject(position);
			String route=routeJsonObject.getString("route");
			String routeTime=routeJsonObject.getString("routeTime");

			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat outputDayFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat outputTimeFormat = new SimpleDateFormat("HH:mm");
			// Splits one timestamp into two labels; for example, a time part of 08:05:30 shows as
			// 08:05 in tvTime, with the seconds dropped.
			Date dateTime = inputFormat.parse(routeTime);
			String day=outputDayFormat.format(dateTime);
			String time=outputTimeFormat.format(dateTime);


			mRouteTextView.setText(route);
			tvDay.setText(day);
			tvTime.setText(time);

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				return makeView(position, convertView, parent);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// On failure the row is returned without new data: either the recycled view as it
				// was, or a freshly inflated one.
				return convertView!=null ? convertView : LayoutInflater.from(getApplicationContext()).inflate(R.layout.express_route_list_item, parent, false);
			}
		}
	}

	class RequestRouteList implements Runnable{
		String mOrderNo;

		public RequestRouteList(String OrderNo) {
			mOrderNo = OrderNo;
		}

		public void run() {
			HttpUtils httpUtils=new HttpUtils(getApplicationContext());
			String jsonStr="";
			try {
				JSONObject param=new JSONObject();
				param.put("expressNo", mOrderNo);
				jsonStr=httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppExpress.aspx/GetRouteList",param);
				JSONObject jsonObject= new JSONObject(jsonStr).getJSONObject("d");

				int ErrorCode=jsonObject.getInt("ErrorCode");

				if(ErrorCode==0){
					//没错误
					JSONArray rows=jsonObject.getJSONArray("rows");
					Message msg=Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, rows);
					Bundle data=new Bundle();
					data.putString("orderno", mOrderNo);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}else{
					//有错
					String errorMsg=jsonObject.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, errorMsg));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Unlike in the fragment, the timeout text is looked up here on the worker thread,
				// at the moment of failure.
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL,getString(R.string.alert_user_change_timeout)));
			}finally{
				// Always sent last, so the refresh animation stops only after the success or
				// failure message has been handled.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}

	};

	@Override
	protected int getLayoutId() {
		return R.layout.express_route_list;
	}
}
