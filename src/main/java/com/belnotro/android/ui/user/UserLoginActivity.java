/*
 * Signs a user in: it checks that account and password are filled, hashes the password with
 * MD5Util and posts a JSON login to the server from the shared executor using Apache Commons
 * HttpClient. The Login runnable saves the "zcid" cookie through AppConfig, parses the "d" result
 * and posts it to mHandler. On the main thread, success builds an MUser, stores it, resumes JPush,
 * opens MainMenuActivity and closes this screen; failure shows an error dialog. The screen also
 * links to registration and password reset, and an optional INTENT_PARMS_USERID extra prefills the
 * account field.
 */
package com.belnotro.android.ui.user;

import android.app.Dialog;
import android.content.DialogInterface;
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

import cn.jpush.android.api.JPushInterface;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.ui.MainMenuActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.MD5Util;
import com.belnotro.android.utils.MMUtils;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONObject;

public class UserLoginActivity extends MMBaseActivity implements OnClickListener {
	static final String TAG = UserLoginActivity.class.getSimpleName();
	
	/**
	 * Intent extra key whose value, if non-empty, is written into the account field by
	 * handleIntent.
	 */
	public static final String INTENT_PARMS_USERID = "INTENT_PARMS_USERID";
	
	/**
	 * Message codes for mHandler; COMPLETE always follows one of the other two for each login
	 * attempt.
	 */
	static final int ACTION_LOGIN_SUCCESS = 100;
	static final int ACTION_LOGIN_FAIL = 101;
	static final int ACTION_LOGIN_COMPLETE = 102;
	
	TextView btnReg;
	TextView btnForget;
	
	Button btnLogin;
	
	EditText nameEditText;
	EditText pwdEditText;
	
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		// Must run after initViews, because it writes to nameEditText, which initViews binds.
		handleIntent();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.user_login;
	}

	protected void initViews() {
		setMMTitle(R.string.title_user_login);

		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		nameEditText = (EditText)findViewById(R.id.user_login_username);
		pwdEditText = (EditText)findViewById(R.id.user_login_pwd);
		
		btnReg = (TextView)findViewById(R.id.user_login_btnreg);
		btnLogin = (Button)findViewById(R.id.user_login_btnlogin);
		btnForget = (TextView)findViewById(R.id.user_login_forgetPwd);
		
		btnLogin.setOnClickListener(this);
		btnReg.setOnClickListener(this);
		btnForget.setOnClickListener(this);
	}
	
	protected void handleIntent() {
		// A null or empty extra leaves the account field as the layout set it.
		String userId = getIntent().getStringExtra(INTENT_PARMS_USERID);
		if (!TextUtils.isEmpty(userId)) {
			nameEditText.setText(userId);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_login_btnlogin:
			login();
			break;
		case R.id.user_login_btnreg:
			try {
				startActivity(new Intent(getApplicationContext(), UserRegisterActivity.class));
			} catch(Exception e) {
				Log.e(TAG, e.toString());
			}
			break;
		case R.id.user_login_forgetPwd:
			try {
				startActivity(new Intent(getApplicationContext(), UserForgetPwdActivity.class));
			} catch(Exception e) {
				Log.e(TAG, e.toString());
			}
			break;
		}
	}
	
	/**
	 * Stops at the first empty field with a toast; the account is checked before the password, so
	 * if both are empty only the account message appears.
	 */
	protected boolean check() {
		String strName = nameEditText.getText().toString();
		String strPwd = pwdEditText.getText().toString();

        if (TextUtils.isEmpty(strName)) {
    		Toast.makeText(this, R.string.alert_user_login_account_null, Toast.LENGTH_SHORT).show();  
    		return false;
    	}
    	
        if (TextUtils.isEmpty(strPwd)) {
    		Toast.makeText(this, R.string.alert_user_login_pwd_null, Toast.LENGTH_SHORT).show();  
    		return false;
    	}
        
		return true;
	}
	
	protected void login() {
		if (!check()) {
			return;
		}
		
		String strName = nameEditText.getText().toString();
		String strPwd = pwdEditText.getText().toString();
		
		if (dialog == null) {
			dialog = DialogUtils.createRequestDialog(UserLoginActivity.this, "登录中...");
		}
		dialog.show();
		
		// Only the MD5 string of the password is handed to Login; it is computed here on the UI
		// thread before the task is queued.
		MMUtils.getExecutor(getApplicationContext()).execute(new Login(strName, MD5Util.getMD5String(strPwd)));
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_LOGIN_SUCCESS:
				try {
					// obj is the "d" object from Login. A missing UserId, Username, Mobile,
					// CompanyName or CardId throws and is caught below, so nothing is saved and
					// the screen stays open; RenterId and UserType use optString and become empty
					// strings when absent.
					JSONObject jsonObject = (JSONObject)msg.obj;
					
					String userId = jsonObject.getString("UserId");
                	String username = jsonObject.getString("Username");
                	String mobile = jsonObject.getString("Mobile");
                	String company_name = jsonObject.getString("CompanyName");
                	String company_id =  jsonObject.optString("RenterId");
                	String cardno = jsonObject.getString("CardId");
                	String usertype = jsonObject.optString("UserType");
                	
                	MUser user = new MUser();
                	user.userId = userId;
                	user.userName = username;
                	user.mobile = mobile;
                	user.company_name = company_name;
                	user.company_id = company_id;
                	user.cardno = cardno;
                	user.usertype = usertype;
                	AppConfig.setUser(getApplicationContext(), user);
                	
                	// Push delivery resumes only after the user has been stored.
                	JPushInterface.resumePush(getApplicationContext());
                	
                	Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
            		startActivity(intent);
            		
            		// Finishing removes the login screen, so going back from the main menu does
            		// not return here.
            		finish();
				} catch (Exception e){
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_LOGIN_FAIL:
				// obj is either the server's ErrorMsg or the login-timeout string.
				String strMsg = msg.obj.toString();
				DialogUtils.createOneButtonIconDialog(UserLoginActivity.this, R.drawable.ic_error, strMsg, null, 
						new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                             dialog.dismiss();
		                    }
				}).show();
				break;
			case ACTION_LOGIN_COMPLETE:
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
	 * Runs on the executor thread and posts LOGIN_SUCCESS with the parsed "d" object or LOGIN_FAIL
	 * with a message, followed by LOGIN_COMPLETE.
	 */
	class Login implements Runnable {
		String mName;
		String mPwd;
		String mToken;
		
		public Login(String name, String pwd) {
			mName = name;
			mPwd = pwd;
			// The push registration ID is read when the task is built on the UI thread and sent as
			// registerId.
			mToken = AppConfig.getRegistrationID(getApplicationContext());
		}
		
		@Override
		public void run() {
			HttpClient httpClient = new HttpClient();
			// Connect and read limits are 10 seconds each; a timeout throws and is reported as the
			// login-timeout message.
			httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
			httpClient.getHttpConnectionManager().getParams().setSoTimeout(10000);

			String url = AppConfig.getServer() + "/Phone/AppUser.aspx/Login";
			Log.d(TAG, "QHttpClient httpPost [1] url = " + url);
			PostMethod postMethod = new PostMethod(url);

			try {
				JSONObject data = new JSONObject();
            	data.put("registerId", mToken);
            	data.put("account", mName);
            	data.put("password", mPwd);
            	data.put("deviceType", "Android");

				postMethod.addParameter("Content-Type", "application/x-www-form-urlencoded");
				postMethod.addRequestHeader(new Header("Content-Type", "application/json;charset=utf-8"));
				postMethod.getParams().setParameter("http.socket.timeout", new Integer(10000));
				RequestEntity se = new StringRequestEntity(data.toString(), "application/json", "UTF-8");
				postMethod.setRequestEntity(se);

				int statusCode = httpClient.executeMethod(postMethod);
				// A non-200 status is only logged; cookie reading and body parsing still go ahead.
				if (statusCode != HttpStatus.SC_OK) {
					System.err.println("HttpPost Method failed: " + postMethod.getStatusLine());
				}

				// A new HttpClient is made for each run, so its state holds only cookies from this
				// exchange; the first cookie named "zcid" is saved and the scan stops.
				Cookie[] cookies = httpClient.getState().getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						if (cookie.getName().equals("zcid")) {
							String cookieValue = cookie.getValue();
							AppConfig.setCookie(getApplicationContext(), cookieValue);
							Log.d(TAG, "zcid received");
							break;
						}
					}
				}

				String strJson = postMethod.getResponseBodyAsString();
				Log.d(TAG, strJson);
				
				JSONObject jsonObject = new JSONObject(strJson);
				// Same envelope as the other user endpoints: the result sits under "d" with
				// ErrorCode 0 meaning success.
				jsonObject = jsonObject.getJSONObject("d");
            	int nErrorCode = jsonObject.getInt("ErrorCode");
            	if (nErrorCode == 0) {
            		mHandler.sendMessage(Message.obtain(mHandler, ACTION_LOGIN_SUCCESS, jsonObject));
            	} else {
            		String strMsg = jsonObject.getString("ErrorMsg");
            		mHandler.sendMessage(Message.obtain(mHandler, ACTION_LOGIN_FAIL, strMsg));
            	}
			} catch(Exception e) {
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_LOGIN_FAIL, getString(R.string.alert_user_login_timeout)));
			} finally {
				// The connection is released on every path, and COMPLETE is queued after the
				// result message so the dialog closes only once the result has been handled.
				postMethod.releaseConnection();
				mHandler.sendEmptyMessage(ACTION_LOGIN_COMPLETE);
			}
		}
	}
}
