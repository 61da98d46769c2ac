/*
 * Shows the user's visitor records as a paged list with pull-to-refresh and a load-more footer.
 * Once the activity exists, initViews wires the list and footer and starts the first load. Each
 * execute() builds a RequestVisitorHistory that fixes the current pageIndex at creation and runs
 * on a shared executor. The request posts its outcome as Handler messages that carry that page
 * number in arg1. The handler builds or extends the adapter, updates the footer and ends the
 * loading indicators. pageIndex is the shared state: a refresh, a confirmed detail screen or a
 * "submit" update set it to 1, a footer tap raises it and a failed later page lowers it.
 */
package com.belnotro.android.ui.visitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.belnotro.android.ui.user.MUser;
import com.belnotro.android.ui.widget.ListViewFooter;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.belnotro.android.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorHistoryFragment extends VisitorFragment {

	static final String TAG = VisitorHistoryFragment.class.getSimpleName();
	/**
	 * Message codes sent by RequestVisitorHistory to mHandler; all but ACTION_REQUEST_COMPLETE
	 * carry the requested page number in arg1.
	 */
	static final int ACTION_REQUEST_SUCCESS = 100;
	static final int ACTION_REQUEST_FAIL = 101;
	static final int ACTION_REQUEST_COMPLETE = 102;
	static final int ACTION_FOOTER_LAST = 400;
	static final int ACTION_FOOTER_NEXT = 401;
	static final int REQUEST_DETAIL = 500;
	PullToRefreshListView mListView;
	ProgressBar mProgressBar;
	VisitorHistoryAdapter mAdapter;
	ListViewFooter mFooter;
	long lastUpdateTime;

	/**
	 * Pages are counted from 1, and the server is asked for pageSize rows per page.
	 */
	int pageIndex = 1;
	int pageSize = 10;

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				Adapter adapter = parent.getAdapter();
				VisitorHistoryAdapter historyAdapter = null;
				// Once a list has header or footer views it wraps its adapter in a
				// HeaderViewListAdapter, so the rows adapter has to be taken out of that wrapper
				// first.
				if (adapter instanceof HeaderViewListAdapter) {
					historyAdapter = (VisitorHistoryAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				} else {
					historyAdapter = (VisitorHistoryAdapter) adapter;
				}
				// The pre-decrement skips one header row that sits ahead of the data, so a tap at
				// list position 1 reads array index 0.
				JSONObject jsonObject = historyAdapter.getJsonObject(--position);
				Log.d(TAG, "onItemClickListener:" + jsonObject.toString());

				String visitorId = jsonObject.getString("ID");

				Intent intent = new Intent(getActivity(), VisitorDetailActivity.class);
				intent.putExtra("INTENT_PARMS_ID", visitorId);
				intent.putExtra("INTENT_PARMS_JSON", jsonObject.toString());
				// A RESULT_OK from this request reloads from page 1 in onActivityResult.
				startActivityForResult(intent, REQUEST_DETAIL);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews finds its views through the activity, so it can only run once this fragment's
		// layout is attached, which is why it is called here rather than in onCreate.
		initViews();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(R.layout.visitor_history, container, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the detail screen opened with REQUEST_DETAIL and returning RESULT_OK triggers a
		// reload from page 1.
		if (requestCode == REQUEST_DETAIL && resultCode == Activity.RESULT_OK) {
			pageIndex = 1;
			execute();
		}
	}

	@Override
	public void onUpdate(int tag, Object obj) {
		super.onUpdate(tag, obj);
		Log.d(TAG, "tag:" + tag + "obj:" + obj);
		// The tag is not checked; any update whose object reads "submit" reloads the list from
		// page 1.
		if (obj.toString().equals("submit")) {
			pageIndex = 1;
			execute();
		}
	}

	protected void initViews() {

		mListView = (PullToRefreshListView) getActivity().findViewById(R.id.visitor_history_listview);
		mProgressBar = (ProgressBar) getActivity().findViewById(R.id.visitor_history_progress);
		mListView.getRefreshableView().setOnItemClickListener(onItemClickListener);
		// Set here and after every successful response, so the refresh label shows when the last
		// load happened.
		lastUpdateTime = System.currentTimeMillis();
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TAG,"lastUpdateTime:"+lastUpdateTime);
				// The millisecond time is divided by 1000 before fixTime2 gets it; for example
				// 1500000 ms is passed as "1500".
				String label = String.format("上次更新时间：%s",
						DateTimeUtils.fixTime2(String.valueOf(lastUpdateTime / 1000)));
				mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				pageIndex = 1;
				execute();
			}
		});

		// The footer is attached to the list only when the first page arrives (see
		// ACTION_REQUEST_SUCCESS).
		mFooter = new ListViewFooter(getActivity());
		mFooter.setonFooterClickListener(new ListViewFooter.onFooterClickListener() {

			@Override
			public void onClick(ListViewFooter footer) {
				footer.showLoading();
				// The runnable takes pageIndex when execute() creates it, so the increment
				// must come before execute().
				pageIndex++;
				execute();
			}
		});

		pageIndex = 1;
		// On first load the list stays hidden until a response makes it visible.
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		execute();
	}

	/**
	 * Sends no request when AppConfig has no user, so no messages follow and the indicators stay
	 * as they are.
	 */
	protected void execute() {
		MUser user = AppConfig.getUser(getActivity());
		if (user != null) {
			MMUtils.getExecutor(getActivity()).execute(new RequestVisitorHistory(user.userId));
		}
	}

	/**
	 * Applies request results to the views. arg1 is compared with pageIndex so that later-page
	 * results from before a reload are dropped; for example, with page 3 in flight, a pull sets
	 * pageIndex to 1, and the late page-3 reply (arg1 3 > 1) changes nothing.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ACTION_REQUEST_SUCCESS:
				try {
					lastUpdateTime = System.currentTimeMillis();
					JSONArray arr = (JSONArray) msg.obj;
					// Page 1 replaces the adapter, as on refresh, reload or the first load. Later
					// pages append to the existing array, unless a reload since they were asked
					// has set the counter back below them.
					if (msg.arg1 <= 1) {
						mAdapter = new VisitorHistoryAdapter(arr);

						// The footer is added only once across reloads. It is added before
						// setAdapter, because older platform versions accept footer views only
						// before an adapter is set.
						if (mListView.getRefreshableView().getFooterViewsCount() <= 0) {
							mListView.getRefreshableView().addFooterView(mFooter);
						}
						mListView.getRefreshableView().setAdapter(mAdapter);
						mListView.setVisibility(View.VISIBLE);
					} else if (msg.arg1 <= pageIndex) {
						mAdapter.appendArray(arr);
					}

				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_REQUEST_FAIL:
				try {
					// Steps the counter back after a later page fails, so the next footer tap asks
					// for the same page again; for example, if page 3 fails, pageIndex goes to 2,
					// and the next tap raises it to 3 and retries.
					if (msg.arg1 > 1 && msg.arg1 <= pageIndex) {
						pageIndex = msg.arg1 - 1;
					}
					// The list is made visible even on failure, so a failed first load does not
					// leave it hidden behind a spent progress bar.
					mListView.setVisibility(View.VISIBLE);
					String warn = msg.obj.toString();
					Toast.makeText(getActivity(), warn, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
				break;
			// Sent from the finally block after each request, and behind that request's other
			// messages, so the progress bar, the pull indicator and the footer spinner all stop
			// whatever the outcome.
			case ACTION_REQUEST_COMPLETE:
				try {
					mProgressBar.setVisibility(View.GONE);
					mListView.onRefreshComplete();
					mFooter.onComplete();

				} catch (Exception e) {
				}

				break;
			case ACTION_FOOTER_LAST:
				// Footer changes from a page above the current counter, left over from before a
				// reload, are ignored.
				if (msg.arg1 <= pageIndex) {
					mFooter.onLastPage();
				}
				break;

			case ACTION_FOOTER_NEXT:
				if (msg.arg1 <= pageIndex) {
					mFooter.reset();
				}
				break;
			}
		};
	};

	/**
	 * Field initialisers run when execute() builds the object, so the page number and message text
	 * are fixed before the runnable reaches the executor thread.
	 */
	class RequestVisitorHistory implements Runnable {

		String mUserId;
		int mPage = pageIndex;
		/**
		 * Read while still on the thread that built the request, so run() does not need the
		 * fragment's resources.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);

		public RequestVisitorHistory(String userId) {
			mUserId = userId;
		}

		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getActivity());
			try {
				JSONObject params = new JSONObject();
				JSONObject qo = new JSONObject();

				qo.put("AppUserId", mUserId);
				// Uses the page taken when the request was created, so a refresh that starts
				// while another request runs keeps its own index.
				qo.put("PageNumber", mPage);
				qo.put("PageSize", pageSize);
				qo.put("QueryFromApp", true);

				params.put("qo", qo);

				// The body has the form {"qo": {...}}, and the reply wraps its result in "d",
				// where ErrorCode 0 means rows and total are present.
				String url = AppConfig.getServer() + "/Phone/BookVisitor.aspx/GetList";
				String json = httpUtils.httpPost(url, params);

				JSONObject jsonObject = new JSONObject(json);
				JSONObject d = jsonObject.getJSONObject("d");
				int err = d.getInt("ErrorCode");

				if (err == 0) {
					JSONArray rows = d.getJSONArray("rows");
					int total = d.getInt("total");
					// More pages follow while mPage is below this count; that choice decides
					// whether the footer resets or shows the last page.
					int pages = ListViewFooter.caculatePageCount(total, pageSize);
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, mPage, 0, rows));
					if (mPage < pages) {
						mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_NEXT, mPage, 0));
					} else {
						mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_LAST, mPage, 0));
					}
				} else {
					String errm = d.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, mPage, 0, errm));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, mPage, 0,
						mTimeout));
			} finally {
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
	}

	/**
	 * Adapts the rows JSONArray; later pages are added in place to that same array.
	 */
	class VisitorHistoryAdapter extends BaseAdapter {

		JSONArray mArray;

		public VisitorHistoryAdapter(JSONArray array) {
			mArray = array;
		}

		private View makeView(int position, View convertView, ViewGroup parent) throws Exception {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.visitor_history_item, parent, false);
			}
			TextView txtName = (TextView) convertView.findViewById(R.id.visitor_history_item_txtName);
			ImageView txtImage = (ImageView) convertView.findViewById(R.id.visitor_history_item_txtImage);
			TextView txtCompany = (TextView) convertView.findViewById(R.id.visitor_history_item_txtCompany);
			TextView txtStatus = (TextView) convertView.findViewById(R.id.visitor_history_item_txtStatus);
			TextView txtTime = (TextView) convertView.findViewById(R.id.visitor_history_item_txtTime);

			JSONObject jsonObject = mArray.getJSONObject(position);

			String name = jsonObject.getString("VisitorName");
			String startDate = jsonObject.getString("QRCodeStartDate");
			String status = jsonObject.getString("CurrentStatusStr");
			int qStatus = jsonObject.getInt("CurrentStatus");
			String company = jsonObject.getString("VisitorCompanyName");
			// QRCodeStartDate must match "yyyy-MM-dd HH:mm:ss". Only the date part is shown, so
			// "…10:30:00" loses its time, and a value that does not parse throws, which sends
			// getView to its fallback.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date oldDate = simpleDateFormat.parse(startDate);
			SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
			txtTime.setText(simpleDateFormat2.format(oldDate));
			txtName.setText(name);

			txtCompany.setText(StringUtils.fixNull(company));
			txtStatus.setText(status);
			// Only statuses 1 and 2 set an icon; any other value keeps whatever image the recycled
			// row already had.
			if (qStatus == 1) {
				txtImage.setImageResource(R.drawable.ic_visitor_item);
			} else if (qStatus == 2) {
				txtImage.setImageResource(R.drawable.ic_visitor_item_act);
			}

			// The company line is hidden when fixNull leaves it empty, and shown again otherwise,
			// because recycled rows keep their last visibility.
			if (TextUtils.isEmpty(txtCompany.getText().toString())) {
				txtCompany.setVisibility(View.GONE);
			} else {
				txtCompany.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		public void appendArray(JSONArray arr) {
			try {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jsonObject = arr.getJSONObject(i);
					// Adds to the array this adapter reads from, so getCount grows and the refresh
					// shows the new rows at the end.
					mArray.put(jsonObject);
				}
				notifyDataSetChanged();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		public JSONObject getJsonObject(int position) throws Exception {
			return mArray.getJSONObject(position);

		}

		@Override
		public int getCount() {
			return mArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Gives the position rather than the row; rows are read through getJsonObject.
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
				return convertView != null ? convertView
						: LayoutInflater.from(getActivity()).inflate(R.layout.visitor_history_item, parent, false);
			}
		}

	}
}
