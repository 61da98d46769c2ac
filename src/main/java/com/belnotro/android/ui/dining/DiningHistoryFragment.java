/*
 * Shows the user's dining bookings as a paged list loaded from the server. Pull-to-refresh and
 * outside updates reload page 1, and a click on the footer loads the next page. requestHistory
 * runs a DiningHistory task on an executor. The task fixes its page number when it is created and
 * posts the rows, the footer state and a completion message to mHandler. On the main thread the
 * handler either rebuilds the adapter (page 1) or appends rows to it. pageIndex is shared by the
 * UI callbacks and the handler, and the handler ignores replies for pages above it. Tapping a row
 * opens DiningDetailActivity, and a RESULT_OK return reloads page 1.
 */
package com.belnotro.android.ui.dining;

import com.belnotro.android.config.AppConfig;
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
import com.belnotro.android.ui.widget.ListViewFooter;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiningHistoryFragment extends DFragment {

	/**
	 * Pull-to-refresh wrapper; the real ListView, which holds the adapter, footer and click
	 * listener, comes from getRefreshableView().
	 */
	PullToRefreshListView mListView;

	static final String TAG = DiningHistoryFragment.class.getSimpleName();

	ProgressBar mProgressBar;

	/**
	 * Handler message codes. In each message that mHandler receives, arg1 carries the page the
	 * task requested, except COMPLETE, which carries none.
	 */
	static final int ACTION_HISTORY_SUCCESS = 200;

	static final int ACTION_HISTORY_FAIL = 201;

	static final int ACTION_HISTORY_COMPLETE = 202;

	static final int REQUEST_DETAIL = 300;

	DiningHistoryAdapter mAdapter;

	ListViewFooter mFooter;

	/**
	 * Footer messages, sent after a successful page depending on whether more pages remain.
	 */
	static final int ACTION_FOOTER_LAST = 400;

	static final int ACTION_FOOTER_NEXT = 401;

	/**
	 * 1-based number of the newest requested page. Initial load, refresh and updates reset it to
	 * 1, a footer click increments it, and a failed later page rolls it back.
	 */
	int pageIndex = 1;

	int pageSize = 10;

	/**
	 * Milliseconds; set at view setup and after each successful page, then shown in the refresh
	 * label.
	 */
	long lastUpdateTime;

	/**
	 * Backed by a JSONArray of row objects, each holding bookDate, diningType and status as
	 * strings.
	 */
	class DiningHistoryAdapter extends BaseAdapter {

		JSONArray mArray;

		public DiningHistoryAdapter(JSONArray array) {
			mArray = array;
		}

		/**
		 * Reuses convertView when given, otherwise inflates a row. A missing key, a date not in
		 * yyyy-MM-dd form or a non-numeric code throws, and getView catches it.
		 */
		private View makeView(int position, View convertView, ViewGroup parent)
				throws Exception {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.dining_history_item, parent, false);
			}

			TextView txtBookDate = (TextView) view
					.findViewById(R.id.dining_history_item_txtBookDate);
			TextView txtDiningType = (TextView) view
					.findViewById(R.id.dining_history_item_txtDiningType);
			TextView txtStatus = (TextView) view
					.findViewById(R.id.dining_history_item_txtStatus);
			ImageView icon = (ImageView) view
					.findViewById(R.id.dining_history_item_icon);

			JSONObject data = mArray.getJSONObject(position);
			String bookDate = data.getString("bookDate");
			String diningType = data.getString("diningType");
			String status = data.getString("status");
			String week = DateTimeUtils.getWeekOfDate(new SimpleDateFormat(
					"yyyy-MM-dd").parse(bookDate));
			// Only status "0" gets the _act icon; every other value, including unknown ones, gets
			// the plain icon.
			if ("0".equals(status)) {
				icon.setImageResource(R.drawable.ic_gym_item_act);
			} else {
				icon.setImageResource(R.drawable.ic_gym_item);
			}
			txtBookDate.setText(String.format("%s(%s)", bookDate, week));
			txtDiningType.setText(getDiningType(Integer.parseInt(diningType)));
			txtStatus.setText(getStatus(Integer.parseInt(status)));

			return view;
		}

		public JSONObject getJsonObject(int position) throws Exception {
			return mArray.getJSONObject(position);
		}

		/**
		 * Adds each row to the end of the existing array. If a row fails, the rows before it stay
		 * appended but notifyDataSetChanged is skipped.
		 */
		public void appendArray(JSONArray array) {
			try {
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					mArray.put(json);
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
			// On failure the row is returned unbound, so a reused convertView still shows the
			// previous row's text.
			return convertView != null ? convertView : LayoutInflater.from(
					getActivity()).inflate(R.layout.dining_history_item, parent, false);
		}

		/**
		 * Codes 1, 2 and 3 map to fixed labels; any other code gives an empty string.
		 */
		private String getDiningType(int type) {
			String vv = "";
			switch (type) {
			case 1:
				vv = "早餐";
				break;
			case 2:
				vv = "午餐";
				break;
			case 3:
				vv = "晚餐";
				break;
			default:
				break;
			}
			return vv;
		}

		/**
		 * Codes 0 to 4 map to fixed labels; any other code gives an empty string.
		 */
		private String getStatus(int status) {
			String vv = "";
			switch (status) {
			case 0:
				vv = "未就餐";
				break;
			case 1:
				vv = "已就餐";
				break;
			case 2:
				vv = "违约未扣款";
				break;
			case 3:
				vv = "违约已扣款";
				break;
			case 4:
				vv = "已冻结";
				break;
			default:
				break;
			}
			return vv;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews needs getView(), which exists only after onCreateView, so it runs here rather
		// than in onCreate.
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads page 1, then passes "cancel" under HISTORY through notifyUpdate.
		if (requestCode == REQUEST_DETAIL && resultCode == Activity.RESULT_OK) {
			pageIndex = 1;
			requestHistory();
			notifyUpdate(HISTORY, "cancel");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dining_history, container, false);
		return view;
	}

	@Override
	public void onUpdate(int what, Object obj) {
		// obj must be non-null. Only "submit" triggers a reload; what is ignored.
		String ss = obj.toString();
		if (ss.equals("submit")) {
			pageIndex = 1;
			requestHistory();
		}
	}

	protected void initViews() {
		// Seeds the time so the first pull shows when the view was set up.
		lastUpdateTime = System.currentTimeMillis();
		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.dining_history_listview);

		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Divides by 1000 because fixTime2 is given seconds while lastUpdateTime
						// holds milliseconds.
						String label = String.format("上次更新时间：%s",
								DateTimeUtils.fixTime2(String
										.valueOf(lastUpdateTime / 1000)));
						mListView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						pageIndex = 1;
						requestHistory();
					}

				});

		mListView.getRefreshableView().setOnItemClickListener(onItemClickListener);
		mProgressBar = (ProgressBar) getView().findViewById(
				R.id.dining_history_progress);
		mFooter = new ListViewFooter(getActivity());
		mFooter.setonFooterClickListener(new ListViewFooter.onFooterClickListener() {

			@Override
			public void onClick(ListViewFooter footer) {
				footer.showLoading();
				// Incremented before requestHistory so the new task captures the next page: after
				// page 1, a click requests page 2.
				pageIndex++;
				requestHistory();
			}

		});
		// The list stays hidden behind the spinner until page 1 succeeds or a failure message
		// arrives.
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		pageIndex = 1;
		requestHistory();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// Once a footer is added, the ListView wraps the adapter in a
				// HeaderViewListAdapter, so it must be unwrapped to reach DiningHistoryAdapter.
				Adapter _adapter = parent.getAdapter();
				DiningHistoryAdapter adapter = null;
				if (_adapter instanceof HeaderViewListAdapter) {
					HeaderViewListAdapter hvla = (HeaderViewListAdapter) _adapter;
					adapter = (DiningHistoryAdapter) hvla.getWrappedAdapter();
				} else {
					adapter = (DiningHistoryAdapter) _adapter;
				}
				// the list's header view shifts item positions by one
				JSONObject data = adapter.getJsonObject(position - 1);
				Intent intent = new Intent(getActivity(),
						DiningDetailActivity.class);

				intent.putExtra("INTENT_PARMS_JSON", data.toString());
				// Using a request code lets onActivityResult recognise this return and reload.
				startActivityForResult(intent, REQUEST_DETAIL);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

	};

	/**
	 * Fetches one page off the main thread and reports only through mHandler messages.
	 */
	class DiningHistory implements Runnable {

		/**
		 * Field initializers run when the task is created on the calling thread, so later changes
		 * to pageIndex do not change the requested page. pageSize, however, is read when run()
		 * executes.
		 */
		final int mPage = pageIndex;

		/**
		 * Read at creation, while the fragment is attached, because getString needs a context.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);

		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getActivity());
			try {
				JSONObject parms = new JSONObject();
				parms.put("pageNumber", String.valueOf(mPage));
				parms.put("pageSize", String.valueOf(pageSize));
				String url = AppConfig.getServer() + "/Phone/AppBookDining.aspx/GetList";
				String result = httpUtils.httpPost(url, parms);
				JSONObject json = new JSONObject(result);
				// The reply wraps its payload in "d"; an ErrorCode of 0 means success.
				JSONObject root = json.getJSONObject("d");
				if (root.getInt("ErrorCode") == 0) {
					JSONArray rows = root.getJSONArray("rows");
					// Sent before the footer message. The handler processes messages in order, so
					// the adapter exists before the footer changes.
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_HISTORY_SUCCESS, mPage, 0, rows));
					int total = root.getInt("total");
					int pageCount = ListViewFooter.caculatePageCount(total,
							pageSize);
					// A page below pageCount has more pages after it: if pageCount were 3, page 2
					// sends NEXT and page 3 sends LAST.
					if (mPage < pageCount) {
						mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_NEXT, mPage, 0));
					} else {
						mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_LAST, mPage, 0));
					}
				} else {
					String errorMsg = root.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_HISTORY_FAIL, mPage, 0, errorMsg));
				}

			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Any exception, whether from the network, JSON parsing or a missing key, shows
				// the mTimeout text instead of the error detail.
				mHandler.sendMessage(Message.obtain(mHandler,
						ACTION_HISTORY_FAIL, mPage, 0, mTimeout));
			} finally {
				// Sent after both success and failure, so the spinner, the refresh indicator and
				// the footer loading all stop.
				mHandler.sendEmptyMessage(ACTION_HISTORY_COMPLETE);
			}
		}

	}

	protected void requestHistory() {
		// Each call builds a new task that captures the current pageIndex, so several requests can
		// be pending at once.
		Executor executor = MMUtils.getExecutor(getActivity());
		executor.execute(new DiningHistory());

	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment, and its
	 * callbacks touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ACTION_HISTORY_SUCCESS:
				try {
					lastUpdateTime = System.currentTimeMillis();
					JSONArray array = (JSONArray) msg.obj;

					// Page 1 replaces the whole adapter. The footer check stops the footer being
					// added twice on repeated reloads.
					if (msg.arg1 <= 1) {
						mAdapter = new DiningHistoryAdapter(array);

						if (mListView.getRefreshableView().getFooterViewsCount() <= 0) {
							mListView.getRefreshableView().addFooterView(
									mFooter);
						}
						mListView.getRefreshableView().setAdapter(mAdapter);
						mProgressBar.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
						Log.d(TAG, array.toString());
					} else if (msg.arg1 <= pageIndex) {
						mAdapter.appendArray(array);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_HISTORY_FAIL:
				// A failed later page rolls pageIndex back so the next footer click retries it. If
				// page 3 fails while pageIndex is 3, pageIndex becomes 2 and the next click asks
				// for page 3 again.
				if (msg.arg1 > 1 && msg.arg1 <= pageIndex)
					pageIndex = msg.arg1 - 1;
				try {
					mListView.setVisibility(View.VISIBLE);
					String errorMsg = msg.obj.toString();
					Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
				}
				break;
			case ACTION_HISTORY_COMPLETE:
				try {
					mProgressBar.setVisibility(View.GONE);
					mListView.onRefreshComplete();
					mFooter.onComplete();
				} catch (Exception e) {
				}
				break;
			case ACTION_FOOTER_LAST:
				// Footer messages for pages above pageIndex are stale and ignored.
				if (msg.arg1 <= pageIndex)
					mFooter.onLastPage();
				break;
			case ACTION_FOOTER_NEXT:
				if (msg.arg1 <= pageIndex)
					mFooter.reset();
				break;
			}
		};
	};
}
