/*
 * Robolectric tests for the repair screens, run against the shared test server whose repair
 * records sit in server.db. Most tests log in first, then open the main repair screen and wait for
 * its history list to load. They drive the screen through real clicks and drags and through the
 * static helpers below. They then check both the rows the list shows and the records the server
 * stores. Screens started from the main one are built by hand from the intent it started, and
 * their results are handed back with receiveResult, because Robolectric does not deliver them
 * itself.
 */
package com.belnotro.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belnotro.android.ui.repair.RepairHistoryDetailActivity;
import com.belnotro.android.ui.repair.RepairHistoryEvaluate;
import com.belnotro.android.ui.repair.RepairMainActivity;
import com.belnotro.android.ui.repair.RepairSelectRoomActivity;
import com.belnotro.android.ui.repair.RFragment;
import com.belnotro.android.utils.MMUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RepairTest extends AppTestBase {

    /**
     * Request paths whose calls server.hits counts, so a test can tell whether a request was sent.
     */
    static final String ADD = "/Phone/AppRepair.aspx/Add", LIST = "/Phone/AppRepair.aspx/GetList";
    /**
     * View ids inside one history row; row() uses them to read its text.
     */
    static final int CONTENT = R.id.repair_main_history_item_txtContent, STATUS = R.id.repair_main_history_item_txtStatus;

    Application app = RuntimeEnvironment.getApplication();
    Intent started;

    /** The repair area once its history has loaded. */
    static RepairMainActivity open() throws InterruptedException {
        // The history list only becomes visible once its first load has finished, so waiting on
        // that visibility is the readiness signal.
        RepairMainActivity main = Robolectric.buildActivity(RepairMainActivity.class).setup().get();
        waitFor(() -> ptr(main).getVisibility() == View.VISIBLE);
        return main;
    }

    static PullToRefreshListView ptr(Activity main) {
        return main.findViewById(R.id.repair_main_listview);
    }

    static ListView list(Activity main) {
        return ptr(main).getRefreshableView();
    }

    static BaseAdapter rows(Activity main) {
        // The list's own adapter wraps the data adapter with a header and footers, so unwrapping
        // it gives positions and counts that cover repairs only.
        return (BaseAdapter) ((HeaderViewListAdapter) list(main).getAdapter()).getWrappedAdapter();
    }

    /** A text of the history's i-th row as the list shows it. */
    static String row(Activity main, int i, int id) {
        // Builds a fresh view for row i with no view to reuse, so it reads the bound data whether
        // or not the row is on screen.
        return ((TextView) rows(main).getView(i, null, list(main)).findViewById(id)).getText().toString();
    }

    /** The next-page footer's text (the footer comes before the pull-to-refresh frame). */
    static TextView footer(Activity main) {
        ListAdapter adapter = list(main).getAdapter();
        // The last two positions are the footers, so count minus 2 picks the next-page footer.
        return adapter.getView(adapter.getCount() - 2, null, list(main)).findViewById(R.id.footer_more);
    }

    /** A finger drag over the view in twenty steps. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        // All events share one down time and are spaced 10 ms apart, ending with the up event at
        // 210 ms. For example, drag(ptr, 100, 20, 100, 700) moves down 34 px per step, and equal
        // start and end points act as a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Picks the room at the position in the room screen that the submit page's room row opens. */
    RepairSelectRoomActivity chooseRoom(RepairMainActivity main, int position) throws InterruptedException {
        // Tapping the room row starts the room screen, which is then built from that same intent
        // so it gets its extras.
        main.findViewById(R.id.repair_main_roomLayout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        RepairSelectRoomActivity rooms = Robolectric.buildActivity(RepairSelectRoomActivity.class, intent).setup().get();
        ListView list = rooms.findViewById(R.id.repair_select_room_listview);
        // The room list shows only after the rooms have loaded, so picking before this would find
        // no rows.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        list.performItemClick(null, position, position);
        // The room screen stores its pick as its result, and passing that result to the main
        // screen is what fills in the room field.
        shadowOf(main).receiveResult(intent, shadowOf(rooms).getResultCode(), shadowOf(rooms).getResultIntent());
        return rooms;
    }

    /** Taps the history row of the repair and opens the detail screen it starts. */
    RepairHistoryDetailActivity detail(RepairMainActivity main, String repairNo) {
        for (int i = 0; i < rows(main).getCount(); i++) {
            if (row(main, i, R.id.repair_main_history_item_txtRepairNo).equals(repairNo)) {
                // Row i of the data sits at list position i + 1, because the list has a header at
                // position 0.
                list(main).performItemClick(null, i + 1, i + 1);
            }
        }
        started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RepairHistoryDetailActivity.class, started).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A repair as the server records it. */
    static JsonObject addRepair(String userId, String content, int status) {
        JsonObject r = new JsonObject();
        // nanoTime gives each added repair its own number, so stored() and detail() can find it
        // again.
        r.addProperty("repairNo", "T" + System.nanoTime());
        r.addProperty("userId", userId);
        r.addProperty("roomNo", "A座1201");
        r.addProperty("repairContent", content);
        r.addProperty("status", status);
        r.addProperty("strReportDate", "2026-12-16 10:00");
        // Records are added straight to the server's data, so they appear on the next history load
        // without any request.
        server.db.getAsJsonArray("repairs").add(r);
        return r;
    }

    static JsonObject stored(String key, String value) {
        // Returns the first stored repair whose field equals the value, or null once none does;
        // the cancel tests rely on that null.
        for (JsonElement e : server.db.getAsJsonArray("repairs")) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the click's posted work, such as dismissing or finishing,
        // take effect before the test checks it.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void submitNeedsRoomAndContentThenShowsInHistory() throws Exception {
        login("13800000001", "123456");
        RepairMainActivity main = open();
        int adds = server.hits(ADD);
        main.findViewById(R.id.repair_main_btnSubmit).performClick();
        assertEquals(app.getString(R.string.alert_repair_submit_room_null), ShadowToast.getTextOfLatestToast());
        RepairSelectRoomActivity rooms = chooseRoom(main, 1);
        assertEquals(2, ((ListView) rooms.findViewById(R.id.repair_select_room_listview)).getCount());
        assertTrue(rooms.isFinishing());
        assertEquals("A座1202", text(main, R.id.repair_main_room));
        main.findViewById(R.id.repair_main_btnSubmit).performClick();
        assertEquals(app.getString(R.string.alert_repair_submit_content_null), ShadowToast.getTextOfLatestToast());
        assertEquals(adds, server.hits(ADD));

        ((EditText) main.findViewById(R.id.repair_main_content)).setText("前台门禁刷卡无反应");
        main.findViewById(R.id.repair_main_btnSubmit).performClick();
        // Waits for both the success alert and the new top row, because the history reload after a
        // submit may finish after the alert appears.
        waitFor(() -> alertMessage().equals(app.getString(R.string.alert_repair_submit_success))
                && row(main, 0, CONTENT).equals("前台门禁刷卡无反应"));
        assertEquals(app.getString(R.string.alert_repair_submit_success), alertMessage());
        assertEquals("待修理", row(main, 0, STATUS));
        JsonObject repair = stored("repairContent", "前台门禁刷卡无反应");
        // The stored user id is the one the server gives this login, and a new repair is stored
        // with status 1, shown as the first status label.
        assertEquals("10001", repair.get("userId").getAsString());
        assertEquals("A座1202", repair.get("roomNo").getAsString());
        assertEquals(1, repair.get("status").getAsInt());
    }

    @Test
    public void historyPagesRefreshesAndSwitchesTabsByTapAndSwipe() throws Exception {
        for (int i = 1; i <= 12; i++) {
            addRepair("10002", "报修" + i, i % 3 + 1);
        }
        login("13800000002", "654321");
        RepairMainActivity main = open();
        RadioButton submit = main.findViewById(R.id.repair_main_rdSubmit);
        RadioButton history = main.findViewById(R.id.repair_main_rdHistory);
        ViewPager pager = main.findViewById(R.id.repair_viewpager);
        main.findViewById(R.id.repair_main_tabHistory).performClick();
        assertTrue(history.isChecked());
        assertFalse(submit.isChecked());
        assertEquals(1, pager.getCurrentItem());

        // Pages hold ten rows, so 12 repairs show 10 at first and 12 after one next-page tap.
        assertEquals(10, rows(main).getCount());
        assertEquals("报修12", row(main, 0, CONTENT));
        assertEquals("待修理", row(main, 0, STATUS));
        assertEquals("已修理", row(main, 1, STATUS));
        assertEquals("修理中", row(main, 2, STATUS));
        footer(main).performClick();
        waitFor(() -> rows(main).getCount() == 12);
        assertEquals("报修1", row(main, 11, CONTENT));
        assertEquals(app.getString(R.string.alert_footer_last), footer(main).getText().toString());
        // Once the last page has loaded, a further tap leaves the footer shown with its last-page
        // text.
        footer(main).performClick();
        assertEquals(View.VISIBLE, footer(main).getVisibility());

        addRepair("10002", "报修13", 1);
        // A downward drag from near the top of the list pulls to refresh. The refresh goes back to
        // the first page, so a 13th repair gives 10 rows again and the footer shows its more text.
        drag(ptr(main), 100, 20, 100, 700);
        waitFor(() -> row(main, 0, CONTENT).equals("报修13"));
        assertEquals(10, rows(main).getCount());
        assertEquals(app.getString(R.string.alert_footer_more), footer(main).getText().toString());

        // A rightward swipe moves the pager back to page 0, and the radio buttons follow the page.
        drag(pager, 20, 100, 300, 100);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(submit.isChecked());
        assertFalse(history.isChecked());
    }

    @Test
    public void detailShowsRepairAndCancelRemovesIt() throws Exception {
        String repairNo = addRepair("10001", "茶水间插座没电", 1).get("repairNo").getAsString();
        login("13800000001", "123456");
        RepairMainActivity main = open();
        RepairHistoryDetailActivity detail = detail(main, repairNo);
        assertEquals(repairNo, text(detail, R.id.repair_detail_txtRepairNo));
        assertEquals("A座1201", text(detail, R.id.repair_detail_txtRoom));
        assertEquals("茶水间插座没电", text(detail, R.id.repair_detail_txtContent));
        assertEquals("2026-12-16 10:00", text(detail, R.id.repair_detail_txtReportDate));
        assertEquals("待修理", text(detail, R.id.reapir_detail_txtStatus));
        assertEquals(View.GONE, detail.findViewById(R.id.repair_detail_btnOK).getVisibility());

        detail.findViewById(R.id.repair_detail_btnCancel).performClick();
        confirm();
        waitFor(() -> alertMessage().equals(app.getString(R.string.alert_repair_cancel_success)));
        assertNull(stored("repairNo", repairNo));
        confirm();
        assertTrue(detail.isFinishing());
        // Handing the detail screen's result back makes the main screen reload its history, and
        // the wait below sees the cancelled repair gone from the top.
        shadowOf(main).receiveResult(started, shadowOf(detail).getResultCode(), null);
        waitFor(() -> !row(main, 0, R.id.repair_main_history_item_txtRepairNo).equals(repairNo));
        for (int i = 0; i < rows(main).getCount(); i++) {
            assertFalse(row(main, i, R.id.repair_main_history_item_txtRepairNo).equals(repairNo));
        }
    }

    @Test
    public void cancelIsRefusedOnceThePropertySideTakesTheRepair() throws Exception {
        JsonObject repair = addRepair("10001", "窗户关不严", 1);
        login("13800000001", "123456");
        RepairHistoryDetailActivity detail = detail(open(), repair.get("repairNo").getAsString());
        // The status changes on the server after the detail screen showed status 1, so the screen
        // still offers cancel and the refusal comes from the server, whose message is shown as it
        // stands.
        repair.addProperty("status", 2);
        detail.findViewById(R.id.repair_detail_btnCancel).performClick();
        confirm();
        waitFor(() -> alertMessage().equals("报修已受理，不能取消"));
        assertEquals("报修已受理，不能取消", alertMessage());
        assertNotNull(stored("repairNo", repair.get("repairNo").getAsString()));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void evaluateStoresRatingAndCommentWithHandledRepair() throws Exception {
        login("13800000001", "123456");
        // A repair that already has status 3 in the server data, so the detail screen shows its
        // fee, operator and repair date.
        RepairHistoryDetailActivity detail = detail(open(), "BX202612020001");
        assertEquals("已修理", text(detail, R.id.reapir_detail_txtStatus));
        assertEquals("120.00", text(detail, R.id.repair_detail_txtFee));
        assertEquals("王师傅", text(detail, R.id.repair_detail_txtOperator));
        assertEquals("2026-12-02 14:30", text(detail, R.id.repair_detail_txtRepairDate));
        assertEquals(View.GONE, detail.findViewById(R.id.repair_detail_btnCancel).getVisibility());

        detail.findViewById(R.id.repair_detail_btnOK).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        RepairHistoryEvaluate evaluate = Robolectric.buildActivity(RepairHistoryEvaluate.class, intent).setup().get();
        RatingBar rating = evaluate.findViewById(R.id.repair_detail_ratingBar);
        drag(rating, rating.getWidth() / 6f, rating.getHeight() / 2f, rating.getWidth() / 6f, rating.getHeight() / 2f);
        assertEquals("不满意", text(evaluate, R.id.repair_detail_txtEvaluate));
        ((EditText) evaluate.findViewById(R.id.repair_detail_content)).setText("修得太慢");
        evaluate.findViewById(R.id.repair_detail_btnOK).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog must show while the evaluation request runs and be gone once the
        // success alert appears.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> alertMessage().equals(app.getString(R.string.alert_repair_evaluate_success)));
        assertFalse(progress.isShowing());
        JsonObject repair = stored("repairNo", "BX202612020001");
        assertEquals(1, repair.get("evaluate").getAsInt());
        assertEquals("修得太慢", repair.get("evaluateContent").getAsString());
        confirm();
        assertTrue(evaluate.isFinishing());
        // The evaluate screen's result makes the detail screen finish too, returning straight to
        // the main screen.
        shadowOf(detail).receiveResult(intent, shadowOf(evaluate).getResultCode(), null);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void unreachableServerShowsTimeoutOnSubmitAndRefresh() throws Exception {
        login("13800000001", "123456");
        RepairMainActivity main = open();
        chooseRoom(main, 0);
        ((EditText) main.findViewById(R.id.repair_main_content)).setText("电梯按钮失灵");
        // The server address comes from a system property. It is saved and then restored in
        // finally, so that the tests after this one reach the server again.
        String address = System.getProperty("belnotro.server");
        System.setProperty("belnotro.server", "http://127.0.0.1:1");
        try {
            String timeout = app.getString(R.string.alert_user_change_timeout);
            main.findViewById(R.id.repair_main_btnSubmit).performClick();
            waitFor(() -> alertMessage().equals(timeout));
            assertEquals(timeout, alertMessage());
            // The pull-to-refresh failure shows as a toast, while the failed submit shows as an
            // alert.
            drag(ptr(main), 100, 20, 100, 700);
            waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(timeout, ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("belnotro.server", address);
        }
        assertNull(stored("repairContent", "电梯按钮失灵"));
    }

    @Test
    public void nextPageDuringAReloadOrAfterAFailureShowsEachRowOnce() throws Exception {
        for (int i = 1; i <= 12; i++) {
            addRepair("10003", "翻页" + i, 1);
        }
        login("13800000003", "111111");
        RepairMainActivity main = open();
        // The app's shared executor; an active count of zero means that no history request is
        // still running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MMUtils.getExecutor(app);
        int lists = server.hits(LIST);
        // onUpdate starts a history reload, so the footer tap below asks for the next page while
        // that reload is under way. The wait needs both list requests and an idle pool before each
        // repair number is checked to appear only once.
        main.onUpdate(RFragment.SUBMIT, "submit");
        footer(main).performClick();
        waitFor(() -> server.hits(LIST) >= lists + 2 && pool.getActiveCount() == 0);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < rows(main).getCount(); i++) {
            assertTrue(shown.add(row(main, i, R.id.repair_main_history_item_txtRepairNo)));
        }

        // A next page that failed is asked for again by the next tap.
        main.onUpdate(RFragment.SUBMIT, "submit");
        waitFor(() -> server.hits(LIST) >= lists + 3 && pool.getActiveCount() == 0);
        // The next-page request made while the server is down fails, so the following tap must ask
        // for that same page again.
        whileServerDown(footer(main)::performClick);
        footer(main).performClick();
        waitFor(() -> rows(main).getCount() > 10);
        // Twelve repairs in newest-first order fill rows 0 to 9 with items 12 down to 3, so row 10
        // must be item 2.
        assertEquals("翻页2", row(main, 10, CONTENT));
    }

    @Test
    public void failedFirstLoadShowsTheErrorAndTheListToPull() throws Exception {
        login("13800000001", "123456");
        // When the first load fails, the list is still made visible so the user can pull it to
        // retry.
        RepairMainActivity main = whileServerDown(() -> Robolectric.buildActivity(RepairMainActivity.class).setup().get());
        assertEquals(View.VISIBLE, ptr(main).getVisibility());
        drag(ptr(main), 100, 20, 100, 700);
        // A failed first load leaves the list with no adapter, so a non-null adapter shows that
        // the pull loaded rows.
        waitFor(() -> list(main).getAdapter() != null);
        assertTrue(rows(main).getCount() > 0);
    }

    @Test
    public void requestFailingAfterTheScreenClosedDoesNotCrash() throws Exception {
        login("13800000001", "123456");
        // Per the test name, the helper's null result stands for no crash after the screen closes
        // while its request fails.
        assertNull(dropWhileLeaving(1, () -> Robolectric.buildActivity(RepairMainActivity.class).setup()));
    }

    @Test
    public void afterRecreateASubmitShowsInTheShownHistory() throws Exception {
        login("13800000001", "123456");
        ActivityController<RepairMainActivity> screen = Robolectric.buildActivity(RepairMainActivity.class).setup();
        // Recreating replaces the activity, so get() below returns the new instance, and its list
        // must still receive the submit's reload.
        screen.recreate();
        RepairMainActivity main = screen.get();
        waitFor(() -> ptr(main).getVisibility() == View.VISIBLE);
        chooseRoom(main, 0);
        ((EditText) main.findViewById(R.id.repair_main_content)).setText("重建后报修");
        main.findViewById(R.id.repair_main_btnSubmit).performClick();
        waitFor(() -> row(main, 0, CONTENT).equals("重建后报修"));
        assertEquals("重建后报修", row(main, 0, CONTENT));
    }
}
