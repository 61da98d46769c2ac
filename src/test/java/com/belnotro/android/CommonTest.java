/*
 * Checks the common services screens, property info, car places and the gym calendar, with the
 * first test account logged in before every test. Views are read through GymTest and NoticeTest
 * helpers, and each test waits for the server's answer before asserting. Two tests make requests
 * fail, through dropWhileLeaving and whileServerDown, and check that the screens survive and that
 * the car-place list can still be pulled to load.
 */
package com.belnotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnotro.android.ui.common.CommonMainActivity;
import com.belnotro.android.ui.common.CommonMenuActivity;
import com.belnotro.android.ui.common.CommonPropertyActivity;
import com.belnotro.android.ui.gym.GymCalendarActivity;
import com.belnotro.android.ui.gym.GymSearchListActivity;
import com.belnotro.android.ui.widget.CommonTelItem;
import com.belnotro.android.ui.widget.KCalendar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CommonTest extends AppTestBase {

    Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every screen's requests carry a logged-in user.
     */
    @Before
    public void logIn() throws Exception {
        login("13800000001", "123456");
    }

    /** A phone item as "name: number, number". */
    static String tels(CommonTelItem item) {
        // Puts a colon after the name, a space before the first number and a comma and space
        // before each later one. An item with no numbers gives just the name and colon.
        ViewGroup numbers = item.findViewById(R.id.public_property_item_telLayout);
        StringBuilder sb = new StringBuilder(((TextView) item.findViewById(R.id.public_property_item_txtName)).getText() + ":");
        for (int i = 0; i < numbers.getChildCount(); i++) {
            sb.append(i > 0 ? ", " : " ").append(((TextView) numbers.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    /**
     * The main screen lists three phone items. The menu opens a separate property activity, built
     * here from the intent the menu started, that shows the address, the first phone number and
     * the remark.
     */
    @Test
    public void propertyInfoShowsAddressRemarkAndPhoneItems() throws Exception {
        CommonMainActivity main = Robolectric.buildActivity(CommonMainActivity.class).setup().get();
        ViewGroup telList = main.findViewById(R.id.property_detail_telList);
        waitFor(() -> telList.getChildCount() > 0);
        assertEquals("东岭物业服务中心", GymTest.text(main, R.id.property_detail_txtCompany));
        assertEquals("东岭广场A座一层大堂东侧", GymTest.text(main, R.id.property_detail_txtAddress));
        assertEquals(3, telList.getChildCount());
        assertEquals("物业前台: 010-66880001, 010-66880002", tels((CommonTelItem) telList.getChildAt(0)));
        assertEquals("安保值班: 010-66880110", tels((CommonTelItem) telList.getChildAt(2)));

        CommonMenuActivity menu = Robolectric.buildActivity(CommonMenuActivity.class).setup().get();
        menu.findViewById(R.id.public_menu_btnProperty).performClick();
        Activity property = Robolectric.buildActivity(CommonPropertyActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // Waits on the remark because it is filled only once the request answers.
        waitFor(() -> GymTest.text(property, R.id.property_detail_txtRemark).length() > 0);
        assertEquals("东岭广场A座一层大堂东侧", GymTest.text(property, R.id.property_detail_txtAddress));
        assertEquals("010-66880001", GymTest.text(property, R.id.property_detail_txtTel));
        assertEquals("工作时间：周一至周五 8:30-17:30", GymTest.text(property, R.id.property_detail_txtRemark));
    }

    @Test
    public void menuOpensTheGymCalendar() throws Exception {
        CommonMenuActivity menu = Robolectric.buildActivity(CommonMenuActivity.class).setup().get();
        menu.findViewById(R.id.public_menu_btnGym).performClick();
        assertEquals(GymCalendarActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carPlacePageShowsEachAreasFreePlaces() throws Exception {
        CommonMainActivity main = Robolectric.buildActivity(CommonMainActivity.class).setup().get();
        main.findViewById(R.id.common_main_tabCarPlace).performClick();
        // The car-place list is looked up only after the tab is chosen, so the wait first checks
        // that the view exists.
        waitFor(() -> main.findViewById(R.id.public_carplace_listview) != null
                && GymTest.rows(main.findViewById(R.id.public_carplace_listview)).size() > 0);
        // Each row reads as area then free count, so an area with no free places shows 0.
        assertEquals(Arrays.asList("地下一层A区 23", "地下二层B区 0", "地面访客区 18"),
                GymTest.rows(main.findViewById(R.id.public_carplace_listview), R.id.carplace_item_txtArea, R.id.carplace_item_txtCount));
    }

    @Test
    public void gymPageSearchesTheChosenDay() throws Exception {
        CommonMainActivity main = Robolectric.buildActivity(CommonMainActivity.class).setup().get();
        main.findViewById(R.id.common_main_tabGym).performClick();
        KCalendar calendar = main.findViewById(R.id.gym_calendar);
        // The expected date comes from the shown month text: replacing the year character with a
        // dash and the month character with -15 gives a year-month-15 string to compare with the
        // intent's date extra.
        main.findViewById(R.id.popupwindow_calendar_next_month).performClick();
        String month = GymTest.text(main, R.id.popupwindow_calendar_month);
        GymTest.day(calendar, "15").performClick();
        assertTrue(GymTest.marked(GymTest.day(calendar, "15")));
        // Clears earlier started activities, so the wait sees only the activity opened by the
        // search.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.gym_calendar_btnSearch).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(GymSearchListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(month.replace("年", "-").replace("月", "-15"), list.getStringExtra(GymSearchListActivity.INTENT_PARMS_DATE));
        // The search answer, 32 rows, is handed to the list activity as JSON in an extra.
        assertEquals(32, new JSONObject(list.getStringExtra(GymSearchListActivity.INTENT_PARMS_JSON)).getJSONArray("rows").length());
    }

    @Test
    public void propertyRequestFailingAfterTheScreenIsLeftDoesNotCrash() throws Exception {
        // The test passes only if dropWhileLeaving returns null.
        assertNull(dropWhileLeaving(1, () -> Robolectric.buildActivity(CommonMainActivity.class).setup()));
    }

    @Test
    public void carPlaceFirstLoadFailingShowsErrorAndAListToPull() throws Exception {
        CommonMainActivity main = whileServerDown(() -> Robolectric.buildActivity(CommonMainActivity.class).setup().get());
        // Resets toasts after the failed first build, so the toast checked next comes from the
        // car-place tab.
        ShadowToast.reset();
        whileServerDown(main.findViewById(R.id.common_main_tabCarPlace)::performClick);
        assertEquals(app.getString(R.string.alert_user_change_timeout), ShadowToast.getTextOfLatestToast());
        PullToRefreshListView list = main.findViewById(R.id.public_carplace_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // This pull runs outside whileServerDown and loads all three areas.
        NoticeTest.pull(list);
        waitFor(() -> GymTest.rows(list).size() == 3);
        assertEquals(3, GymTest.rows(list).size());
    }
}
