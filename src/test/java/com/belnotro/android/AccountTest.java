/*
 * Drives the account screens end to end under Robolectric against the test server from
 * AppTestBase: registration, login, forgotten and changed passwords, mobile and card changes, head
 * images, logout and the start-up receiver. Helpers open fully set-up activities, type into fields
 * and wait for background requests. Most tests then check the server's stored data, or log in
 * again through the real login screen to prove a change took effect. Services the app starts are
 * only recorded, so runStartedService pops and runs each one, letting a test check its effects in
 * order.
 */
package com.belnotro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belnotro.android.config.AppConfig;
import com.belnotro.android.receiver.AppStartReceiver;
import com.belnotro.android.service.GetUserInfoService;
import com.belnotro.android.service.RegisterPushDeviceService;
import com.belnotro.android.service.UploadUserHeadIconService;
import com.belnotro.android.ui.MainMenuActivity;
import com.belnotro.android.ui.user.SelectCompanyActivity;
import com.belnotro.android.ui.user.UserCenterActivity;
import com.belnotro.android.ui.user.UserChangePwdActivity;
import com.belnotro.android.ui.user.UserEditCardActivity;
import com.belnotro.android.ui.user.UserEditMobileActivity;
import com.belnotro.android.ui.user.UserEditPwdActivity;
import com.belnotro.android.ui.user.UserForgetPwdActivity;
import com.belnotro.android.ui.user.UserLoginActivity;
import com.belnotro.android.ui.user.UserRegisterActivity;
import com.belnotro.android.ui.user.UserRegisterCompleteActivity;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    /**
     * Page-method paths whose hit counts show whether a screen sent a request at all.
     */
    static final String REG_CAPTCHA = "/Phone/AppUser.aspx/GetSmsCaptcha4Register";
    static final String REGISTER = "/Phone/AppUser.aspx/Register";

    Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, resume and visible, so views and listeners
     * exist before a test touches them.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in through the login screen; false when the server refuses. */
    static boolean logsIn(String account, String password) throws Exception {
        // A fresh login screen each time, so no earlier input or alert affects the attempt.
        UserLoginActivity activity = open(UserLoginActivity.class, null);
        type(activity, R.id.user_login_username, account);
        type(activity, R.id.user_login_pwd, password);
        activity.findViewById(R.id.user_login_btnlogin).performClick();
        // Waits for either outcome: the screen finishing after success, or the server's refusal
        // message shown in an alert.
        waitFor(() -> activity.isFinishing() || alertMessage().equals("用户名或密码错误"));
        return activity.isFinishing();
    }

    /** Runs the service the app asked to start, as the system would. */
    Intent runStartedService(Class<? extends Service> type) {
        // Started services are only recorded, so this takes the next one, checks it is the
        // expected class, and runs create and a single start command itself.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        return intent;
    }

    static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets whatever the button's listener posted run before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The register screen with name, company (picked as the app does), card and mobile filled. */
    UserRegisterActivity registerForm(String mobile) {
        UserRegisterActivity reg = open(UserRegisterActivity.class, null);
        type(reg, R.id.user_register_name, "钱多");
        reg.findViewById(R.id.user_register_selectCompany).performClick();
        // Answers the company picker with a result instead of opening SelectCompanyActivity. The
        // id 103 and name are those that picking the third row gives in the first test.
        shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("id", "103").putExtra("name", "明川律师事务所"));
        type(reg, R.id.user_register_cardNo, "88009001");
        type(reg, R.id.user_register_mobile, mobile);
        return reg;
    }

    void sendRegisterCaptcha(UserRegisterActivity reg) throws Exception {
        reg.findViewById(R.id.user_register_btnCaptcha).performClick();
        // Waits until the captcha row shows, which is taken here as the sign that sending
        // succeeded.
        waitFor(() -> reg.findViewById(R.id.user_register_captcharLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void registerWithPickedCompanyAndCaptchaThenLogIn() throws Exception {
        UserRegisterActivity reg = open(UserRegisterActivity.class, null);
        type(reg, R.id.user_register_name, "钱多");
        reg.findViewById(R.id.user_register_selectCompany).performClick();
        Intent pick = shadowOf(reg).getNextStartedActivity();
        SelectCompanyActivity select = open(SelectCompanyActivity.class, pick);
        ListView list = select.findViewById(R.id.user_select_company_listview);
        // The adapter appears once the company list has arrived; the test server offers three
        // companies.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // Row 2 is the third company. Picking it finishes the picker, and its result is handed
        // back to the register screen by hand.
        shadowOf(list).performItemClick(2);
        assertTrue(select.isFinishing());
        shadowOf(reg).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("明川律师事务所", text(reg, R.id.user_register_company));
        type(reg, R.id.user_register_cardNo, "88009001");
        type(reg, R.id.user_register_mobile, "13900000001");
        sendRegisterCaptcha(reg);
        // The captcha is read from the test server's store for that mobile, as a user would read
        // the SMS.
        type(reg, R.id.user_register_captcha, server.captchas.get("13900000001"));
        type(reg, R.id.user_register_password, "abc123");
        type(reg, R.id.user_register_confirmpassword, "abc123");
        reg.findViewById(R.id.user_register_btnReg).performClick();
        // Registration has succeeded once the screen starts the completion activity, whose intent
        // carries the new login account.
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        Intent done = shadowOf(reg).getNextStartedActivity();
        String userId = done.getStringExtra(UserRegisterCompleteActivity.INTENT_PARMS_USERID);
        UserRegisterCompleteActivity complete = open(UserRegisterCompleteActivity.class, done);
        assertEquals("注册成功！您的登录账号为：" + userId, text(complete, R.id.user_complete_txtMsg));
        complete.findViewById(R.id.user_complete_btnLogin).performClick();
        Intent toLogin = shadowOf(complete).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        UserLoginActivity login = open(UserLoginActivity.class, toLogin);
        // The completion screen passes the account on, so the login screen opens with it already
        // filled in.
        assertEquals(userId, text(login, R.id.user_login_username));
        // The captcha is gone from the server after a successful registration, so it cannot be
        // used twice.
        assertFalse(server.captchas.containsKey("13900000001"));

        // Logging in with the new account proves the server stored it, and the stored user carries
        // the registered name, mobile, company and card.
        assertTrue(logsIn(userId, "abc123"));
        assertEquals("钱多", AppConfig.getUser(app).userName);
        assertEquals("13900000001", AppConfig.getUser(app).mobile);
        assertEquals("103", AppConfig.getUser(app).company_id);
        assertEquals("88009001", AppConfig.getUser(app).cardno);
    }

    @Test
    public void registerFieldChecksShowTheirMessageAndSendNothing() throws Exception {
        // Hit counts before the test. Every check below must fail in the app, so both counts must
        // stay unchanged.
        int captchas = server.hits(REG_CAPTCHA);
        int registers = server.hits(REGISTER);
        UserRegisterActivity reg = open(UserRegisterActivity.class, null);
        View captcha = reg.findViewById(R.id.user_register_btnCaptcha);
        // Fields are checked in order and the first failure stops: an empty name first, then the
        // missing company.
        captcha.performClick();
        assertEquals(app.getString(R.string.alert_user_register_name_null), text(reg, R.id.user_register_alert_name));
        type(reg, R.id.user_register_name, "钱多");
        captcha.performClick();
        assertEquals(app.getString(R.string.alert_user_register_company_null), text(reg, R.id.user_register_alert_company));

        // A fresh form with everything filled except the mobile.
        reg = registerForm("");
        reg.findViewById(R.id.user_register_btnCaptcha).performClick();
        assertEquals(app.getString(R.string.alert_user_register_mobile_null), text(reg, R.id.user_register_alert_mobile));
        // A mobile the form rejects as invalid; the unchanged hit count below shows no request
        // went out.
        type(reg, R.id.user_register_mobile, "12900000001");
        reg.findViewById(R.id.user_register_btnCaptcha).performClick();
        assertEquals(app.getString(R.string.alert_user_register_mobile_invalidate), text(reg, R.id.user_register_alert_mobile));
        // Register also checks the card number, so clearing it shows the card message.
        type(reg, R.id.user_register_cardNo, "");
        reg.findViewById(R.id.user_register_btnReg).performClick();
        assertEquals(app.getString(R.string.alert_user_register_cardNo_null), text(reg, R.id.user_register_alert_cardNo));
        type(reg, R.id.user_register_cardNo, "88009002");
        type(reg, R.id.user_register_mobile, "13900000002");
        // With valid fields but no captcha sent yet, register refuses before sending anything.
        reg.findViewById(R.id.user_register_btnReg).performClick();
        assertEquals(app.getString(R.string.alert_user_register_captcha_not_send), text(reg, R.id.user_register_alert_mobile));
        // Lets any posted work run before the captcha hit count is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(captchas, server.hits(REG_CAPTCHA));

        // After a real send, register checks the captcha, the password, the confirmation and their
        // match, in turn.
        sendRegisterCaptcha(reg);
        reg.findViewById(R.id.user_register_btnReg).performClick();
        assertEquals(app.getString(R.string.alert_user_register_captcha_null), text(reg, R.id.user_register_alert_captcha));
        type(reg, R.id.user_register_captcha, "1");
        reg.findViewById(R.id.user_register_btnReg).performClick();
        assertEquals(app.getString(R.string.alert_user_register_pwd_null), text(reg, R.id.user_register_alert_password));
        type(reg, R.id.user_register_password, "abc123");
        reg.findViewById(R.id.user_register_btnReg).performClick();
        assertEquals(app.getString(R.string.alert_user_register_confirm_null), text(reg, R.id.user_register_alert_confirm));
        // The confirmation differs by one digit; the mismatch message shows under the password
        // field.
        type(reg, R.id.user_register_confirmpassword, "abc124");
        reg.findViewById(R.id.user_register_btnReg).performClick();
        assertEquals(app.getString(R.string.alert_user_register_pwd_different), text(reg, R.id.user_register_alert_password));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(registers, server.hits(REGISTER));
    }

    @Test
    public void registerRefusesTakenMobileAndWrongOrReplacedCaptcha() throws Exception {
        // 13800000001 already belongs to an account, so the captcha request is refused with that
        // message.
        UserRegisterActivity taken = registerForm("13800000001");
        taken.findViewById(R.id.user_register_btnCaptcha).performClick();
        waitFor(() -> text(taken, R.id.user_register_alert_mobile).equals("该手机号码已注册"));
        assertEquals("该手机号码已注册", text(taken, R.id.user_register_alert_mobile));

        // Two forms for the same mobile. The second send replaces the first captcha, so both a
        // wrong code and the replaced one must be refused.
        UserRegisterActivity first = registerForm("13900000003");
        sendRegisterCaptcha(first);
        String replaced = server.captchas.get("13900000003");
        sendRegisterCaptcha(registerForm("13900000003"));
        for (String code : new String[] { "000000x", replaced }) {
            type(first, R.id.user_register_captcha, code);
            type(first, R.id.user_register_password, "abc123");
            type(first, R.id.user_register_confirmpassword, "abc123");
            // Cleared so the wait sees this attempt's alert and not the previous one.
            ShadowAlertDialog.reset();
            first.findViewById(R.id.user_register_btnReg).performClick();
            waitFor(() -> alertMessage().equals("验证码错误或已失效"));
            assertEquals("验证码错误或已失效", alertMessage());
        }
        // Nothing was registered: no completion screen opened and the account cannot log in.
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(logsIn("13900000003", "abc123"));
    }

    @Test
    public void unreachableServerTriesCaptchaThreeTimesThenShowsTimeout() throws Exception {
        UserRegisterActivity reg = registerForm("13900000004");
        String timeout = app.getString(R.string.alert_user_register_captcha_network_timeout);
        // The server address is pointed at a closed local port and restored in finally, so later
        // tests reach the test server again.
        String address = System.getProperty("belnotro.server");
        System.setProperty("belnotro.server", "http://127.0.0.1:1");
        int retries = 0;
        try {
            for (int tap = 0; tap < 2; tap++) { // each tap tries three times
                ((TextView) reg.findViewById(R.id.user_register_alert_mobile)).setText("");
                reg.findViewById(R.id.user_register_btnCaptcha).performClick();
                // A ten-second deadline per tap, so a hang ends in a failed assertion instead of
                // an endless loop.
                long deadline = System.currentTimeMillis() + 10000;
                while (!text(reg, R.id.user_register_alert_mobile).equals(timeout) && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle();
                    // A non-zero next scheduled time means a delayed retry is waiting on the main
                    // looper. It is counted, then run by moving the clock forward one second.
                    if (!shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                        retries++;
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    }
                    Thread.sleep(10);
                }
            }
        } finally {
            System.setProperty("belnotro.server", address);
        }
        assertEquals(timeout, text(reg, R.id.user_register_alert_mobile));
        // Three tries per tap leave two delayed retries between them, so two taps make four.
        assertEquals(4, retries);
    }

    @Test
    public void forgotPasswordChecksCaptchaThenSetsNewPassword() throws Exception {
        UserForgetPwdActivity forget = open(UserForgetPwdActivity.class, null);
        type(forget, R.id.user_forget_mobile, "13800000004");
        forget.findViewById(R.id.user_forget_btnSendCode).performClick();
        // A toast confirms the captcha was sent, and the code is then read from the server store.
        waitFor(() -> app.getString(R.string.alert_user_forget_captcha_success).equals(ShadowToast.getTextOfLatestToast()));
        type(forget, R.id.user_forget_code, server.captchas.get("13800000004"));
        forget.findViewById(R.id.user_forget_btnOK).performClick();
        // A correct code opens the edit-password screen, started from the forget screen.
        waitFor(() -> shadowOf(forget).peekNextStartedActivity() != null);
        UserEditPwdActivity edit = open(UserEditPwdActivity.class, shadowOf(forget).getNextStartedActivity());
        // The name must match the account of this mobile; a wrong name is refused in the next
        // test.
        type(edit, R.id.user_edit_pwd_name, "赵明");
        type(edit, R.id.user_edit_pwd_password, "222333");
        type(edit, R.id.user_edit_pwd_confirmpassword, "222333");
        edit.findViewById(R.id.user_edit_pwd_btnOK).performClick();
        waitFor(() -> alertMessage().equals(app.getString(R.string.alert_user_edit_success)));
        // Confirming the success alert leads the screen to open login.
        clickOk();
        assertEquals(UserLoginActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // The old password now fails and only the new one works.
        assertFalse(logsIn("13800000004", "222222"));
        assertTrue(logsIn("13800000004", "222333"));
    }

    @Test
    public void forgotPasswordRefusesUnknownMobileWrongOrUsedCaptchaAndOtherName() throws Exception {
        UserForgetPwdActivity forget = open(UserForgetPwdActivity.class, null);
        type(forget, R.id.user_forget_mobile, "13900000009");
        forget.findViewById(R.id.user_forget_btnSendCode).performClick();
        // An unregistered mobile is answered with a toast saying so.
        waitFor(() -> "该手机号码未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("该手机号码未注册", ShadowToast.getTextOfLatestToast());

        type(forget, R.id.user_forget_mobile, "13800000002");
        forget.findViewById(R.id.user_forget_btnSendCode).performClick();
        waitFor(() -> server.captchas.containsKey("13800000002"));
        String code = server.captchas.get("13800000002");
        TextView alert = forget.findViewById(R.id.user_forget_txtCodeAlert);
        // A prefixed, and so wrong, code shows the inline alert instead of opening the next
        // screen.
        type(forget, R.id.user_forget_code, "x" + code);
        forget.findViewById(R.id.user_forget_btnOK).performClick();
        waitFor(() -> alert.getVisibility() == View.VISIBLE);
        assertEquals("验证码错误或已失效", alert.getText().toString());
        type(forget, R.id.user_forget_code, code);
        forget.findViewById(R.id.user_forget_btnOK).performClick();
        waitFor(() -> shadowOf(forget).peekNextStartedActivity() != null);
        UserEditPwdActivity edit = open(UserEditPwdActivity.class, shadowOf(forget).getNextStartedActivity());
        // The alert is hidden and the same code submitted again, showing that a captcha which
        // already opened the edit screen is refused.
        alert.setVisibility(View.GONE);
        forget.findViewById(R.id.user_forget_btnOK).performClick();
        waitFor(() -> alert.getVisibility() == View.VISIBLE);
        assertEquals("验证码错误或已失效", alert.getText().toString());

        // The still-open edit screen now sends a name that does not match this mobile. The server
        // refuses, and the old password stays valid.
        type(edit, R.id.user_edit_pwd_name, "林晓");
        type(edit, R.id.user_edit_pwd_password, "111111");
        type(edit, R.id.user_edit_pwd_confirmpassword, "111111");
        edit.findViewById(R.id.user_edit_pwd_btnOK).performClick();
        waitFor(() -> alertMessage().equals("用户名与手机号码不符"));
        assertEquals("用户名与手机号码不符", alertMessage());
        assertTrue(logsIn("13800000002", "654321"));
    }

    @Test
    public void changePasswordFromUserCentre() throws Exception {
        login("10003", "111111");
        UserCenterActivity centre = open(UserCenterActivity.class, null);
        centre.findViewById(R.id.user_center_btnEditPwd).performClick();
        // The centre's button starts the change screen, and its intent is opened as the next
        // activity.
        UserChangePwdActivity change = open(UserChangePwdActivity.class, shadowOf(centre).getNextStartedActivity());
        type(change, R.id.user_change_pwd_oldpassword, "111111");
        type(change, R.id.user_change_pwd_newpassword, "111222");
        type(change, R.id.user_change_pwd_confirmpassword, "111222");
        change.findViewById(R.id.user_change_pwd_btnOK).performClick();
        waitFor(() -> alertMessage().equals(app.getString(R.string.alert_user_edit_success)));
        clickOk();
        // The change screen closes only after its success alert is confirmed.
        assertTrue(change.isFinishing());
        // After the change, the old password fails and the new one succeeds.
        assertFalse(logsIn("10003", "111111"));
        assertTrue(logsIn("10003", "111222"));
    }

    @Test
    public void accountFormsCheckFieldsAndRefuseWrongPasswordOrCaptcha() throws Exception {
        login("13800000001", "123456");
        UserChangePwdActivity change = open(UserChangePwdActivity.class, null);
        // An empty submit is stopped in the app with a toast about the old password.
        change.findViewById(R.id.user_change_pwd_btnOK).performClick();
        assertEquals(app.getString(R.string.alert_user_change_oldpwd_null), ShadowToast.getTextOfLatestToast());
        type(change, R.id.user_change_pwd_oldpassword, "000000");
        type(change, R.id.user_change_pwd_newpassword, "111222");
        type(change, R.id.user_change_pwd_confirmpassword, "111223");
        // Mismatched new passwords are also caught before any request is sent.
        change.findViewById(R.id.user_change_pwd_btnOK).performClick();
        assertEquals(app.getString(R.string.alert_user_change_pwd_different), ShadowToast.getTextOfLatestToast());
        type(change, R.id.user_change_pwd_confirmpassword, "111222");
        // The fields pass the app's checks, but the server rejects the wrong old password.
        change.findViewById(R.id.user_change_pwd_btnOK).performClick();
        waitFor(() -> alertMessage().equals("原密码错误"));
        assertEquals("原密码错误", alertMessage());

        UserEditCardActivity card = open(UserEditCardActivity.class, null);
        type(card, R.id.user_edit_card_cardno, "88000099");
        // The card form needs the password as well as the card number.
        card.findViewById(R.id.user_edit_card_btnOK).performClick();
        assertEquals(app.getString(R.string.alert_user_edit_card_pwd_null), ShadowToast.getTextOfLatestToast());

        UserEditMobileActivity mobile = open(UserEditMobileActivity.class, null);
        // Moving to a mobile that is already registered is refused at the captcha request.
        type(mobile, R.id.user_edit_mobile_mobile, "13800000002");
        mobile.findViewById(R.id.user_edit_mobile_btnSendCode).performClick();
        waitFor(() -> "该手机号码已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("该手机号码已注册", ShadowToast.getTextOfLatestToast());
        type(mobile, R.id.user_edit_mobile_mobile, "13900000007");
        // Submitting without a captcha is stopped in the app.
        mobile.findViewById(R.id.user_edit_mobile_btnOK).performClick();
        assertEquals(app.getString(R.string.alert_user_change_mobile_captcha_null), ShadowToast.getTextOfLatestToast());
        mobile.findViewById(R.id.user_edit_mobile_btnSendCode).performClick();
        waitFor(() -> server.captchas.containsKey("13900000007"));
        String code = server.captchas.get("13900000007");
        // Each row holds a code, a password and the expected refusal: first a right code with a
        // wrong password, then a wrong code with the right password.
        for (String[] attempt : new String[][] { { code, "000000", "密码错误" }, { "x" + code, "123456", "验证码错误或已失效" } }) {
            type(mobile, R.id.user_edit_mobile_code, attempt[0]);
            type(mobile, R.id.user_edit_mobile_password, attempt[1]);
            mobile.findViewById(R.id.user_edit_mobile_btnOK).performClick();
            waitFor(() -> alertMessage().equals(attempt[2]));
            assertEquals(attempt[2], alertMessage());
        }
        // After all the refusals, the account still logs in and keeps its old mobile.
        assertTrue(logsIn("13800000001", "123456"));
        assertEquals("13800000001", AppConfig.getUser(app).mobile);
    }

    @Test
    public void changeMobileWithCaptchaRefreshesStoredUser() throws Exception {
        login("10005", "333333");
        UserEditMobileActivity edit = open(UserEditMobileActivity.class, null);
        type(edit, R.id.user_edit_mobile_mobile, "13900000005");
        edit.findViewById(R.id.user_edit_mobile_btnSendCode).performClick();
        waitFor(() -> server.captchas.containsKey("13900000005"));
        type(edit, R.id.user_edit_mobile_code, server.captchas.get("13900000005"));
        type(edit, R.id.user_edit_mobile_password, "333333");
        edit.findViewById(R.id.user_edit_mobile_btnOK).performClick();
        // The success alert shows first. The screen has also started GetUserInfoService, which the
        // test runs by hand so the stored user is refreshed.
        waitFor(() -> alertMessage().equals(app.getString(R.string.alert_user_change_mobile_edit_success)));
        runStartedService(GetUserInfoService.class);
        waitFor(() -> AppConfig.getUser(app).mobile.equals("13900000005"));
        assertEquals("13900000005", AppConfig.getUser(app).mobile);
        // The refresh replaces the whole stored user, so fields the server returns, such as
        // usertype, come back along with the new mobile.
        assertEquals("1", AppConfig.getUser(app).usertype);
        // The screen finishes only after the alert is confirmed.
        clickOk();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void changeCardRefreshesStoredUser() throws Exception {
        login("10005", "333333");
        UserEditCardActivity edit = open(UserEditCardActivity.class, null);
        type(edit, R.id.user_edit_card_cardno, "88000055");
        type(edit, R.id.user_edit_card_password, "333333");
        edit.findViewById(R.id.user_edit_card_btnOK).performClick();
        waitFor(() -> alertMessage().equals(app.getString(R.string.alert_user_edit_card_success)));
        // As with the mobile, the new card reaches the stored user only after the refresh service
        // runs.
        runStartedService(GetUserInfoService.class);
        waitFor(() -> AppConfig.getUser(app).cardno.equals("88000055"));
        assertEquals("88000055", AppConfig.getUser(app).cardno);
    }

    /** A picture where the camera or the gallery puts it. */
    static void writePicture() throws Exception {
        // A 200x160 picture, so the head image needs cropping to a square as well as scaling.
        Bitmap picture = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(AppConfig.getTmpPicPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static byte[] serverHead(String userId) throws Exception {
        // Downloads the head the server holds for a user, so it can be compared byte for byte with
        // the local file.
        return new URL(server.address() + "/Phone/AvatorDown.aspx?userId=" + userId).openStream().readAllBytes();
    }

    @Test
    public void userCentreShowsUserAndUploadsTakenOrPickedHead() throws Exception {
        login("10006", "444444");
        UserCenterActivity centre = open(UserCenterActivity.class, null);
        // The centre shows the name with the account, then the company, card and mobile of the
        // stored user.
        assertEquals("吴桐(10006)", text(centre, R.id.user_center_txtName));
        assertEquals("青禾科技有限公司", text(centre, R.id.user_center_txtCompany));
        assertEquals("88000006", text(centre, R.id.user_center_btnEditCard));
        assertEquals("13800000006", text(centre, R.id.user_center_btnEditMobile));
        File head = new File(AppConfig.getImages() + "h_10006.png");
        // The saved head is expected at the ic_user_head width less 5 pixels.
        int size = app.getResources().getDrawable(R.drawable.ic_user_head).getIntrinsicWidth() - 5;
        writePicture();
        for (int item = 1; item >= 0; item--) { // taken, then picked
            // The head file is removed each round, so the decode below proves this round wrote it.
            head.delete();
            centre.findViewById(R.id.user_center_headLayout).performClick();
            // Item 1 takes a photo and item 0 picks from the gallery. Both are answered with
            // RESULT_OK and read the picture at the tmp path.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            ShadowActivity.IntentForResult source = shadowOf(centre).getNextStartedActivityForResult();
            shadowOf(centre).receiveResult(source.intent, Activity.RESULT_OK, null);
            // Only the camera path goes through a crop activity before the head is saved.
            if (item == 1) {
                ShadowActivity.IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
                assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
                shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_OK, null);
            }
            assertEquals(size, BitmapFactory.decodeFile(head.getPath()).getWidth());
            // A new head counts as not uploaded until UploadUserHeadIconService succeeds.
            assertFalse(AppConfig.getUserHeadUploadState(app));
            runStartedService(UploadUserHeadIconService.class);
            waitFor(() -> AppConfig.getUserHeadUploadState(app));
            // The server now holds exactly the local file.
            assertArrayEquals(Files.readAllBytes(head.toPath()), serverHead("10006"));
        }
        // The main menu shows the same head at the same width.
        MainMenuActivity menu = open(MainMenuActivity.class, null);
        ImageView menuHead = menu.findViewById(R.id.main_menu_imgHead);
        assertEquals(size, ((BitmapDrawable) menuHead.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void logoutEndsSessionClearsUserAndOpensLogin() throws Exception {
        login("10006", "444444");
        String cookie = AppConfig.getCookie(app);
        File head = new File(AppConfig.getImages() + "h_10006.png");
        // An existing head file that logout must delete.
        head.createNewFile();
        UserCenterActivity centre = open(UserCenterActivity.class, null);
        centre.findViewById(R.id.user_center_btnLogout).performClick();
        // Logout finishes in the background, so the test waits until the stored user is gone.
        waitFor(() -> AppConfig.getUser(app) == null);
        assertNull(AppConfig.getUser(app));
        assertNull(AppConfig.getCookie(app));
        assertFalse(head.exists());
        // Logout also stops push, closes the centre and opens the login screen.
        assertTrue(JPushInterface.isPushStopped(app));
        assertTrue(centre.isFinishing());
        assertEquals(UserLoginActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        HttpURLConnection check = (HttpURLConnection) new URL(server.address() + "/Phone/AppUser.aspx/CheckSession").openConnection();
        check.setRequestProperty("Cookie", "zcid=" + cookie + ";userid=10006");
        // The server answers the old cookie with ErrorCode 13, so the session has ended there too.
        assertTrue(new String(check.getInputStream().readAllBytes(), "UTF-8").contains("\"ErrorCode\":13"));
    }

    @Test
    public void appStartRegistersPushDeviceOnceAndRetriesPendingHeadUpload() throws Exception {
        login("10006", "444444");
        File head = new File(AppConfig.getImages() + "h_10006.png");
        writePicture();
        // The head file exists but is not marked uploaded, so the start receiver has an upload to
        // retry.
        Files.copy(new File(AppConfig.getTmpPicPath()).toPath(), head.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        int before = server.hits("/Phone/AppUser.aspx/UpdateRegisterId");
        // The broadcast makes the receiver start both services, which the test runs in that order.
        app.sendBroadcast(new Intent(AppStartReceiver.ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(RegisterPushDeviceService.class);
        runStartedService(UploadUserHeadIconService.class);
        waitFor(() -> AppConfig.getRegisterDeviceState(app) && AppConfig.getUserHeadUploadState(app));
        String registerId = null;
        // Reads the test server's user table to check that the stored registration id is the one
        // push reports.
        for (JsonElement e : server.db.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("UserId").getAsString().equals("10006")) {
                registerId = e.getAsJsonObject().get("RegisterId").getAsString();
            }
        }
        assertEquals(JPushInterface.getRegistrationID(app), registerId);
        assertArrayEquals(Files.readAllBytes(head.toPath()), serverHead("10006"));

        // A second start. The device is already registered, so the register service makes no new
        // call, and no upload starts because the head is marked uploaded.
        app.sendBroadcast(new Intent(AppStartReceiver.ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(RegisterPushDeviceService.class);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one UpdateRegisterId call across both starts.
        assertEquals(before + 1, server.hits("/Phone/AppUser.aspx/UpdateRegisterId"));
    }
}
