/*
 * Exercises the cinema screens: the movie list, the seat picker and the user's booked-movie list,
 * against the test server db. Helpers read and write the cinemaBookings array directly, start the
 * seat activity from a movie's JSON, find a seat checkbox by its two-digit id and read list rows
 * through the adapter that the list view wraps with header and footer views. Tests book or cancel
 * seats through the UI, then check the stored bookings, the dialogs shown and the result returned
 * to the calling activity.
 */
package com.belnotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belnotro.android.ui.cinema.CinemaMainActivity;
import com.belnotro.android.ui.cinema.CinemaRegisterSeatActivity;
import com.belnotro.android.ui.widget.ListViewFooter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CinemaTest extends AppTestBase {

    /**
     * Booking endpoint path. The empty-submit test compares its hit count before and after the
     * click.
     */
    static final String BOOK = "/Phone/BookMovie.aspx/BookSeat";

    Application app = RuntimeEnvironment.getApplication();

    /**
     * Movies are numbered from 1 and the array from 0, so movie(3) returns the third element. It
     * is returned as a JSON string, the form the seat activity takes in its extra.
     */
    static String movie(int id) {
        return server.db.getAsJsonArray("movies").get(id - 1).toString();
    }

    /**
     * Collects, in stored order, the seat of every booking whose movie id and user id both match.
     * An empty list means the user holds no seat for that movie.
     */
    static List<Integer> booked(String movieId, String userId) {
        List<Integer> seats = new ArrayList<>();
        for (JsonElement e : server.db.getAsJsonArray("cinemaBookings")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("MovieId").getAsString().equals(movieId) && b.get("UserId").getAsString().equals(userId)) {
                seats.add(b.get("Seat").getAsInt());
            }
        }
        return seats;
    }

    /**
     * Adds a booking straight to the db without going through the app. The append is made while
     * holding the db's monitor, so it cannot interleave with code that locks the same object.
     */
    static void book(String movieId, String userId, int seat) {
        JsonObject b = new JsonObject();
        b.addProperty("MovieId", movieId);
        b.addProperty("UserId", userId);
        b.addProperty("Seat", seat);
        synchronized (server.db) {
            server.db.getAsJsonArray("cinemaBookings").add(b);
        }
    }

    /**
     * The id names a pull-to-refresh widget, and its inner ListView is the one that holds the
     * adapter and the row children.
     */
    static ListView list(Activity a, int id) {
        return ((PullToRefreshBase<ListView>) a.findViewById(id)).getRefreshableView();
    }

    /**
     * Counts only data rows. The ListView's adapter wraps the real one together with header and
     * footer views, so getWrappedAdapter leaves those out, and a list with no adapter yet counts
     * as 0.
     */
    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Builds a fresh view for a data row from the wrapped adapter, so rows not laid out on screen
     * can be read too. Index 0 is the first data row after any headers.
     */
    static View row(ListView list, int index) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(index, null, list);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Whether the first shown row's poster has come (the placeholder is gone). */
    static boolean poster(ListView list) {
        // The first child after the headers is the first shown data row. Returns false while no
        // row is laid out, and true once its image no longer comes from a resource id.
        View first = list.getChildAt(list.getHeaderViewsCount());
        return first != null && shadowOf(((ImageView) first.findViewById(R.id.cinema_list_item_pic)).getDrawable()).getCreatedFromResId() == -1;
    }

    /**
     * Starts the seat screen with the movie JSON and the read-only flag, then waits until the
     * theatre scroll view becomes visible before returning.
     */
    static CinemaRegisterSeatActivity seats(String json, boolean readOnly) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CinemaRegisterSeatActivity.class)
                .putExtra("INTENT_PARMS_JSON", json).putExtra("INTENT_READONLY", readOnly);
        CinemaRegisterSeatActivity a = Robolectric.buildActivity(CinemaRegisterSeatActivity.class, i).setup().get();
        waitFor(() -> a.findViewById(R.id.cinema_theater_scrollview).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * The tens digit picks the row layout by resource name and the units digit the column. For id
     * 23 that gives the view named cinema_theater_row2 and child index 2, the third seat. A units
     * digit of 0 would give index -1, so ids must end in 1 to 9.
     */
    static CheckBox seat(Activity a, int id) {
        ViewGroup row = a.findViewById(a.getResources().getIdentifier("cinema_theater_row" + id / 10, "id", a.getPackageName()));
        return ((ViewGroup) row.findViewById(R.id.cinema_seat_row_layout)).getChildAt(id % 10 - 1).findViewById(R.id.cinema_seat_chk);
    }

    /**
     * Clicks seats in the order given, so a repeated id unchooses a seat chosen earlier.
     */
    static void tap(Activity a, int... ids) {
        for (int id : ids) {
            seat(a, id).performClick();
        }
    }

    /** Submits the chosen seats and returns the answer's message. */
    static String submit(Activity a) throws Exception {
        // The latest dialog is recorded first, so the wait ends only on a newer dialog that is not
        // the progress dialog shown while the request runs.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.cinema_theater_btnSubmit).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return alertMessage();
    }

    /**
     * Walks back from the last adapter position until it meets a ListViewFooter. The loop has no
     * other exit, so the list must hold a footer view.
     */
    static View footer(ListView list) {
        for (int i = list.getAdapter().getCount() - 1;; i--) {
            View v = list.getAdapter().getView(i, null, list);
            if (v instanceof ListViewFooter) {
                return v;
            }
        }
    }

    /**
     * The list shows twelve showings, and its first row carries ID 2 with a play date of tomorrow.
     * Clicking that row starts the seat screen with the movie's JSON, including its BookLimit.
     */
    @Test
    public void movieListShowsUpcomingShowingsWithPostersAndOpensSeats() throws Exception {
        login("13800000001", "123456");
        CinemaMainActivity main = Robolectric.buildActivity(CinemaMainActivity.class).setup().get();
        ListView list = list(main, R.id.cinema_movie_listview);
        waitFor(() -> rows(list) > 0 && poster(list));
        assertEquals(12, rows(list));
        View first = row(list, 0);
        assertEquals("星河彼岸", text(first, R.id.cinema_list_item_name));
        assertEquals("93分钟", text(first, R.id.cinema_list_item_duration));
        assertEquals("(2/65)", text(first, R.id.cinema_list_item_count));
        assertEquals(LocalDate.now().plusDays(1).toString(), text(first, R.id.cinema_list_item_day));
        assertEquals("14:30:00", text(first, R.id.cinema_list_item_time));
        assertTrue(poster(list));
        // performItemClick takes an adapter position, so the header count is the position of the
        // first data row.
        list.performItemClick(first, list.getHeaderViewsCount(), 0);
        Intent seats = shadowOf(main).getNextStartedActivity();
        assertEquals(CinemaRegisterSeatActivity.class.getName(), seats.getComponent().getClassName());
        JSONObject movie = new JSONObject(seats.getStringExtra("INTENT_PARMS_JSON"));
        assertEquals("2", movie.getString("ID"));
        assertEquals(4, movie.getInt("BookLimit"));
    }

    @Test
    public void booksFreeSeatsUpToLimitAndTakenSeatsAreClosedToOthers() throws Exception {
        login("13800000001", "123456");
        CinemaRegisterSeatActivity a = seats(movie(3), false);
        assertEquals("一次最多选择4个座位", text(a, R.id.cinema_theater_max));
        // With four seats chosen the fifth tap, on seat 15, is refused. So 15 stays unchecked and
        // the content text lists only four seats.
        tap(a, 11, 12, 13, 14, 15);
        assertFalse(seat(a, 15).isChecked());
        assertEquals("1排1座  1排2座  1排3座  1排4座  ", text(a, R.id.cinema_theater_content));
        assertEquals("订座成功", submit(a));
        assertEquals(Arrays.asList(11, 12, 13, 14), booked("3", "10001"));
        // Pressing OK on the success dialog sets RESULT_OK and finishes the activity. Idling the
        // main looper runs the queued click work before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // A second user opening the same movie finds the four booked seats disabled and the next
        // seat still enabled.
        login("13800000002", "654321");
        CinemaRegisterSeatActivity other = seats(movie(3), false);
        assertFalse(seat(other, 11).isEnabled());
        assertFalse(seat(other, 14).isEnabled());
        assertTrue(seat(other, 15).isEnabled());
    }

    @Test
    public void seatRulesOfChoiceTakenSeatsAndLimitPerUser() throws Exception {
        login("13800000002", "654321");
        CinemaRegisterSeatActivity a = seats(movie(4), false);
        // unchoosing a seat frees a place under the limit of 3
        tap(a, 21, 22, 23, 22, 24);
        assertTrue(seat(a, 24).isChecked());
        assertEquals("2排1座  2排3座  2排4座  ", text(a, R.id.cinema_theater_content));
        // a chosen seat taken by someone else meanwhile is refused, and nothing is stored
        book("4", "10001", 23);
        assertEquals("2排3座不可订", submit(a));
        // The whole submit is refused, so seats 21 and 24, which were still free, are not stored
        // either.
        assertEquals(Arrays.asList(), booked("4", "10002"));
        // Tapping 23 again unchooses it, leaving 21 and 24 to book.
        tap(a, 23);
        assertEquals("订座成功", submit(a));
        assertEquals(Arrays.asList(21, 24), booked("4", "10002"));
        // the limit counts the seats the user holds already
        CinemaRegisterSeatActivity again = seats(movie(4), false);
        assertFalse(seat(again, 23).isEnabled());
        tap(again, 31, 32);
        // Two seats held plus two newly chosen is four, over the limit of 3, so nothing more is
        // stored.
        assertEquals("超过可订座位数", submit(again));
        assertEquals(Arrays.asList(21, 24), booked("4", "10002"));
    }

    @Test
    public void myMoviesPageRefreshReopenAndCancel() throws Exception {
        // Seat 88 in movie 3 and seat 89 in movies 3 to 12 fill exactly ten movies for this user.
        // That is one full page, so the footer starts with its last-page text.
        book("3", "10070", 88);
        for (int id = 3; id <= 12; id++) {
            book(String.valueOf(id), "10070", 89);
        }
        login("13800000070", "707070");
        CinemaMainActivity main = Robolectric.buildActivity(CinemaMainActivity.class).setup().get();
        PullToRefreshListView ptr = main.findViewById(R.id.cinema_history_listview);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> rows(list) == 10 && poster(list));
        View first = row(list, 0);
        assertEquals("山海之间", text(first, R.id.cinema_list_item_name));
        // Both bookings of movie 3 share one row. Seat 88 reads as row 8, seat 8, and seat 89 as
        // row 8, seat 9.
        assertEquals("8排8座  8排9座  ", text(first, R.id.cinema_list_item_content));
        assertEquals("19:30:00", text(first, R.id.cinema_list_item_time));
        assertTrue(poster(list));
        View footer = footer(list);
        assertEquals(app.getString(R.string.alert_footer_last), text(footer, R.id.footer_more));

        // An eleventh movie booked behind the app's back only appears after the pull reloads and
        // the footer then offers more.
        book("13", "10070", 89);
        NoticeTest.pull(ptr);
        // The footer captured before the pull is the view polled here, so the list must keep the
        // same footer view across reloads.
        waitFor(() -> text(footer, R.id.footer_more).equals(app.getString(R.string.alert_footer_more)));
        footer.findViewById(R.id.footer_more).performClick();
        waitFor(() -> rows(list) == 11);
        assertEquals("晚风", text(row(list, 10), R.id.cinema_list_item_name));

        // Clicking a booked row opens the seat screen read-only, where tapping a seat leaves the
        // chosen seats and the content text unchanged.
        list.performItemClick(first, list.getHeaderViewsCount(), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("INTENT_READONLY", false));
        CinemaRegisterSeatActivity a = seats(open.getStringExtra("INTENT_PARMS_JSON"), true);
        assertTrue(seat(a, 88).isChecked() && seat(a, 89).isChecked());
        tap(a, 89);
        assertTrue(seat(a, 89).isChecked());
        assertEquals("8排8座  8排9座  ", text(a, R.id.cinema_theater_content));
        a.findViewById(R.id.cinema_theater_btnCancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_cinema_cancel_confirm), alertMessage());
        // Confirming the cancel removes all of this user's bookings for movie 3, both seats.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> alertMessage().equals("取消订座成功"));
        assertEquals(Arrays.asList(), booked("3", "10070"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // Passing RESULT_OK back to the main activity reloads the list. With movie 3 gone, ten
        // rows remain and another movie comes first.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        waitFor(() -> rows(list) == 10 && text(row(list, 0), R.id.cinema_list_item_name).equals("迷雾侦探"));
        assertEquals("迷雾侦探", text(row(list, 0), R.id.cinema_list_item_name));
    }

    @Test
    public void tabsSwitchByTappingAndSwiping() throws Exception {
        login("13800000001", "123456");
        CinemaMainActivity main = Robolectric.buildActivity(CinemaMainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.cinema_viewpager);
        RadioButton movies = main.findViewById(R.id.cinema_main_rdList);
        RadioButton mine = main.findViewById(R.id.cinema_main_rdHistory);
        main.findViewById(R.id.cinema_main_tabHistory).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(mine.isChecked() && !movies.isChecked());
        // Clicking the radio button itself, not its tab, must also move the pager.
        movies.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(movies.isChecked() && !mine.isChecked());
        // A drag to the left by 0.6 of the pager width goes past the halfway point, so the pager
        // settles on page 1 once the looper is idled, and the radio buttons follow.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(mine.isChecked() && !movies.isChecked());
    }

    @Test
    public void submitWithNoSeatChosenShowsMessageAndSendsNothing() throws Exception {
        login("13800000001", "123456");
        CinemaRegisterSeatActivity a = seats(movie(5), false);
        int before = server.hits(BOOK);
        a.findViewById(R.id.cinema_theater_btnSubmit).performClick();
        // The toast appears right after the click and the booking hit count is unchanged, so the
        // empty choice is caught before any request is sent.
        assertEquals(app.getString(R.string.alert_cinema_seats_null), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.hits(BOOK));
    }

    @Test
    public void aFailedFirstLoadLeavesTheListToPullAndARowThatCannotBeReadIsShownEmpty() throws Exception {
        login("13800000001", "123456");
        // Saves the server address so the finally block can restore it even if an assertion
        // throws.
        String address = System.getProperty("belnotro.server");
        JsonObject showing = server.db.getAsJsonArray("movies").get(1).getAsJsonObject();
        String date = showing.get("PlayDate").getAsString();
        try {
            // Points the app at a port nothing listens on, so the first list load fails with the
            // timeout toast while the list stays visible for a pull.
            System.setProperty("belnotro.server", "http://127.0.0.1:1");
            CinemaMainActivity main = Robolectric.buildActivity(CinemaMainActivity.class).setup().get();
            PullToRefreshListView ptr = main.findViewById(R.id.cinema_movie_listview);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.alert_user_change_timeout), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, ptr.getVisibility());

            System.setProperty("belnotro.server", address);
            // Cuts the second movie's PlayDate to its first 16 characters. That showing is the
            // first row, so it is shown with an empty name while the next row still reads
            // correctly. The finally block restores the date.
            showing.addProperty("PlayDate", date.substring(0, 16));
            NoticeTest.pull(ptr);
            ListView list = ptr.getRefreshableView();
            // Waiting for more than two children makes sure the first data row has been laid out
            // before its child view is read.
            waitFor(() -> rows(list) == 12 && list.getChildCount() > 2);
            assertEquals("", text(list.getChildAt(list.getHeaderViewsCount()), R.id.cinema_list_item_name));
            assertEquals("山海之间", text(row(list, 1), R.id.cinema_list_item_name));
        } finally {
            System.setProperty("belnotro.server", address);
            showing.addProperty("PlayDate", date);
        }
    }

    /**
     * After a recreate, a RESULT_OK from the seat screen must still refresh the new instance's
     * booked-movie list.
     */
    @Test
    public void afterRecreateASeatResultStillRefreshesMyMovies() throws Exception {
        login("13800000001", "123456");
        ActivityController<CinemaMainActivity> controller = Robolectric.buildActivity(CinemaMainActivity.class).setup();
        waitFor(() -> rows(list(controller.get(), R.id.cinema_movie_listview)) > 0);
        controller.recreate();
        CinemaMainActivity main = controller.get();
        ListView movies = list(main, R.id.cinema_movie_listview);
        waitFor(() -> rows(movies) > 0);
        // Books a seat for this user behind the app's back, so the movie's name can only appear
        // through that refresh.
        book("12", "10001", 12);
        movies.performItemClick(row(movies, 0), movies.getHeaderViewsCount(), 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> NoticeTest.rows(main.findViewById(R.id.cinema_history_listview), R.id.cinema_list_item_name).contains("北方的雪"));
        assertTrue(NoticeTest.rows(main.findViewById(R.id.cinema_history_listview), R.id.cinema_list_item_name).contains("北方的雪"));
    }
}
