/*
 * Robolectric tests of the gym screens: the booking calendar's month paging and day marking, the
 * half-hour slot list that a search opens, booking through the submit page's dialogs, the history
 * list, cancelling from the detail page, recreating the page, leaving while a request is out, and
 * a slot row that cannot be read. Every test logs in first. The helpers drive the real views. book
 * fills each field through its dialog and returns the message the answer produces. slots presses
 * search and builds the started GymSearchListActivity from its recorded intent. rows and history
 * read list rows back as space-joined texts. Each booking test picks a different day, so the slot
 * counts one test asserts are not moved by another test's bookings.
 */
package com.belnotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belnotro.android.ui.gym.GymCalendarActivity;
import com.belnotro.android.ui.gym.GymDetailActivity;
import com.belnotro.android.ui.gym.GymMainActivity;
import com.belnotro.android.ui.gym.GymSearchListActivity;
import com.belnotro.android.ui.widget.KCalendar;
import com.google.gson.JsonArray;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GymTest extends AppTestBase {

    /**
     * Used for intents and strings; its shadow is where slots finds the activity that the search
     * starts.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        // Booking, history and search all need a logged-in account, so each test starts with one.
        login("13800000001", "123456");
    }

    /** Each row of the list as the texts of the views with the given ids, e.g. "06:00-06:30 0/3". */
    static List<String> rows(PullToRefreshListView pull, int... ids) {
        // getView is called with no convertView for each position, so every row is built fresh
        // whether or not the list has laid it out.
        ListView list = pull.getRefreshableView();
        List<String> rows = new ArrayList<>();
        // Header and footer views are left out. For example, with one header, 32 slot rows and one
        // footer, the adapter counts 34, count becomes 33 and i runs from 1 to 32, giving 32 rows.
        // A list with no adapter yet yields an empty list.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
        for (int i = list.getHeaderViewsCount(); i < count; i++) {
            View view = list.getAdapter().getView(i, null, list);
            StringBuilder sb = new StringBuilder();
            for (int id : ids) {
                // Texts are joined by single spaces in the order the ids are passed, which is the
                // form the tests compare against.
                sb.append(sb.length() > 0 ? " " : "").append(((TextView) view.findViewById(id)).getText());
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    /** The day cell of the shown month with the given number. */
    static TextView day(KCalendar calendar, String number) {
        // Only children 1 to 6 are searched, so child 0 is never read as a day, and the first
        // black cell with the number wins. The grid also holds cells that page to the neighbouring
        // months (see cell(5, 6) below), so the colour test keeps a repeated number from matching.
        // Returns null when no cell matches.
        for (int r = 1; r <= 6; r++) {
            for (int c = 0; c < 7; c++) {
                TextView cell = (TextView) ((ViewGroup) calendar.getChildAt(r)).getChildAt(c);
                if (cell.getText().toString().equals(number) && cell.getCurrentTextColor() == Color.BLACK) {
                    return cell;
                }
            }
        }
        return null;
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, such as the dialog's dismissal
        // and its listener's follow-up, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView cell(KCalendar calendar, int r, int c) {
        // r counts grid rows from 0; the +1 skips child 0, matching the 1-to-6 range that day
        // walks.
        return (TextView) ((ViewGroup) calendar.getChildAt(r + 1)).getChildAt(c);
    }

    static boolean marked(TextView cell) {
        // A cell counts as marked when its background is anything but a ColorDrawable, a null
        // background included.
        return !(cell.getBackground() instanceof ColorDrawable);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Searches the day on the calendar screen and returns the listed slots as "06:00-06:30 0/3". */
    List<String> slots(GymCalendarActivity calendar) throws Exception {
        // Queued intents from earlier searches are dropped first; otherwise an old intent could
        // satisfy the wait below and the wrong list would be built.
        shadowOf(app).clearNextStartedActivities();
        calendar.findViewById(R.id.gym_calendar_btnSearch).performClick();
        // The intent may appear after the click returns, so it is polled for.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Robolectric records started activities without launching them, so the list is built here
        // from the recorded intent.
        GymSearchListActivity list = Robolectric.buildActivity(GymSearchListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        PullToRefreshListView view = list.findViewById(R.id.gym_search_listview);
        // The adapter is set once the slot data arrive; reading rows before that would return
        // nothing.
        waitFor(() -> view.getRefreshableView().getAdapter() != null);
        return rows(view, R.id.gym_search_list_txtTime, R.id.gym_search_list_txtAmount);
    }

    List<String> slots(String date) throws Exception {
        // The calendar opens on the day given in the date extra, and that is the day the search
        // sends.
        return slots(Robolectric.buildActivity(GymCalendarActivity.class,
                new Intent(app, GymCalendarActivity.class).putExtra(GymCalendarActivity.INTENT_PARMS_DATE, date)).setup().get());
    }

    void pickTime(GymMainActivity gym, int layout, int hour, int half) {
        // half is the minute picker's value. The tests pass 0 and 1, and book(…, 9, 1, 10, 1)
        // books 09:30-10:30, so 1 picks the half hour.
        gym.findViewById(layout).performClick();
        // The click has just opened the picker, so the newest dialog is that picker.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.timepicker_dialog_Hour)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.timepicker_dialog_Min)).setValue(half);
        picker.findViewById(R.id.timepicker_btnOK).performClick();
    }

    /** Books through the submit page: people, day (month 1-12), start and end; returns the answer shown. */
    String book(GymMainActivity gym, int people, int year, int month, int dayOfMonth, int startHour, int startHalf,
            int endHour, int endHalf) throws Exception {
        gym.findViewById(R.id.gym_submit_peopleLayout).performClick();
        // Item people - 1 is clicked, so the first item of the list is one person.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(people - 1);
        gym.findViewById(R.id.gym_submit_dayLayout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so month 6 is passed as 5.
        date.updateDate(year, month - 1, dayOfMonth);
        confirm(date);
        pickTime(gym, R.id.gym_submit_startTimeLayout, startHour, startHalf);
        pickTime(gym, R.id.gym_submit_endTimeLayout, endHour, endHalf);
        gym.findViewById(R.id.gym_submit_btnSubmit).performClick();
        // Waits for a message other than the progress text, which is the answer to the submit.
        waitFor(() -> !alertMessage().isEmpty() && !alertMessage().equals("请稍候..."));
        String answer = alertMessage();
        // The answer dialog is closed so the page is ready for the next book call.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        return answer;
    }

    /** The history page's rows, newest first, e.g. "2030-06-12 09:00-10:00 预约人数：2 未签到". */
    static List<String> history(GymMainActivity gym) {
        return rows(gym.findViewById(R.id.gym_history_listview), R.id.gym_history_item_txtDay,
                R.id.gym_history_item_txtTime, R.id.gym_history_item_txtContent, R.id.gym_history_item_txtStatus);
    }

    @Test
    public void calendarMovesMonthsAcrossTheYearMarksTheDayAndListsItsSlots() throws Exception {
        GymCalendarActivity activity = Robolectric.buildActivity(GymCalendarActivity.class,
                new Intent(app, GymCalendarActivity.class).putExtra(GymCalendarActivity.INTENT_PARMS_DATE, "2030-12-10")).setup().get();
        KCalendar calendar = activity.findViewById(R.id.gym_calendar);
        assertEquals("2030年12月", text(activity, R.id.popupwindow_calendar_month));
        assertTrue(marked(day(calendar, "10")));
        // The last grid cell belongs to the following month, so clicking it pages forward, here
        // across the year boundary.
        cell(calendar, 5, 6).performClick();
        assertEquals("2031年01月", text(activity, R.id.popupwindow_calendar_month));
        // The first grid cell belongs to the previous month, so clicking it pages back.
        cell(calendar, 0, 0).performClick();
        assertEquals("2030年12月", text(activity, R.id.popupwindow_calendar_month));
        activity.findViewById(R.id.popupwindow_calendar_next_month).performClick();
        activity.findViewById(R.id.popupwindow_calendar_next_month).performClick();
        assertEquals("2031年02月", text(activity, R.id.popupwindow_calendar_month));
        activity.findViewById(R.id.popupwindow_calendar_last_month).performClick();
        activity.findViewById(R.id.popupwindow_calendar_last_month).performClick();
        // Back on the starting month after two steps each way, the day chosen on opening is still
        // marked.
        assertTrue(marked(day(calendar, "10")));
        // Choosing another day moves the mark: the new day gains it and the old one loses it.
        day(calendar, "20").performClick();
        assertTrue(marked(day(calendar, "20")));
        assertFalse(marked(day(calendar, "10")));

        List<String> rows = slots(activity);
        // Slots run from 06:00 to 22:00 in half hours, so 16 hours times 2 gives 32 rows; 0/3 is
        // bookings against a capacity of 3.
        assertEquals(32, rows.size());
        assertEquals("06:00-06:30 0/3", rows.get(0));
        assertEquals("21:30-22:00 0/3", rows.get(31));
    }

    @Test
    public void bookingIsStoredAndShownInHistoryAndMissingFieldsAreAsked() throws Exception {
        GymMainActivity gym = Robolectric.buildActivity(GymMainActivity.class).setup().get();
        PullToRefreshListView list = gym.findViewById(R.id.gym_history_listview);
        waitFor(() -> list.getRefreshableView().getAdapter() != null);
        // A submit with no day chosen is stopped by a toast.
        gym.findViewById(R.id.gym_submit_btnSubmit).performClick();
        assertEquals(app.getString(R.string.alert_gym_submit_day_null), ShadowToast.getTextOfLatestToast());

        assertEquals(app.getString(R.string.alert_gym_submit_success), book(gym, 2, 2030, 6, 12, 9, 0, 10, 0));
        JsonArray stored = server.db.getAsJsonArray("gymBookings");
        // The newest stored booking must carry the card id of the logged-in account.
        assertEquals("88000001", stored.get(stored.size() - 1).getAsJsonObject().get("cardId").getAsString());
        // History reloads after a booking and lists newest first, so the test waits until the new
        // day heads the list.
        waitFor(() -> history(gym).toString().startsWith("[2030-06-12"));
        assertEquals("2030-06-12 09:00-10:00 预约人数：2 未签到", history(gym).get(0));

        // The title's right button opens the calendar on the day just booked.
        gym.findViewById(R.id.title_btnright).performClick();
        Intent search = shadowOf(gym).getNextStartedActivity();
        assertEquals(GymCalendarActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("2030-06-12", search.getStringExtra(GymCalendarActivity.INTENT_PARMS_DATE));
    }

    @Test
    public void aBookingTakesEachSlotItSpansAndAFullSlotIsRefused() throws Exception {
        GymMainActivity gym = Robolectric.buildActivity(GymMainActivity.class).setup().get();
        // Worked case: the first booking puts 2 people on 09:00 and 09:30. The second would raise
        // 09:30 to 4 of 3 and is refused. With 1 person it fits, leaving 09:00 at 2/3, 09:30 at
        // 3/3 and 10:00 at 1/3.
        assertEquals(app.getString(R.string.alert_gym_submit_success), book(gym, 2, 2030, 6, 13, 9, 0, 10, 0));
        assertEquals("该时段已约满", book(gym, 2, 2030, 6, 13, 9, 1, 10, 1));
        assertEquals(app.getString(R.string.alert_gym_submit_success), book(gym, 1, 2030, 6, 13, 9, 1, 10, 1));
        List<String> rows = slots("2030-06-13");
        // Row index is (hour - 6) * 2 + half, so 08:30 is row 5 and 09:00 is row 6.
        assertEquals("08:30-09:00 0/3", rows.get(5));
        assertEquals("09:00-09:30 2/3", rows.get(6));
        assertEquals("09:30-10:00 3/3", rows.get(7));
        assertEquals("10:00-10:30 1/3", rows.get(8));
        assertEquals("10:30-11:00 0/3", rows.get(9));
        // 05:00-06:00 lies before the first slot, so the booking is refused as not open.
        assertEquals("该时段不开放预约", book(gym, 1, 2030, 6, 13, 5, 0, 6, 0));
    }

    @Test
    public void detailCancelsTheBookingAndGivesItsSlotBack() throws Exception {
        GymMainActivity gym = Robolectric.buildActivity(GymMainActivity.class).setup().get();
        assertEquals(app.getString(R.string.alert_gym_submit_success), book(gym, 1, 2030, 6, 14, 11, 0, 12, 0));
        waitFor(() -> history(gym).toString().startsWith("[2030-06-14"));
        // Row 10 is 11:00, since (11 - 6) * 2 = 10, and the one person booked now holds it.
        assertEquals("11:00-11:30 1/3", slots("2030-06-14").get(10));

        ListView list = ((PullToRefreshListView) gym.findViewById(R.id.gym_history_listview)).getRefreshableView();
        // Position getHeaderViewsCount is the first data row, which is the booking just made.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // The detail is started for a result, which Robolectric records instead of launching.
        Intent open = shadowOf(gym).getNextStartedActivityForResult().intent;
        GymDetailActivity detail = Robolectric.buildActivity(GymDetailActivity.class, open).setup().get();
        assertEquals("2030-06-14 11:00-12:00", text(detail, R.id.gym_detail_txtTime));
        assertEquals("1人", text(detail, R.id.gym_detail_txtAmount));
        assertEquals("未签到", text(detail, R.id.gym_detail_txtStatus));
        detail.findViewById(R.id.gym_detail_btnCancel).performClick();
        // The first dialog asks whether to cancel; confirming it sends the request.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> alertMessage().equals(app.getString(R.string.alert_gym_cancel_success)));
        // Confirming the success message finishes the detail with RESULT_OK.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // Robolectric does not hand results back by itself, so the result is delivered to the main
        // page here, and the page then reloads its history.
        shadowOf(gym).receiveResult(open, Activity.RESULT_OK, null);
        waitFor(() -> !history(gym).toString().startsWith("[2030-06-14"));
        assertFalse(history(gym).toString().contains("2030-06-14"));
        // Cancelling gives the person back to the 11:00 slot.
        assertEquals("11:00-11:30 0/3", slots("2030-06-14").get(10));
    }

    @Test
    public void afterRecreateABookingRefreshesTheShownHistoryAndSearchTakesTheDay() throws Exception {
        ActivityController<GymMainActivity> controller = Robolectric.buildActivity(GymMainActivity.class).setup();
        // The first history load finishes before recreate, so the old instance's request is done
        // before the new instance takes over.
        waitFor(() -> controller.get().findViewById(R.id.gym_history_progress).getVisibility() == View.GONE);
        controller.recreate();
        // controller.get() now returns the recreated instance; the old instance's views are no
        // longer shown.
        GymMainActivity gym = controller.get();
        assertEquals(app.getString(R.string.alert_gym_submit_success), book(gym, 1, 2030, 6, 15, 14, 0, 15, 0));
        waitFor(() -> history(gym).toString().startsWith("[2030-06-15"));
        assertEquals("2030-06-15 14:00-15:00 预约人数：1 未签到", history(gym).get(0));
        gym.findViewById(R.id.title_btnright).performClick();
        assertEquals("2030-06-15", shadowOf(gym).getNextStartedActivity().getStringExtra(GymCalendarActivity.INTENT_PARMS_DATE));
    }

    @Test
    public void leavingWhileABookingIsSentAndThenItFailsDoesNotCrash() throws Exception {
        ActivityController<GymMainActivity> controller = Robolectric.buildActivity(GymMainActivity.class).setup();
        GymMainActivity gym = controller.get();
        waitFor(() -> gym.findViewById(R.id.gym_history_progress).getVisibility() == View.GONE);
        ((TextView) gym.findViewById(R.id.gym_submit_day)).setText("2030-06-16");
        ((TextView) gym.findViewById(R.id.gym_submit_startTime)).setText("10:00");
        ((TextView) gym.findViewById(R.id.gym_submit_endTime)).setText("10:30");
        // The submit runs inside dropWhileLeaving, which is also given the controller; the test
        // passes when that call returns null.
        assertNull(dropWhileLeaving(1, () -> {
            gym.findViewById(R.id.gym_submit_btnSubmit).performClick();
            return controller;
        }));
    }

    @Test
    public void aSlotRowThatCannotBeReadLeavesTheListShown() throws Exception {
        // Keys are unquoted and strings are single-quoted. The second row has no Amount, while the
        // first row is complete.
        String json = "{MaxAmount:3,rows:[{BookDate:'2030-06-17',StartTime:'06:00',Amount:1},{BookDate:'2030-06-17',StartTime:'06:30'}]}";
        GymSearchListActivity activity = Robolectric.buildActivity(GymSearchListActivity.class,
                new Intent(app, GymSearchListActivity.class).putExtra(GymSearchListActivity.INTENT_PARMS_JSON, json)).setup().get();
        PullToRefreshListView view = activity.findViewById(R.id.gym_search_listview);
        // Waits until the list has a child view for every adapter entry, that is, until the rows
        // have been laid out.
        waitFor(() -> view.getRefreshableView().getChildCount() >= view.getRefreshableView().getCount());
        // With MaxAmount 3 and Amount 1, the first row reads 1/3 even though the row after it is
        // broken.
        assertEquals("06:00-06:30 1/3", rows(view, R.id.gym_search_list_txtTime, R.id.gym_search_list_txtAmount).get(0));
    }
}
