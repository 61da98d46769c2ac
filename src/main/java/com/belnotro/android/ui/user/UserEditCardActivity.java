/*
 * Lets the signed-in user replace their card number. The OK button calls editCard, which checks
 * the fields, shows a progress dialog and hands an EditCard runnable to the shared executor.
 * EditCard posts the change off the UI thread and reports back only by sending messages to
 * mHandler. The handler shows a success or error dialog and then closes the progress dialog. On
 * success it also starts GetUserInfoService.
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

import org.json.JSONObject;

public class UserEditCardActivity extends MMBaseActivity {
    static final String TAG = "UserEditCardActivity";

    EditText cardEdit;
    EditText pwdEdit;
    Button btnOK;

    /**
     * Created on the first submit and reused after that. editCard shows it and the handler's
     * complete case closes it, so both sides share this one instance.
     */
    Dialog dialog; //修改用户信息对话框

    /**
     * Message codes for mHandler. For each request EDIT_COMPLETE comes after exactly one of
     * EDIT_SUCCESS or EDIT_FAIL.
     */
    static final int ACTION_EDIT_SUCCESS = 100;
    static final int ACTION_EDIT_FAIL = 101;
    static final int ACTION_EDIT_COMPLETE = 102;

    @Override
    protected int getLayoutId() {
        return R.layout.user_edit_card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    /* 初始化界面组件 */
    protected void initViews(){
        setMMTitle(R.string.title_edit_card);
        setBtnLeft(R.drawable.action_bar_back);
        setBtnLeft(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cardEdit = (EditText)findViewById(R.id.user_edit_card_cardno);
        pwdEdit = (EditText)findViewById(R.id.user_edit_card_password);
        btnOK = (Button)findViewById(R.id.user_edit_card_btnOK);
        btnOK.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editCard();
        }
    };

    /* 点击联系维护确定进行用户信息修改 */
    protected void editCard(){
        String newCardNo = cardEdit.getText().toString();
        String password = pwdEdit.getText().toString();

        // The user id comes from the stored user, not from a field on this screen. It is read
        // before validation, so the stored user must exist even when a field is empty.
        String userId = AppConfig.getUser(getApplicationContext()).userId;
        // The card number is checked before the password. The first empty field shows its own
        // toast and returns, so no dialog opens and no request is sent.
        if (TextUtils.isEmpty(newCardNo)) {
            Toast.makeText(this, R.string.alert_user_edit_card_card_null, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.alert_user_edit_card_pwd_null, Toast.LENGTH_SHORT).show();
            return;
        }

        //启动线程
        if (dialog == null) {
            dialog = DialogUtils.createRequestDialog(this, null);
        }
        dialog.show();

        // The password is converted with MD5Util.getMD5String here, on the UI thread. The runnable
        // only ever holds that result, never the typed text.
        MMUtils.getExecutor(getApplicationContext()).execute(new EditCard(userId, MD5Util.getMD5String(password), newCardNo));
    }

    /**
     * Captures the user id, converted password and card number at click time. Editing the fields
     * after submitting does not change a request that is already running.
     */
    class EditCard implements Runnable {
        String mUserId;
        String mPwd;
        String mCardno;

        public EditCard(String userId, String pwd, String cardno) {
            mUserId = userId;
            mPwd = pwd;
            mCardno = cardno;
        }

        @Override
        public void run() {
            HttpUtils http = new HttpUtils(getApplicationContext());
            try {
                JSONObject data = new JSONObject();
                data.put("userId", mUserId);
                data.put("password", mPwd);
                data.put("newCardId", mCardno);

                // The server wraps its answer in a "d" object. ErrorCode 0 means success; any
                // other value sends ErrorMsg to the handler as the message object.
                String result = http.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/UpdateCard", data);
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
                mHandler.sendMessage(Message.obtain(mHandler, ACTION_EDIT_FAIL, getString(R.string.alert_user_change_timeout)));
            } finally {
                // Runs on every path, so the progress dialog always closes. Both messages go to
                // the same handler, so the result dialog appears first and the progress dialog
                // closes after it.
                mHandler.sendEmptyMessage(ACTION_EDIT_COMPLETE);
            }
        }
    }

    /**
     * Built while the activity is being constructed on the main thread, so it is bound to the main
     * looper. That lets the runnables safely drive dialogs through it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_EDIT_SUCCESS:
                    try {
                        // The OK button here only closes the dialog; the activity stays open.
                        DialogUtils.createOneButtonIconDialog(UserEditCardActivity.this, R.drawable.ic_ok, getString(R.string.alert_user_edit_card_success), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                        // Started as soon as the success dialog is shown, without waiting for the
                        // user to press OK.
                        Intent intent = new Intent(getApplicationContext(), GetUserInfoService.class);
                        startService(intent);
                    } catch (Exception e) {
                    }
                    break;
                case ACTION_EDIT_FAIL:
                    try {
                        String msg_content = msg.obj.toString();
                        DialogUtils.createOneButtonIconDialog(UserEditCardActivity.this, R.drawable.ic_error, msg_content, null, new DialogInterface.OnClickListener() {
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
