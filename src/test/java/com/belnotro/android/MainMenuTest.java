/*
 * Robolectric tests of the main menu. They cover what it shows for a logged-in user, which screen
 * each entry starts, and which entries stay hidden for a company outside the VIP set. They also
 * cover the dialogs for a session the server no longer accepts, the update dialog for a newer
 * version, and an HTTP log without the session. sessionDialogLogsOut and updateDialogDownloads
 * hold the steps shared by two pairs of tests, which differ only in the expected text or the
 * forced flag.
 */
package com.belnotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MainMenuActivity;
import com.belnotro.android.ui.card.CardRechargeMainActivity;
import com.belnotro.android.ui.cinema.CinemaMainActivity;
import com.belnotro.android.ui.common.CommonMainActivity;
import com.belnotro.android.ui.dining.DiningMainActivity;
import com.belnotro.android.ui.gym.GymMainActivity;
import com.belnotro.android.ui.notify.NotifyListActivity;
import com.belnotro.android.ui.repair.RepairMainActivity;
import com.belnotro.android.ui.user.UserCenterActivity;
import com.belnotro.android.ui.user.UserLoginActivity;
import com.belnotro.android.ui.visitor.VisitorMainActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainMenuTest extends AppTestBase {

    Application app = RuntimeEnvironment.getApplication();

    MainMenuActivity menu() {
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    /** The centre colour of the head image: the seed's head for user 10001 is purple. */
    static int headColor(ImageView head) {
        // The cast needs a BitmapDrawable; any other drawable throws ClassCastException.
        return ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(32, 32);
    }

    String started(MainMenuActivity menu, int id) {
        menu.findViewById(id).performClick();
        // Robolectric records the start instead of launching it, and this returns the recorded
        // intent's class name; a click that starts nothing makes this throw.
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuShowsUserHeadUnreadAndOpensEachScreen() throws Exception {
        login("13800000001", "123456");
        MainMenuActivity menu = menu();
        TextView unread = menu.findViewById(R.id.menu_notify).findViewById(R.id.menu_custom_button_txtunread);
        ImageView head = menu.findViewById(R.id.main_menu_imgHead);
        // The unread count, the downloaded head image and the VIP entries each come from separate
        // requests, so all three are waited for together.
        waitFor(() -> unread.getVisibility() == View.VISIBLE && headColor(head) == 0xFF8E24AA
                && menu.findViewById(R.id.menu_cinema).getVisibility() == View.VISIBLE);
        assertEquals("林晓", ((TextView) menu.findViewById(R.id.main_menu_txtName)).getText().toString());
        assertEquals("青禾科技有限公司", ((TextView) menu.findViewById(R.id.main_menu_txtCompany)).getText().toString());
        assertEquals("4", unread.getText().toString());
        // The head image is saved in the images folder under a name built from the user id.
        assertTrue(new File(AppConfig.getImages() + "h_10001.png").exists());
        assertEquals(0xFF8E24AA, headColor(head));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_gym).getVisibility());

        menu.findViewById(R.id.menu_notify).performClick();
        Intent notices = shadowOf(menu).getNextStartedActivity();
        assertEquals(NotifyListActivity.class.getName(), notices.getComponent().getClassName());
        // The mansion dot flag is passed on to the notice list.
        assertTrue(notices.getBooleanExtra("INTENT_PARMS_MANSION_DOT", false));
        assertEquals(RepairMainActivity.class.getName(), started(menu, R.id.menu_repair));
        assertEquals(GymMainActivity.class.getName(), started(menu, R.id.menu_gym));
        assertEquals(CommonMainActivity.class.getName(), started(menu, R.id.menu_public));
        assertEquals(VisitorMainActivity.class.getName(), started(menu, R.id.menu_visitor));
        assertEquals(CinemaMainActivity.class.getName(), started(menu, R.id.menu_cinema));
        assertEquals(CardRechargeMainActivity.class.getName(), started(menu, R.id.menu_recharge));
        assertEquals(DiningMainActivity.class.getName(), started(menu, R.id.menu_dining));
        assertEquals(UserCenterActivity.class.getName(), started(menu, R.id.title_btnright));
        assertEquals(UserCenterActivity.class.getName(), started(menu, R.id.main_menu_imgHead));
        // The express entry is disabled: it starts nothing and shows a toast instead.
        menu.findViewById(R.id.menu_express).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(app.getString(R.string.alert_menu_diable), ShadowToast.getTextOfLatestToast());
        // Neither session dialog appeared at any point in this flow.
        assertFalse(alertMessage().equals(app.getString(R.string.alert_user_cookie_invalid))
                || alertMessage().equals(app.getString(R.string.alert_user_cookie_relogin)));
    }

    @Test
    public void cinemaAndGymStayHiddenOutsideVipCompanies() throws Exception {
        login("13800000002", "654321");
        MainMenuActivity menu = menu();
        // Waits until the public query result is stored, so the visibility checks run after the
        // menu has made its decision.
        waitFor(() -> !AppConfig.getAppPublicQuery(app).isEmpty());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_cinema).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_gym).getVisibility());
    }

    void sessionDialogLogsOut(String expected) throws Exception {
        MainMenuActivity menu = menu();
        waitFor(() -> alertMessage().equals(expected));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(expected, alertMessage());
        // The dialog cannot be dismissed, so confirming is the only way on. Confirming clears the
        // user, starts login and finishes the menu.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work finish before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(AppConfig.getUser(app));
        assertEquals(UserLoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void unknownCookieShowsInvalidSessionAndLogsOut() throws Exception {
        login("13800000001", "123456");
        // A cookie the server does not know.
        AppConfig.setCookie(app, "0000");
        sessionDialogLogsOut(app.getString(R.string.alert_user_cookie_invalid));
    }

    @Test
    public void loginElsewhereShowsReloginAndLogsOut() throws Exception {
        login("13800000001", "123456");
        // A second login with the same account, sent straight over HTTP, is expected to make the
        // server report the app's session as logged in elsewhere.
        HttpURLConnection other = (HttpURLConnection) new URL(server.address() + "/Phone/AppUser.aspx/Login").openConnection();
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write("{\"account\":\"13800000001\",\"password\":\"e14fcd72fc01736928c70c08a0328de5\"}".getBytes("UTF-8"));
        }
        // The second login must succeed before the menu is opened.
        assertEquals(200, other.getResponseCode());
        sessionDialogLogsOut(app.getString(R.string.alert_user_cookie_relogin));
    }

    void updateDialogDownloads(String forced) throws Exception {
        JsonObject version = server.db.getAsJsonObject("version");
        String path = version.get("path").getAsString();
        int before = server.hits(path);
        // Raising versionCode in the server's version record makes the version check report an
        // update; forcelb carries the forced flag.
        version.addProperty("versionCode", 2);
        version.addProperty("forcelb", forced);
        try {
            login("13800000001", "123456");
            menu();
            waitFor(() -> alertMessage().equals("发现新版本，是否更新？"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Y makes the dialog non-cancelable and hides its negative button, while N keeps both.
            assertEquals(!forced.equals("Y"), shadowOf(dialog).isCancelable());
            assertEquals(!forced.equals("Y"), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming downloads from the record's path, which must count exactly one more
            // request.
            waitFor(() -> server.hits(path) > before);
            assertEquals(before + 1, server.hits(path));
        } finally {
            // versionCode goes back to 1 even when an assertion fails.
            version.addProperty("versionCode", 1);
        }
    }

    @Test
    public void newerVersionOffersUpdateAndDownloadsIt() throws Exception {
        updateDialogDownloads("N");
    }

    @Test
    public void forcedUpdateCannotBeDeclined() throws Exception {
        updateDialogDownloads("Y");
    }

    @Test
    public void requestLogLeavesOutSessionCookieAndUserId() throws Exception {
        login("13800000001", "123456");
        menu();
        StringBuilder log = new StringBuilder();
        // Waits until at least one response has been fully logged, then reads the whole OkHttp
        // log.
        waitFor(() -> ShadowLog.getLogsForTag("OkHttp").stream().anyMatch(l -> l.msg.startsWith("<-- END HTTP")));
        ShadowLog.getLogsForTag("OkHttp").forEach(l -> log.append(l.msg).append('\n'));
        // The version check appears in the log, yet neither the cookie value nor a userid
        // parameter does.
        assertTrue(log.toString().contains("CheckVersion"));
        assertFalse(log.toString().contains(AppConfig.getCookie(app)));
        assertFalse(log.toString().contains("userid="));
    }
}
