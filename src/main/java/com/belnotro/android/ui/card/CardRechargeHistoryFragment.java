/*
 * Shows a paged, pull-to-refresh list of a card's recharge and spending records fetched from the
 * server. Each requestHistory call hands a CardRechargeHistory runnable to a shared executor. The
 * runnable fixes the page to fetch from pageIndex and posts the rows or an error to mHandler, then
 * posts a completion message. The handler replaces the list for page 1 and appends later pages,
 * using the page number carried in arg1 to drop replies that no longer match pageIndex.
 * Pull-to-refresh, a RefreshRechargeEvent, a "submit" update or an OK detail result reload from
 * page 1, and the footer fetches the next page.
 */
package com.belnotro.android.ui.card;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.event.RefreshRechargeEvent;
import com.belnotro.android.ui.widget.ListViewFooter;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class CardRechargeHistoryFragment extends CFragment {

	static final String TAG = "CardRechargeHistoryFragment";
	
	static final int ACTION_FOOTER_LAST = 400;
	static final int ACTION_FOOTER_NEXT = 401;
	
	/**
	 * Request code matched in onActivityResult; a RESULT_OK reply with it reloads the list.
	 */
	static final int REQUEST_DETAIL = 300;
	static final int ACTION_HISTORY_SUCCESS = 200;
	static final int ACTION_HISTORY_FAIL = 201;
	static final int ACTION_HISTORY_COMPLETE = 202;
	
	ListViewFooter mFooter;
	ProgressBar mProgressBar;
	PullToRefreshListView mListView;
	CardRechargeHistoryAdapter mAdapter;
	/**
	 * Milliseconds; set when the views are built and on each successful page, and shown as the
	 * last-updated label on the next pull.
	 */
	long lastUpdateTime;
	
	/**
	 * One-based number of the newest page asked for; each runnable copies it when it is
	 * constructed.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the fragment, and every UI change from the worker arrives here.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ACTION_HISTORY_SUCCESS:
				try {
					lastUpdateTime = System.currentTimeMillis();
					JSONArray array = (JSONArray) msg.obj;
					// Page 1 builds a fresh adapter, which drops rows from any earlier load; the
					// footer is added only when none is present, so repeated refreshes don't stack
					// copies.
					if (msg.arg1<=1) {
						mAdapter = new CardRechargeHistoryAdapter(array);
						if(mListView.getRefreshableView().getFooterViewsCount()<=0){
							mListView.getRefreshableView().addFooterView(mFooter);
						}
						mListView.getRefreshableView().setAdapter(mAdapter);
						mProgressBar.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
						Log.d(TAG,array.toString());
					} else if (msg.arg1 <= pageIndex) {
						mAdapter.appendArray(array);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_HISTORY_FAIL:
				try {
					// A failed later page rolls pageIndex back by one, so the next footer click
					// asks for that page again: a failure on page 3 sets it to 2, and the click
					// raises it back to 3.
					if (msg.arg1 > 1 && msg.arg1 <= pageIndex) pageIndex = msg.arg1 - 1;
					mListView.setVisibility(View.VISIBLE);
					String message = msg.obj.toString();
					Toast.makeText(CardRechargeHistoryFragment.this.getActivity(),message, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
				break;
			// Posted from the worker's finally block, so it follows every request whether it
			// succeeded or failed, hiding the spinner and ending the refresh and footer loading
			// states.
			case ACTION_HISTORY_COMPLETE:
				try {
					mProgressBar.setVisibility(View.GONE);
					mListView.onRefreshComplete();
					mFooter.onComplete();
				} catch (Exception e) {
				}
				break;
			case ACTION_FOOTER_LAST:
				if (msg.arg1 <= pageIndex) mFooter.onLastPage();
				break;
			case ACTION_FOOTER_NEXT:
				if (msg.arg1 <= pageIndex) mFooter.reset();
			default:
				break;
			}
		};
	};
	
	/**
	 * Backs the list with one JSONArray that later pages are appended to in place; getItem and
	 * getItemId both just return the position.
	 */
	class CardRechargeHistoryAdapter extends BaseAdapter {
		
		JSONArray mArray;
		
		public CardRechargeHistoryAdapter(JSONArray array) {
			mArray = array;
		}
		
		public JSONObject getJsonObject(int index) throws Exception{
			return mArray.getJSONObject(index);
		}
		
		public void appendArray(JSONArray array){
			try {
				for (int i=0;i<array.length();i++) {
					JSONObject object = array.getJSONObject(i);
					mArray.put(object);
				}
				notifyDataSetChanged();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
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
				return makeView(position, convertView, parent);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			// When building the row throws, for example because a record lacks a field read in
			// makeView, the recycled view or a freshly inflated row is shown instead.
			return convertView != null ? convertView : LayoutInflater.from(getActivity()).inflate(R.layout.card_recharge_history_item, parent,false);
		}
		
		private View makeView(int position, View convertView, ViewGroup parent) throws Exception{
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.card_recharge_history_item, parent,false);
			}
			TextView locationView = (TextView) convertView.findViewById(R.id.card_recharge_history_item_location);
			TextView typeView = (TextView) convertView.findViewById(R.id.card_recharge_history_item_type);
			TextView oprateDateView = (TextView) convertView.findViewById(R.id.card_recharge_history_item_oprateDate);
			TextView moneyView = (TextView) convertView.findViewById(R.id.card_recharge_history_item_money);
			TextView balanceView = (TextView) convertView.findViewById(R.id.card_recharge_history_item_balance);
			
			JSONObject object = mArray.getJSONObject(position);
			
			// Each record must carry all six keys read below; getString throws for a missing one,
			// and getView catches that.
			String flag = object.getString("flag");
			String type = object.getString("type");
			String money = object.getString("money");
			String balance = "余额:"+ object.getString("balance");;
			String location = object.getString("location");
			String oprateDate = object.getString("oprateDate");
			if("1".equals(flag)){//充值
				moneyView.setTextColor(Color.BLUE);
			}else{//使用
				// Records not flagged "1" get a minus sign before the amount and red text.
				money = "-"+money;
				moneyView.setTextColor(Color.RED);
			}
			locationView.setText(location);
			typeView.setText(type);
			oprateDateView.setText(oprateDate);
			moneyView.setText(money);
			balanceView.setText(balance);
			
			return convertView;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the fragment receives events only
		// during that span.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode, Intent data) {
		// After an OK reply from the detail screen, reloads from page 1 and sends the HISTORY tag
		// with "cancel" up to the activity.
		if(requestCode == REQUEST_DETAIL && resultCode == Activity.RESULT_OK){
			pageIndex = 1;
			requestHistory();
			//通知提交界面刷新
			notifyUpdate(HISTORY, "cancel");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.card_recharge_history,container, false);
		return view;
	}

	@Override
	public void onUpdate(int tag, Object object) {
		// Only the "submit" payload triggers a reload; object must not be null, since toString is
		// called on it.
		if(object.toString().equals("submit")){//如果有更新就刷新
			pageIndex = 1;
			requestHistory();
		}
	}
	
	protected void initViews(){
		lastUpdateTime = System.currentTimeMillis();
		mListView = (PullToRefreshListView) getView().findViewById(R.id.card_recharge_history_listview);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// lastUpdateTime is in milliseconds, so it is divided by 1000 to give seconds
				// before formatting.
				String label = String.format("上次更新时间：%s",DateTimeUtils.fixTime2(String.valueOf(lastUpdateTime / 1000)));
				mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				pageIndex = 1;
				requestHistory();
			}
		});
		mProgressBar = (ProgressBar) getView().findViewById(R.id.card_recharge_history_progress);
		mFooter = new ListViewFooter(getActivity());
		mFooter.setonFooterClickListener(new ListViewFooter.onFooterClickListener() {
			
			@Override
			public void onClick(ListViewFooter footer) {
				footer.showLoading();
				// pageIndex is raised before requestHistory, because the new runnable copies
				// pageIndex when it is created.
				pageIndex++;
				requestHistory();
			}
		});
		// The spinner covers the first load; the list stays hidden until a page 1 reply or a
		// failure makes it visible.
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		pageIndex = 1;
		requestHistory();
	}
	
	protected void requestHistory() {
		// The card number is read from the stored user on each call.
		String cardno = AppConfig.getUser(getActivity()).cardno;
		MMUtils.getExecutor(getActivity()).execute(new CardRechargeHistory(cardno));
	}
	
	/**
	 * 订阅EventBus事件
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(RefreshRechargeEvent event){
		pageIndex = 1;
		requestHistory();
	}

	class CardRechargeHistory implements Runnable {
		
		String mCardId;
		/**
		 * Copies pageIndex at construction, so later changes don't alter which page this request
		 * fetches; the number goes back in arg1 of every reply message.
		 */
		int mPage = pageIndex;
		/**
		 * Resolved when the runnable is constructed, so the worker needs no resource lookup when
		 * it reports an exception.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);
		
		public CardRechargeHistory(String cardId) {
			mCardId = cardId;
		}

		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getActivity());
			try {
				JSONObject params = new JSONObject();
				params.put("pageNumber", String.valueOf(mPage));
				params.put("pageSize", String.valueOf(pageSize));
				params.put("cardId", mCardId);
				
				// The reply is a JSON object whose "d" member holds ErrorCode and, on success,
				// rows and total.
				String response = httpUtils.httpPost(AppConfig.getServer() + "/Phone/WXPay/AppCardRechargeWXPay.aspx/GetList",params);
				JSONObject jsondata = new JSONObject(response).getJSONObject("d");
				int errorCode = jsondata.getInt("ErrorCode");
				if (errorCode==0) {
					JSONArray array = jsondata.getJSONArray("rows");
					// The rows are posted before the footer state, so the handler appends or
					// replaces them first.
					mHandler.sendMessage(Message.obtain(mHandler,ACTION_HISTORY_SUCCESS, mPage, 0, array));
					
					int total = jsondata.getInt("total");
					// Page count comes from ListViewFooter using total and pageSize; below it the
					// footer offers a next page, otherwise it shows the last-page state.
					int maxpage = ListViewFooter.caculatePageCount(total, pageSize);
					if(mPage<maxpage){//可以显示下一页
						mHandler.sendMessage(Message.obtain(mHandler,ACTION_FOOTER_NEXT, mPage, 0));
					}else{//最后一页
						mHandler.sendMessage(Message.obtain(mHandler,ACTION_FOOTER_LAST, mPage, 0));
					}
				}else{
					String errorMsg = jsondata.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,ACTION_HISTORY_FAIL, mPage, 0, errorMsg));
				}
				 
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Any exception, such as a network or parse error, is reported with the timeout
				// text.
				mHandler.sendMessage(Message.obtain(mHandler,ACTION_HISTORY_FAIL, mPage, 0, mTimeout));
			} finally {
				mHandler.sendEmptyMessage(ACTION_HISTORY_COMPLETE);
			}
		}
	}
}
