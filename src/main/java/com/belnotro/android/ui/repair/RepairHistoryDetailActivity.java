/*
 * Shows one repair order passed in as a JSON string extra and, depending on its status, offers to
 * cancel it or to open the evaluation screen. A cancel goes through a confirm dialog to cancel(),
 * which shows a progress dialog and runs CancelRepair on an executor thread. That task reports
 * back only through mHandler, so every result dialog is shown on the main thread. An evaluation
 * starts RepairHistoryEvaluate for a result, and a RESULT_OK from it closes this screen as well.
 * bindValues must run after initViews because it writes into the views found there.
 */
package com.belnotro.android.ui.repair;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.belnotro.android.utils.StringUtils;

import org.json.JSONObject;

public class RepairHistoryDetailActivity extends MMBaseActivity {
	final static String TAG = "RepairHistoryDetailActivity";
	/**
	 * Intent extra key holding the order as a JSON object string; bindValues reads it once.
	 */
	static final String INTENT_PARMS_JSON = "INTENT_PARMS_JSON";
	final static int ACTION_REQUEST_SUCCESS = 200;
	final static int ACTION_REQUEST_FAIL = 201;
	final static int ACTION_REQUEST_COMPLETE = 202;
	final static int REQUEST_EVALUATE = 100;
	TextView txtRoom;
	TextView txtRepairNo;
	TextView txtContent;
	TextView txtFee;
	TextView txtOperator;
	TextView txtStatus;
	TextView txtRepairDate;
	TextView txtReportDate;
	Button btnOK;
	/**
	 * Set from the JSON in bindValues; it stays null if the extra is empty, and then cancel() does
	 * nothing.
	 */
	String repairNo;
	Button btnCancel;
	/**
	 * Progress dialog, created on the first cancel and reused for later attempts.
	 */
	Dialog dialog;

	private View.OnClickListener onCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The cancel request is sent only after the positive button; the negative button just
			// closes the dialog.
			DialogUtils
					.createConfirmDialogV2(RepairHistoryDetailActivity.this,
							null,
							getString(R.string.alert_repair_cancel_confirm),
							"是", "否", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									cancel();
									dialog.dismiss();
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		bindValues();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RepairHistoryEvaluate sets RESULT_OK only after a successful submission, so backing out
		// of it keeps this screen open.
		if (requestCode == REQUEST_EVALUATE) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.repair_main_detail;
	}

	protected void initViews() {
		setMMTitle(R.string.title_repair_detail);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txtRoom = (TextView) findViewById(R.id.repair_detail_txtRoom);
		txtRepairNo = (TextView) findViewById(R.id.repair_detail_txtRepairNo);
		txtContent = (TextView) findViewById(R.id.repair_detail_txtContent);
		txtRepairDate = (TextView) findViewById(R.id.repair_detail_txtRepairDate);
		txtReportDate = (TextView) findViewById(R.id.repair_detail_txtReportDate);
		txtFee = (TextView) findViewById(R.id.repair_detail_txtFee);
		txtOperator = (TextView) findViewById(R.id.repair_detail_txtOperator);
		txtStatus = (TextView) findViewById(R.id.reapir_detail_txtStatus);
		btnCancel = (Button) findViewById(R.id.repair_detail_btnCancel);
		btnCancel.setOnClickListener(onCancelClickListener);
		btnOK = (Button) findViewById(R.id.repair_detail_btnOK);
		btnOK.setOnClickListener(onClickListener);
	}

	/**
	 * Missing string keys become empty strings through optString. A missing or non-numeric status
	 * throws before any view is filled, so the screen stays blank and both buttons keep their
	 * layout visibility.
	 */
	protected void bindValues() {
		String json = getIntent().getStringExtra(INTENT_PARMS_JSON);
		Log.d(TAG, json);
		if (TextUtils.isEmpty(json))
			return;
		try {
			JSONObject item = new JSONObject(json);
			String roomNo = item.optString("roomNo");
			repairNo = item.optString("repairNo");
			String content = item.optString("repairContent");
			String repairDate = item.optString("strRepairDate");
			String reportDate = item.optString("strReportDate");
			String totalFee = item.optString("totalFee");
			String operators = item.optString("operators");
			int status = item.getInt("status");

			txtRoom.setText(roomNo);
			txtRepairNo.setText(repairNo);
			txtContent.setText(content);
			txtRepairDate.setText(repairDate);
			txtReportDate.setText(reportDate);
			txtFee.setText(totalFee);
			txtOperator.setText(StringUtils.fixNull(operators));
			txtStatus.setText(getStatus(status));

			// Repaired orders can be evaluated, pending ones can be cancelled
			if (status == 3)
				btnOK.setVisibility(View.VISIBLE);
			else
				btnOK.setVisibility(View.GONE);

			// Only status 1 can be cancelled; with status 2, for example, both buttons are hidden.
			if (status == 1)
				btnCancel.setVisibility(View.VISIBLE);
			else
				btnCancel.setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	protected void cancel() {
		if (TextUtils.isEmpty(repairNo)) {
			return;
		}
		if (dialog == null)
			dialog = DialogUtils
					.createRequestDialog(RepairHistoryDetailActivity.this,
							"取消中...");
		dialog.show();
		// The user id and order number are read here on the main thread and handed to the task,
		// which then sends the values taken at the moment of the click.
		String userId = AppConfig.getUser(getApplicationContext()).userId;
		MMUtils.getExecutor(getApplicationContext()).execute(
				new CancelRepair(repairNo, userId));
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),
					RepairHistoryEvaluate.class);
			intent.putExtra(RepairHistoryEvaluate.INTENT_PARMS_REPAIRNO,
					repairNo);
			startActivityForResult(intent, REQUEST_EVALUATE);
		}
	};

	/**
	 * Status codes 1, 2 and 3 each get a display label; any other code yields an empty string.
	 */
	private String getStatus(int status) {
		String s = "";
		switch (status) {
		case 1:
			s = "待修理";
			break;
		case 2:
			s = "修理中";
			break;
		case 3:
			s = "已修理";
			break;
		}
		return s;
	}

	/**
	 * Runs on the executor thread and must not touch views, so it posts each outcome to mHandler.
	 */
	class CancelRepair implements Runnable {
		String mRepairNo;
		String mUserId;

		public CancelRepair(String repairNo, String userId) {
			mRepairNo = repairNo;
			mUserId = userId;
		}

		@Override
		public void run() {
			HttpUtils httputils = new HttpUtils(getApplicationContext());
			try {
				JSONObject form = new JSONObject();
				form.put("repairNo", mRepairNo);
				form.put("userId", mUserId);
				// The reply must be an object whose "d" member holds ErrorCode and ErrorMsg;
				// ErrorCode 0 means the order was cancelled, and any other code sends ErrorMsg to
				// the failure dialog.
				String ret = httputils.httpPost(
						AppConfig.getServer() + "/Phone/AppRepair.aspx/DelInfo", form);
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
				// Network failures, non-JSON replies and missing keys all end up here and are
				// shown with the timeout message.
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,
						ACTION_REQUEST_FAIL,
						getString(R.string.alert_user_change_timeout)));
			} finally {
				// Always sent after the success or failure message, so the progress dialog is
				// dismissed whatever the outcome; the handler processes messages in the order they
				// are sent.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
	};

	/**
	 * Built during activity construction on the main thread, so it is bound to the main looper and
	 * handles messages there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_REQUEST_SUCCESS: {
				try {
					DialogUtils.createOneButtonIconDialog(
							RepairHistoryDetailActivity.this, R.drawable.ic_ok,
							getString(R.string.alert_repair_cancel_success),
							null, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// RESULT_OK tells the starting screen that the order was
									// cancelled.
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
					// obj carries the text that CancelRepair supplied: the server's ErrorMsg or
					// the timeout string.
					String msgStr = msg.obj.toString();
					DialogUtils.createOneButtonIconDialog(
							RepairHistoryDetailActivity.this,
							R.drawable.ic_error, msgStr, null,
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
