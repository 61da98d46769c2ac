/*
 * Changes the user's mobile number in two steps that share one handler. First, sendCaptcha checks
 * the number and runs SendCaptcha to request an SMS code. When that succeeds the handler starts a
 * one-second countdown on the send button, stored in captchaTimer. Second, editMobile checks the
 * number, code and password, shows a progress dialog and runs ChangeMobile. Both runnables report
 * only through mHandler messages: codes 100–102 for the edit and 200–203 for the code. onDestroy
 * cancels any countdown tick still waiting.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.service.GetUserInfoService;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MD5Util;
import com.belnotro.android.utils.MMUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserEditMobileActivity extends MMBaseActivity implements View.OnClickListener {
    static final String TAG = "UserEditMobileActivity";

    EditText mobileEdit;
    EditText captchaEdit;
    EditText pwdEdit;
    Button btnSend;
    Button btnOK;

    /**
     * Used only for the change request. Sending a code shows no dialog; it disables btnSend
     * instead.
     */
    Dialog dialog; //修改用户信息对话框

    /**
     * Seconds left before the code can be requested again. Each successful send resets it to 120,
     * and each countdown tick lowers it by one.
     */
    int captchaTimer = 120;

    static final int ACTION_EDIT_SUCCESS = 100;
    static final int ACTION_EDIT_FAIL = 101;
    static final int ACTION_EDIT_COMPLETE = 102;

    static final int ACTION_SEND_SUCCESS = 200;
    static final int ACTION_SEND_FAIL = 201;
    static final int ACTION_SEND_COMPLETE = 202;

    /**
     * The handler posts this to itself, once at once and then every 1000 ms, until captchaTimer
     * reaches 0.
     */
    static final int ACTION_SEND_CAPTCHA_TIMER = 203;

    @Override
    protected int getLayoutId() {
        return R.layout.user_edit_mobile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued countdown tick, so a delayed tick cannot change btnSend after the
        // activity is destroyed.
        mHandler.removeMessages(ACTION_SEND_CAPTCHA_TIMER);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons and picks the action by the clicked view's id.
        switch (v.getId()) {
            case R.id.user_edit_mobile_btnOK:
                editMobile();
                break;
            case R.id.user_edit_mobile_btnSendCode:
                sendCaptcha();
                break;
        }
    }

    /* 初始化界面组件 */
    protected void initViews(){
        setMMTitle(R.string.title_edit_mobile);
        setBtnLeft(R.drawable.action_bar_back);
        setBtnLeft(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mobileEdit = (EditText)findViewById(R.id.user_edit_mobile_mobile);
        captchaEdit = (EditText)findViewById(R.id.user_edit_mobile_code);
        pwdEdit = (EditText)findViewById(R.id.user_edit_mobile_password);
        btnSend = (Button)findViewById(R.id.user_edit_mobile_btnSendCode);
        btnOK = (Button)findViewById(R.id.user_edit_mobile_btnOK);

        btnSend.setOnClickListener(this);
        btnOK.setOnClickListener(this);
    }

    /* 点击发送验证码按钮向输入的手机号发送验证码 */
    protected void sendCaptcha() {
        String newMobile = mobileEdit.getText().toString();
        if (TextUtils.isEmpty(newMobile)) {
            Toast.makeText(this, R.string.alert_user_change_mobile_tel_null, Toast.LENGTH_SHORT).show();
            return;
        }

        // The whole input must be 11 digits starting 13x, 15x or 18x. After 15 the next digit can
        // be anything but 4: [^4,\D] excludes 4, the comma and every non-digit. For example,
        // "13812345678" passes, while "15412345678" and the ten-digit "1381234567" fail.
        Pattern pattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
        Matcher matcher = pattern.matcher(newMobile);
        boolean valid = matcher.matches();
        Log.d(TAG, "validate:" + valid);
        if (!valid) {
            Toast.makeText(this, R.string.alert_user_register_mobile_invalidate, Toast.LENGTH_SHORT).show();
            return;
        }

        //启动线程
        btnSend.setEnabled(false);
        MMUtils.getExecutor(getApplicationContext()).execute(new SendCaptcha(newMobile));
    }

    /**
     * Unlike ChangeMobile, this posts no completion message. Each run ends with either
     * ACTION_SEND_SUCCESS or ACTION_SEND_FAIL.
     */
    class SendCaptcha implements Runnable {
        String mMobile;

        public SendCaptcha(String mobile) {
            mMobile = mobile;
        }

        @Override
        public void run() {
            HttpUtils http = new HttpUtils(getApplicationContext());
            try {
                JSONObject data = new JSONObject();
                data.put("mobile", mMobile);

                // The request carries only the mobile number. The answer is read the same way as
                // the change request: "d" holds ErrorCode, plus ErrorMsg when it fails.
                String result = http.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/GetSmsCaptcha4UpdateMobile", data);
                JSONObject resp = new JSONObject(result).getJSONObject("d");

                int errorCode = resp.getInt("ErrorCode");
                if (errorCode == 0) {
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_SEND_SUCCESS, resp));
                } else {
                    String msg = resp.getString("ErrorMsg");
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_SEND_FAIL, msg));
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                mHandler.sendMessage(Message.obtain(mHandler, ACTION_SEND_FAIL, getString(R.string.alert_user_change_mobile_captcha_timeout)));
            }
        }
    }

    /* 点击联系维护确定进行用户信息修改 */
    protected void editMobile(){
        String newMobile = mobileEdit.getText().toString();
        String captcha = captchaEdit.getText().toString();
        String password = pwdEdit.getText().toString();

        String userId = AppConfig.getUser(getApplicationContext()).userId;
        if (TextUtils.isEmpty(newMobile)) {
            Toast.makeText(this, R.string.alert_user_change_mobile_tel_null, Toast.LENGTH_SHORT).show();
            return;
        }

        // Checked again here because the field can be edited after the code was sent. A number
        // that fails shows the same toast as in sendCaptcha.
        Pattern pattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
        Matcher matcher = pattern.matcher(newMobile);
        boolean valid = matcher.matches();
        Log.d(TAG, "validate:" + valid);
        if (!valid) {
            Toast.makeText(this, R.string.alert_user_register_mobile_invalidate, Toast.LENGTH_SHORT).show();
            return;
        }

        // Order of checks: number present, number format, code present, password present. The
        // first one that fails shows its toast and stops the submit.
        if (TextUtils.isEmpty(captcha)) {
            Toast.makeText(this, R.string.alert_user_change_mobile_captcha_null, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.alert_user_change_mobile_pwd_null, Toast.LENGTH_SHORT).show();
            return;
        }

        //启动线程
        if (dialog == null) {
            dialog = DialogUtils.createRequestDialog(this, null);
        }
        dialog.show();

        // The constructor expects userId, password, mobile, captcha. Here the password comes
        // before the mobile, unlike the order the fields are read, so the arguments must keep the
        // constructor's order.
        MMUtils.getExecutor(getApplicationContext()).execute(new ChangeMobile(userId, MD5Util.getMD5String(password), newMobile, captcha));
    }

    class ChangeMobile implements Runnable {
        String mUserId;
        String mMobile;
        String mPwd;
        String mCaptcha;

        public ChangeMobile(String userId, String pwd, String mobile, String captcha) {
            mUserId = userId;
            mPwd = pwd;
            mMobile = mobile;
            mCaptcha = captcha;
        }

        @Override
        public void run() {
            HttpUtils http = new HttpUtils(getApplicationContext());
            try {
                JSONObject data = new JSONObject();
                data.put("userId", mUserId);
                data.put("password", mPwd);
                data.put("mobile", mMobile);
                data.put("captcha", mCaptcha);

                // Sends the user id, converted password, new number and typed code together, so
                // the server receives the number and code as one request.
                String result = http.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/UpdateMobile", data);
                JSONObject resp = new JSONObject(result).getJSONObject("d");

                int errorCode = resp.getInt("ErrorCode");
                if (errorCode == 0) {
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_EDIT_SUCCESS, resp));
                } else {
                    String msg = resp.getString("ErrorMsg");
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_EDIT_FAIL, msg));
                }
            } catch (Exception e) {
                // Any exception in building, sending or parsing the request is shown as the
                // general timeout text.
                Log.e(TAG, e.toString());
                mHandler.sendMessage(Message.obtain(mHandler, ACTION_EDIT_FAIL, getString(R.string.alert_user_change_timeout)));
            } finally {
                // Always queued after the result message, so the result dialog shows before the
                // progress dialog closes.
                mHandler.sendEmptyMessage(ACTION_EDIT_COMPLETE);
            }
        }
    }

    /**
     * Runs on the main thread and handles both flows. The code-send cases use toasts and the
     * button state; the edit cases use dialogs.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 发送验证码
                case ACTION_SEND_SUCCESS:
                    // Resets the counter so a second successful send restarts at 120 instead of
                    // going on from the previous count.
                    captchaTimer = 120;
                    btnSend.setEnabled(false);
                    // The first tick runs at once, so the label changes right away instead of one
                    // second later.
                    sendEmptyMessage(ACTION_SEND_CAPTCHA_TIMER);

                    Toast.makeText(UserEditMobileActivity.this, R.string.alert_user_change_mobile_success, Toast.LENGTH_SHORT).show();
                    break;
                case ACTION_SEND_FAIL:
                    try {
                        btnSend.setEnabled(true);
                        String msg_content = msg.obj.toString();
                        Toast.makeText(UserEditMobileActivity.this, msg_content, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                // Worked trace: the first tick takes 120 to 119 and shows "(119)". Each later tick
                // runs 1000 ms after the one before. The tick that takes 1 to 0 re-enables the
                // button, restores its label and schedules nothing more, so the button stays
                // disabled for about 119 seconds.
                case ACTION_SEND_CAPTCHA_TIMER:
                    try {
                        captchaTimer--;
                        if (captchaTimer <= 0) {
                            btnSend.setEnabled(true);
                            btnSend.setText("获取验证码");
                        }
                        else {
                            // Builds the countdown label from the current count, for example
                            // "重新获取(45)" when captchaTimer is 45.
                            String newText = String.format("重新获取(%d)", captchaTimer);
                            btnSend.setText(newText);
                            sendEmptyMessageDelayed(ACTION_SEND_CAPTCHA_TIMER, 1000);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_EDIT_SUCCESS:
                    try {
                        DialogUtils.createOneButtonIconDialog(UserEditMobileActivity.this, R.drawable.ic_ok, getString(R.string.alert_user_change_mobile_edit_success), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // On this screen, pressing OK on the success dialog also closes
                                // the activity.
                                finish();
                            }
                        }).show();
                        Intent intent = new Intent(getApplicationContext(), GetUserInfoService.class);
                        // Started when the success dialog appears, before the user presses OK.
                        startService(intent);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_EDIT_FAIL:
                    try {
                        // msg.obj is either the server's ErrorMsg or the timeout text from the
                        // runnable's catch block.
                        String msg_content = msg.obj.toString();
                        DialogUtils.createOneButtonIconDialog(UserEditMobileActivity.this, R.drawable.ic_error, msg_content, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_EDIT_COMPLETE:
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
