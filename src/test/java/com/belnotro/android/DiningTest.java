/*
 * Robolectric tests of the dining screens, driving DiningMainActivity and DiningDetailActivity
 * through their views and checking the outcome both on screen and in the JSON array
 * "diningBookings" held in server.db. open logs in, builds the main screen and waits through rows
 * until next week's list shows five day rows; row, day and chk then read those rows, and history
 * switches to the history tab and waits for entries. booking, addBooking and bookings read and
 * write that array directly, always for user 10001, so tests can seed data before open and check
 * what a submit stored. Several tests undo their additions in finally blocks.
 */
package com.belnotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnotro.android.ui.dining.DiningDetailActivity;
import com.belnotro.android.ui.dining.DiningMainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.DayOfWeek;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DiningTest extends AppTestBase {

    /**
     * Request path of the booking call; tests compare server.hits for it before and after a submit
     * to show that nothing was sent.
     */
    static final String BOOK = "/Phone/AppBookDining.aspx/Book";
    /**
     * Toast text expected when the menu cannot be loaded; aMenuThatCannotLoadSaysWhy checks for it
     * after taking diningMenu out of server.db.
     */
    static final String TIMEOUT = "网络连接超时，请稍后重试";

    /**
     * Set by each call to open, so tests can recreate the screen or hand it to dropWhileLeaving.
     */
    ActivityController<DiningMainActivity> controller;

    /**
     * Login comes before buildActivity because setup runs the screen through create, start and
     * resume at once; rows then blocks until next week's list is filled.
     */
    DiningMainActivity open() throws Exception {
        login("13800000001", "123456");
        controller = Robolectric.buildActivity(DiningMainActivity.class).setup();
        return rows(controller.get());
    }

    /**
     * Next week's list must have laid out five children, one per weekday, before row(main, 0..4)
     * is usable; also used after recreate, where the new activity has to load again.
     */
    static DiningMainActivity rows(DiningMainActivity main) throws Exception {
        ListView week2 = main.findViewById(R.id.dining_week2_listview);
        waitFor(() -> week2.getChildCount() == 5);
        return main;
    }

    /** Row i of next week's list (Monday to Friday). */
    static View row(DiningMainActivity main, int i) {
        // getChildAt counts laid-out child views, so indexes 0 to 4 are valid only after rows has
        // waited.
        return ((ListView) main.findViewById(R.id.dining_week2_listview)).getChildAt(i);
    }

    static String day(View row) {
        // Keeps the first ten characters of the row's date text, the yyyy-MM-dd part, which is the
        // same form bookDate has in server.db and that history rows start with; a shorter text
        // would throw.
        return ((TextView) row.findViewById(R.id.dining_submit_item_txtBookDate)).getText().toString().substring(0, 10);
    }

    /**
     * The first test shows the type1 and type2 boxes storing diningType "1" and "2".
     */
    static CheckBox chk(View row, int id) {
        return row.findViewById(id);
    }

    /**
     * Linear search for user 10001's entry with that date and meal type; returns the first match,
     * or null, which tests use to show a booking was never stored or has been removed.
     */
    static JsonObject booking(String day, String type) {
        for (JsonElement e : server.db.getAsJsonArray("diningBookings")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("userId").getAsString().equals("10001") && b.get("bookDate").getAsString().equals(day)
                    && b.get("diningType").getAsString().equals(type)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Appends straight to server.db without going through the app, and returns the object so a
     * caller can pass it to remove afterwards; status is text such as "0" or "2".
     */
    static JsonObject addBooking(String day, String type, String status) {
        JsonObject b = new JsonObject();
        b.addProperty("userId", "10001");
        b.addProperty("cardno", "88000001");
        b.addProperty("bookDate", day);
        b.addProperty("diningType", type);
        b.addProperty("status", status);
        server.db.getAsJsonArray("diningBookings").add(b);
        return b;
    }

    /**
     * Counts every stored booking of user 10001; tests compare it with the rows shown once the
     * last history page has loaded.
     */
    static int bookings() {
        int n = 0;
        for (JsonElement e : server.db.getAsJsonArray("diningBookings")) {
            n += e.getAsJsonObject().get("userId").getAsString().equals("10001") ? 1 : 0;
        }
        return n;
    }

    /**
     * Clicking the tab triggers the history load; the wait ends as soon as one row is in the
     * adapter, not when every page has arrived.
     */
    static PullToRefreshListView history(DiningMainActivity main) throws Exception {
        main.findViewById(R.id.dining_main_tabHistory).performClick();
        PullToRefreshListView list = main.findViewById(R.id.dining_history_listview);
        waitFor(() -> shown(list) > 0);
        return list;
    }

    /** The rows the history list shows, without its header and footer. */
    static int shown(PullToRefreshListView list) {
        // The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter, so the wrapped
        // count leaves out header and footer; a null adapter means nothing has loaded yet and
        // counts as 0.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getRefreshableView().getAdapter();
        return adapter == null ? 0 : adapter.getWrappedAdapter().getCount();
    }

    /** The history row's texts: date(week), meal, status. */
    static String historyRow(PullToRefreshListView list, int i) {
        // Position i + 1 skips the header the wrapped list places first, so i = 0 is the first
        // booking; a null convertView makes getView build a fresh row.
        View v = list.getRefreshableView().getAdapter().getView(i + 1, null, list.getRefreshableView());
        return ((TextView) v.findViewById(R.id.dining_history_item_txtBookDate)).getText() + " "
                + ((TextView) v.findViewById(R.id.dining_history_item_txtDiningType)).getText() + " "
                + ((TextView) v.findViewById(R.id.dining_history_item_txtStatus)).getText();
    }

    /**
     * Returns the first row whose text starts with the prefix, or -1; a bare date matches any meal
     * on that day. shown is re-read on every pass.
     */
    static int find(PullToRefreshListView list, String text) {
        for (int i = 0; i < shown(list); i++) {
            if (historyRow(list, i).startsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    static void confirm() {
        // Presses the positive button of the newest dialog, then runs queued main-looper work so
        // whatever the button posted has happened before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookSeveralMealsStoresThemAndShowsThemBooked() throws Exception {
        DiningMainActivity main = open();
        String mon = day(row(main, 0)), tue = day(row(main, 1));
        chk(row(main, 0), R.id.dining_submit_item_type1_chk).performClick();
        chk(row(main, 0), R.id.dining_submit_item_type2_chk).performClick();
        chk(row(main, 1), R.id.dining_submit_item_type2_chk).performClick();
        main.findViewById(R.id.dining_btnSubmit).performClick();
        waitFor(() -> alertMessage().equals("订餐成功"));
        assertEquals("订餐成功", alertMessage());
        // Each pair is a date and a diningType; every new row must start with status "0" and carry
        // card number 88000001.
        for (String[] meal : new String[][] { { mon, "1" }, { mon, "2" }, { tue, "2" } }) {
            assertEquals("0", booking(meal[0], meal[1]).get("status").getAsString());
            assertEquals("88000001", booking(meal[0], meal[1]).get("cardno").getAsString());
        }
        assertNull(booking(tue, "1"));
        confirm();
        waitFor(() -> !chk(row(main, 0), R.id.dining_submit_item_type1_chk).isEnabled());
        assertFalse(chk(row(main, 0), R.id.dining_submit_item_type2_chk).isEnabled());
        // Tuesday breakfast was not booked, so its box stays enabled while both Monday boxes and
        // Tuesday lunch are disabled.
        assertTrue(chk(row(main, 1), R.id.dining_submit_item_type1_chk).isEnabled());
        assertFalse(chk(row(main, 1), R.id.dining_submit_item_type2_chk).isEnabled());
        PullToRefreshListView history = history(main);
        waitFor(() -> find(history, tue) >= 0);
        assertTrue(historyRow(history, find(history, tue)).endsWith("午餐 未就餐"));
    }

    @Test
    public void submitWithNothingTickedShowsMessageAndSendsNothing() throws Exception {
        DiningMainActivity main = open();
        int before = server.hits(BOOK);
        main.findViewById(R.id.dining_btnSubmit).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_dining_submit_null), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.hits(BOOK));
    }

    @Test
    public void historyPagesAndRefreshes() throws Exception {
        PullToRefreshListView list = history(open());
        TextView footer = list.findViewById(R.id.footer_more);
        assertEquals(10, shown(list));
        assertEquals("点击加载更多", footer.getText().toString());
        footer.performClick();
        waitFor(() -> shown(list) == bookings());
        assertEquals(bookings(), shown(list));
        assertEquals("2026-11-16(星期一) 午餐 已就餐", historyRow(list, bookings() - 1));
        assertEquals("已经是最后一页", footer.getText().toString());
        assertEquals("2026-11-24(星期二) 午餐 已冻结", historyRow(list, find(list, "2026-11-24(星期二) 午餐")));
        // Status "2" is stored for the added booking; after the pull its row shows the label the
        // app gives that status.
        JsonObject added = addBooking("2026-11-27", "2", "2");
        try {
            NoticeTest.pull(list);
            waitFor(() -> shown(list) == 10 && find(list, "2026-11-27") >= 0);
            assertEquals("2026-11-27(星期五) 午餐 违约未扣款", historyRow(list, find(list, "2026-11-27")));
            assertEquals("点击加载更多", footer.getText().toString());
        } finally {
            // server is reached through a static field, so the added entry is removed even when an
            // assertion fails.
            server.db.getAsJsonArray("diningBookings").remove(added);
        }
    }

    @Test
    public void detailShowsBookingAndCancelFreesTheMeal() throws Exception {
        // Monday of the current week, plus one week and four days, is the following week's Friday,
        // row 4 of the list: for a Wednesday, with(MONDAY) goes back two days, plusWeeks(1) gives
        // next Monday and plusDays(4) that Friday.
        String fri = LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(1).plusDays(4).toString();
        addBooking(fri, "2", "0");
        DiningMainActivity main = open();
        assertEquals(fri, day(row(main, 4)));
        assertFalse(chk(row(main, 4), R.id.dining_submit_item_type2_chk).isEnabled());
        PullToRefreshListView list = history(main);
        int i = find(list, fri);
        // Position and id are i + 1 because the header takes position 0; the click starts the
        // detail screen for a result, and the test takes that intent from the shadow and builds
        // the screen itself.
        list.getRefreshableView().performItemClick(null, i + 1, i + 1);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        DiningDetailActivity detail = Robolectric.buildActivity(DiningDetailActivity.class, intent).setup().get();
        assertEquals(fri + "(星期五)", ((TextView) detail.findViewById(R.id.dining_detail_txtBookDate)).getText().toString());
        assertEquals("午餐", ((TextView) detail.findViewById(R.id.dining_detail_txtDiningType)).getText().toString());
        assertEquals("未就餐", ((TextView) detail.findViewById(R.id.dining_detail_txtStatus)).getText().toString());
        // Cancel first asks for confirmation; the first confirm sends the cancel, the second
        // dismisses the success dialog, after which the detail screen finishes with RESULT_OK.
        detail.findViewById(R.id.dining_detail_btnCancel).performClick();
        assertEquals("确定要取消订餐吗？", alertMessage());
        confirm();
        waitFor(() -> alertMessage().equals("取消订餐成功"));
        assertNull(booking(fri, "2"));
        confirm();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The result is handed back through receiveResult; the main screen must then drop the
        // Friday history row and re-enable Friday lunch.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> find(list, fri) < 0 && chk(row(main, 4), R.id.dining_submit_item_type2_chk).isEnabled());
        assertEquals(-1, find(list, fri));
        assertTrue(chk(row(main, 4), R.id.dining_submit_item_type2_chk).isEnabled());
    }

    @Test
    public void eveningIsClosedAMealBookedMeanwhileIsRefusedAndAnEatenMealCannotBeCancelled() throws Exception {
        DiningMainActivity main = open();
        View wed = row(main, 2);
        CheckBox evening = chk(wed, R.id.dining_submit_item_type3_chk);
        evening.performClick();
        assertEquals("晚餐暂不开放预订", ShadowToast.getTextOfLatestToast());
        assertFalse(evening.isChecked());
        addBooking(day(wed), "1", "0");
        int before = bookings();
        chk(wed, R.id.dining_submit_item_type1_chk).performClick();
        chk(wed, R.id.dining_submit_item_type2_chk).performClick();
        main.findViewById(R.id.dining_btnSubmit).performClick();
        waitFor(() -> alertMessage().equals(day(wed) + " 已预订过"));
        assertEquals(day(wed) + " 已预订过", alertMessage());
        assertEquals(before, bookings());
        // The detail screen is built straight from a JSON extra; status "1" shows the eaten label
        // and hides the cancel button.
        Intent eaten = new Intent(main, DiningDetailActivity.class).putExtra(DiningDetailActivity.INTENT_PARMS_JSON,
                "{\"bookDate\":\"2026-11-16\",\"diningType\":\"1\",\"status\":\"1\"}");
        DiningDetailActivity detail = Robolectric.buildActivity(DiningDetailActivity.class, eaten).setup().get();
        assertEquals("已就餐", ((TextView) detail.findViewById(R.id.dining_detail_txtStatus)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.dining_detail_btnCancel).getVisibility());
    }

    @Test
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        PullToRefreshListView list = history(open());
        TextView footer = list.findViewById(R.id.footer_more);
        whileServerDown(footer::performClick);
        footer.performClick();
        waitFor(() -> shown(list) == bookings());
        assertEquals(bookings(), shown(list));
        assertEquals("2026-11-16(星期一) 午餐 已就餐", historyRow(list, bookings() - 1));
    }

    @Test
    public void aHistoryRequestFailingAfterTheScreenIsGoneDoesNotCrash() throws Exception {
        PullToRefreshListView list = history(open());
        // A pull is made inside dropWhileLeaving with the controller returned; the test requires a
        // null result.
        assertNull(dropWhileLeaving(1, () -> {
            NoticeTest.pull(list);
            return controller;
        }));
    }

    @Test
    public void afterTheScreenIsRecreatedABookingStillRefreshesTheHistory() throws Exception {
        open();
        controller.recreate();
        DiningMainActivity main = rows(controller.get());
        PullToRefreshListView history = history(main);
        String thu = day(row(main, 3));
        chk(row(main, 3), R.id.dining_submit_item_type1_chk).performClick();
        main.findViewById(R.id.dining_btnSubmit).performClick();
        try {
            waitFor(() -> find(history, thu) >= 0);
            assertTrue(find(history, thu) >= 0);
            assertEquals(thu + "(星期四) 早餐 未就餐", historyRow(history, find(history, thu)));
        } finally {
            server.db.getAsJsonArray("diningBookings").remove(booking(thu, "1"));
        }
    }

    @Test
    public void aMenuThatCannotLoadSaysWhy() throws Exception {
        login("13800000001", "123456");
        JsonElement menu = server.db.remove("diningMenu");
        try {
            Robolectric.buildActivity(DiningMainActivity.class).setup();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(TIMEOUT, ShadowToast.getTextOfLatestToast());
        } finally {
            server.db.add("diningMenu", menu);
        }
    }
}
