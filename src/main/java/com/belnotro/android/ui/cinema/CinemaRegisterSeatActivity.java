/*
 * Shows the seat map for one movie screening, loads the sold seats from the server, and either
 * lets the user pick seats up to a limit and book them, or shows an already booked set read-only
 * and lets the user cancel it. onCreate binds the eight seat rows, then handleIntent reads the
 * JSON extra, fills the text views and starts GetSeats on an executor. Each of the three Runnables
 * posts to one endpoint, checks ErrorCode inside the reply's "d" object, and reports to mHandler
 * with SUCCESS or FAIL followed by COMPLETE, so every UI change happens on the handler's thread.
 * Check changes from the rows keep mSeats current, and submit sends that list while cancel sends
 * only the movie id.
 */
package com.belnotro.android.ui.cinema;

import com.belnotro.android.config.AppConfig;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.ui.widget.Seat;
import com.belnotro.android.ui.widget.SeatRow;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemaRegisterSeatActivity extends MMBaseActivity implements
		Seat.onSeatCheckChangedListener {
	final static String TAG = CinemaRegisterSeatActivity.class
			.getSimpleName();

	/**
	 * Runs off the UI thread, posts the movie id and turns the reply into handler messages. When
	 * ErrorCode is 0, a non-null "SeatNumbers" array is sent as ACTION_SEATS_SELLED before
	 * ACTION_SEATS_SUCCESS, and both go from this one thread to the same handler, so the sold
	 * seats are marked before the scroll view is shown.
	 */
	class GetSeats implements Runnable {
		String mId;

		public GetSeats(String id) {
			mId = id;
		}

		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("movieId", mId);
				String httpContent = httpUtils.httpPost(
						AppConfig.getServer() + "/Phone/BookMovie.aspx/GetSeatsVO",
						jsonObject);
				Log.d(TAG, httpContent);
				JSONObject json = new JSONObject(httpContent);
				JSONObject d = json.getJSONObject("d");
				int code = d.getInt("ErrorCode");
				if (code == 0) {
					if(!d.isNull("SeatNumbers")){
						JSONArray seatJsonArray = d.getJSONArray("SeatNumbers");
						mHandler.sendMessage(Message.obtain(mHandler,  ACTION_SEATS_SELLED, seatJsonArray));
					}
					mHandler.sendEmptyMessage(ACTION_SEATS_SUCCESS);
				} else {
					String msg = d.getString("ErrorMsg");
					mHandler.sendMessage(Message
							.obtain(mHandler, ACTION_SEATS_FAIL, msg));
				}
			} catch (Exception e) {
				// Any failure, such as the network, a reply that is not JSON, or a missing "d" or
				// "ErrorCode", lands here and is reported with the timeout message rather than the
				// exception text.
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_SEATS_FAIL,
						getString(R.string.alert_user_change_timeout)));
			} finally {
				// Sent after success and failure alike, so the progress bar is hidden whatever the
				// outcome.
				mHandler.sendEmptyMessage(ACTION_SEATS_COMPLETE);
			}
		}
	}

	/**
	 * Same request-and-report shape as GetSeats, against the cancel endpoint, sending the movie id
	 * and no seat numbers.
	 */
	class CancelSeats implements Runnable {
		String mId;

		public CancelSeats(String id) {
			mId = id;
		}

		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("movieId", mId);
				String httpContent = httpUtils.httpPost(
						AppConfig.getServer() + "/Phone/BookMovie.aspx/CancelSeat",
						jsonObject);
				JSONObject json = new JSONObject(httpContent);
				JSONObject d = json.getJSONObject("d");
				int code = d.getInt("ErrorCode");
				if (code == 0) {
					mHandler.sendEmptyMessage(ACTION_CANCEL_SUCCESS);
				} else {
					String msg = d.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_CANCEL_FAIL, msg));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,
						ACTION_CANCEL_FAIL,
						getString(R.string.alert_user_change_timeout)));
			} finally {
				// ACTION_CANCEL_COMPLETE dismisses the shared request dialog whether the cancel
				// worked or not; the result dialog comes from the SUCCESS or FAIL message.
				mHandler.sendEmptyMessage(ACTION_CANCEL_COMPLETE);
			}
		}
	}

	/**
	 * Books the chosen seats: the body carries the movie id and a "seatNumbers" array of
	 * CinemaSeat ids, so seats with ids 34 and 35 give [34,35]. The list is read when this runs on
	 * the executor thread, not when it is constructed.
	 */
	class SubmitSeats implements Runnable {
		List<CinemaSeat> list;
		String mID;

		public SubmitSeats(String id, List<CinemaSeat> list) {
			this.list = list;
			mID = id;
		}

		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			try {
				JSONObject jsonObject = new JSONObject();
				JSONArray jsonArray = new JSONArray();
				for (CinemaSeat item : list) {
					jsonArray.put(item.id);
				}
				jsonObject.put("movieId", mID);
				jsonObject.put("seatNumbers", jsonArray);
				String httpContent = httpUtils.httpPost(
						AppConfig.getServer() + "/Phone/BookMovie.aspx/BookSeat",
						jsonObject);
				JSONObject json = new JSONObject(httpContent);
				JSONObject d = json.getJSONObject("d");
				int code = d.getInt("ErrorCode");
				if (code == 0) {
					mHandler.sendEmptyMessage(ACTION_SUBMIT_SUCCESS);
				} else {
					String msg = d.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_SUBMIT_FAIL, msg));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,
						ACTION_SUBMIT_FAIL,
						getString(R.string.alert_user_change_timeout)));
			} finally {
				mHandler.sendEmptyMessage(ACTION_SUBMIT_COMPLETE);
			}
		}
	}

	/**
	 * Intent extra keys: a boolean that selects read-only mode, and a JSON string describing the
	 * screening and, in read-only mode, the booked seats.
	 */
	public static final String INTENT_READONLY = "INTENT_READONLY";
	public static final String INTENT_PARMS_JSON = "INTENT_PARMS_JSON";
	boolean mReadOnly = false;
	/**
	 * Upper bound on seats held at once; booking mode replaces it with "BookLimit", and otherwise
	 * it stays 5.
	 */
	int mSeatCapacity = 5;
	ProgressBar mProgressBar;
	ScrollView mScrollView;
	/**
	 * Set from the intent; submit and cancel both stop with a log line when it is empty.
	 */
	String mMovieId;
	/**
	 * Booked seat ids from the intent, kept until the sold seats arrive.
	 */
	JSONArray mSeatJsonArray;

	TextView nameView, durationView, maxView, timeView, contentView,
			spaceView;
	Button btnSubmit, btnCancel;
	Dialog mDialog;

	SeatRow row1, row2, row3, row4, row5, row6, row7, row8;

	/**
	 * Seats currently chosen, in the order they were checked; equality is by seat id, which lets
	 * remove find a seat built as a fresh CinemaSeat.
	 */
	List<CinemaSeat> mSeats = new ArrayList<CinemaSeat>();

	@Override
	protected int getLayoutId() {
		return R.layout.cinema_theater;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		handleIntent();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			submit();
		}
	};

	/**
	 * Asks for confirmation first; only the handler passed first calls cancel, and both handlers
	 * dismiss the dialog.
	 */
	private View.OnClickListener onCancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogUtils
					.createConfirmDialogV2(
							CinemaRegisterSeatActivity.this,
							null,
							getString(R.string.alert_cinema_cancel_confirm),
							"是", "否", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									cancel();
									dialog.dismiss();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	};

	/**
	 * Must run before handleIntent, which writes into these views and the progress bar.
	 */
	protected void initViews() {
		setMMTitle(R.string.title_cinema_submit);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		nameView = (TextView) findViewById(R.id.cinema_theater_name);
		durationView = (TextView) findViewById(R.id.cinema_theater_duration);
		btnSubmit = (Button) findViewById(R.id.cinema_theater_btnSubmit);
		btnCancel = (Button) findViewById(R.id.cinema_theater_btnCancel);
		timeView = (TextView) findViewById(R.id.cinema_theater_date);
		maxView = (TextView) findViewById(R.id.cinema_theater_max);
		contentView = (TextView) findViewById(R.id.cinema_theater_content);

		mProgressBar = (ProgressBar) findViewById(R.id.cinema_theater_progress);
		mScrollView = (ScrollView) findViewById(R.id.cinema_theater_scrollview);

		row1 = (SeatRow) findViewById(R.id.cinema_theater_row1);
		row2 = (SeatRow) findViewById(R.id.cinema_theater_row2);
		row3 = (SeatRow) findViewById(R.id.cinema_theater_row3);
		row4 = (SeatRow) findViewById(R.id.cinema_theater_row4);
		row5 = (SeatRow) findViewById(R.id.cinema_theater_row5);
		row6 = (SeatRow) findViewById(R.id.cinema_theater_row6);
		row7 = (SeatRow) findViewById(R.id.cinema_theater_row7);
		row8 = (SeatRow) findViewById(R.id.cinema_theater_row8);

		// Every row reports to this activity, so onCheckedChanged sees seats from all eight rows.
		row1.setOnSeatCheckChangedListener(CinemaRegisterSeatActivity.this);
		row2.setOnSeatCheckChangedListener(CinemaRegisterSeatActivity.this);
		row3.setOnSeatCheckChangedListener(CinemaRegisterSeatActivity.this);
		row4.setOnSeatCheckChangedListener(CinemaRegisterSeatActivity.this);
		row5.setOnSeatCheckChangedListener(CinemaRegisterSeatActivity.this);
		row6.setOnSeatCheckChangedListener(CinemaRegisterSeatActivity.this);
		row7.setOnSeatCheckChangedListener(CinemaRegisterSeatActivity.this);
		row8.setOnSeatCheckChangedListener(CinemaRegisterSeatActivity.this);

		btnSubmit.setOnClickListener(onClickListener);
		btnCancel.setOnClickListener(onCancelListener);

	}

	/**
	 * Created while the activity is built, so handleMessage runs on that thread and may touch
	 * views; the worker Runnables only send messages to it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_SEATS_SUCCESS:
				try {
					mScrollView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			// A failed seat load finishes the screen once the dialog is acknowledged, unlike
			// submit and cancel failures, which leave the user on it.
			case ACTION_SEATS_FAIL:
				try {
					String msgStr = msg.obj.toString();
					Dialog dialog = DialogUtils.createOneButtonIconDialog(
							CinemaRegisterSeatActivity.this,
							R.drawable.ic_error, msgStr, null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							});
					dialog.show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			// Sold seats are marked first; in read-only mode the booked ids are then checked and
			// all rows locked. Because setChecked runs after setSelled, an id in both lists is
			// marked last as checked.
			case ACTION_SEATS_SELLED:
				try {
					JSONArray seatsJson = (JSONArray) msg.obj;
					List<Integer> list = new ArrayList<Integer>();
					for (int i = 0; i < seatsJson.length(); i++) {
						list.add(seatsJson.getInt(i));
					}
					setSelled(list);
					if( mReadOnly){
						if( mSeatJsonArray != null){
							setChecked(getList(mSeatJsonArray));
						}
						setReadOnly();
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_SUBMIT_SUCCESS:
				try {
					String msgStr = getString(R.string.alert_cinema_submit_success);
					Dialog dialog = DialogUtils.createOneButtonIconDialog(
							CinemaRegisterSeatActivity.this, R.drawable.ic_ok,
							msgStr, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// RESULT_OK is returned only after the user acknowledges the
									// success dialog; a successful cancel returns the same code.
									setResult(RESULT_OK);
									finish();
								}
							});
					dialog.show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_SUBMIT_FAIL:
				try {
					String msgStr = msg.obj.toString();
					Dialog dialog = DialogUtils.createOneButtonIconDialog(
							CinemaRegisterSeatActivity.this,
							R.drawable.ic_error, msgStr, null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_CANCEL_SUCCESS:
				try {
					String msgStr = getString(R.string.alert_cinema_cancel_success);
					Dialog dialog = DialogUtils.createOneButtonIconDialog(
							CinemaRegisterSeatActivity.this, R.drawable.ic_ok,
							msgStr, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(RESULT_OK);
									finish();
								}
							});
					dialog.show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_CANCEL_FAIL:
				try {
					String msgStr = msg.obj.toString();
					Dialog dialog = DialogUtils.createOneButtonIconDialog(
							CinemaRegisterSeatActivity.this,
							R.drawable.ic_error, msgStr, null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			// Only the seat load uses the progress bar; the request dialog belongs to submit and
			// cancel.
			case ACTION_SEATS_COMPLETE:
				try {
					mProgressBar.setVisibility(View.GONE);
				} catch (Exception e) {
				}
				break;
			case ACTION_CANCEL_COMPLETE:
				try {
					if (mDialog != null) {
						mDialog.dismiss();
					}
				} catch (Exception e) {
				}
				break;
			case ACTION_SUBMIT_COMPLETE:
				try {
					if (mDialog != null) {
						mDialog.dismiss();
					}
				} catch (Exception e) {
				}
				break;
			}
		}
	};

	/**
	 * Passes the full id list to every row with one state; setChecked and setReadOnly follow the
	 * same all-rows pattern.
	 */
	protected void setSelled(List<Integer> list) {
		row1.setState(list, Seat.STATE_SELLED);
		row2.setState(list, Seat.STATE_SELLED);
		row3.setState(list, Seat.STATE_SELLED);
		row4.setState(list, Seat.STATE_SELLED);
		row5.setState(list, Seat.STATE_SELLED);
		row6.setState(list, Seat.STATE_SELLED);
		row7.setState(list, Seat.STATE_SELLED);
		row8.setState(list, Seat.STATE_SELLED);
	}

	protected void setChecked(List<Integer> list) {
		row1.setState(list, Seat.STATE_CHECKED);
		row2.setState(list, Seat.STATE_CHECKED);
		row3.setState(list, Seat.STATE_CHECKED);
		row4.setState(list, Seat.STATE_CHECKED);
		row5.setState(list, Seat.STATE_CHECKED);
		row6.setState(list, Seat.STATE_CHECKED);
		row7.setState(list, Seat.STATE_CHECKED);
		row8.setState(list, Seat.STATE_CHECKED);
	}

	protected void setReadOnly() {
		row1.setReadOnly();
		row2.setReadOnly();
		row3.setReadOnly();
		row4.setReadOnly();
		row5.setReadOnly();
		row6.setReadOnly();
		row7.setReadOnly();
		row8.setReadOnly();
	}

	/**
	 * An empty extra leaves the screen with no movie id and no seat request. The two modes read
	 * different keys: "ID" and "BookLimit" for booking, "MovieId" and "SeatNumbers" for read-only.
	 * A missing key throws, is logged, and stops before executeSeats, possibly after some views
	 * have already been filled.
	 */
	protected void handleIntent() {
		mReadOnly = getIntent().getBooleanExtra(INTENT_READONLY, false);
		String intentJSON = getIntent().getStringExtra(INTENT_PARMS_JSON);
		if (TextUtils.isEmpty(intentJSON)) {
			return;
		}
		try {
			if( ! mReadOnly){
				JSONObject intentJson = new JSONObject(intentJSON);
				String id = intentJson.getString("ID");
				String name = intentJson.getString("Name");
				String duration = intentJson.getString("Duration");
				String time = intentJson.getString("PlayDate");
				int seatCapacity = intentJson.getInt("BookLimit");
				mMovieId = id;
				mSeatCapacity = seatCapacity;
				String durationContent = String.format("%s分钟", duration);
				String maxContent = String.format("一次最多选择%d个座位",
						seatCapacity);
				nameView.setText(name);
				maxView.setText(maxContent);
				timeView.setText(time);
				durationView.setText(durationContent);
				// Booking mode shows only the submit button; read-only mode shows only the cancel
				// button.
				btnSubmit.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.GONE);
				executeSeats(id);
			} else {
				JSONObject intentJson = new JSONObject(intentJSON);
				String id = intentJson.getString("MovieId");
				String name = intentJson.getString("Name");
				String duration = intentJson.getString("Duration");
				String time = intentJson.getString("PlayDate");
				JSONArray seatJsonArray = intentJson.getJSONArray("SeatNumbers");
				mMovieId = id;
				mSeatJsonArray = seatJsonArray;
				String durationContent = String.format("%s分钟", duration);
				nameView.setText(name);
				timeView.setText(time);
				durationView.setText(durationContent);
				// In read-only mode the content view lists the booked seats from the intent; in
				// booking mode showSeatsContent fills it as seats are checked.
				contentView.setText(getContent(seatJsonArray));
				btnSubmit.setVisibility(View.GONE);
				btnCancel.setVisibility(View.VISIBLE);
				executeSeats(id);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Values that are not integers are skipped with a stack trace, so the result can be shorter
	 * than the array.
	 */
	protected List<Integer> getList(JSONArray array) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(array.getInt(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	protected String getContent(JSONArray array) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			try {
				// seat id holds the row in the tens and the number in the units
				int seatID = array.getInt(i);
				// For example, 47 gives row 4, seat 7, and 123 gives row 12, seat 3.
				int row = seatID / 10;
				int number = seatID % 10;
				String seatContent = String.format("%d排%d座  ", row, number);
				builder.append(seatContent);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		return builder.toString();
	}

	/**
	 * Hides the seat map and shows the progress bar until GetSeats reports; the map reappears only
	 * on ACTION_SEATS_SUCCESS, so after a failure it stays hidden.
	 */
	protected void executeSeats(String id) {
		mProgressBar.setVisibility(View.VISIBLE);
		mScrollView.setVisibility(View.GONE);
		MMUtils.getExecutor(getApplicationContext()).execute(new GetSeats(id));
	}

	/**
	 * Rebuilds the whole text from mSeats on each change, using the row and number taken from the
	 * seat view rather than splitting the id.
	 */
	protected void showSeatsContent() {
		StringBuilder builder = new StringBuilder();
		for (CinemaSeat seat : mSeats) {
			String tmp = String.format("%d排%d座  ", seat.row, seat.number);
			builder.append(tmp);
		}
		contentView.setText(builder.toString());
	}

	protected void submit() {
		// With no seat chosen, only a toast is shown and no request is made.
		if (mSeats.size() <= 0) {
			Toast.makeText(CinemaRegisterSeatActivity.this,
					R.string.alert_cinema_seats_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (TextUtils.isEmpty(mMovieId)) {
			Log.e(TAG, "缺少电影id");
			return;
		}
		// The request dialog is created once and shared by submit and cancel;
		// ACTION_SUBMIT_COMPLETE or ACTION_CANCEL_COMPLETE dismisses it.
		if (mDialog == null) {
			mDialog = DialogUtils.createRequestDialog(
					CinemaRegisterSeatActivity.this, null);
		}
		mDialog.show();
		MMUtils.getExecutor(getApplicationContext()).execute(
				new SubmitSeats(mMovieId, mSeats));
	}

	protected void cancel() {
		if (TextUtils.isEmpty(mMovieId)) {
			Log.e(TAG, "缺少电影id");
			return;
		}
		if (mDialog == null) {
			mDialog = DialogUtils.createRequestDialog(
					CinemaRegisterSeatActivity.this, null);
		}
		mDialog.show();
		MMUtils.getExecutor(getApplicationContext()).execute(
				new CancelSeats(mMovieId));
	}

	/**
	 * Keeps mSeats in step with the seat views. A check beyond mSeatCapacity is undone on the view
	 * instead of being added: with a limit of 5 and five seats held, checking a sixth resets it to
	 * STATE_UNCHECKED and mSeats stays at five. Unchecking removes the seat by id equality, and
	 * the content text is refreshed either way.
	 */
	@Override
	public void onCheckedChanged(Seat view, boolean ischecked) {
		try {
			int row = view.getRow();
			int number = view.getNumber();
			int id = view.getSeatID();
			Log.d(TAG, String.format("%d-%d", row, number));
			CinemaSeat seat = new CinemaSeat();
			seat.row = row;
			seat.number = number;
			seat.id = id;
			if (ischecked) {
				if (mSeats.size() < mSeatCapacity) {
					mSeats.add(seat);
				} else {
					view.setState(Seat.STATE_UNCHECKED);
				}
			} else {
				mSeats.remove(seat);
			}
			showSeatsContent();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Message codes for mHandler; each operation has its own hundred range (2xx for the seat load,
	 * 3xx for submit, 4xx for cancel), so one switch routes them and no two values collide.
	 */
	final static int ACTION_SEATS_SUCCESS = 200;
	final static int ACTION_SEATS_FAIL = 201;
	final static int ACTION_SEATS_COMPLETE = 202;
	final static int ACTION_SEATS_SELLED = 203;

	final static int ACTION_SUBMIT_SUCCESS = 300;
	final static int ACTION_SUBMIT_FAIL = 301;
	final static int ACTION_SUBMIT_COMPLETE = 302;

	final static int ACTION_CANCEL_SUCCESS = 401;
	final static int ACTION_CANCEL_FAIL = 402;
	final static int ACTION_CANCEL_COMPLETE = 403;

}
