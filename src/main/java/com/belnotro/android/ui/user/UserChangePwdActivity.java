/*
 * Changes the user's password. editPwd checks the form and sends MD5 hashes of the old and new
 * passwords to the ChangePwd runnable on a background executor. ChangePwd posts them to the server
 * and reports through mHandler. mHandler shows a success dialog that closes the screen, or an
 * error dialog. A final COMPLETE message always dismisses the progress dialog.
 */
package com.belnotro.android.ui.user;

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
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MD5Util;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONObject;

public class UserChangePwdActivity extends MMBaseActivity {
	final static String TAG = UserChangePwdActivity.class.getSimpleName();
	
	final static int ACTION_EDIT_SUCCESS = 100;
	final static int ACTION_EDIT_FAIL = 101;
	final static int ACTION_EDIT_COMPLETE = 102;
	
	EditText oldPwdEdit,newPwdEdit,confirmPwdEdit;
	Button btnOK;
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {				
		super.onCreate(savedInstanceState);
		initViews();
	}
	
	protected void initViews(){
		setMMTitle(R.string.title_edit_pwd);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserChangePwdActivity.this.finish();
			}
		});
		
		oldPwdEdit = (EditText) findViewById(R.id.user_change_pwd_oldpassword);
		newPwdEdit = (EditText) findViewById(R.id.user_change_pwd_newpassword);
		confirmPwdEdit = (EditText) findViewById(R.id.user_change_pwd_confirmpassword);
		btnOK = (Button) findViewById(R.id.user_change_pwd_btnOK);
		btnOK.setOnClickListener(onClickListener);
	}
	
	protected void editPwd(){
		String oldPwd = oldPwdEdit.getText().toString();
		String newPwd = newPwdEdit.getText().toString();
		String confirmPwd = confirmPwdEdit.getText().toString();
		// The stored user's id is read before any checks, so a stored user must exist when the
		// button is pressed.
		String userId = AppConfig.getUser(getApplicationContext()).userId;
		
		// The checks run in order: old password, new password, confirmation, then match. The first
		// failure shows a toast and returns without sending anything.
		if(TextUtils.isEmpty(oldPwd)){
			Toast.makeText(UserChangePwdActivity.this, R.string.alert_user_change_oldpwd_null, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(newPwd)){
			Toast.makeText(UserChangePwdActivity.this, R.string.alert_user_change_newpwd_null, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(confirmPwd)){
			Toast.makeText(UserChangePwdActivity.this, R.string.alert_user_change_confirmpwd_null, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// This is an exact, case-sensitive comparison with no trimming, so "abc " does not match
		// "abc".
		if(!newPwd.equals(confirmPwd)){
			Toast.makeText(UserChangePwdActivity.this, R.string.alert_user_change_pwd_different, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The dialog is created without a message on the first attempt and reused on later ones.
		if(dialog == null){
			dialog = DialogUtils.createRequestDialog(this,null);
		}
		dialog.show();
		
		// Only MD5 hashes of the two passwords are passed to the runnable, never the typed text.
		MMUtils.getExecutor(getApplicationContext())
				.execute(new ChangePwd(userId, MD5Util.getMD5String(oldPwd), MD5Util.getMD5String(newPwd)));
	}
	
	class ChangePwd implements Runnable{
		String mUserId,mOldPwd,mNewPwd;
		public ChangePwd(String uid, String oldPwd, String newPwd){
			mUserId = uid;
			mOldPwd = oldPwd;
			mNewPwd = newPwd;			
		}
		
		/**
		 * Posts userId, oldPassword and password (the new hash). ErrorCode 0 in the "d" object
		 * sends the response object as the success message. Any other code sends ErrorMsg. An
		 * exception sends the timeout text. COMPLETE always follows the outcome message.
		 */
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			
			try {				
				JSONObject obj = new JSONObject();
				obj.put("userId", mUserId);
				obj.put("oldPassword", mOldPwd);
				obj.put("password", mNewPwd);
				String rs = httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/ChangePassword", obj);
				JSONObject r = new JSONObject(rs).getJSONObject("d");
				int code = r.getInt("ErrorCode");
				if(code == 0){
					mHandler.sendMessage(Message.obtain(mHandler,ACTION_EDIT_SUCCESS,r));
				}else{
					String m = r.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,ACTION_EDIT_FAIL,m));
				}
			} catch (Exception e) {
				Log.e(TAG,e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,ACTION_EDIT_FAIL,getString(R.string.alert_user_change_timeout)));
			}finally{
				mHandler.sendEmptyMessage(ACTION_EDIT_COMPLETE);
			}
		}
	}
	
	private View.OnClickListener onClickListener  = new View.OnClickListener() {
		
		public void onClick(View view) {
			editPwd();
		}
	};
	
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case ACTION_EDIT_SUCCESS:
				try {
					DialogUtils.createOneButtonIconDialog(UserChangePwdActivity.this, 
							R.drawable.ic_ok, getString(R.string.alert_user_edit_success),null,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							UserChangePwdActivity.this.finish();
						}
					}).show();
				} catch (Exception e) {
					Log.e(TAG,e.toString());
				}
				break;
			case ACTION_EDIT_COMPLETE:
				try {
					if(dialog != null){
						dialog.dismiss();
					}
				} catch (Exception e) {
					Log.e(TAG,e.toString());
				}
				break;
			case ACTION_EDIT_FAIL:
				try {
					// obj is the String set by ChangePwd, either the server's ErrorMsg or the
					// timeout text.
					String m = msg.obj.toString();
					DialogUtils.createOneButtonIconDialog(UserChangePwdActivity.this, 
							R.drawable.ic_error, m,null,new DialogInterface.OnClickListener() {
						public void onClick(   
								DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					}).show();
				} catch (Exception e) {
					Log.e(TAG,e.toString());
				}
				break;
			}
		};
	};

	@Override
	protected int getLayoutId() {
		return R.layout.user_change_pwd;
	}

}
