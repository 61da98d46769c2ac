/*
 * Robolectric tests of the login screen. A good login stores the user and session cookie, opens
 * the main menu and restarts push. Empty fields are stopped before any request, a wrong password
 * shows the server's message, and an unreachable server shows the timeout text. typeAndLogin
 * builds the screen, fills both fields and presses login, then returns at once, so each test waits
 * for its own outcome.
 */
package com.belnotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MainMenuActivity;
import com.belnotro.android.ui.user.UserLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    /**
     * Login endpoint whose request count server.hits reports.
     */
    static final String LOGIN = "/Phone/AppUser.aspx/Login";

    Application app = RuntimeEnvironment.getApplication();

    UserLoginActivity typeAndLogin(String account, String password) {
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_login_username)).setText(account);
        ((EditText) activity.findViewById(R.id.user_login_pwd)).setText(password);
        activity.findViewById(R.id.user_login_btnlogin).performClick();
        return activity;
    }

    @Test
    public void loginStoresUserAndCookieAndOpensMenu() throws Exception {
        // Push is stopped first so the last assertion shows that login turned it back on.
        JPushInterface.stopPush(app);
        UserLoginActivity activity = typeAndLogin("13800000001", "123456");
        // Right after the click, the newest dialog is the progress dialog of the pending request.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The screen finishes once login succeeds, and the progress dialog is gone by then.
        waitFor(() -> activity.isFinishing());
        assertFalse(progress.isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10001", AppConfig.getUser(app).userId);
        assertEquals("青禾科技有限公司", AppConfig.getUser(app).company_name);
        assertEquals(32, AppConfig.getCookie(app).length());
        assertFalse(JPushInterface.isPushStopped(app));
    }

    @Test
    public void emptyFieldsShowToastAndSendNothing() {
        // An unchanged request count shows that both empty-field checks stop the login before
        // anything is sent.
        int before = server.hits(LOGIN);
        typeAndLogin("", "123456");
        assertEquals(app.getString(R.string.alert_user_login_account_null), ShadowToast.getTextOfLatestToast());
        typeAndLogin("13800000001", "");
        assertEquals(app.getString(R.string.alert_user_login_pwd_null), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.hits(LOGIN));
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        UserLoginActivity activity = typeAndLogin("13800000001", "000000");
        waitFor(() -> alertMessage().equals("用户名或密码错误"));
        assertEquals("用户名或密码错误", alertMessage());
        // A failed login keeps the screen open and stores no user.
        assertFalse(activity.isFinishing());
        assertNull(AppConfig.getUser(app));
    }

    @Test
    public void unreachableServerShowsTimeout() throws Exception {
        String address = System.getProperty("belnotro.server");
        // Nothing listens on port 1 of the local host, so the request fails.
        System.setProperty("belnotro.server", "http://127.0.0.1:1");
        try {
            typeAndLogin("13800000001", "123456");
            String timeout = app.getString(R.string.alert_user_login_timeout);
            waitFor(() -> alertMessage().equals(timeout));
            assertEquals(timeout, alertMessage());
        } finally {
            // The address is restored in finally so later tests reach the server even when an
            // assertion fails.
            System.setProperty("belnotro.server", address);
        }
        assertNull(AppConfig.getUser(app));
    }
}
