/*
 * Lets the user rate a repaired order with stars and optional text, then submits both to the
 * server. execute() shows a progress dialog and hands an EvaluateSubmit task to an executor
 * thread. The task reports through mHandler, which shows a result dialog on the main thread and
 * dismisses the progress dialog. On success the screen returns RESULT_OK, which
 * RepairHistoryDetailActivity uses to close itself too.
 */
package com.belnotro.android.ui.repair;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONObject;

public class RepairHistoryEvaluate extends MMBaseActivity {
	final static String TAG = "RepairHistoryEvaluate";
	final static int ACTION_REQUEST_SUCCESS = 100;
	final static int ACTION_REQUEST_FAIL = 101;
	final static int ACTION_REQUEST_COMPLETE = 102;
	/**
	 * Intent extra key for the order number; RepairHistoryDetailActivity fills it when it starts
	 * this screen.
	 */
	static final String INTENT_PARMS_REPAIRNO = "INTENT_PARMS_REPAIRNO";
	RatingBar mRatingBar;
	TextView mTextView;
	EditText mContentEdit;
	Button btnOK;
	String repairNo;
	/**
	 * Progress dialog, created on the first submit and reused on retries.
	 */
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.repair_detail_evaluate;
	}

	protected void initViews() {
		setMMTitle(R.string.title_repair_evaluate);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRatingBar = (RatingBar) findViewById(R.id.repair_detail_ratingBar);
		mTextView = (TextView) findViewById(R.id.repair_detail_txtEvaluate);
		mContentEdit = (EditText) findViewById(R.id.repair_detail_content);
		btnOK = (Button) findViewById(R.id.repair_detail_btnOK);
		mRatingBar.setOnRatingBarChangeListener(onRatingBarChangeListener);
		btnOK.setOnClickListener(onClickListener);
	}

	protected void execute() {
		String repairNo = getIntent().getStringExtra(INTENT_PARMS_REPAIRNO);
		String userId = AppConfig.getUser(getApplicationContext()).userId;
		String evaluateContent = mContentEdit.getText().toString();
		// The float rating is truncated, so 2.5 stars is sent as 2 and 0.5 as 0.
		int evaluate = (int) mRatingBar.getRating();
		// With no order number it returns before any dialog is shown or any request is sent.
		if (TextUtils.isEmpty(repairNo))
			return;
		
		if (dialog == null)
			dialog = DialogUtils.createRequestDialog(
					RepairHistoryEvaluate.this, null);
		dialog.show();
		 
		MMUtils.getExecutor(getApplicationContext()).execute(
				new EvaluateSubmit(userId, repairNo, evaluateContent, evaluate));
	}

	/**
	 * Only changes made by the user update the label, and only the exact values 1, 2 and 3 have a
	 * label; any other rating leaves the previous text in place.
	 */
	private RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			Log.d(TAG, "onRatingChanged:" + rating + " " + fromUser);
			if (fromUser) {
				if (rating == 1.0f) {
					mTextView.setText("不满意");
				} else if (rating == 2.0f) {
					mTextView.setText("满意");
				} else if (rating == 3.0f) {
					mTextView.setText("非常满意");
				}
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			execute();
		}
	};

	/**
	 * Holds the values captured in execute() and runs on the executor thread, so it reaches the UI
	 * only by posting to mHandler.
	 */
	class EvaluateSubmit implements Runnable {
		String mUserId;
		String mRepairNo;
		String mContent;
		int mRating;

		public EvaluateSubmit(String userId, String repairNo, String content,
				int rating) {
			mUserId = userId;
			mRepairNo = repairNo;
			mContent = content;
			mRating = rating;
		}

		@Override
		public void run() {
			HttpUtils httputils = new HttpUtils(getApplicationContext());
			try {
				JSONObject form = new JSONObject();
				form.put("userId", mUserId);
				form.put("repairNo", mRepairNo);
				form.put("evaluate", mRating);
				form.put("evaluateContent", mContent);
				// The reply must be an object whose "d" member holds ErrorCode and ErrorMsg; 0
				// means success, and any other code sends ErrorMsg to the failure dialog.
				String ret = httputils.httpPost(
						AppConfig.getServer() + "/Phone/AppRepair.aspx/Evaluate", form);
				JSONObject json = new JSONObject(ret);
				JSONObject data = json.getJSONObject("d");

				int errorCode = data.getInt("ErrorCode");
				if (errorCode == 0) {
					mHandler.sendEmptyMessage(ACTION_REQUEST_SUCCESS);
				} else {
					String errorMsg = data.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_REQUEST_FAIL, errorMsg));
				}
			} catch (Exception e) {
				// Network errors, non-JSON replies and missing keys are all reported with the
				// timeout message.
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,
						ACTION_REQUEST_FAIL,
						getString(R.string.alert_user_change_timeout)));
			} finally {
				// Sent after the success or failure message, so the progress dialog closes once
				// the result dialog is up, whatever the outcome.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
	};

	/**
	 * Built on the main thread during activity construction, so it handles messages on the main
	 * looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_REQUEST_SUCCESS: {
				try {
					DialogUtils.createOneButtonIconDialog(RepairHistoryEvaluate.this,
							R.drawable.ic_ok, getString(R.string.alert_repair_evaluate_success), null,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// RESULT_OK tells the detail screen that the evaluation was
									// saved.
									setResult(RESULT_OK);
									finish();
								}
							}).show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
				break;
			case ACTION_REQUEST_FAIL: {
				try {
					// obj is the server's ErrorMsg or the timeout string.
					String msgStr = msg.obj.toString();

					DialogUtils.createOneButtonIconDialog(
							RepairHistoryEvaluate.this, R.drawable.ic_error,
							msgStr, null,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
				break;
			case ACTION_REQUEST_COMPLETE: {
				try {
					if (dialog != null)
						dialog.dismiss();
				} catch (Exception e) {
				}
			}
				break;
			}
		}
	};
}
