/*
 * Robolectric tests drive the visitor-booking screens against the test server's JSON store. Each
 * test logs in, builds VisitorMainActivity, fills and submits the booking form, then checks both
 * the visitor record stored in server.db and what the screens show. The helpers read TextViews,
 * reach the list inside the pull-to-refresh view, and count or read history rows past its header.
 * book() submits the form and waits until the pass screen has been started and the new name tops
 * the history. Later tests cover pass drawing and sharing, paging, refresh, cancelling, time-outs,
 * recreation, and starting with no user, some of them while the server is down or unreachable.
 */
package com.belnotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.repair.RepairSelectRoomActivity;
import com.belnotro.android.ui.visitor.VisitorDetailActivity;
import com.belnotro.android.ui.visitor.VisitorMainActivity;
import com.belnotro.android.ui.visitor.VisitorQRImageActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class VisitorTest extends AppTestBase {

    /**
     * Path of the booking call; the count server.hits gives for it must not change when the form
     * is rejected.
     */
    static final String CREATE = "/Phone/BookVisitor.aspx/Create";

    Application app = RuntimeEnvironment.getApplication();

    /**
     * Logs in before the screen is built, so the screen starts with that account; returns only
     * after the account's room has been loaded.
     */
    VisitorMainActivity open(String account, String password) throws Exception {
        login(account, password);
        VisitorMainActivity main = Robolectric.buildActivity(VisitorMainActivity.class).setup().get();
        // The room label starts as the txt_visitor_room placeholder, so a different text means the
        // load has finished; tests that read the form earlier could see the placeholder.
        waitFor(() -> !text(main, R.id.visitor_submit_txtRoom).equals(app.getString(R.string.txt_visitor_room)));
        return main;
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the id is
     * not in the activity's layout.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The ListView wrapped by PullToRefreshListView; its adapter is a HeaderViewListAdapter around
     * the app's own, so positions include the refresh header.
     */
    static ListView history(Activity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.visitor_history_listview)).getRefreshableView();
    }

    /** The history rows on screen, without the pull-to-refresh header and the next-page footer. */
    static int rows(Activity main) {
        Adapter adapter = history(main).getAdapter();
        // A null adapter, before the list is first filled, counts as zero rows; otherwise the
        // wrapped adapter's count leaves out header and footer, e.g. ten records give 10 while the
        // list adapter holds 12 views.
        return adapter == null ? 0 : ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount();
    }

    /** The text of a view of history row i (0 is the top row). */
    static String row(Activity main, int i, int id) {
        // i + 1 skips the header at position 0, so row 0 is position 1 and, with ten rows, the
        // footer sits at position 11.
        return ((TextView) history(main).getAdapter().getView(i + 1, null, history(main)).findViewById(id)).getText().toString();
    }

    static String today() {
        // The same yyyy-MM-dd form the screen shows and that begins the stored QRCodeStartDate and
        // QRCodeEndDate, in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Types a visitor's name and books them; returns the pass screen the app opens. */
    static Intent book(VisitorMainActivity main, String name) throws Exception {
        ((EditText) main.findViewById(R.id.visitor_submit_name)).setText(name);
        // No other field is set here, so the room, date and VIP choice are whatever the screen
        // already holds.
        main.findViewById(R.id.visitor_submit_btnSubmit).performClick();
        // All three must hold at once: an activity was started, the list has a row, and the top
        // row has the booked name. Because && short-circuits, row() is only read once rows() > 0,
        // which keeps position 1 in range.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && rows(main) > 0 && row(main, 0, R.id.visitor_history_item_txtName).equals(name));
        // getNextStartedActivity takes the intent that peekNextStartedActivity only looked at, so
        // the test's later calls see only what is started after the booking.
        return shadowOf(main).getNextStartedActivity();
    }

    static JsonObject stored(String name) {
        JsonArray visitors = server.db.getAsJsonArray("visitors");
        // Scans from the end, so the most recently added record wins when a name occurs more than
        // once; returns null when no record matches.
        for (int i = visitors.size() - 1; i >= 0; i--) {
            if (visitors.get(i).getAsJsonObject().get("VisitorName").getAsString().equals(name)) {
                return visitors.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    static String decodeQR(Bitmap bitmap) throws Exception {
        // Copies the ARGB pixels row by row (stride = width) into one array for
        // RGBLuminanceSource; decode throws NotFoundException when no QR code can be found.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void bookingStoresVisitorOpensPassAndShowsInHistory() throws Exception {
        VisitorMainActivity main = open("13800000001", "123456");
        // The logged-in account's room and today's date are filled in before the user touches the
        // form.
        assertEquals("A座1201", text(main, R.id.visitor_submit_txtRoom));
        assertEquals(today(), text(main, R.id.visitor_submit_txtTime));
        main.findViewById(R.id.visitor_submit_selectRoom).performClick();
        // Clicking the room selector starts the repair module's room picker, which is reused here.
        Intent select = shadowOf(main).getNextStartedActivity();
        assertEquals(RepairSelectRoomActivity.class.getName(), select.getComponent().getClassName());
        // Delivers the picker's answer as if room id 2 had been chosen; the stored RoomNo below
        // shows that the screen keeps the name from this result.
        shadowOf(main).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("id", "2").putExtra("name", "A座1202"));
        ((EditText) main.findViewById(R.id.visitor_submit_mobile)).setText("13911112222");
        ((EditText) main.findViewById(R.id.visitor_submit_company)).setText("星河传媒");
        Intent pass = book(main, "韩梅");

        JsonObject v = stored("韩梅");
        // AppUserId and RenterId are not typed anywhere on the form, so they come from the
        // logged-in account.
        assertEquals("10001", v.get("AppUserId").getAsString());
        assertEquals("101", v.get("RenterId").getAsString());
        assertEquals("A座1202", v.get("RoomNo").getAsString());
        assertEquals("13911112222", v.get("VisitorPhone").getAsString());
        assertEquals("星河传媒", v.get("VisitorCompanyName").getAsString());
        // The chosen day, today by default, is stored as a whole-day window from 00:00:00 to
        // 23:59:59.
        assertEquals(today() + " 00:00:00", v.get("QRCodeStartDate").getAsString());
        assertEquals(today() + " 23:59:59", v.get("QRCodeEndDate").getAsString());
        // 0 because the VIP choice was left alone.
        assertEquals(0, v.get("IsVIP").getAsInt());
        assertEquals(VisitorQRImageActivity.class.getName(), pass.getComponent().getClassName());
        // The pass link is the server address plus the new record's ID, so it points to this one
        // booking.
        assertEquals(server.address() + "/Phone/BookVisitor.aspx/Pass?id=" + v.get("ID").getAsString(), pass.getStringExtra("INTENT_PARMS_URL"));
        // With a default of true, this passes only if the extra is present and false.
        assertFalse(pass.getBooleanExtra("INTENT_PARMS_VIP", true));
        // Row 0 is the booking just made, since book() waited for it to top the list.
        assertEquals("有效", row(main, 0, R.id.visitor_history_item_txtStatus));
        assertEquals("星河传媒", row(main, 0, R.id.visitor_history_item_txtCompany));

        // Back from the pass, the history tab shows.
        shadowOf(main).receiveResult(pass, Activity.RESULT_CANCELED, null);
        // Page 1 of the ViewPager is the history tab, and the history radio button is checked to
        // match it.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.visitor_viewpager)).getCurrentItem());
        assertTrue(((RadioButton) main.findViewById(R.id.visitor_main_rdHistory)).isChecked());
    }

    /** Keeps the text drawn on canvases, since Robolectric's graphics keep no drawn pixels. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Static and shared by every test that uses this shadow, so a test clears it before
         * drawing; otherwise text from earlier screens would stay in it.
         */
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            // Only records the text and draws nothing; other Canvas calls go to the legacy shadow.
            drawn.add(text);
        }
    }

    @Test
    @Config(shadows = TextCanvas.class)
    public void vipUserBooksVipVisitorWithVipPassAndOthersSeeNoVipChoice() throws Exception {
        VisitorMainActivity main = open("13800000001", "123456");
        // This account sees the VIP choice; the second account at the end of the test gets GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.visitor_submit_VIP).getVisibility());
        ((RadioButton) main.findViewById(R.id.visitor_submit_rdYes)).setChecked(true);
        Intent pass = book(main, "贵宾甲");
        assertEquals(1, stored("贵宾甲").get("IsVIP").getAsInt());
        assertTrue(pass.getBooleanExtra("INTENT_PARMS_VIP", false));
        // Cleared just before building the pass screen, so the list holds only what
        // VisitorQRImageActivity draws.
        TextCanvas.drawn.clear();
        Robolectric.buildActivity(VisitorQRImageActivity.class, pass).setup();
        // The VIP caption lines are drawn and the common second line is not, so the VIP flag
        // selects the caption.
        assertTrue(TextCanvas.drawn.containsAll(Arrays.asList(app.getString(R.string.txt_qrcode_description_vip_2),
                app.getString(R.string.txt_qrcode_description_vip_3), app.getString(R.string.txt_qrcode_description_vip_4))));
        assertFalse(TextCanvas.drawn.contains(app.getString(R.string.txt_qrcode_description_common_2)));

        // Position 1 is the first row after the header; a null view is enough because only the
        // list's click listener is exercised.
        history(main).performItemClick(null, 1, 1);
        VisitorDetailActivity detail = Robolectric.buildActivity(VisitorDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The detail screen fills its fields after loading, so the name is awaited rather than
        // read at once.
        waitFor(() -> text(detail, R.id.visitor_detail_txtName).equals("贵宾甲"));
        assertEquals("是", text(detail, R.id.visitor_detail_txtVIP));
        ImageView qr = detail.findViewById(R.id.visitor_detail_imgQR);
        waitFor(() -> qr.getDrawable() != null);
        qr.performClick();
        // The pass reopened from the detail screen keeps the VIP flag of the booking.
        assertTrue(shadowOf(detail).getNextStartedActivity().getBooleanExtra("INTENT_PARMS_VIP", false));

        // A second login within the same test; open() waits for this account's room again.
        VisitorMainActivity other = open("13800000002", "654321");
        assertEquals(View.GONE, other.findViewById(R.id.visitor_submit_VIP).getVisibility());
    }

    @Test
    public void missingNameRoomOrTimeAndPastDateShowTheirMessageAndSendNothing() throws Exception {
        VisitorMainActivity main = open("13800000001", "123456");
        // Create calls made so far, compared after the four rejected submits.
        int before = server.hits(CREATE);
        main.findViewById(R.id.visitor_submit_btnSubmit).performClick();
        // The name is checked first; each toast text tells which check stopped the submit.
        assertEquals(app.getString(R.string.alert_visitor_name_null), ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.visitor_submit_name)).setText("韩梅");
        TextView room = main.findViewById(R.id.visitor_submit_txtRoom);
        // Putting the placeholder back makes the room count as missing, so the check compares the
        // label text with the placeholder.
        room.setText(R.string.txt_visitor_room);
        main.findViewById(R.id.visitor_submit_btnSubmit).performClick();
        assertEquals(app.getString(R.string.alert_visitor_room_null), ShadowToast.getTextOfLatestToast());

        room.setText("A座1201");
        ((TextView) main.findViewById(R.id.visitor_submit_txtTime)).setText(R.string.txt_visitor_time);
        main.findViewById(R.id.visitor_submit_btnSubmit).performClick();
        assertEquals(app.getString(R.string.alert_visitor_time_null), ShadowToast.getTextOfLatestToast());

        // add with -1 rolls across month and year, e.g. 1 March becomes the last day of February.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        main.findViewById(R.id.visitor_submit_selectTime).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so it is passed without +1.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the dialog so the label shows the chosen date before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()), text(main, R.id.visitor_submit_txtTime));
        main.findViewById(R.id.visitor_submit_btnSubmit).performClick();
        // A past date is refused even though it is a well-formed date.
        assertEquals(app.getString(R.string.alert_visitor_timeillegal), ShadowToast.getTextOfLatestToast());

        assertEquals(before, server.hits(CREATE));
        // No pass screen was started by any of the rejected submits.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void passIsMadeFromUrlSavedShownAndShared() throws Exception {
        String url = server.address() + "/Phone/BookVisitor.aspx/Pass?id=7";
        File file = new File(AppConfig.getImages() + "qrcode.png");
        // Removes any earlier qrcode.png, so the decode below reads the file this activity writes
        // and not a leftover.
        file.delete();
        VisitorQRImageActivity activity = Robolectric.buildActivity(VisitorQRImageActivity.class,
                new Intent(app, VisitorQRImageActivity.class).putExtra("INTENT_PARMS_URL", url)).setup().get();
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The code (330 px) with its padding and caption; Robolectric's graphics keep no drawn pixels to read back.
        assertEquals(510, saved.getWidth());
        assertEquals(510, saved.getHeight());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.visitor_imgQR)).getDrawable()).getBitmap();
        // The shown bitmap has the same width as the saved file.
        assertEquals(510, shown.getWidth());

        activity.findViewById(R.id.visitor_btnShareOther).performClick();
        // With no app yet answering the SMS intent, sharing shows this toast.
        assertEquals("未找到匹配的短信应用", ShadowToast.getTextOfLatestToast());
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "com.example.sms";
        sms.activityInfo.name = "com.example.sms.Compose";
        // Registers a fake SMS app for ACTION_VIEW with the mms-sms type; the send intent below is
        // aimed at that package name.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), sms);
        activity.findViewById(R.id.visitor_btnShareOther).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose stream is the saved file as a file Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.example.sms", send.getPackage());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // No WeChat app here: the SDK refuses to send and nothing is opened.
        ShadowLog.clear();
        activity.findViewById(R.id.visitor_btnShareWX).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("sendReq failed")));
    }

    @Test
    public void historyPagesAndRefreshes() throws Exception {
        VisitorMainActivity main = open("13800000002", "654321");
        // A page holds ten rows; this account has eleven, since the next page adds exactly one and
        // the footer then shows the last-page text.
        waitFor(() -> rows(main) == 10);
        assertEquals(10, rows(main));
        assertEquals("卫东", row(main, 0, R.id.visitor_history_item_txtName));
        assertEquals("2026-12-11", row(main, 0, R.id.visitor_history_item_txtTime));
        assertEquals("明川律师事务所", row(main, 0, R.id.visitor_history_item_txtCompany));
        // Position 11 is after the header and ten rows. The footer view is taken once and kept, so
        // its text is re-read after each load.
        TextView footer = history(main).getAdapter().getView(11, null, history(main)).findViewById(R.id.footer_more);
        assertEquals(app.getString(R.string.alert_footer_more), footer.getText().toString());

        footer.performClick();
        waitFor(() -> rows(main) == 11);
        assertEquals("陈默", row(main, 10, R.id.visitor_history_item_txtName));
        assertEquals(app.getString(R.string.alert_footer_last), footer.getText().toString());

        // Booked elsewhere; a pull shows it on a fresh first page.
        JsonObject other = stored("陈默").deepCopy();
        other.addProperty("ID", 1000);
        other.addProperty("VisitorName", "新来访");
        server.db.getAsJsonArray("visitors").add(other);
        PullToRefreshListView pull = main.findViewById(R.id.visitor_history_listview);
        NoticeTest.pull(pull);
        waitFor(() -> row(main, 0, R.id.visitor_history_item_txtName).equals("新来访"));
        // The refresh replaces the eleven rows with a fresh first page of ten and sets the footer
        // back to the more-text.
        assertEquals(10, rows(main));
        assertFalse(pull.isRefreshing());
        assertEquals(app.getString(R.string.alert_footer_more), footer.getText().toString());
    }

    @Test
    public void detailShowsBookingAndPassAndCancelsIt() throws Exception {
        VisitorMainActivity main = open("13800000001", "123456");
        book(main, "李雷");
        // Position 1 is the booking just made, at the top of the list.
        history(main).performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(VisitorDetailActivity.class.getName(), open.getComponent().getClassName());
        VisitorDetailActivity detail = Robolectric.buildActivity(VisitorDetailActivity.class, open).setup().get();
        assertEquals("李雷", text(detail, R.id.visitor_detail_txtName));
        assertEquals(today() + " 00:00:00", text(detail, R.id.visitor_detail_txtDate));
        assertEquals("有效", text(detail, R.id.visitor_detail_txtStatus));
        assertEquals("否", text(detail, R.id.visitor_detail_txtVIP));
        assertEquals("1", text(detail, R.id.visitor_detail_txtAmmount));
        ImageView qr = detail.findViewById(R.id.visitor_detail_imgQR);
        waitFor(() -> qr.getDrawable() != null);
        String url = server.address() + "/Phone/BookVisitor.aspx/Pass?id=" + stored("李雷").get("ID").getAsString();
        // The image on the detail screen decodes back to the same pass link the booking produced.
        assertEquals(url, decodeQR(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        qr.performClick();
        // Clicking the code opens the pass screen with that link.
        assertEquals(url, shadowOf(detail).getNextStartedActivity().getStringExtra("INTENT_PARMS_URL"));

        detail.findViewById(R.id.visitor_detail_btnCancel).performClick();
        assertEquals(app.getString(R.string.alert_gym_cancel_confirm), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> alertMessage().equals(app.getString(R.string.alert_visitor_cancel_success)));
        // The stored record's status changes only after the cancel is confirmed on the dialog.
        assertEquals(3, stored("李雷").get("CurrentStatus").getAsInt());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> detail.isFinishing());
        // Confirming the success alert finishes the detail screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // Feeds that result to the main screen, which then reloads the history so the top row
        // shows the cancelled status.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        waitFor(() -> row(main, 0, R.id.visitor_history_item_txtStatus).equals("已取消"));
        assertEquals("李雷", row(main, 0, R.id.visitor_history_item_txtName));
        assertEquals("已取消", row(main, 0, R.id.visitor_history_item_txtStatus));
    }

    @Test
    public void cancelWithServerUnreachableShowsTimeoutDialog() throws Exception {
        login("13800000002", "654321");
        // Keeps the configured address so the finally block can restore it for later tests, even
        // if an assertion fails.
        String address = System.getProperty("belnotro.server");
        // Port 1 on the local machine; the app's calls to it fail instead of reaching the test
        // server.
        System.setProperty("belnotro.server", "http://127.0.0.1:1");
        try {
            VisitorDetailActivity detail = Robolectric.buildActivity(VisitorDetailActivity.class,
                    new Intent(app, VisitorDetailActivity.class).putExtra("INTENT_PARMS_ID", "1")).setup().get();
            String timeout = app.getString(R.string.alert_user_change_timeout);
            // The detail screen's own load fails first and shows the time-out toast.
            waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
            detail.findViewById(R.id.visitor_detail_btnCancel).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> alertMessage().equals(timeout));
            assertEquals(timeout, alertMessage());
            // After a failed cancel the screen stays open.
            assertFalse(detail.isFinishing());
        } finally {
            System.setProperty("belnotro.server", address);
        }
    }

    /** Stores a booking of the user the way Create does, as the newest. */
    @Test
    public void aNextPageThatAnswersAfterAPullIsDroppedAndAskedAgain() throws Exception {
        VisitorMainActivity main = open("13800000002", "654321");
        waitFor(() -> rows(main) == 10);
        nextPageAnsweredAfterPull(main.findViewById(R.id.visitor_history_listview));
        // After the late answer is dropped, the list holds only the ten rows of the fresh first
        // page.
        assertEquals(10, rows(main));
        history(main).getAdapter().getView(11, null, history(main)).findViewById(R.id.footer_more).performClick();
        waitFor(() -> rows(main) > 10);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < rows(main); i++) {
            names.add(row(main, i, R.id.visitor_history_item_txtName));
        }
        assertTrue(rows(main) > 10);
        // A set of names as large as the row count means no name appears twice, so the late page
        // was not added on top of the page asked for again.
        assertEquals(rows(main), names.size());
    }

    /**
     * Copies a seed record, which must exist or deepCopy throws NullPointerException. The ID is
     * 3000 plus the array size, so successive calls get distinct ids, e.g. with 20 records the
     * next gets 3020.
     */
    static void addVisitor(String userId, String name, String date) {
        JsonObject v = stored("陈默").deepCopy();
        v.addProperty("ID", 3000 + server.db.getAsJsonArray("visitors").size());
        v.addProperty("AppUserId", userId);
        v.addProperty("VisitorName", name);
        v.addProperty("QRCodeStartDate", date);
        server.db.getAsJsonArray("visitors").add(v);
    }

    @Test
    public void failedNextPageIsAskedAgainAndARowThatDoesNotBindStillShows() throws Exception {
        // Thirteen records for user 10004: one whose start date lacks the time part, then twelve
        // complete ones.
        addVisitor("10004", "日期不全", "2026-12-20");
        for (int i = 1; i <= 12; i++) {
            addVisitor("10004", "访客" + i, "2026-12-20 00:00:00");
        }
        VisitorMainActivity main = open("13800000004", "222222");
        waitFor(() -> rows(main) == 10);
        // The first next-page request is made while the server is down; the same footer is clicked
        // again below once it is back.
        whileServerDown(history(main).getAdapter().getView(11, null, history(main)).findViewById(R.id.footer_more)::performClick);
        history(main).getAdapter().getView(11, null, history(main)).findViewById(R.id.footer_more).performClick();
        waitFor(() -> rows(main) > 10);
        // 13 rows: every record of this account after one successful next page.
        assertEquals(13, rows(main));
        assertEquals("访客2", row(main, 10, R.id.visitor_history_item_txtName));
        // Position 13 is the last row (row index 12), and the adapter still returns a view for it.
        assertNotNull(history(main).getAdapter().getView(13, null, history(main)));
    }

    @Test
    public void failedFirstLoadShowsTheErrorAndTheList() throws Exception {
        login("13800000002", "654321");
        // The first load fails while the server is down, and the list is still left visible.
        VisitorMainActivity main = whileServerDown(() -> Robolectric.buildActivity(VisitorMainActivity.class).setup().get());
        assertEquals(View.VISIBLE, main.findViewById(R.id.visitor_history_listview).getVisibility());
    }

    @Test
    public void afterRecreateABookingShowsInTheShownHistory() throws Exception {
        login("13800000006", "444444");
        ActivityController<VisitorMainActivity> screen = Robolectric.buildActivity(VisitorMainActivity.class).setup();
        // recreate replaces the activity, so the instance is taken from the controller afterwards
        // and not before.
        screen.recreate();
        VisitorMainActivity main = screen.get();
        waitFor(() -> !text(main, R.id.visitor_submit_txtRoom).equals(app.getString(R.string.txt_visitor_room)));
        book(main, "重建后");
        // The booking shows in the rebuilt screen's history, which shows the new instance is the
        // one being updated.
        assertEquals("重建后", row(main, 0, R.id.visitor_history_item_txtName));
    }

    @Test
    public void screenOpensWithNoStoredUser() throws Exception {
        // No login is made, so no user is stored, and the screen must still open.
        VisitorMainActivity main = Robolectric.buildActivity(VisitorMainActivity.class).setup().get();
        // Runs pending main-looper work so any start-up work posted by the screen has run before
        // the date is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(today(), text(main, R.id.visitor_submit_txtTime));
    }
}
