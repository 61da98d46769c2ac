/*
 * Shows the current user's repair requests as a paged pull-to-refresh list. initViews wires the
 * list, a footer and the refresh listener, then getRepairList queues a RepairHistory task on an
 * executor; the task posts the server reply to mHandler as messages whose arg1 carries the page it
 * asked for. The handler builds a new adapter for page 1 or appends rows for later pages, and sets
 * the footer to its next or last state. pageindex is shared state: a footer click raises it, while
 * a pull refresh, a RESULT_OK from the detail screen and a "submit" update reset it to 1.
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.widget.ListViewFooter;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairHistoryFragment extends RFragment {
	static final String TAG = RepairHistoryFragment.class.getSimpleName();

	static final int ACTION_LIST_SUCCESS = 200;
	static final int ACTION_LIST_FAIL = 201;
	static final int ACTION_LIST_COMPLETE = 202;

	static final int ACTION_FOOTER_LAST = 400;
	static final int ACTION_FOOTER_NEXT = 401;
	
	static final int REQUEST_DETAIL = 21;
	
	/**
	 * 1-based page the next request will ask for. Each RepairHistory copies it when built, so a
	 * task keeps its page even if this changes before the reply arrives.
	 */
	int pageindex = 1;
	int pageSize = 10;
	/**
	 * Milliseconds since the epoch of the last successful load; the pull label divides it by 1000
	 * before formatting.
	 */
	long lastUpdateTime;
	
	ProgressBar mProgressBar;
	PullToRefreshListView mListView;
	ListViewFooter mFooter;
	RepairListAdpater mAdpater;
	
	
	
	private AdapterView.OnItemClickListener onItemClickListener =  new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				Adapter adpater = parent.getAdapter();
				RepairListAdpater repairListAdpater;
				// Once a header or footer is added, ListView wraps the real adapter in a
				// HeaderViewListAdapter, so it has to be unwrapped to reach getJsonObject.
				if(adpater instanceof HeaderViewListAdapter ){
					HeaderViewListAdapter headerAdapter = HeaderViewListAdapter.class.cast(adpater);
					repairListAdpater = (RepairListAdpater ) headerAdapter.getWrappedAdapter();
				}
				else{
					repairListAdpater = RepairListAdpater.class.cast(adpater);
				}
				
				// The offset of 1 treats position 0 as a header row. For example, the first repair
				// row arrives as position 1 and reads array element 0.
				JSONObject json = repairListAdpater.getJsonObject(position-1);
				
				Intent intent = new Intent(getActivity(), RepairHistoryDetailActivity.class);
				// The detail screen receives the whole row as a JSON string. A RESULT_OK coming
				// back is handled in onActivityResult.
				intent.putExtra("INTENT_PARMS_JSON",json.toString());
				startActivityForResult(intent, REQUEST_DETAIL);

			} catch (Exception e) {
				Log.e(TAG,e.toString());
			}
		}
	};
	
	
	private Handler mHandler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ACTION_LIST_SUCCESS:
				try{
					lastUpdateTime = System.currentTimeMillis();
					
					JSONArray array = JSONArray.class.cast(msg.obj);
					// Page 1 replaces the adapter and its array. A later page is appended only
					// while its number is not above pageindex, so stale replies are dropped. For
					// example, with pageindex 3 a pull refresh sets it to 1; a late reply for page
					// 3 has arg1 3 > 1 and is ignored.
					if(msg.arg1<=1){
						//加载第一页数据
						mAdpater = new RepairListAdpater(array);
						
						// The footer is added before setAdapter and only when none exists yet, so
						// repeated first-page loads don't stack footers.
						if(mListView.getRefreshableView().getFooterViewsCount()<=0){
							mListView.getRefreshableView().addFooterView(mFooter);
						}
						mListView.setAdapter(mAdpater);
						mProgressBar.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);						
					}
					else if(msg.arg1<=pageindex){
					    //加载多页数据
						mAdpater.appendArray(array);
					}
					
				}
				catch(Exception e){
					Log.e(TAG,e.toString());
				}
				break;
			case ACTION_LIST_FAIL:
				try{
					// A failed later page rolls pageindex back so the next footer click asks for
					// it again. For example, page 3 fails, pageindex becomes 2, and the next click
					// raises it back to 3.
					if(msg.arg1>1 && msg.arg1<=pageindex)
						pageindex = msg.arg1-1;
					mListView.setVisibility(View.VISIBLE);
					// obj is either the server's ErrorMsg or the timeout text from RepairHistory.
					String msgString = msg.obj.toString();
					Toast.makeText(getActivity(),
							msgString,Toast.LENGTH_SHORT).show();			
				}
				catch(Exception e){
					
				}
				break;
			// Sent from the task's finally block after the success or failure messages. The
			// handler processes messages in order, so this always runs last and stops the pull
			// spinner, progress bar and footer loading state.
			case ACTION_LIST_COMPLETE:
				try{
					mListView.onRefreshComplete();	
					mProgressBar.setVisibility(View.GONE);
					mFooter.onComplete();
				}
				catch(Exception e){
					
				}
				
			    break;
			case ACTION_FOOTER_LAST:
				// Like appends, footer state changes are applied only for a page that hasn't been
				// superseded by a reset.
				if(msg.arg1<=pageindex)
					mFooter.onLastPage();
				break;
			case ACTION_FOOTER_NEXT:
				if(msg.arg1<=pageindex)
					mFooter.reset();
				break;
			}
			
		}
	};
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.initViews();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.repair_main_history, container,false);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the detail screen reloads the list from page 1.
		if(requestCode == REQUEST_DETAIL && resultCode == Activity.RESULT_OK){
			this.pageindex = 1;
			this.getRepairList();
		}
	}
	
	
	@Override
	public void onUpdate(int action, Object obj) {
		// The "submit" update, relayed by the hosting activity, reloads from page 1 so a new
		// request shows up.
		if(obj.toString().equals("submit")){
			this.pageindex = 1;
			this.getRepairList();
		}
	}
	
	/**
	 * Runs from onActivityCreated because it needs getView(), which is set only after
	 * onCreateView.
	 */
	protected void initViews(){
		mListView = (PullToRefreshListView)this.getView().findViewById(R.id.repair_main_listview);
		mListView.getRefreshableView().setOnItemClickListener(onItemClickListener);

		mProgressBar =(ProgressBar)this.getView().findViewById(R.id.repair_main_progress);
		
		mFooter = new ListViewFooter(getActivity());		
		mFooter.setonFooterClickListener(new ListViewFooter.onFooterClickListener() {			
			@Override
			public void onClick(ListViewFooter footer) {
				// The footer shows loading before pageindex is raised. getRepairList then builds
				// its task with the new page number.
				footer.showLoading();	
				pageindex++;
				getRepairList();
				
			}
		});
		
		this.lastUpdateTime = System.currentTimeMillis();
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TAG,"lastUpdateTime:" +lastUpdateTime);
				// The label shows the time of the previous load, read before this refresh updates
				// lastUpdateTime.
				String lastLabel = String.format("上次更新时间：%s",DateTimeUtils.fixTime2(String.valueOf(lastUpdateTime/1000)));
				mListView.getLoadingLayoutProxy().setLastUpdatedLabel(lastLabel);				
				pageindex = 1;
				getRepairList();
			}
		});
		// The first load hides the list behind the progress bar until page 1 arrives in the
		// handler.
		pageindex = 1;
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		this.getRepairList();
	}
	
	
	protected void getRepairList(){
		// Each call builds a new task that captures the current pageindex and runs off the main
		// thread on the shared executor.
		String userId = AppConfig.getUser(getActivity()).userId;
		MMUtils.getExecutor(getActivity()).execute(new RepairHistory(userId));
	}
	
	/**
	 * Rows are backed by one JSONArray. appendArray grows it in place, and page 1 replaces the
	 * whole adapter.
	 */
	class RepairListAdpater extends BaseAdapter{

		JSONArray mArray;
		
		public RepairListAdpater(JSONArray array){
			this.mArray = array;			
		}
		
		private View makeView(int position, View convertView, ViewGroup parent) throws Exception{
			if(convertView==null)
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.repair_main_history_item, parent,false);
			
			TextView txtRepairNO = (TextView)convertView.findViewById(R.id.repair_main_history_item_txtRepairNo);
			TextView txtContent = (TextView)convertView.findViewById(R.id.repair_main_history_item_txtContent);
			TextView txtStatus = (TextView)convertView.findViewById(R.id.repair_main_history_item_txtStatus);
			ImageView img = (ImageView)convertView.findViewById(R.id.reapir_main_history_item_icon);
			
			JSONObject json = mArray.getJSONObject(position);
			
			String repairNo = json.getString("repairNo");
			String repairContent = json.getString("repairContent");
			// Status 1, 2 and 3 get labels in getStatus. Only 3 switches to the active icon.
			int status = json.getInt("status");
			
			txtRepairNO.setText(repairNo);
			txtContent.setText(repairContent);
			txtStatus.setText(getStatus(status));
			
			if(status==3)
				img.setImageResource(R.drawable.ic_repair_item_act);
			else
				img.setImageResource(R.drawable.ic_repair_item);
			
			return convertView;
		}
		
		public JSONObject getJsonObject(int position) throws Exception{
			return this.mArray.getJSONObject(position);
		}
		
		
		public void appendArray(JSONArray array){
			try {				
				JSONObject json;
				for(int i=0;i<array.length();i++){
					json = array.getJSONObject(i);
					mArray.put(json);
				}				
				this.notifyDataSetChanged();
			} catch (Exception e) {
				Log.e(TAG,e.toString());
			}
		}
		
		
		/**
		 * A status other than 1, 2 or 3 yields an empty label.
		 */
		private String getStatus(int status){
			String str = "";
			switch(status){
			case 1:
				str = "待修理";
				break;
			case 2:
				str = "修理中";
				break;
			case 3:
				str = "已修理";
				break;
			}
			return str;
		}
		
		@Override
		public int getCount() {
			return this.mArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row; clicks read rows through getJsonObject
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row with missing or mistyped fields is logged and shown as a reused or blank item
			// rather than throwing.
			try {
				return makeView(position, convertView, parent);
			} catch (Exception e) {
				Log.e(TAG,e.toString());
				return convertView!=null ? convertView : LayoutInflater.from(getActivity()).inflate(R.layout.repair_main_history_item, parent,false);
			}
		}
		
	}

	
	class RepairHistory implements Runnable{
		String mUserid;
		/**
		 * The field initializer runs when the task is constructed, freezing the page number this
		 * request is for.
		 */
		int mPage = pageindex;
		/**
		 * Fetched at construction, so run() only reads the stored string.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);
		
		public RepairHistory(String id){
			this.mUserid = id;
		}
		@Override
		public void run() {
			// The server wraps its reply in "d", with ErrorCode 0 meaning success, "rows" holding
			// the page and "total" the full count.
			final String url = AppConfig.getServer() + "/Phone/AppRepair.aspx/GetList";
			HttpUtils httpUtils = new HttpUtils(getActivity());
			
			
			try {
				
				JSONObject jsonPost = new JSONObject();
				jsonPost.put("userId", mUserid);
				jsonPost.put("pageNumber", mPage);
				jsonPost.put("pageSize", pageSize);
				jsonPost.put("strReportDate", "");
				jsonPost.put("status", "");
				
				String json = httpUtils.httpPost(url, jsonPost);
				Log.d(TAG, json);
				
				JSONObject jsonObject = new JSONObject(json);
				jsonObject = jsonObject.getJSONObject("d");
				
				int errorCode = jsonObject.getInt("ErrorCode");
				if(errorCode==0){
					JSONArray array = jsonObject.getJSONArray("rows");
					// The rows are posted before the footer message, so the adapter exists by the
					// time footer state is set.
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_LIST_SUCCESS,mPage,0,array));
					
					
					int total = jsonObject.getInt("total");
					// A page below the page count leaves the footer able to load more; otherwise
					// it marks the last page. For example, if the count is 3, pages 1 and 2 post
					// NEXT and page 3 posts LAST.
					int pageCount = ListViewFooter.caculatePageCount(total, pageSize);					
					if(mPage<pageCount)
						mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_NEXT,mPage,0));
					else
						mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_LAST,mPage,0));
				}
				else{
					String errorMsg = jsonObject.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_LIST_FAIL,mPage,0,errorMsg));
				}
				
			} catch (Exception e) {
				
				Log.e(TAG,e.toString());
				// Any exception, whether network, parsing or a missing key, is reported with the
				// timeout text.
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_LIST_FAIL,mPage,0,mTimeout));
			}
			finally{
				mHandler.sendEmptyMessage(ACTION_LIST_COMPLETE);
			}

		}
	}
}
