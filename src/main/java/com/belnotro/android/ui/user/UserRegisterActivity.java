/*
 * Drives a user sign-up form in two network steps: request an SMS captcha for the entered mobile
 * number, then submit the full registration. Button taps go through onClick to sendCaptCha or
 * register, which validate the fields on the UI thread and hand a Runnable (SendCaptCha or
 * RegisterUser) to a shared executor. Each Runnable posts its result back through mHandler, which
 * updates the views, runs the captcha countdown, shows errors or opens
 * UserRegisterCompleteActivity. The fields captcha_sended, captcha_retry and captchaTimer are
 * shared between these paths. check() will not pass until a captcha send has succeeded, so a
 * captcha must be requested before registering.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MD5Util;
import com.belnotro.android.utils.MMUtils;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserRegisterActivity extends MMBaseActivity implements View.OnClickListener{
    static final String TAG = UserRegisterActivity.class.getSimpleName();
    /**
     * Request code for the company picker; onActivityResult only reacts to results carrying this
     * code.
     */
    static final int REQUEST_SELECT_COMPANY = 100;
    
    /**
     * Message codes for mHandler: the 200s are captcha events and the 300s are registration
     * events, posted mostly from the worker Runnables.
     */
    static final int ACTION_SEND_CAPTCHA = 200;
    static final int ACTION_SEND_CAPTCHA_SUCCESS = 201;
    static final int ACTION_SEND_CAPTCHA_FAIL = 202;
    static final int ACTION_SEND_CAPTCHA_TIMER = 203;
    
    static final int ACTION_REG_SUCCESS = 300;
    static final int ACTION_REG_FAIL = 301;
    static final int ACTION_REG_COMPLETE = 302;
    static final int ACTION_REG_TIMEOUT = 303;
    
    EditText nameEditText;
    EditText cardEditText;
    EditText mobileEditText;
    TextView companyView;
    EditText pwdEditText;
    EditText confirmEditText;
    EditText captchaEditText;
    
    TextView alertName;
    TextView alertCompany;
    TextView alertCard;
    TextView alertMobile;
    TextView alertPwd;
    TextView alertConfirm;
    TextView alertCaptcha;
    
    Button btnCaptcha;        //获取验证码
    Button btnReg;          //提交按钮
    LinearLayout captchaLayout;   //验证码
    
    LinearLayout selectCompany;
    
    /**
     * Set back to 120 on each successful send and lowered by one per timer tick, so the button
     * label counts down from 119.
     */
    int captchaTimer = 120;         //验证码倒数计时120秒

    /**
     * Becomes true only when a captcha send succeeds and is never cleared, so after one success
     * later registrations skip that check.
     */
    boolean captcha_sended = false;
    /**
     * A button tap sets this to 0 and SendCaptCha raises it after each network exception. The
     * third exception stops automatic retries.
     */
    int captcha_retry = 0;      //尝试次数,第一次+1
    
    /**
     * Created on the first register() call and reused after that. It is dismissed when
     * ACTION_REG_COMPLETE arrives.
     */
    Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMMTitle(R.string.title_user_register);
        setBtnLeft(R.drawable.action_bar_back);
        // The left action-bar button closes this screen without returning a result.
        setBtnLeft(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick so the timer stops changing the captcha button after
        // the activity is destroyed.
        mHandler.removeMessages(ACTION_SEND_CAPTCHA_TIMER);
    }

    @Override
    public void onClick(View view){
        int id = view.getId();
        switch(id){
            case R.id.user_register_selectCompany:
                selectCompany();
                break;
            case R.id.user_register_btnCaptcha:
                // A manual tap gets a fresh budget of three network attempts.
                captcha_retry = 0;
                sendCaptCha();
                break;
            case R.id.user_register_btnReg:
                register();
                break;
        }
    }
    
    @Override
    protected int getLayoutId(){
        return R.layout.user_register;
    }

    @Override    
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        if(requestCode==REQUEST_SELECT_COMPANY){
            if(resultCode==RESULT_OK){
                // A null intent or missing extras lands in the catch, which only logs, so the
                // company field keeps its previous value.
                try{
                    Bundle extras = data.getExtras();
                    String companyId = extras.getString("id");
                    String companyName = extras.getString("name");
                    // The text and the tag are updated together. register() later reads the tag as
                    // the company id.
                    if(!TextUtils.isEmpty(companyName)){
                        companyView.setText(companyName);
                        companyView.setTag(companyId);
                    }
                }
                catch(Exception e){
                    Log.e(TAG,e.toString());
                }
            }            
        }
    }
    
    protected void initViews(){
        nameEditText = (EditText)findViewById(R.id.user_register_name);
        cardEditText = (EditText)findViewById(R.id.user_register_cardNo);
        mobileEditText =   (EditText)findViewById(R.id.user_register_mobile);
        companyView = (TextView)findViewById(R.id.user_register_company);
        pwdEditText = (EditText)findViewById(R.id.user_register_password);
        confirmEditText = (EditText)findViewById(R.id.user_register_confirmpassword);
        captchaEditText = (EditText)findViewById(R.id.user_register_captcha);
        
        alertName = (TextView)findViewById(R.id.user_register_alert_name);
        alertCompany = (TextView)findViewById(R.id.user_register_alert_company);
        alertCard = (TextView)findViewById(R.id.user_register_alert_cardNo);
        alertMobile = (TextView)findViewById(R.id.user_register_alert_mobile);
        alertPwd = (TextView)findViewById(R.id.user_register_alert_password);
        alertConfirm = (TextView)findViewById(R.id.user_register_alert_confirm);
        alertCaptcha = (TextView)findViewById(R.id.user_register_alert_captcha);
        
        selectCompany = (LinearLayout)findViewById(R.id.user_register_selectCompany);
        captchaLayout = (LinearLayout)findViewById(R.id.user_register_captcharLayout);
        
        btnCaptcha = (Button)findViewById(R.id.user_register_btnCaptcha);
        
        selectCompany.setOnClickListener(this);
        
        btnReg =(Button)findViewById(R.id.user_register_btnReg);
        btnReg.setOnClickListener(this);
        btnCaptcha.setOnClickListener(this);
    }
    
    protected void selectCompany(){
        Intent intent = new Intent(getApplicationContext(),SelectCompanyActivity.class);
        startActivityForResult(intent,REQUEST_SELECT_COMPANY);
    }
    
    /**
     * Checks the fields in form order and stops at the first failure, showing only that field's
     * alert. It returns true only when every check passes. The company, mobile and captcha-sent
     * rules match those in sendCaptCha.
     */
    protected boolean check(){
        String name = nameEditText.getText().toString();
        String company = companyView.getText().toString();
        String cardNo = cardEditText.getText().toString();
        String mobile = mobileEditText.getText().toString();
        String pwd = pwdEditText.getText().toString();
        String confirm = confirmEditText.getText().toString();
        
        if(TextUtils.isEmpty(name)){
            alertName.setText(R.string.alert_user_register_name_null);
            alertName.setVisibility(View.VISIBLE);
            return false;
        }
        
        // The literal is the label shown before a company is picked, so leaving it in place counts
        // as no company.
        if(TextUtils.isEmpty(company) || company.equals("选择公司")){
            alertCompany.setText(R.string.alert_user_register_company_null);
            alertCompany.setVisibility(View.VISIBLE);
            return false;
        }

        if(TextUtils.isEmpty(cardNo)){
            alertCard.setText(R.string.alert_user_register_cardNo_null);
            alertCard.setVisibility(View.VISIBLE);
            return false;
        }
        
        if(TextUtils.isEmpty(mobile)){
            alertMobile.setText(R.string.alert_user_register_mobile_null);
            alertMobile.setVisibility(View.VISIBLE);
            return false;
        }
        
        // Accepts 11-digit numbers starting with 13x, 18x, or 15 followed by any digit except 4.
        // Example: "13812345678" matches, while "15412345678" and the 10-digit "1381234567" do
        // not.
        Pattern mobilePattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
        boolean valid = mobilePattern.matcher(mobile).matches();
        Log.d(TAG,"validate:" + valid);
        if(!valid){
            alertMobile.setText(R.string.alert_user_register_mobile_invalidate);
            alertMobile.setVisibility(View.VISIBLE);
            return false;
        }
        
        // The "captcha not sent" message uses the mobile alert, because the captcha is requested
        // for that number.
        if(!captcha_sended){
            alertMobile.setText(R.string.alert_user_register_captcha_not_send);
            alertMobile.setVisibility(View.VISIBLE);
            return false;
        }
        
        String captcha = captchaEditText.getText().toString();
        if(TextUtils.isEmpty(captcha)){
            alertCaptcha.setText(R.string.alert_user_register_captcha_null);
            alertCaptcha.setVisibility(View.VISIBLE);
            return false;
        }
        
        if(TextUtils.isEmpty(pwd)){
            alertPwd.setText(getString(R.string.alert_user_register_pwd_null));
            alertPwd.setVisibility(View.VISIBLE);
            return false;
        }

        if(TextUtils.isEmpty(confirm)){
            alertConfirm.setText(getString(R.string.alert_user_register_confirm_null));
            alertConfirm.setVisibility(View.VISIBLE);
            return false;
        }
        
        // A mismatch is reported under the password field, not the confirm field.
        if(!confirm.equals(pwd)){
            alertPwd.setText(getString(R.string.alert_user_register_pwd_different));
            alertPwd.setVisibility(View.VISIBLE);
            return false;
        }
        
        
        return true;
    }
    
    /**
     * Runs before every registration attempt so alerts from an earlier attempt disappear.
     * INVISIBLE keeps the space each alert takes in the layout.
     */
    protected void hideAlertMessage(){
        alertName.setVisibility(View.INVISIBLE);
        alertCompany.setVisibility(View.INVISIBLE);
        alertCard.setVisibility(View.INVISIBLE);
        alertMobile.setVisibility(View.INVISIBLE);
        alertPwd.setVisibility(View.INVISIBLE);
        alertConfirm.setVisibility(View.INVISIBLE);
        alertCaptcha.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Clears old alerts and validates. It then builds a User from the current field values, shows
     * the progress dialog and runs RegisterUser on the executor. Nothing happens if validation
     * fails.
     */
    protected void register(){
        hideAlertMessage();
        if(check()){
            String name = nameEditText.getText().toString();
            String company = companyView.getText().toString();
            // This tag is set only by onActivityResult when a company is picked. check() has
            // already rejected the placeholder label.
            String company_id =  companyView.getTag().toString();
            String cardNo = cardEditText.getText().toString();
            String mobile = mobileEditText.getText().toString();
            String pwd = pwdEditText.getText().toString();
            String confirm = confirmEditText.getText().toString();
            String captcha = captchaEditText.getText().toString();
            
            User mUser = new User();
            mUser.name = name;
            mUser.company_name = company;
            mUser.company_id = company_id;
            mUser.cardno = cardNo;
            mUser.mobile = mobile;
            // The plain password is not stored in the User. Only its MD5 hex digest is sent.
            mUser.pwd = MD5Util.getMD5String(pwd);
            mUser.captcha = captcha;
            
            if(progressDialog==null)
                progressDialog = DialogUtils.createRequestDialog(this,"注册中...");
    
            progressDialog.show();
            // The network call runs off the UI thread. Its outcome comes back only through
            // mHandler messages.
            MMUtils.getExecutor(getApplicationContext()).execute(new RegisterUser(mUser));
        }
    }

    /**
     * Requests an SMS captcha. It runs the same name, company, card and mobile checks as check(),
     * and only when all pass does it disable the button and start SendCaptCha. It is also called
     * again by the automatic retry path.
     */
    protected void sendCaptCha(){
        String name = nameEditText.getText().toString();
        String company = companyView.getText().toString();
        String cardNo = cardEditText.getText().toString();
        String mobile = mobileEditText.getText().toString();
        if(TextUtils.isEmpty(name)){
            alertName.setText(R.string.alert_user_register_name_null);
            alertName.setVisibility(View.VISIBLE);
        }
        else if(TextUtils.isEmpty(company) || company.equals("选择公司")){
            alertCompany.setText(R.string.alert_user_register_company_null);
            alertCompany.setVisibility(View.VISIBLE);
        }
        else if(TextUtils.isEmpty(cardNo)){
            alertCard.setText(R.string.alert_user_register_cardNo_null);
            alertCard.setVisibility(View.VISIBLE);
        }
        else if(TextUtils.isEmpty(mobile)){
            alertMobile.setText(getString(R.string.alert_user_register_mobile_null));
            alertMobile.setVisibility(View.VISIBLE);
        }
        else{
            Pattern mobilePattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
            boolean valid = mobilePattern.matcher(mobile).matches();
            if(!valid) {
                alertMobile.setText(getString(R.string.alert_user_register_mobile_invalidate));
                alertMobile.setVisibility(View.VISIBLE);
            }
            else{
                alertMobile.setVisibility(View.INVISIBLE);
                // Stops repeated taps from starting more requests. The button is re-enabled by a
                // failure, by a retry, or when the countdown ends.
                btnCaptcha.setEnabled(false);
                MMUtils.getExecutor(getApplicationContext()).execute(new SendCaptCha(name,company,cardNo,mobile));
            }
        }
    }
    
    /**
     * A Handler made in a field initializer binds to the looper of the thread that constructs the
     * activity (the main thread), so every case below may touch views safely.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                // Retry after a network failure. The button is re-enabled first because
                // sendCaptCha disables it again once it re-validates the current field text.
                case ACTION_SEND_CAPTCHA:
                    btnCaptcha.setEnabled(true);
                    sendCaptCha();
                    break;
                case ACTION_SEND_CAPTCHA_SUCCESS:
                    captchaLayout.setVisibility(View.VISIBLE);        //显示验证码
                    captcha_sended = true;
                    //发送倒数计时
                    captchaTimer = 120;
                    btnCaptcha.setEnabled(false);
                    // The first tick is posted at once. It lowers the timer to 119 and schedules
                    // the next tick.
                    mHandler.sendEmptyMessage(ACTION_SEND_CAPTCHA_TIMER);
                    
                    break;
                case ACTION_SEND_CAPTCHA_FAIL:
                    btnCaptcha.setEnabled(true);
                    String errorMsg = msg.obj.toString();
                    alertMobile.setText(errorMsg);
                    alertMobile.setVisibility(View.VISIBLE);
                    break;
                // Each tick lowers the counter and re-posts itself one second later while the
                // counter is above 0. Starting at 120, the label shows 119 down to 1 over about
                // 119 seconds, and then the button is re-enabled with its original label.
                case ACTION_SEND_CAPTCHA_TIMER:
                    try{
                        captchaTimer --;
                        if(captchaTimer <= 0){
                            btnCaptcha.setEnabled(true);
                            btnCaptcha.setText("获取验证码");
                        }
                        else{
                            String txtMsg = String.format("重新获取(%d)",captchaTimer);
                            btnCaptcha.setText(txtMsg);
                            mHandler.sendEmptyMessageDelayed(ACTION_SEND_CAPTCHA_TIMER,1000l);
                        }
                    }
                    catch(Exception e){
                        Log.e(TAG,e.toString());
                    }
                    
                    break;
                // The server result must include UserId, which is passed to the completion screen.
                // If it is missing, the catch ignores it and no screen opens.
                case ACTION_REG_SUCCESS:
                    try{
                        JSONObject jso = (JSONObject)msg.obj;
                        String userId = jso.getString("UserId");
                        Intent intent = new Intent(getApplicationContext(),UserRegisterCompleteActivity.class);
                        intent.putExtra(UserRegisterCompleteActivity.INTENT_PARMS_USERID,userId);
                        startActivity(intent);
                    }
                    catch(Exception e){
                        
                    }
                    break;
                // msg.obj is the server's result object, which carries a non-zero ErrorCode and an
                // ErrorMsg.
                case ACTION_REG_FAIL:
                    try{
                        JSONObject jso = (JSONObject)msg.obj;
                        int errorCode = jso.getInt("ErrorCode");
                        String resErrorMsg = jso.getString("ErrorMsg");
                        
                        //1001: 证件号错误, 1002: 手机号错误, 其余弹出对话框
                        switch(errorCode){
                            case 1:
                                DialogUtils.createOneButtonIconDialog(UserRegisterActivity.this,R.drawable.ic_error,resErrorMsg, null, 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                                ).show();
                                break;
                            case 1001:
                                alertCard.setText(resErrorMsg);
                                alertCard.setVisibility(View.VISIBLE);
                                break;
                            case 1003:
                                DialogUtils.createOneButtonIconDialog(UserRegisterActivity.this,R.drawable.ic_error,resErrorMsg, null, 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                                ).show();
                                break;
                            case 1002:
                                alertMobile.setText(resErrorMsg);
                                alertMobile.setVisibility(View.VISIBLE);
                                break;
                            default:
                                DialogUtils.createOneButtonIconDialog(UserRegisterActivity.this,R.drawable.ic_error,resErrorMsg, null, 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                                ).show();
                                break;
                        }
                    }
                    catch(Exception e){
                        Log.e(TAG,e.toString());
                    }
                    break;
                // RegisterUser posts this in its finally block, after the success, fail or timeout
                // message. The dialog therefore closes after the outcome has been queued.
                case ACTION_REG_COMPLETE:
                    try{
                        if(progressDialog!=null)
                            progressDialog.dismiss();
                    }
                    catch(Exception e){
                        
                    }
                    break;
                // Shown for any exception in RegisterUser, including a reply that cannot be
                // parsed, not only for network timeouts.
                case ACTION_REG_TIMEOUT:
                    DialogUtils.createOneButtonIconDialog(UserRegisterActivity.this,R.drawable.ic_error,getString(R.string.alert_user_register_timeout), null, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                    ).show();
                break;
            }
        }
    };

    /**
     * Holds the form values for one registration request. pwd holds the MD5 digest, not the typed
     * password.
     */
    class User{
        public String name;
        public String company_id;
        public String company_name;
        public String cardno;
        public String mobile;
        public String pwd;
        public String captcha;
    }
    
    /**
     * Posts the registration to the server on a worker thread. It reports success or failure by
     * the reply's ErrorCode, reports any exception as a timeout, and always sends
     * ACTION_REG_COMPLETE at the end.
     */
    class RegisterUser implements Runnable{
        User mUser;
        
        public RegisterUser(User user){
            mUser = user;
        }
        
        @Override
        public void run(){
            HttpUtils httpUtils = new HttpUtils(getApplicationContext());
            try{
                JSONObject jsonUser = new JSONObject();
                jsonUser.put("Username",mUser.name);
                jsonUser.put("Password",mUser.pwd);
                jsonUser.put("RenterId",mUser.company_id);
                jsonUser.put("CompanyName",mUser.company_name);
                jsonUser.put("CardId",mUser.cardno);
                jsonUser.put("Mobile",mUser.mobile);
                jsonUser.put("Captcha",mUser.captcha);
                
                
                // The Register endpoint expects the user fields nested under "dto".
                JSONObject param = new JSONObject();
                param.put("dto",jsonUser);
                String result = httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/Register", param);
                Log.d(TAG,"RegisterUser:" + result);
                
                JSONObject jsonData = new JSONObject(result);
                // The reply wraps its payload under the key "d", and an ErrorCode of 0 means
                // success.
                JSONObject jsonResult = jsonData.getJSONObject("d");
                int errorCode = jsonResult.getInt("ErrorCode");
                if(errorCode==0){       //注册成功
                    mHandler.sendMessage(Message.obtain(mHandler,ACTION_REG_SUCCESS,jsonResult));
                }
                else{                   //注册失败
                    mHandler.sendMessage(Message.obtain(mHandler,ACTION_REG_FAIL,jsonResult));
                }
            }
            catch(Exception e){
                Log.e(TAG,e.toString());
                mHandler.sendEmptyMessage(ACTION_REG_TIMEOUT);
            }
            finally{
                mHandler.sendEmptyMessage(ACTION_REG_COMPLETE);
            }
        }
    }
    
    /**
     * Requests the SMS captcha on a worker thread, using the values captured when sendCaptCha
     * started it.
     */
    class SendCaptCha implements Runnable{
        String mName;
        String mCompany;
        String mCardNo;
        String mMobile;
        
        public SendCaptCha(String name,String company,String cardNo,String mobile){
            mName = name;
            mCompany = company;
            mCardNo = cardNo;
            mMobile = mobile;
        }
        
        public void run(){
            HttpUtils httpUtils = new HttpUtils(getApplicationContext());
            try{
                JSONObject jsonSms = new JSONObject();
                jsonSms.put("username",mName);
                jsonSms.put("cardId",mCardNo);
                jsonSms.put("companyName",mCompany);
                jsonSms.put("mobile",mMobile);
                
                // Unlike Register, this endpoint takes the fields at the top level, not wrapped in
                // "dto".
                String result = httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/GetSmsCaptcha4Register", jsonSms);
                Log.d(TAG,"SendCaptCha:" + result);
                JSONObject jsonData = new JSONObject(result);
                JSONObject jsonResult = jsonData.getJSONObject("d");
                int errorCode = jsonResult.getInt("ErrorCode");
                
                if(errorCode==0){
                    mHandler.sendEmptyMessage(ACTION_SEND_CAPTCHA_SUCCESS);
                }
                else{
                    String errorMsg = jsonResult.getString("ErrorMsg");
                    mHandler.sendMessage(Message.obtain(mHandler,ACTION_SEND_CAPTCHA_FAIL,errorMsg));
                }
            }
            catch(Exception e){
                Log.e(TAG,e.toString());
                //网络异常，计数，满三次提示超时
                captcha_retry++; 
                if(captcha_retry<3){
                    mHandler.sendMessageDelayed(Message.obtain(mHandler,ACTION_SEND_CAPTCHA,mMobile),1000L);
                }
                else{
                    mHandler.sendMessage(Message.obtain(mHandler,ACTION_SEND_CAPTCHA_FAIL,getString(R.string.alert_user_register_captcha_network_timeout)));
                }
            }
        }
    }
}
