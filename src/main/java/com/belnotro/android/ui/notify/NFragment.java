/*
 * Shows one category of notices as a paged, pull-to-refresh list and opens a notice's detail
 * screen when a row is tapped. Each load builds a RequestNoticeList on the UI thread, which takes
 * the current pageIndex, runs on a shared executor, posts the GetList request and reports back to
 * mHandler with the page number in arg1. The handler builds a new adapter for page 1, appends
 * later pages, sets the footer state and then clears the loading indicators. pageIndex is shared
 * by the refresh listener, footer clicks and the handler, and any reply for a page above the
 * current pageIndex is dropped as stale.
 */
package com.belnotro.android.ui.notify;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.widget.ListViewFooter;
import com.belnotro.android.ui.widget.ListViewFooter.onFooterClickListener;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NFragment extends Fragment {
	
	final static String TAG = NFragment.class.getSimpleName();
	
	/**
	 * Category values for createInstance; the chosen one is kept in mTag and sent as the request's
	 * type parameter.
	 */
	public final static int MANSION = 1;
	public final static int DINNING = 2;
	public final static int OTHER   = 3;

	/**
	 * Message codes for mHandler: a successful request posts SUCCESS, then FOOTER_NEXT or
	 * FOOTER_LAST, then COMPLETE; a failed one posts FAIL, then COMPLETE.
	 */
	final static int ACTION_REQUEST_SUCCESS = 100;
	final static int ACTION_REQUEST_FAIL = 101;
	final static int ACTION_REQUEST_COMPLETE = 102;
	
	final static int ACTION_FOOTER_LAST = 400;
	final static int ACTION_FOOTER_NEXT = 401;
	
	final static int ACTION_NOTIFY_UNREAD = 500;
	
	ProgressBar mProgressBar;
	PullToRefreshListView mListView;
	ListViewFooter mFooter;
	
	/**
	 * Page the next request will load, starting at 1; footer clicks raise it, a refresh resets it
	 * to 1, and the handler lowers it when a later page fails.
	 */
	int pageIndex = 1;
	int pageSize  = 10;
	
	int mTag;
	/**
	 * Wall-clock millis of the last successful reply, or of view setup before any reply, shown in
	 * the pull-to-refresh label.
	 */
	long lastUpdateTime;
	NotifyAdapter mAdapter;

	/**
	 * The category goes through the arguments bundle so that onCreate can read it back into mTag.
	 */
	public static NFragment createInstance(int type) {
		NFragment fragment = new NFragment();
		Bundle args = new Bundle();
		args.putInt("tag", type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * initViews needs getView(), which is set once onCreateView has returned, so setup runs here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		if (args != null) {
			// Without arguments mTag stays 0, which is sent as type "0".
			mTag = args.getInt("tag");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity().getApplicationContext())
				.inflate(R.layout.notify_list, container, false);
	}

	protected void initViews() {

		mProgressBar = (ProgressBar) getView()
				.findViewById(R.id.notify_progress);
		mListView = (PullToRefreshListView) this.getView().findViewById(
				R.id.notify_listview);
		
		// Seeds the label for a pull that comes before any reply.
		lastUpdateTime = System.currentTimeMillis();

		
		mListView.getRefreshableView().setOnItemClickListener(onItemClickListener);
		
		mListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						Log.d(TAG, "lastUpdateTime:" + lastUpdateTime);
						// The label shows the previous update: millis are divided by 1000 and
						// passed to fixTime2 as a seconds string, so 1700000000123 becomes
						// "1700000000".
						String label = String.format("上次更新时间：%s",
								DateTimeUtils.fixTime2(String.valueOf(lastUpdateTime / 1000)));
						mListView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// A refresh restarts at page 1, so its reply replaces the adapter; replies
						// for higher pages still in flight then fail the arg1 <= pageIndex checks
						// and are ignored.
						pageIndex = 1;
						execute();
					}
				});

		mFooter = new ListViewFooter(this.getActivity());
		
		mFooter.setonFooterClickListener(new onFooterClickListener(){
			
			@Override
			public void onClick(ListViewFooter footer) {
				
				// The footer keeps showing loading until ACTION_REQUEST_COMPLETE calls onComplete.
				footer.showLoading();

				// The page number is raised before the request is queued; RequestNoticeList takes
				// it when it is created, and a failed page hands it back.
				pageIndex += 1;
				execute();
			}			
		});
		
		pageIndex = 1;
		Log.d(TAG, "onActivityCreated:" + mTag);
		// The list stays hidden until a non-empty first page arrives or the first load fails, so
		// an empty first page leaves only the progress bar area.
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		
		execute();
		
	}
	
	
	/**
	 * The request is built here on the UI thread, so its page and timeout text are fixed now, not
	 * when the executor runs it.
	 */
	protected void execute() {
		MMUtils.getExecutor(this.getActivity()
				.getApplicationContext())
				.execute(new RequestNoticeList(String.valueOf(mTag)));
	}
	
	class RequestNoticeList implements Runnable {

		String mType;
		/**
		 * Field initializers run in the constructor, so mPage holds pageIndex as it was at
		 * creation; later changes to pageIndex do not affect this request.
		 */
		int mPage = pageIndex;
		/**
		 * Read while the fragment is attached; it becomes the toast text if the request throws.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);

		public RequestNoticeList(String typeName) {
			mType = typeName;
		}
		
		@Override
		public void run() {
			HttpUtils http = new HttpUtils(getActivity());
			
			try {
				JSONObject params = new JSONObject();
				params.put("type", mType);
				params.put("pageNumber", String.valueOf(mPage));
				params.put("pageSize", String.valueOf(pageSize));
				
				String json = http
						.httpPost(AppConfig.getServer() + "/Phone/AppNotice.aspx/GetList", params);
				JSONObject JO = new JSONObject(json);
				// The reply's fields sit under the "d" object.
				JO = JO.getJSONObject("d");
				
				if (JO.getInt("ErrorCode") == 0) {
					JSONArray array = JO.getJSONArray("rows");
					
					setUpdateTime(array);
					
					int total = JO.getInt("total");
					// More pages remain while mPage is below the count derived from total and
					// pageSize.
					int lastPageIndex = ListViewFooter.caculatePageCount(total, pageSize);
					
					// arg1 carries the page so that the handler can recognise stale replies.
					Message ms = Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, mPage, 0, array);
					mHandler.sendMessage(ms);
					
					// If caculatePageCount returns 3, pages 1 and 2 post FOOTER_NEXT and page 3
					// posts FOOTER_LAST.
					if (mPage < lastPageIndex) {
						mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_NEXT, mPage, 0));
					}
					else {
						mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_LAST, mPage, 0));
					}
					
				}
				else {
					String errMsg = JO.getString("ErrorMsg");
					
					Message ms = Message.obtain(mHandler, ACTION_REQUEST_FAIL, mPage, 0, errMsg);
					mHandler.sendMessage(ms);
				}			
			}
			catch(Exception ex) {
				// Any exception here, from the network, bad JSON or a missing key, ends as a FAIL
				// carrying the timeout text.
				Log.e(TAG, ex.toString());
				
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, mPage, 0, mTimeout));
			}
			finally {
				// COMPLETE follows every request, so the progress bar, refresh header and footer
				// stop on failure too.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}			
		}
		
		/**
		 * Only page 1 with at least one row is used: the first row's publishDate, parsed in the
		 * default time zone, is stored only if later than the saved value, so the stored time
		 * never moves back; parse or key errors are logged and skipped.
		 */
		protected void setUpdateTime(JSONArray array) {
			try {
				if (mPage != 1 || array.length() <= 0) {
					return;
				}
				
				JSONObject JO = array.getJSONObject(0);
				String dateTime = JO.getString("publishDate");
				
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = dateFormat.parse(dateTime);
				
				long time = date.getTime();				
				if (AppConfig.getUpdateTime(getActivity()) < time) {
					AppConfig.setUpdateTime(getActivity(), time);
				}				
			}
			catch(Exception ex) {
				Log.e(TAG, ex.toString());
			}
		}
	}
	
	protected Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case ACTION_REQUEST_SUCCESS:{
				try {
					
					// Updated even when the page comes back empty.
					lastUpdateTime = System.currentTimeMillis();
					JSONArray array = (JSONArray)msg.obj;
					Log.d(TAG, "success:" + array.toString());
					
					// An empty page leaves the current adapter and the list's visibility as they
					// were.
					if (array.length() <= 0) {
						break;
					}
					
					if (msg.arg1 <= 1) {
						mAdapter = new NotifyAdapter(getActivity(), array);
						
						// The footer is added only once, so repeated refreshes reuse it.
						if (mListView.getRefreshableView().getFooterViewsCount() <= 0) {
							mListView.getRefreshableView().addFooterView(mFooter);
						}
						
						mListView.getRefreshableView().setAdapter(mAdapter);
						mListView.setVisibility(View.VISIBLE);
					}
					else if (msg.arg1 <= pageIndex) {
						mAdapter.appendArray(array);
					}
				}
				catch(Exception ex) {
					Log.e(TAG, ex.toString());
				}
				
			}
				break;
			case ACTION_REQUEST_FAIL:{
				try {
					// Rolls pageIndex back so that the next footer click asks for the same page:
					// page 3 fails while pageIndex is 3, it becomes 2, and the click raises it to
					// 3 again. Failures of page 1 and stale pages leave it alone.
					if (msg.arg1 > 1 && msg.arg1 <= pageIndex) pageIndex = msg.arg1 - 1;
					// The list is shown even on failure, so a failed first load still shows the
					// pull-to-refresh list.
					mListView.setVisibility(View.VISIBLE);
					String errMsg = msg.obj.toString();
					Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT)
						.show();
				}
				catch(Exception ex) {
					
				}
			}
				
				break;
			case ACTION_FOOTER_LAST:{
				// The same staleness guard as for appending keeps an old reply from changing the
				// footer.
				if (msg.arg1 <= pageIndex) mFooter.onLastPage();
			}
				break;
			case ACTION_FOOTER_NEXT:{
				if (msg.arg1 <= pageIndex) mFooter.reset();
			}
				break;
			case ACTION_REQUEST_COMPLETE:{
				try{
					// Runs after every request, whichever result was posted before it.
					mProgressBar.setVisibility(View.GONE);
					
					mListView.onRefreshComplete();
					mFooter.onComplete();
				}
				catch(Exception ex) {
					
				}
			}
				break;
			}
		}
	};
	
	private OnItemClickListener onItemClickListener = new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			try{			
				Adapter adapter = parent.getAdapter();
				NotifyAdapter notifyAdapter = null;
				
				// Once a footer is added, ListView wraps the adapter in HeaderViewListAdapter, so
				// it is unwrapped to reach the NotifyAdapter.
				if (adapter instanceof HeaderViewListAdapter) {
					adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
					notifyAdapter = (NotifyAdapter)adapter;
				}
				else {
					notifyAdapter = (NotifyAdapter)adapter;
				}
				
				// The data index is position minus one; an index outside the array throws and
				// lands in the catch below, so no activity starts.
				JSONObject JO = notifyAdapter.getJsonObject(position - 1);
				Log.d(TAG, "onItemClickListener:" + JO.toString());
				
				// Only the id is passed on; the detail screen fetches the rest itself.
				String noticeId = JO.getString("noticeId");
				Intent intent = new Intent(getActivity(), NotifyDetailActivity.class);
				intent.putExtra(NotifyDetailActivity.INTENT_PARMS_ID, noticeId);
				startActivity(intent);
			}
			catch(Exception ex) {
				Log.e(TAG, ex.toString());
			}
		}
		
	};
}
