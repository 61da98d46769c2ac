/*
 * Robolectric tests of the notice list. It is a ViewPager with one page per notice type, positions
 * 0, 1 and 2 for the mansion, dining and other tabs. The tests cover dots set by intent extras,
 * the menu's unread count after lists are seen, footer paging and pull-to-refresh, opening a
 * detail, and empty or failed loads. Helpers find each page's list through the tag
 * FragmentPagerAdapter gives its fragment. They read rows through the adapter wrapped inside the
 * header/footer adapter, and imitate a pull by calling the list's private refresh listener. Tests
 * that edit the server's notices or address put them back in finally.
 */
package com.belnotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belnotro.android.ui.MainMenuActivity;
import com.belnotro.android.ui.notify.NotifyDetailActivity;
import com.belnotro.android.ui.notify.NotifyListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class NoticeTest extends AppTestBase {

    Application app = RuntimeEnvironment.getApplication();

    NotifyListActivity open(Intent intent) {
        return Robolectric.buildActivity(NotifyListActivity.class, intent).setup().get();
    }

    /** The pull-to-refresh list of the pager's page (FragmentPagerAdapter's tag), null before it is made. */
    static PullToRefreshListView list(FragmentActivity activity, int pagerId, int position, int listId) {
        // Position 2 of the notice pager, for example, is tagged android:switcher:<pager id>:2. A
        // page not yet created, or whose view is not made, gives null.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
        return f == null || f.getView() == null ? null : (PullToRefreshListView) f.getView().findViewById(listId);
    }

    /** The text with the given id in each row the list shows. */
    static List<String> rows(PullToRefreshListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // A null list, or a list without an adapter, gives an empty result, so waits can poll
        // before the page exists.
        ListAdapter adapter = list == null ? null : list.getRefreshableView().getAdapter();
        if (adapter != null) {
            // The wrapped adapter holds only data rows, so i indexes notices and never the header
            // or footer.
            ListAdapter rows = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                texts.add(((TextView) rows.getView(i, null, list).findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }

    /** The "more" text of the list's footer. */
    static TextView footer(PullToRefreshListView list) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getRefreshableView().getAdapter();
        // The footer sits right after the data; with one header and ten rows it is at position 11.
        return adapter.getView(adapter.getHeadersCount() + adapter.getWrappedAdapter().getCount(), null, list)
                .findViewById(R.id.footer_more);
    }

    /** What a pull-down release does: the refreshing state, then the list's listener. */
    @SuppressWarnings("unchecked")
    static void pull(PullToRefreshListView list) throws Exception {
        // The listener is a private field of PullToRefreshBase. It is read by reflection because
        // the test has no drag gesture to perform.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        // The list is put into its refreshing state first, as a release would, so isRefreshing
        // stays true until the refresh handler ends it.
        list.setRefreshing(false);
        ((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(list)).onRefresh(list);
    }

    static PullToRefreshListView page(NotifyListActivity activity, int position) {
        return list(activity, R.id.notify_viewpager, position, R.id.notify_listview);
    }

    static List<String> titles(NotifyListActivity activity, int position) {
        return rows(page(activity, position), R.id.notify_list_txtTitle);
    }

    static JsonObject notice(String id, int type, String date, String title) {
        JsonObject n = new JsonObject();
        n.addProperty("noticeId", id);
        n.addProperty("type", type);
        n.addProperty("title", title);
        n.addProperty("publishDate", date);
        // The contents repeat the title; the tests below add type 2, which lands on page 1, the
        // dining page.
        n.addProperty("contents", title);
        return n;
    }

    @Test
    public void tabsShowEachTypeNewestFirstWithThePassedDots() throws Exception {
        NotifyListActivity activity = open(new Intent(app, NotifyListActivity.class)
                .putExtra(NotifyListActivity.INTNET_PARMS_DINNING_DOT, true));
        assertEquals(View.GONE, activity.findViewById(R.id.notify_main_dotMansion).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notify_main_dotDining).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.notify_main_dotOther).getVisibility());
        waitFor(() -> titles(activity, 0).size() == 2);
        assertEquals(Arrays.asList("消防演练通知", "大厦电梯检修通知"), titles(activity, 0));
        activity.findViewById(R.id.notify_main_tabOther).performClick();
        ViewPager pager = activity.findViewById(R.id.notify_viewpager);
        // The other tab moves the pager to position 2.
        assertEquals(2, pager.getCurrentItem());
        waitFor(() -> titles(activity, 2).size() == 1);
        assertEquals(Arrays.asList("停车场收费调整说明"), titles(activity, 2));
        // Paging back to 1 checks the dining radio button, and that page's row is already there
        // without a wait.
        pager.setCurrentItem(1);
        assertTrue(((RadioButton) activity.findViewById(R.id.notify_main_rdDining)).isChecked());
        assertEquals(Arrays.asList("餐厅冬季菜单上新"), titles(activity, 1));
    }

    @Test
    public void seenListsDropTheMenuUnreadCount() throws Exception {
        login("13800000001", "123456");
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        TextView unread = menu.get().findViewById(R.id.menu_notify).findViewById(R.id.menu_custom_button_txtunread);
        waitFor(() -> unread.getVisibility() == View.VISIBLE);
        assertEquals("4", unread.getText().toString());
        menu.get().findViewById(R.id.menu_notify).performClick();
        // The intent from the menu sets all three dot flags.
        NotifyListActivity activity = open(shadowOf(menu.get()).getNextStartedActivity());
        for (int dot : new int[] { R.id.notify_main_dotMansion, R.id.notify_main_dotDining, R.id.notify_main_dotOther }) {
            assertEquals(View.VISIBLE, activity.findViewById(dot).getVisibility());
        }
        waitFor(() -> titles(activity, 0).size() == 2 && titles(activity, 1).size() == 1);
        // Newest seen: 2026-12-10 10:30 (mansion); only the other type's notice is later.
        menu.pause().resume();
        // Resuming the menu recounts unread notices against the newest one seen, which leaves one.
        waitFor(() -> unread.getText().toString().equals("1"));
        assertEquals("1", unread.getText().toString());
        activity.findViewById(R.id.notify_main_tabOther).performClick();
        waitFor(() -> titles(activity, 2).size() == 1);
        menu.pause().resume();
        // Once the other page has been seen too, nothing is unread and the badge hides.
        waitFor(() -> unread.getVisibility() == View.GONE);
        assertEquals(View.GONE, unread.getVisibility());
    }

    @Test
    public void footerLoadsNextPagesUntilTheLastAndPullReloadsTheFirst() throws Exception {
        JsonArray notices = server.db.getAsJsonArray("notices");
        List<JsonObject> added = new ArrayList<>();
        // Eleven extra dining notices plus the one already there make twelve, one more page than
        // the first ten.
        for (int i = 1; i <= 11; i++) {
            added.add(notice("9" + i, 2, String.format("2026-11-%02d 08:00:00", i), "菜单" + i));
        }
        added.forEach(notices::add);
        try {
            NotifyListActivity activity = open(new Intent(app, NotifyListActivity.class));
            activity.findViewById(R.id.notify_main_tabDining).performClick();
            waitFor(() -> titles(activity, 1).size() == 10);
            List<String> titles = titles(activity, 1);
            // The first page holds ten: the existing notice as the newest, then the added ones
            // from 11 down to 3.
            assertEquals(Arrays.asList("餐厅冬季菜单上新", "菜单11", "菜单3"), Arrays.asList(titles.get(0), titles.get(1), titles.get(9)));
            TextView footer = footer(page(activity, 1));
            assertEquals(app.getString(R.string.alert_footer_more), footer.getText().toString());
            // A footer click while the server is down fails, and the next click asks for the same
            // page again.
            whileServerDown(footer::performClick); // a failed next page is asked for again
            footer.performClick();
            waitFor(() -> titles(activity, 1).size() == 12);
            // The second page brings the remaining 2 and 1, and the footer switches to its
            // last-page text.
            assertEquals(Arrays.asList("菜单2", "菜单1"), titles(activity, 1).subList(10, 12));
            assertEquals(app.getString(R.string.alert_footer_last), footer.getText().toString());

            added.add(notice("99", 2, "2026-12-16 08:00:00", "新菜单"));
            notices.add(added.get(11));
            // A pull reloads only the first page: ten rows again, the newer notice first, and the
            // footer offering more again.
            pull(page(activity, 1));
            waitFor(() -> titles(activity, 1).size() == 10 && titles(activity, 1).get(0).equals("新菜单"));
            assertEquals(10, titles(activity, 1).size());
            assertEquals("新菜单", titles(activity, 1).get(0));
            assertEquals(app.getString(R.string.alert_footer_more), footer.getText().toString());
        } finally {
            // Every added notice is removed again, the one added before the pull included.
            added.forEach(notices::remove);
        }
    }

    @Test
    public void tappedRowOpensItsDetail() throws Exception {
        NotifyListActivity activity = open(new Intent(app, NotifyListActivity.class));
        waitFor(() -> titles(activity, 0).size() == 2);
        ListView list = page(activity, 0).getRefreshableView();
        // Position 1 is the first data row after the header, which is the newer notice.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotifyDetailActivity.class.getName(), intent.getComponent().getClassName());
        NotifyDetailActivity detail = Robolectric.buildActivity(NotifyDetailActivity.class, intent).setup().get();
        TextView title = detail.findViewById(R.id.notify_detail_title);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("消防演练通知", title.getText().toString());
        assertEquals("2026-12-10 10:30:00", ((TextView) detail.findViewById(R.id.notify_detail_time)).getText().toString());
        assertEquals("12月15日下午3点进行全楼消防演练，届时请听从安排有序疏散。",
                ((TextView) detail.findViewById(R.id.notify_detail_content)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.notify_detail_scrollView).getVisibility());
    }

    @Test
    public void emptyTypeAndUnreachableServerLeaveThePage() throws Exception {
        JsonArray notices = server.db.getAsJsonArray("notices");
        JsonElement other = null;
        // The loop keeps the last type-3 notice; removing it leaves the other page empty.
        for (JsonElement e : notices) {
            other = e.getAsJsonObject().get("type").getAsInt() == 3 ? e : other;
        }
        notices.remove(other);
        String address = System.getProperty("belnotro.server");
        try {
            NotifyListActivity activity = open(new Intent(app, NotifyListActivity.class));
            activity.findViewById(R.id.notify_main_tabOther).performClick();
            View progress = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.notify_viewpager + ":2")
                    .getView().findViewById(R.id.notify_progress);
            waitFor(() -> progress.getVisibility() == View.GONE && titles(activity, 0).size() == 2);
            // An empty page hides its list once loading ends.
            assertEquals(View.GONE, page(activity, 2).getVisibility());
            assertEquals(0, titles(activity, 2).size());

            System.setProperty("belnotro.server", "http://127.0.0.1:1");
            // With the server unreachable, a pull only ends the refreshing state; the rows and the
            // list already shown stay.
            pull(page(activity, 0));
            waitFor(() -> !page(activity, 0).isRefreshing());
            assertEquals(false, page(activity, 0).isRefreshing());
            assertEquals(Arrays.asList("消防演练通知", "大厦电梯检修通知"), titles(activity, 0));
            assertEquals(View.VISIBLE, page(activity, 0).getVisibility());
        } finally {
            System.setProperty("belnotro.server", address);
            notices.add(other);
        }
    }

    @Test
    public void failedFirstLoadShowsErrorAndAListToPull() throws Exception {
        String address = System.getProperty("belnotro.server");
        System.setProperty("belnotro.server", "http://127.0.0.1:1");
        NotifyListActivity activity;
        try {
            activity = open(new Intent(app, NotifyListActivity.class));
            // Two things are waited for: the page's list shown after the failure, and a second
            // toast.
            waitFor(() -> page(activity, 0).getVisibility() == View.VISIBLE && ShadowToast.shownToastCount() == 2);
            assertEquals(app.getString(R.string.alert_user_change_timeout), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("belnotro.server", address);
        }
        assertEquals(View.VISIBLE, page(activity, 0).getVisibility());
        // With the address restored, a pull on the list that was shown after the failure loads the
        // page.
        pull(page(activity, 0));
        waitFor(() -> titles(activity, 0).size() == 2);
        assertEquals(Arrays.asList("消防演练通知", "大厦电梯检修通知"), titles(activity, 0));
    }
}
