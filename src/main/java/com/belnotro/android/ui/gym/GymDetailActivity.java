/*
 * Shows one gym booking passed in as a JSON string and lets the user cancel it while its status is
 * 0. handleIntent fills the time, head count and status labels and keeps gymId. The cancel button
 * asks for confirmation, and cancel then runs GymCancel on a background executor with gymId and
 * the current user's id. The worker posts a success or failure message and then a completion
 * message to mHandler. After a success, dismissing the confirmation dialog sets RESULT_OK and
 * finishes the activity.
 */
package com.belnotro.android.ui.gym;

import android.app.Dialog;
import android.content.DialogInterface;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class GymDetailActivity extends MMBaseActivity {

	static final String TAG = GymDetailActivity.class.getSimpleName();
	public static final String INTENT_PARMS_JSON = "INTENT_PARMS_JSON";
	static final int ACTION_CANCEL_SUCCESS = 100;
	static final int ACTION_CANCEL_FAIL = 101;
	static final int ACTION_CANCEL_COMPLETE = 102;
	TextView txtTime;
	TextView txtAmount;
	TextView txtStatus;
	Button btnCancel;
	/**
	 * Booking id from the intent JSON; null if the extra is absent or an earlier key is missing,
	 * and cancel then does nothing.
	 */
	String gymId;
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must come before handleIntent, which writes to the views it looks up.
		initViews();
		handleIntent();
	}

	protected void initViews() {
		setMMTitle(R.string.title_gym_detail);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txtTime = (TextView) findViewById(R.id.gym_detail_txtTime);
		txtAmount = (TextView) findViewById(R.id.gym_detail_txtAmount);
		txtStatus = (TextView) findViewById(R.id.gym_detail_txtStatus);
		btnCancel = (Button) findViewById(R.id.gym_detail_btnCancel);
		btnCancel.setOnClickListener(onClickListener);
	}

	protected void handleIntent() {
		String jsonData = getIntent().getStringExtra(INTENT_PARMS_JSON);
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject json = new JSONObject(jsonData);
				String startDate = json.getString("startDate");
				String endDate = json.getString("endDate");
				int amount = json.getInt("amount");
				int status = json.getInt("status");
				gymId = json.getString("gymId");
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
				Date startDs = sdf.parse(startDate);
				Date endDs = sdf.parse(endDate);
				String time = String.format("%s %s-%s",
						sdf2.format(startDs), sdf3.format(startDs),
						sdf3.format(endDs));
				String txtStatusValue = status == 0 ? "未签到" : "已签到";
				txtTime.setText(time);
				txtAmount.setText(String.format("%d人", amount));
				txtStatus.setText(txtStatusValue);
				// Only status 0 allows cancelling; every other status hides the button.
				if (status == 0) {
					btnCancel.setVisibility(View.VISIBLE);
				} else {
					btnCancel.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// A missing key or an unparsable date skips every label update, because the
				// setText calls come after all parsing.
				Log.e(TAG, e.toString());
			}
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// cancel runs only from the positive button; both buttons dismiss the confirmation.
			Dialog d = DialogUtils.createConfirmDialogV2(GymDetailActivity.this,
					null, getString(R.string.alert_gym_cancel_confirm), "是",
					"否", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel();
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			d.show();
		}
	};

	protected void cancel() {
		// Stops when the booking id was never read from the intent.
		if (TextUtils.isEmpty(gymId)) {
			return;
		}
		String userId = AppConfig.getUser(getApplicationContext()).userId;
		// The progress dialog is created once and reused; the COMPLETE message dismisses it.
		if (dialog == null) {
			dialog = DialogUtils.createRequestDialog(this, null);
		}
		dialog.show();
		MMUtils.getExecutor(getApplicationContext()).execute(
				new GymCancel(gymId, userId));
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_CANCEL_SUCCESS:
				try {
					Dialog dialog = DialogUtils
							.createOneButtonIconDialog(
									GymDetailActivity.this,
									R.drawable.ic_ok,
									getString(R.string.alert_gym_cancel_success),
									null, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// RESULT_OK is set only once the user acknowledges the
											// success dialog, just before this screen finishes.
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
					// msg.obj is the server's ErrorMsg or, after an exception, the timeout string
					// resource.
					String error = msg.obj.toString();
					Dialog dialog = DialogUtils.createOneButtonIconDialog(
							GymDetailActivity.this, R.drawable.ic_error, error,
							null, new DialogInterface.OnClickListener() {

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
			case ACTION_CANCEL_COMPLETE:
				try {
					// This is the progress dialog field, not the dialog locals declared in the
					// other cases.
					if (dialog != null) {
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
				break;
			}
		}

	};

	@Override
	protected int getLayoutId() {
		return R.layout.gym_detail;
	}

	/**
	 * Posts gymId and userId to DelInfo; the d object of the reply carries ErrorCode, 0 for
	 * success, and ErrorMsg otherwise.
	 */
	class GymCancel implements Runnable {

		String mGymId;
		String mUserId;

		public GymCancel(String gymId, String userId) {
			this.mGymId = gymId;
			this.mUserId = userId;
		}

		@Override
		public void run() {
			HttpUtils http = new HttpUtils(getApplicationContext());
			try {
				JSONObject param = new JSONObject();
				param.put("gymId", mGymId);
				param.put("userId", mUserId);
				String result = http.httpPost(AppConfig.getServer() + "/Phone/AppBookGym.aspx/DelInfo", param);
				JSONObject json = new JSONObject(result);
				JSONObject data = json.getJSONObject("d");
				int code = data.getInt("ErrorCode");
				if (code == 0) {
					mHandler.sendEmptyMessage(ACTION_CANCEL_SUCCESS);
				} else {
					String error = data.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,
							ACTION_CANCEL_FAIL, error));
				}
			} catch (Exception e) {
				// Any network or JSON failure is shown to the user as the timeout message.
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,
						ACTION_CANCEL_FAIL, getString(R.string.alert_user_register_timeout)));
			} finally {
				// finally queues COMPLETE after SUCCESS or FAIL, so the progress dialog is
				// dismissed in every case.
				mHandler.sendEmptyMessage(ACTION_CANCEL_COMPLETE);
			}
		}

	}

}
