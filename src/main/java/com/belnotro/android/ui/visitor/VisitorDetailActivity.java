/*
 * Shows one visitor booking: its text fields come from a JSON record in the launching intent, and
 * its QR code comes from a server call. On create, the views are bound, the intent JSON fills the
 * text views, and a RequestVisitorDetail task is queued on the shared executor. The cancel button
 * asks for confirmation and then runs a CancelVisitor task. Both tasks do their HTTP work off the
 * UI thread and report back only through mHandler. The handler updates the views, shows dialogs
 * and, after a successful cancel, finishes with RESULT_OK.
 */
package com.belnotro.android.ui.visitor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.json.JSONObject;

public class VisitorDetailActivity extends MMBaseActivity {
	static final String TAG = VisitorDetailActivity.class.getSimpleName();

	/**
	 * Intent extra keys: the ID is sent to both server calls, and the JSON is the booking record
	 * shown in the text views.
	 */
	public static final String INTENT_PARMS_ID = "INTENT_PARMS_ID";
	public static final String INTENT_PARMS_JSON = "INTENT_PARMS_JSON";

	/**
	 * Each detail request posts exactly one of SUCCESS or FAIL, then COMPLETE from its finally
	 * block.
	 */
	static final int ACTION_REQUEST_SUCCESS = 100;
	static final int ACTION_REQUEST_FAIL = 101;
	static final int ACTION_REQUEST_COMPLETE = 102;

	/**
	 * Cancel requests follow the same pattern: SUCCESS or FAIL, then always COMPLETE.
	 */
	static final int ACTION_CANCEL_SUCCESS = 200;
	static final int ACTION_CANCEL_FAIL = 201;
	static final int ACTION_CANCEL_COMPLETE = 202;

	/**
	 * Set only by hanleIntent and passed to VisitorQRImageActivity when the QR image is tapped.
	 */
	boolean vip = false;

	ImageView imgQR;
	TextView nameView;
	TextView companyView;
	TextView telView;
	TextView ammountView;
	TextView statusView;
	TextView dateView;
	TextView vipView;
	Button btnCancel;

	/**
	 * Progress dialog shared by cancel() and the COMPLETE cases; execute() never shows it, so
	 * REQUEST_COMPLETE only dismisses it if a cancel created it.
	 */
	Dialog dialog;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The positive button starts the cancel request before dismissing; the negative button
			// only dismisses.
			final Dialog dialog = DialogUtils.createConfirmDialogV2(
					VisitorDetailActivity.this, null,
					getString(R.string.alert_gym_cancel_confirm), "是", "否",
					new DialogInterface.OnClickListener() {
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
			dialog.show();
		}
	};

	/**
	 * Created on the thread that builds the activity, so every view and dialog update runs there,
	 * not on executor threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_REQUEST_SUCCESS: {
				try {
					// obj is the "d" object from GetInfo; if QRCodeUrl is missing, the exception
					// is only logged and imgQR stays blank with no click listener.
					JSONObject result = (JSONObject) msg.obj;
					final String QRCodeUrl = result.getString("QRCodeUrl");
					createQRImage(QRCodeUrl, 300, 300);

					// The full-screen QR view becomes reachable only after a successful fetch, so
					// tapping imgQR earlier does nothing.
					imgQR.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									VisitorQRImageActivity.class);
							intent.putExtra("INTENT_PARMS_VIP", vip);
							intent.putExtra("INTENT_PARMS_URL", QRCodeUrl);
							startActivity(intent);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
				break;
			case ACTION_REQUEST_FAIL: {
				try {
					// obj is either the server's ErrorMsg or the timeout string set in the catch
					// block.
					String status = msg.obj.toString();
					Toast.makeText(VisitorDetailActivity.this, status,
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
			}
				break;
			case ACTION_REQUEST_COMPLETE: {
				try {
					// This is the activity field; the dialog locals in other cases are scoped to
					// their own braces.
					if (dialog != null) {
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
			}
				break;
			case ACTION_CANCEL_SUCCESS: {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The caller gets RESULT_OK only after the user acknowledges the success
						// dialog.
						setResult(RESULT_OK);
						finish();
					}
				};
				Dialog dialog = DialogUtils.createOneButtonIconDialog(VisitorDetailActivity.this,
								R.drawable.ic_ok,getString(R.string.alert_visitor_cancel_success),null,
								listener);
				dialog.show();
			}
				break;
			case ACTION_CANCEL_FAIL: {
				try {
					String status = msg.obj.toString();
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};
					Dialog dialog = DialogUtils.createOneButtonIconDialog(VisitorDetailActivity.this,
							R.drawable.ic_error,status,null,
							listener);
					dialog.show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
			break;
			case ACTION_CANCEL_COMPLETE: {
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.visitor_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}

	protected void initViews() {

		setMMTitle(R.string.title_visitor_detail);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		imgQR = (ImageView) this.findViewById(R.id.visitor_detail_imgQR);
		nameView = (TextView) this.findViewById(R.id.visitor_detail_txtName);
		companyView = (TextView) this.findViewById(R.id.visitor_detail_txtCompany);
		telView = (TextView) this.findViewById(R.id.visitor_detail_txtMobile);
		ammountView = (TextView) this.findViewById(R.id.visitor_detail_txtAmmount);
		statusView = (TextView) this.findViewById(R.id.visitor_detail_txtStatus);
		dateView = (TextView) this.findViewById(R.id.visitor_detail_txtDate);
		vipView = (TextView) this.findViewById(R.id.visitor_detail_txtVIP);
		btnCancel = (Button) this.findViewById(R.id.visitor_detail_btnCancel);
		btnCancel.setOnClickListener(onClickListener);

		// The intent JSON is shown first, so text is visible while the QR request is running.
		hanleIntent();
		execute();
	}

	protected void hanleIntent() {
		String json = getIntent().getStringExtra(INTENT_PARMS_JSON);
		Log.d(TAG, "json:"+json);
		// With no JSON, the text views keep whatever the layout defines.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject result = new JSONObject(json);
				String name = result.optString("VisitorName");
				String company_ = result.optString("VisitorCompanyName");
				String tel_ = result.optString("VisitorPhone");
				// getInt throws if VisitorCount is absent or not numeric; since every setText
				// comes later, none of the fields are filled in that case.
				int ammount_ = result.getInt("VisitorCount");
				String status = result.optString("CurrentStatusStr");
				String date = result.optString("QRCodeStartDate");
				String vip_ = result.optString("IsVIP");

				if (TextUtils.isEmpty(company_)) {
					company_ = "";
				}
				if (TextUtils.isEmpty(tel_)) {
					tel_ = "";
				}

				// optString returns "" for a missing key, so vip_ is never null; it is compared
				// with the same text used as the confirm button label.
				if(vip_.equals("是")) {
					vip = true;
				}

				nameView.setText(name);
				companyView.setText(company_);
				telView.setText(tel_);
				ammountView.setText(String.valueOf(ammount_));
				statusView.setText(status);
				dateView.setText(date);
				vipView.setText(vip_);

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	protected void execute() {
		String id = getIntent().getStringExtra(INTENT_PARMS_ID);
		// Without an ID, no request is made and no QR code appears.
		if (!TextUtils.isEmpty(id)) {
			MMUtils.getExecutor(getApplicationContext())
					.execute(new RequestVisitorDetail(id));
		}
	}

	protected void cancel() {
		String id = getIntent().getStringExtra(INTENT_PARMS_ID);
		if (!TextUtils.isEmpty(id)) {
			// Created once and reused on later cancels.
			if (dialog == null) {
				dialog = DialogUtils
						.createRequestDialog(this, null);
			}
			dialog.show();
			MMUtils.getExecutor(getApplicationContext())
					.execute(new CancelVisitor(id));
		}
	}

	public void createQRImage(String url, int width, int height) {
		try {
			// A null or empty URL returns without touching imgQR.
			if (url == null || "".equals(url) || url.length() < 1) {
				return;
			}
			// The UTF-8 hint lets non-ASCII characters in the URL be encoded.
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix;

			bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE,
					width, height, hst);

			// Pixels are stored row by row: at width 300, point (x=5, y=2) is index 2*300+5 = 605.
			int[] pixels = new int[width * height];
			// 下面这里按照二维码的算法，逐个生成二维码的图片，
			// 两个for循环是图片横列扫描的结果
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (bitMatrix.get(x, y)) {
						// Set modules become opaque black, and all others opaque white.
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}
			// 生成二维码图片的格式，使用ARGB_8888
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

			// The file name is fixed, so each render overwrites the previous qrcode.png; the
			// concatenation needs getImages() to end with a separator.
			String imageFilePath = AppConfig.getImages()+"qrcode.png";
			FileOutputStream fos;
			fos = new FileOutputStream(new File(imageFilePath));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			// Reached only after the file is written, so an IOException while saving also leaves
			// imgQR unchanged.
			imgQR.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the executor and talks to the activity only by posting to mHandler.
	 */
	class RequestVisitorDetail implements Runnable {

		String mId;

		public RequestVisitorDetail(String id) {
			mId = id;
		}

		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			try {
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("id", mId);

				// Posts {"id": mId}; the reply wraps its payload in "d", and ErrorCode 0 means
				// success.
				String result = httpUtils.httpPost(
						AppConfig.getServer() + "/Phone/BookVisitor.aspx/GetInfo", jsonParam);
				JSONObject jsonData = new JSONObject(result);

				JSONObject data = jsonData.getJSONObject("d");
				int error = data.getInt("ErrorCode");
				if (error == 0) {
					Message msg = Message.obtain(mHandler,
							ACTION_REQUEST_SUCCESS, data);
					mHandler.sendMessage(msg);
				} else {
					String status = data.getString("ErrorMsg");
					Message msg = Message.obtain(mHandler,
							ACTION_REQUEST_FAIL, status);
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				String status = getString(R.string.alert_user_change_timeout);
				Message msg = Message.obtain(mHandler, ACTION_REQUEST_FAIL,
						status);
				mHandler.sendMessage(msg);
			} finally {
				// Posted after the result message to the same handler, so COMPLETE is always
				// handled last.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}

	}

	class CancelVisitor implements Runnable {

		String mId;
		String userId;

		public CancelVisitor(String id) {
			mId = id;
			// Read when the task is built in cancel(), on the calling thread, rather than inside
			// run().
			userId = AppConfig.getUser(getApplicationContext()).userId;
		}

		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			try {
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("id", mId);
				// Unlike GetInfo, the Cancel call also sends the current user's ID.
				jsonParam.put("userId", userId);

				String result = httpUtils.httpPost(
						AppConfig.getServer() + "/Phone/BookVisitor.aspx/Cancel", jsonParam);
				JSONObject jsonData = new JSONObject(result);

				JSONObject data = jsonData.getJSONObject("d");
				int error = data.getInt("ErrorCode");
				// On success the whole "d" object is passed along, but the CANCEL_SUCCESS case
				// does not read msg.obj.
				if (error == 0) {
					Message msg = Message.obtain(mHandler,
							ACTION_CANCEL_SUCCESS, data);
					mHandler.sendMessage(msg);
				} else {
					String status = data.getString("ErrorMsg");
					Message msg = Message.obtain(mHandler,
							ACTION_CANCEL_FAIL, status);
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				String status = getString(R.string.alert_user_change_timeout);
				Message msg = Message.obtain(mHandler, ACTION_CANCEL_FAIL,
						status);
				mHandler.sendMessage(msg);
			} finally {
				mHandler.sendEmptyMessage(ACTION_CANCEL_COMPLETE);
			}
		}

	}
}
