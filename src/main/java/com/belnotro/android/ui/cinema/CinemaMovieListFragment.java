/*
 * Shows a pull-to-refresh list of movies loaded from the server and opens seat booking for a
 * tapped movie. execute hands a GetMovieList runnable to an executor, which posts the response's
 * JSON array or error text to mHandler. mHandler builds a fresh MovieListAdpater from the array
 * and toggles the progress bar, list and empty view. Returning from booking, or an onUpdate
 * HISTORY "cancel" notification, starts another load. lastUpdateTime is shared between the handler
 * and the pull-to-refresh label.
 */
package com.belnotro.android.ui.cinema;

import com.belnotro.android.config.AppConfig;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.belnotro.android.greendroid.image.ScaleImageProcessor;
import com.belnotro.android.greendroid.widget.AsyncImageView;
import com.belnotro.android.ui.widget.ListViewFooter;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 影片列表
 */
public class CinemaMovieListFragment extends CFragment {

	static final String TAG = "CinemaMovieListFragment";

	/**
	 * Message codes for mHandler: SUCCESS carries the JSONArray, FAIL carries the server's error
	 * text or null, and COMPLETE is sent last by every load.
	 */
	static final int ACTION_LIST_SUCCESS = 200;
	static final int ACTION_LIST_FAIL = 201;
	static final int ACTION_LIST_COMPLETE = 202;

	static final int REQUEST_DETAIL = 30;

	TextView mEmptyView;
	PullToRefreshListView mListView;
	ListViewFooter mFooter;
	ProgressBar mProgressBar;
	MovieListAdpater mAdpater;
	/**
	 * Milliseconds since epoch, set when the views are built and on each successful load.
	 */
	long lastUpdateTime = 0;

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				Adapter adapter = parent.getAdapter();
				// The list may wrap the adapter in a HeaderViewListAdapter, so the movie adapter
				// is unwrapped before rows are read.
				MovieListAdpater mAdapter = adapter instanceof HeaderViewListAdapter ? (CinemaMovieListFragment.MovieListAdpater) ((HeaderViewListAdapter) adapter).getWrappedAdapter()
						: (CinemaMovieListFragment.MovieListAdpater) adapter;
				// The click position counts one leading row before the data, so the movie at
				// position 1 maps to array index 0. A bad index throws, and the catch below only
				// logs it.
				JSONObject object = mAdapter.getJsonObject(position - 1);
				Log.d(TAG, "onItemClick:" + object);
				Intent i = new Intent(getActivity(),
						CinemaRegisterSeatActivity.class);
				i.putExtra(CinemaRegisterSeatActivity.INTENT_PARMS_JSON, object.toString());
				// The result comes back to onActivityResult under REQUEST_DETAIL.
				startActivityForResult(i, REQUEST_DETAIL);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	};

	/**
	 * The no-argument Handler uses the Looper of the thread that constructs the fragment, so
	 * messages from the worker thread are handled there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ACTION_LIST_SUCCESS:
				try {
					lastUpdateTime = System.currentTimeMillis();
					JSONArray array = (JSONArray) msg.obj;
					// An empty array shows the empty view instead of the list. The progress bar is
					// hidden later by COMPLETE.
					if (array.length() > 0) {
						mAdpater = new MovieListAdpater(array);
						// Each successful load replaces the whole adapter rather than updating the
						// old one.
						mListView.getRefreshableView().setAdapter(mAdpater);
						mProgressBar.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
						mEmptyView.setVisibility(View.GONE);
					} else {
						mEmptyView.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_LIST_FAIL:
				try {
					// On failure the list is made visible again so the user can pull to retry. The
					// toast falls back to the timeout string when no message came with the
					// failure.
					mListView.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), msg.obj != null ? msg.obj.toString()
							: getString(R.string.alert_user_change_timeout), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_LIST_COMPLETE:
				try {
					mProgressBar.setVisibility(View.GONE);
					// The finally block posts COMPLETE after SUCCESS or FAIL, and the handler
					// processes messages in order, so the spinner stops after the list is updated.
					mListView.onRefreshComplete();
				} catch (Exception e) {
				}
				break;
			}
		};
	};

	class GetMovieList implements Runnable {

		public GetMovieList() {
		}

		@Override
		public void run() {
			// Runs on an executor thread. It posts an empty JSON object, and the payload sits
			// under the "d" key of the response.
			HttpUtils utils = new HttpUtils(getActivity());
			try {
				String string = utils.httpPost(
						AppConfig.getServer() + "/Phone/BookMovie.aspx/GetMovieVOList",
						new JSONObject());
				Log.d(TAG, string);
				JSONObject obj = new JSONObject(string).getJSONObject("d");
				// ErrorCode 0 means success. A missing key or non-JSON reply throws into the catch
				// below.
				if (obj.getInt("ErrorCode") == 0) {
					JSONArray array = obj.getJSONArray("MovieVOList");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_LIST_SUCCESS, array));
				} else {// 表示有异常
					String message = obj.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_LIST_FAIL, message));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Sent with no object, so the toast shows the timeout string.
				mHandler.sendEmptyMessage(ACTION_LIST_FAIL);
			} finally {
				mHandler.sendEmptyMessage(ACTION_LIST_COMPLETE);
			}
		}

	}

	class MovieListAdpater extends BaseAdapter {
		JSONArray mArray;
		/**
		 * The intrinsic size of the default poster, used to scale every downloaded poster to the
		 * same size.
		 */
		int imageWidth, imageHeight;

		public MovieListAdpater(JSONArray array) {
			mArray = array;
			Drawable drawable = getResources()
					.getDrawable(R.drawable.pic_default);
			imageWidth = drawable.getIntrinsicWidth();
			imageHeight = drawable.getIntrinsicHeight();
		}

		protected View makeView(int position, View convertView,
				ViewGroup parent) throws JSONException, Exception {
			View view = null;
			// Inflates only when no recycled row is offered, otherwise it reuses the given row.
			if (convertView == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.cinema_movie_list_item, parent, false);
			} else {
				view = convertView;
			}
			TextView name = (TextView) view
					.findViewById(R.id.cinema_list_item_name);// 影片名称
			TextView duration = (TextView) view
					.findViewById(R.id.cinema_list_item_duration);// 影片时长
			TextView count = (TextView) view
					.findViewById(R.id.cinema_list_item_count);// 已订/总数
			TextView year = (TextView) view
					.findViewById(R.id.cinema_list_item_day);
			TextView time = (TextView) view
					.findViewById(R.id.cinema_list_item_time);
			AsyncImageView pic = (AsyncImageView) view
					.findViewById(R.id.cinema_list_item_pic);

			JSONObject obj = mArray.getJSONObject(position);
			String id = obj.getString("ID");
			String nameString = obj.getString("Name");
			String durationString = obj.getString("Duration");
			int countInt = obj.getInt("BookCount");
			String playDate = obj.getString("PlayDate");
			// For example, a Duration of "120" is shown as "120分钟".
			durationString = String.format("%s分钟", durationString);
			// BookCount is shown against a fixed 65, so a BookCount of 12 gives "(12/65)".
			String countString = String.format("(%d/%d)", countInt, 65);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			// PlayDate must match "yyyy-MM-dd HH:mm:ss". Otherwise parse throws, and getView logs
			// the error and returns the row unfilled.
			Date localDate = format.parse(playDate);
			// The same parsed instant is split into a date field and a time field.
			String dateString = yearFormat.format(localDate);
			String timeString = timeFormat.format(localDate);
			// Posters are fetched from the server by movie ID as a query parameter.
			String picString = getImageURL(id);

			pic.setImageProcessor(new ScaleImageProcessor(imageWidth,
					imageHeight, ImageView.ScaleType.CENTER_CROP));
			pic.setUrl(picString);
			pic.reload();
			name.setText(nameString);
			duration.setText(durationString);
			count.setText(countString);
			year.setText(dateString);
			time.setText(timeString);
			return view;
		}

		public JSONObject getJsonObject(int position) throws Exception {
			return mArray.getJSONObject(position);
		}

		protected String getImageURL(String id) {
			return String.format("%s?id=%s", AppConfig.getServer() + "/Phone/PosterDown.aspx", id);
		}

		@Override
		public int getCount() {
			return mArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the movie; callers read the data through getJsonObject.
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
			// If building the row fails, a recycled row is returned as is and may still show
			// another movie's data.
			return convertView != null ? convertView : LayoutInflater.from(getActivity()).inflate(
					R.layout.cinema_movie_list_item, parent, false);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView is non-null only after onCreateView, so view lookup waits until this point.
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cinema_movie_list, container, false);
	}

	@Override
	public void onUpdate(int action, Object obj) {
		// Another screen reporting a cancelled order changes booking counts, so the list is
		// reloaded.
		if (action == HISTORY) {
			if (obj.toString().equals("cancel")) {// 表示有订单被取消了
				execute();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DETAIL) {
			// Reloads for any result code, then calls notifyUpdate with LIST and "submit" so other
			// listeners can react.
			execute();
			notifyUpdate(LIST, "submit");
		}
	}

	protected void initViews() {
		mEmptyView = (TextView) getView().findViewById(R.id.cinema_alter);
		mProgressBar = (ProgressBar) getView().findViewById(
				R.id.cinema_movie_progress);
		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.cinema_movie_listview);

		// Set here so the first pull shows the time the screen opened.
		lastUpdateTime = System.currentTimeMillis();

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// fixTime2 is passed seconds, so milliseconds are divided by 1000 first.
				String lastUpdateTimes = String.format("上次更新时间：%s",
						DateTimeUtils.fixTime2(String
								.valueOf(lastUpdateTime / 1000)));
				mListView.getLoadingLayoutProxy().setLastUpdatedLabel(
						lastUpdateTimes);
				execute();
			}
		});

		mListView.getRefreshableView().setOnItemClickListener(onItemClickListener);
		// The spinner shows and the list stays hidden until the first response. COMPLETE hides the
		// spinner, and SUCCESS or FAIL makes the list visible.
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		execute();
	}

	protected void execute() {
		// Each call submits a new GetMovieList, so the network request runs off the thread that
		// handles the results.
		MMUtils.getExecutor(getActivity()).execute(new GetMovieList());
	}
}
