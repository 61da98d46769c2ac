/*
 * Runs the password-reset captcha screen: it asks the server to text a captcha to a mobile number,
 * then checks the typed captcha and, on success, opens UserEditPwdActivity with that number.
 * Clicks are checked on the UI thread, then a SendCaptCha or ValidateCaptcha runnable goes to the
 * shared executor. Each runnable reports back only by posting messages to mHandler, which updates
 * buttons, toasts, the alert text and the progress dialog on the main thread. The send button
 * stays disabled from submission until a failure message or the end of the resend countdown.
 */
package com.belnotro.android.ui.user;

import com.belnotro.android.config.AppConfig;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserForgetPwdActivity extends MMBaseActivity implements OnClickListener {
	static final String TAG = UserForgetPwdActivity.class.getSimpleName();
	
	/**
	 * Message codes for mHandler: the 100s belong to captcha sending, the 200s to captcha
	 * validation.
	 */
	static final int ACTION_SEND_CAPTCHA_SUCCESS = 100;
	static final int ACTION_SEND_CAPTCHA_FAIL = 101;
	static final int ACTION_SEND_CAPTCHA_TIMER = 102;
	static final int ACTION_VALIDATE_CAPTCHA_SUCCESS = 200;
	static final int ACTION_VALIDATE_CAPTCHA_FAIL = 201;
	static final int ACTION_VALIDATE_CAPTCHA_COMPLETE = 202;
	
	EditText mobileEditText;
	EditText captchaEditText;
	
	TextView mobileAlert;
    TextView codeAlert;
    
    Button btnSend;
    Button btnOK;
	
	/**
	 * Ticks left in the resend countdown; reset to 120 on each successful send and decremented
	 * once per timer message.
	 */
	int captchaTimer = 120;
	
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing queued timer messages stops the self-rescheduling countdown from touching views
		// after the activity is gone.
		mHandler.removeMessages(ACTION_SEND_CAPTCHA_TIMER);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_forget_btnOK:
			validateCaptcha();
			break;
		case R.id.user_forget_btnSendCode:
			sendCaptcha();
			break;
		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.user_forget_pwd;
	}
	
	protected void initViews() {
		setMMTitle(R.string.title_user_forget);

		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mobileEditText = (EditText)findViewById(R.id.user_forget_mobile);
		captchaEditText = (EditText)findViewById(R.id.user_forget_code);
		
		codeAlert = (TextView)findViewById(R.id.user_forget_txtCodeAlert);
		
		btnOK = (Button)findViewById(R.id.user_forget_btnOK);
		btnSend = (Button)findViewById(R.id.user_forget_btnSendCode);

		btnOK.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}
	
	protected void sendCaptcha() {
		String strMobile = mobileEditText.getText().toString();
		
		if (TextUtils.isEmpty(strMobile)) {
			Toast.makeText(this, R.string.alert_user_forget_mobile_null, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	// Accepts exactly 11 digits beginning with 13, 18, or 15 followed by any digit except 4;
    	// for example 13 plus nine digits matches, while 154 plus eight digits is rejected.
    	Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$"); 
    	Matcher m = p.matcher(strMobile); 
    	if (!m.matches()) { 
    		Toast.makeText(this, R.string.alert_user_forget_mobile_invalidate, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	// Disabled before the request so repeated taps cannot queue more sends; only
    	// SEND_CAPTCHA_FAIL or the countdown reaching zero enables it again.
    	btnSend.setEnabled(false);
    	MMUtils.getExecutor(getApplicationContext()).execute(new SendCaptCha(strMobile));
	}
	
	protected void validateCaptcha() {
		String strMobile = mobileEditText.getText().toString();
		String strCaptcha = captchaEditText.getText().toString();
		
		// The dialog is built once and reused on later attempts; VALIDATE_CAPTCHA_COMPLETE
		// dismisses it.
		if (dialog == null) {
			dialog = DialogUtils.createRequestDialog(UserForgetPwdActivity.this, null);
		}
		dialog.show();
		
		MMUtils.getExecutor(getApplicationContext()).execute(new ValidateCaptcha(strMobile, strCaptcha));
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views that the worker runnables must not.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String strMsg;
			
			switch (msg.what) {
			case ACTION_SEND_CAPTCHA_SUCCESS:
				captchaTimer = 120;
				btnSend.setEnabled(false);
				sendEmptyMessage(ACTION_SEND_CAPTCHA_TIMER);
				Toast.makeText(UserForgetPwdActivity.this, R.string.alert_user_forget_captcha_success, Toast.LENGTH_SHORT).show();
				break;
			// Trace: the first tick after a send drops 120 to 119 and shows it, then reposts
			// itself one second later; when the count reaches 0 the button is enabled and its
			// label restored, about 119 seconds after the send.
			case ACTION_SEND_CAPTCHA_TIMER:
				try {
					captchaTimer--;
					if (captchaTimer <= 0) {
						btnSend.setEnabled(true);
						btnSend.setText("获取验证码");
					} else {
						strMsg = String.format("重新获取(%d)", captchaTimer);
						btnSend.setText(strMsg);
						sendEmptyMessageDelayed(ACTION_SEND_CAPTCHA_TIMER, 1000);
					}
				} catch(Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_SEND_CAPTCHA_FAIL:
				try {
					btnSend.setEnabled(true);
					// obj is either the server's ErrorMsg or the send-timeout string.
					strMsg = msg.obj.toString();
					Toast.makeText(UserForgetPwdActivity.this, strMsg, Toast.LENGTH_SHORT).show();
				} catch(Exception e){}
				break;
			case ACTION_VALIDATE_CAPTCHA_SUCCESS:
				try{
					// obj is the mobile number that ValidateCaptcha sent, passed on under the
					// extra key INTENT_PARMS_MOBILE.
					strMsg = msg.obj.toString();
            		Intent intent = new Intent(getApplicationContext(), UserEditPwdActivity.class);
            		intent.putExtra("INTENT_PARMS_MOBILE", strMsg);
            		startActivity(intent);
				} catch(Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_VALIDATE_CAPTCHA_FAIL:
				try {
					strMsg = msg.obj.toString();
					codeAlert.setText(strMsg);
					codeAlert.setVisibility(View.VISIBLE);
				} catch(Exception e){}
				break;
			case ACTION_VALIDATE_CAPTCHA_COMPLETE:
				try{
					if (dialog != null) {
						dialog.dismiss();
					}
				} catch(Exception e){}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on the executor thread and posts SEND_CAPTCHA_SUCCESS or SEND_CAPTCHA_FAIL; it never
	 * touches views itself.
	 */
	class SendCaptCha implements Runnable {
		String mMobile;
		
		public SendCaptCha(String mobile) {
			mMobile = mobile;
		}
		
		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			
			try {
				JSONObject data = new JSONObject();
				data.put("mobile", mMobile);
				// Posts {"mobile": ...}; the reply is expected to wrap its result in a "d" object
				// carrying ErrorCode and, on failure, ErrorMsg.
				String strJson = httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/GetSmsCaptcha4UpdatePWD", data);
				Log.d(TAG, "SendCaptCha:" + strJson);
				
				JSONObject jsonObject = new JSONObject(strJson);
				jsonObject = jsonObject.getJSONObject("d");
            	int nErrorCode = jsonObject.getInt("ErrorCode");
            	if (nErrorCode == 0) {
            		mHandler.sendEmptyMessage(ACTION_SEND_CAPTCHA_SUCCESS);
            	} else {
            		 String strMsg = jsonObject.getString("ErrorMsg");
            		 mHandler.sendMessage(Message.obtain(mHandler, ACTION_SEND_CAPTCHA_FAIL, strMsg));
            	}
			} catch(Exception e) {
				Log.e(TAG, e.toString());
				// Any exception, whether network, JSON parsing or a missing key, is reported to
				// the user as the captcha timeout message.
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_SEND_CAPTCHA_FAIL, getString(R.string.alert_user_forget_captcha_timeout)));
			}
		}
	}
	
	class ValidateCaptcha implements Runnable {
		String mMobile;
		String mCaptcha;
		
		public ValidateCaptcha(String mobile, String captcha) {
			mMobile = mobile;
			mCaptcha = captcha;
		}
		
		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			
			try {
				JSONObject data = new JSONObject();
				data.put("mobile", mMobile);
				data.put("captcha", mCaptcha);
				String strJson = httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/CheckSmsCaptcha4UpdatePWD", data);
				Log.d(TAG, "ValidateCaptcha:" + strJson);
				
				JSONObject jsonObject = new JSONObject(strJson);
				jsonObject = jsonObject.getJSONObject("d");
            	int nErrorCode = jsonObject.getInt("ErrorCode");
            	if (nErrorCode == 0) {
            		// Forwards the number typed by the user rather than anything from the
            		// response.
            		mHandler.sendMessage(Message.obtain(mHandler, ACTION_VALIDATE_CAPTCHA_SUCCESS, mMobile));
            	} else {
            		String strMsg = jsonObject.getString("ErrorMsg");
            		mHandler.sendMessage(Message.obtain(mHandler, ACTION_VALIDATE_CAPTCHA_FAIL, strMsg));
            	}
			} catch(Exception e) {
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_VALIDATE_CAPTCHA_FAIL, getString(R.string.alert_user_forget_validate_timeout)));
			} finally {
				// Sent in finally so the dialog closes on every outcome; because it is queued
				// after the result message, the result is handled first.
				mHandler.sendEmptyMessage(ACTION_VALIDATE_CAPTCHA_COMPLETE);
			}
		}
	}
}
