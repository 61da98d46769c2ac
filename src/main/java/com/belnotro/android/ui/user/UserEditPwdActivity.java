/*
 * Sets a new password for the account identified by a typed name and a mobile number passed in the
 * starting intent. The OK button calls editPwd, which checks the name, password and confirmation,
 * shows a progress dialog and runs EditPwd on the shared executor. EditPwd posts the name, mobile
 * and converted password and reports only through mHandler messages. After a success, pressing the
 * dialog's OK opens UserLoginActivity and closes this screen.
 */
package com.belnotro.android.ui.user;

import com.belnotro.android.config.AppConfig;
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
import android.widget.EditText;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MD5Util;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONObject;

public class UserEditPwdActivity extends MMBaseActivity {
    static final String TAG = "UserEditPwdActivity";

    EditText nameEditText;
    EditText pwdEditText;
    EditText confirmEditText;
    Button btnOk;

    /**
     * Intent extra key through which the caller passes the mobile number that editPwd sends.
     */
    public static final String INTENT_PARMS_MOBILE = "INTENT_PARMS_MOBILE";
    Dialog dialog; //修改用户信息对话框

    static final int ACTION_EDIT_SUCCESS = 100;
    static final int ACTION_EDIT_FAIL = 101;
    /**
     * Posted after every request, following the success or failure message, to close the progress
     * dialog.
     */
    static final int ACTION_EDIT_COMPELTE = 102;

    @Override
    protected int getLayoutId() {
        return R.layout.user_edit_pwd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    /* 初始化界面组件 */
    protected void initViews(){
        setMMTitle(R.string.title_edit_pwd);
        setBtnLeft(R.drawable.action_bar_back);
        setBtnLeft(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameEditText = (EditText)findViewById(R.id.user_edit_pwd_name);
        pwdEditText = (EditText)findViewById(R.id.user_edit_pwd_password);
        confirmEditText = (EditText)findViewById(R.id.user_edit_pwd_confirmpassword);
        btnOk = (Button)findViewById(R.id.user_edit_pwd_btnOK);
        btnOk.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editPwd();
        }
    };

    /* 点击联系维护确定进行用户信息修改 */
    protected void editPwd(){
        String name = nameEditText.getText().toString();
        String password = pwdEditText.getText().toString();
        String confirmPwd = confirmEditText.getText().toString();

        Intent intent = getIntent();
        // The mobile comes from the intent and is not checked. If the extra is missing it is null,
        // and org.json's put then leaves the "mobile" key out of the request.
        String mobile = intent.getStringExtra(INTENT_PARMS_MOBILE);
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.alert_user_edit_name_null, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.alert_user_edit_pwd_null, Toast.LENGTH_SHORT).show();
            return;
        }
        // Name, password and confirmation are checked for emptiness in that order, before the two
        // passwords are compared.
        if (TextUtils.isEmpty(confirmPwd)) {
            Toast.makeText(this, R.string.alert_user_edit_confirm_null, Toast.LENGTH_SHORT).show();
            return;
        }
        // Compares the raw typed text exactly, before any conversion, so "abc" and "abc " count as
        // different.
        if (!password.equals(confirmPwd)) {
            Toast.makeText(this, R.string.alert_user_register_pwd_different, Toast.LENGTH_SHORT).show();
            return;
        }

        //启动线程
        if (dialog == null) {
            dialog = DialogUtils.createRequestDialog(this, null);
        }
        dialog.show();

        // The constructor takes name, mobile and converted password in that order, matching how
        // EditPwd fills the request fields.
        MMUtils.getExecutor(getApplicationContext()).execute(new EditPwd(name, mobile, MD5Util.getMD5String(password)));
    }

    class EditPwd implements Runnable {
        String mName;
        String mMobile;
        String mPwd;

        public EditPwd(String name, String mobile, String pwd) {
            mName = name;
            mMobile = mobile;
            mPwd = pwd;
        }

        @Override
        public void run() {
            HttpUtils http = new HttpUtils(getApplicationContext());
            try {
                JSONObject data = new JSONObject();
                data.put("username", mName);
                data.put("mobile", mMobile);
                data.put("password", mPwd);

                // The password is sent under "password" and the name under "username". The
                // response is read from "d" exactly as on the other edit screens.
                String result = http.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/UpdatePassword", data);
                JSONObject resp = new JSONObject(result).getJSONObject("d");

                int errorCode = resp.getInt("ErrorCode");
                if (errorCode == 0) {
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_EDIT_SUCCESS, resp));
                } else {
                    String msg = resp.getString("ErrorMsg");
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_EDIT_FAIL, msg));
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                mHandler.sendMessage(Message.obtain(mHandler, ACTION_EDIT_FAIL, getString(R.string.alert_user_register_timeout)));
            } finally {
                // Always queued after the result message, so the progress dialog closes only once
                // the outcome is on screen.
                mHandler.sendEmptyMessage(ACTION_EDIT_COMPELTE);
            }
        }
    }

    /**
     * Built on the main thread when the activity is created, so its dialog and activity calls run
     * on the UI thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_EDIT_SUCCESS:
                    try {
                        // Until OK is pressed the screen stays as it is. Pressing OK moves the
                        // user to login, and the new password is expected there.
                        DialogUtils.createOneButtonIconDialog(UserEditPwdActivity.this, R.drawable.ic_ok, getString(R.string.alert_user_edit_success), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent intent = new Intent(getApplicationContext(), UserLoginActivity.class);
                                startActivity(intent);
                                // Closes this screen after starting login, so going back does not
                                // return to the password form.
                                finish();
                            }
                        }).show();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_EDIT_FAIL:
                    try {
                        String msg_content = msg.obj.toString();
                        DialogUtils.createOneButtonIconDialog(UserEditPwdActivity.this, R.drawable.ic_error, msg_content, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_EDIT_COMPELTE:
                    try {
                        if (dialog != null) dialog.dismiss();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
            }
        }
    };
}
