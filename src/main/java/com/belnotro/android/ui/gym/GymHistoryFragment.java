/*
 * Shows the signed-in user's gym bookings as a paged pull-to-refresh list. A load is started by
 * initViews, a pull, a footer click, a "submit" update or an OK result from the detail screen.
 * Each load builds a GymHistory task that captures the current pageIndex and runs on a shared
 * executor. The task posts its outcome to mHandler, which applies it on the main thread. pageIndex
 * is the shared state that decides whether a reply is still wanted: page 1 replaces the adapter, a
 * later page is appended only while it does not exceed pageIndex, and replies for larger pages are
 * dropped.
 */
package com.belnotro.android.ui.gym;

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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GymHistoryFragment extends GFragment {

	static final String TAG = "GymHistoryFragment";
	static final int ACTION_HISTORY_SUCCESS = 200;
	static final int ACTION_HISTORY_FAIL = 201;
	static final int ACTION_HISTORY_COMPLETE = 202;
	/**
	 * Request code for the detail screen; an OK result from it reloads the list from page 1.
	 */
	static final int REQUEST_DETAIL = 300;

	PullToRefreshListView mListView;
	ProgressBar mProgressBar;
	GymHistoryAdapter mAdapter;
	ListViewFooter mFooter;
	long lastUpdateTime;
	/**
	 * One-based page most recently requested; reset to 1 by every full reload and raised by footer
	 * clicks.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	static final int ACTION_FOOTER_LAST = 400;
	static final int ACTION_FOOTER_NEXT = 401;

	/**
	 * Receives every message posted by GymHistory; arg1 carries the page the reply belongs to.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ACTION_HISTORY_SUCCESS:

				try {
					lastUpdateTime = System.currentTimeMillis();
					JSONArray array = (JSONArray) msg.obj;
					// Page 1 rebuilds the adapter from scratch. A page above the current pageIndex
					// is ignored: a reload to page 1 while page 3 is in flight leaves arg1 3
					// against pageIndex 1, so the late page is not appended.
					if (msg.arg1 <= 1) {
						mAdapter = new GymHistoryAdapter(array);
						// The footer is added only once, so repeated reloads do not stack footers,
						// and it is added before setAdapter runs.
						if (mListView.getRefreshableView().getFooterViewsCount() <= 0) {
							mListView.getRefreshableView()
									.addFooterView(mFooter);
						}
						mListView.getRefreshableView().setAdapter(mAdapter);
						mProgressBar.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
						Log.d(TAG, array.toString());
					} else if (msg.arg1 <= pageIndex) {
						// append
						mAdapter.appendArray(array);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_HISTORY_FAIL:
				try {
					// Steps pageIndex back after a failed later page, so the next footer click
					// asks for the same page again: pageIndex 3 fails, becomes 2, and the click
					// requests 3 again.
					if (msg.arg1 > 1 && msg.arg1 <= pageIndex)
						pageIndex = msg.arg1 - 1;
					mListView.setVisibility(View.VISIBLE);
					String error = msg.obj.toString();
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
				}
				break;
			// Sent from GymHistory's finally block after the success or failure message, so it
			// arrives last. It carries no page and ends the spinners for any reply.
			case ACTION_HISTORY_COMPLETE:
				try {
					mProgressBar.setVisibility(View.GONE);
					mListView.onRefreshComplete();
					mFooter.onComplete();
				} catch (Exception e) {
				}
				break;
			case ACTION_FOOTER_NEXT:
				// Footer state follows the reply's page, unless a reload has already moved
				// pageIndex below it.
				if (msg.arg1 <= pageIndex)
					mFooter.reset();
				break;
			case ACTION_FOOTER_LAST:
				if (msg.arg1 <= pageIndex)
					mFooter.onLastPage();
				break;
			}
		}

	};

	/**
	 * Opens the detail screen for the tapped booking and waits for its result.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			try {
				Adapter adapter = adapterView.getAdapter();
				GymHistoryAdapter myAdapter = null;
				if (adapter instanceof HeaderViewListAdapter) {
					HeaderViewListAdapter hadapter = (HeaderViewListAdapter) adapter;
					myAdapter = (GymHistoryAdapter) hadapter.getWrappedAdapter();
				} else {
					myAdapter = (GymHistoryAdapter) adapter;
				}
				// Treats click position 1 as the first data row. Tapping the footer gives an index
				// one past the data, so getJsonObject throws and the click is only logged.
				JSONObject o = myAdapter.getJsonObject(position - 1);
				Intent intent = new Intent(getActivity(), GymDetailActivity.class);
				intent.putExtra(GymDetailActivity.INTENT_PARMS_JSON, o.toString());
				startActivityForResult(intent, REQUEST_DETAIL);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQUEST_DETAIL:
				pageIndex = 1;
				requestHistory();
				break;
			}
			break;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gym_history, container, false);
	}

	/**
	 * Reloads from page 1 only when data reads "submit"; data must not be null, since toString is
	 * called on it.
	 */
	@Override
	public void onUpdate(int action, Object data) {
		if (data.toString().equals("submit")) {
			pageIndex = 1;
			requestHistory();
		}
	}

	protected void initViews() {
		lastUpdateTime = System.currentTimeMillis();
		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.gym_history_listview);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// lastUpdateTime is in milliseconds, so it is divided by 1000 before
				// DateTimeUtils.fixTime2 formats it into the label.
				String updateTimeLabel = String.format("上次更新时间：%s",
						DateTimeUtils.fixTime2(String
								.valueOf(lastUpdateTime / 1000)));
				mListView.getLoadingLayoutProxy().setLastUpdatedLabel(
						updateTimeLabel);
				pageIndex = 1;
				requestHistory();
			}
		});
		
		mListView.getRefreshableView().setOnItemClickListener(onItemClickListener);
		mProgressBar = (ProgressBar) getView().findViewById(
				R.id.gym_history_progress);
		mFooter = new ListViewFooter(getActivity());
		mFooter.setonFooterClickListener(new ListViewFooter.onFooterClickListener() {

			@Override
			public void onClick(ListViewFooter footer) {
				footer.showLoading();
				// Raises pageIndex before the task is built, because GymHistory copies pageIndex
				// at construction.
				pageIndex++;
				requestHistory();
			}
		});
		// Until the first page arrives, only the progress bar shows; the success handler swaps
		// them back.
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		pageIndex = 1;
		requestHistory();
	}

	/**
	 * The card number is read at call time, so a reload follows the current user's card.
	 */
	protected void requestHistory() {
		String cardNo = AppConfig.getUser(getActivity()).cardno;
		MMUtils.getExecutor(getActivity()).execute(new GymHistory(cardNo));
	}

	/**
	 * Runs one page request off the main thread and reports only through mHandler messages.
	 */
	class GymHistory implements Runnable {

		String mCardId;
		/**
		 * Captured when the task is created, so the task keeps its page even if pageIndex changes
		 * before or during run.
		 */
		int mPage = pageIndex;
		/**
		 * Resolved on the creating thread so the worker does not need resources to report a
		 * failure.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);

		public GymHistory(String cardId) {

			this.mCardId = cardId;
		}

		@Override
		public void run() {
			HttpUtils http = new HttpUtils(getActivity());
			try {
				JSONObject params = new JSONObject();
				params.put("pageNumber", String.valueOf(mPage));
				params.put("pageSize", String.valueOf(pageSize));
				params.put("cardId", mCardId);
				params.put("status", "");
				params.put("date", "");
				String response = http.httpPost(
						AppConfig.getServer() + "/Phone/AppBookGym.aspx/GetList", params);
				// The reply is expected to wrap its fields in "d", holding ErrorCode, plus rows
				// and total on success, or ErrorMsg otherwise.
				JSONObject result = new JSONObject(response).getJSONObject("d");
				int errCode = result.getInt("ErrorCode");
				if (errCode == 0) {
					JSONArray array = result.getJSONArray("rows");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_HISTORY_SUCCESS, mPage, 0, array));
					int total = result.getInt("total");
					// 当前总页面
					int pageCount = ListViewFooter.caculatePageCount(total,
							pageSize);
					// Pages before the last re-arm the footer for another click; the last page, or
					// any page beyond it, marks the footer as finished.
					if (mPage < pageCount) {
						mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_NEXT, mPage, 0));
					} else {
						mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_LAST, mPage, 0));
					}
				} else {
					String error = result.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_HISTORY_FAIL, mPage, 0, error));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,
						ACTION_HISTORY_FAIL, mPage, 0, mTimeout));
			} finally {
				mHandler.sendEmptyMessage(ACTION_HISTORY_COMPLETE);
			}
		}

	}

	/**
	 * Backs the list with one JSONArray that later pages are appended to in place.
	 */
	class GymHistoryAdapter extends BaseAdapter {

		JSONArray mArray;

		public GymHistoryAdapter(JSONArray array) {
			mArray = array;
		}

		@Override
		public int getCount() {
			return mArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the booking; callers read the booking through
			// getJsonObject.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Any failure while filling a row is logged, and an unfilled row view is still returned so
		 * the list always gets a view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				return makeView(position, convertView, parent);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return convertView != null ? convertView : LayoutInflater.from(
					getActivity()).inflate(R.layout.gym_history_item, parent, false);
		}

		private View makeView(int position, View convertView, ViewGroup parent)
				throws Exception {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.gym_history_item, parent, false);
			}
			TextView txtGymId = (TextView) convertView
					.findViewById(R.id.gym_history_item_txtGymId);
			TextView txtContent = (TextView) convertView
					.findViewById(R.id.gym_history_item_txtContent);
			TextView txtStatus = (TextView) convertView
					.findViewById(R.id.gym_history_item_txtStatus);
			TextView txtDay = (TextView) convertView
					.findViewById(R.id.gym_history_item_txtDay);
			TextView txtTime = (TextView) convertView
					.findViewById(R.id.gym_history_item_txtTime);
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.gym_history_item_icon);

			JSONObject o = mArray.getJSONObject(position);
			String gymId = o.getString("gymId");
			String startDate = o.getString("startDate");
			String endDate = o.getString("endDate");
			int amount = o.getInt("amount");
			int status = o.getInt("status");

			// Start and end are read as "yyyy-MM-dd HH:mm". The day shown comes from the start
			// only, and the time range reads like "18:00-19:30".
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date sDate = s.parse(startDate);
			Date eDate = s.parse(endDate);
			SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm");
			String day = sFormat.format(sDate);
			String starttime = tFormat.format(sDate);
			String endtime = tFormat.format(eDate);

			String content = "预约人数：" + amount;
			// Status 0 gets the plain icon; any other value gets the active icon.
			if (status == 0) {
				icon.setImageResource(R.drawable.ic_gym_item);
			} else {
				icon.setImageResource(R.drawable.ic_gym_item_act);
			}
			
			txtGymId.setText(gymId);
			txtDay.setText(day);
			txtTime.setText(String.format("%s-%s", starttime, endtime));
			txtContent.setText(content);
			txtStatus.setText(getStatus(status));
			return convertView;
		}

		public JSONObject getJsonObject(int position) throws Exception {
			return mArray.getJSONObject(position);
		}

		public void appendArray(JSONArray array) {
			try {
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					mArray.put(o);
				}
				this.notifyDataSetChanged();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		/**
		 * Only 0 and 1 have labels; any other status shows an empty string.
		 */
		private String getStatus(int status) {
			String value = "";
			switch (status) {
			case 0:
				value = "未签到";
				break;
			case 1:
				value = "已签到";
				break;
			}
			return value;
		}

	}
}
