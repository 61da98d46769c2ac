/*
 * Drives the card recharge screen under Robolectric against the test server, whose in-memory db
 * the tests read and change directly. Each test logs in through open(), builds the activity, acts
 * on its views, then waits for the stored orders or the history list to reach an expected state
 * before asserting. Tests that add card records or remove the order table put them back in finally
 * blocks, so later tests see the db as before, and the controllers they build are destroyed at the
 * end.
 */
package com.belnotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import com.belnotro.android.event.RefreshRechargeEvent;
import com.belnotro.android.ui.card.CFragment;
import com.belnotro.android.ui.card.CardRechargeMainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CardTest extends AppTestBase {

    /**
     * Path prefix of the WeChat pay endpoints. The submit test appends OrderSign and reads
     * server.hits to check that the signing call is never made.
     */
    static final String PAY = "/Phone/WXPay/AppCardRechargeWXPay.aspx/";

    /**
     * Logs in with the first test account before building the activity, so the screen's requests
     * carry that user. setup() takes the activity through create, start and resume.
     */
    ActivityController<CardRechargeMainActivity> open() throws Exception {
        login("13800000001", "123456");
        return Robolectric.buildActivity(CardRechargeMainActivity.class).setup();
    }

    /**
     * Reads the operation-date text of each history row in shown order. Tests use its size as the
     * number of loaded rows and its first entry as the newest record.
     */
    static List<String> dates(CardRechargeMainActivity activity) {
        return NoticeTest.rows(activity.findViewById(R.id.card_recharge_history_listview), R.id.card_recharge_history_item_oprateDate);
    }

    /**
     * Builds a card record in the shape the history list reads. The balance is set equal to the
     * money, and only the date and money vary, so a test can find its row by date.
     */
    static JsonObject record(String date, String money) {
        JsonObject r = new JsonObject();
        r.addProperty("cardId", "88000001");
        r.addProperty("flag", "1");
        r.addProperty("type", "充值");
        r.addProperty("money", money);
        r.addProperty("balance", money);
        r.addProperty("location", "服务台");
        r.addProperty("oprateDate", date);
        return r;
    }

    /**
     * Two submits of the 150 choice must each store one unpaid order, giving before + 2. The toast
     * then says WeChat pay cannot be used, so the flow stops before signing and the OrderSign hit
     * count stays 0.
     */
    @Test
    public void eachSubmitStoresAnUnpaidOrderAndAsksWeChat() throws Exception {
        ActivityController<CardRechargeMainActivity> controller = open();
        CardRechargeMainActivity activity = controller.get();
        JsonArray orders = server.db.getAsJsonArray("rechargeOrders");
        int before = orders.size();
        activity.findViewById(R.id.recharge_submit_rdCharge150).performClick();
        activity.findViewById(R.id.card_recharge_btnSubmit).performClick();
        activity.findViewById(R.id.card_recharge_btnSubmit).performClick();
        // Waits for both orders and the toast together, because the requests complete away from
        // the test thread.
        waitFor(() -> orders.size() == before + 2 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("不满足微信支付所需条件", ShadowToast.getTextOfLatestToast());
        JsonObject first = orders.get(before).getAsJsonObject();
        JsonObject second = orders.get(before + 1).getAsJsonObject();
        for (JsonObject order : Arrays.asList(first, second)) {
            assertEquals(150, order.get("total_fee").getAsInt());
            assertEquals("10001", order.get("userId").getAsString());
            assertFalse(order.get("paid").getAsBoolean());
            // The trade number is checked only for its length of 32 and, below, for differing
            // between the two orders.
            assertEquals(32, order.get("outTradeNo").getAsString().length());
        }
        assertNotEquals(first.get("outTradeNo"), second.get("outTradeNo"));
        assertEquals(0, server.hits(PAY + "OrderSign"));
        controller.destroy();
    }

    /**
     * Loads a first page of ten rows, clicks the footer for the remaining two, then checks that a
     * refresh event and a pull each reload from the first page, so a newly added record comes
     * first.
     */
    @Test
    public void historyShowsTheCardsRecordsByPagesAndReloads() throws Exception {
        ActivityController<CardRechargeMainActivity> controller = open();
        CardRechargeMainActivity activity = controller.get();
        PullToRefreshListView list = activity.findViewById(R.id.card_recharge_history_listview);
        JsonArray records = server.db.getAsJsonArray("cardRecords");
        List<JsonObject> added = new ArrayList<>();
        try {
            waitFor(() -> dates(activity).size() == 10);
            // The expected first rows are in descending date order, so the newest record is shown
            // on top, and the money text keeps its sign.
            assertEquals(Arrays.asList("2026-12-12 12:10:00", "2026-12-06 09:30:00"), dates(activity).subList(0, 2));
            assertEquals(Arrays.asList("-23.00", "50.00"),
                    NoticeTest.rows(list, R.id.card_recharge_history_item_money).subList(0, 2));
            assertEquals("余额:135.00", NoticeTest.rows(list, R.id.card_recharge_history_item_balance).get(0));
            NoticeTest.footer(list).performClick();
            // The footer click fetches the next page. Twelve rows in all means that page held two,
            // after which the footer shows the last-page text.
            waitFor(() -> dates(activity).size() == 12);
            assertEquals("2026-11-02 09:10:00", dates(activity).get(11));
            assertEquals(activity.getString(R.string.alert_footer_last), NoticeTest.footer(list).getText().toString());

            added.add(record("2026-12-16 09:00:00", "100.00"));
            records.add(added.get(0));
            // Switching to the submit tab first lets the check after the post show that the
            // refresh event moves the screen back to the history tab.
            activity.findViewById(R.id.card_recharge_main_tabSubmit).performClick();
            EventBus.getDefault().post(new RefreshRechargeEvent());
            assertTrue(((RadioButton) activity.findViewById(R.id.card_recharge_main_rdHistory)).isChecked());
            waitFor(() -> dates(activity).get(0).equals("2026-12-16 09:00:00"));
            // After the reload the list holds only the first page again, ten rows rather than the
            // twelve shown before.
            assertEquals(10, dates(activity).size());
            assertEquals("2026-12-16 09:00:00", dates(activity).get(0));

            added.add(record("2026-12-17 09:00:00", "50.00"));
            records.add(added.get(1));
            NoticeTest.pull(list);
            waitFor(() -> dates(activity).get(0).equals("2026-12-17 09:00:00"));
            assertEquals("2026-12-17 09:00:00", dates(activity).get(0));
        } finally {
            // Removes the added records so other tests see the original card records.
            added.forEach(records::remove);
            controller.destroy();
        }
    }

    /**
     * A page answer that arrives after a pull must be thrown away, leaving ten rows, and a new
     * footer click must still load the two remaining rows.
     */
    @Test
    public void aNextPageThatAnswersAfterAPullIsDroppedAndAskedAgain() throws Exception {
        ActivityController<CardRechargeMainActivity> controller = open();
        CardRechargeMainActivity activity = controller.get();
        PullToRefreshListView list = activity.findViewById(R.id.card_recharge_history_listview);
        try {
            waitFor(() -> dates(activity).size() == 10);
            // The size check right after this call shows that the late page was not appended to
            // the reloaded list.
            nextPageAnsweredAfterPull(list);
            assertEquals(10, dates(activity).size());
            NoticeTest.footer(list).performClick();
            waitFor(() -> dates(activity).size() > 10);
            assertEquals(12, dates(activity).size());
            assertEquals(activity.getString(R.string.alert_footer_last), NoticeTest.footer(list).getText().toString());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void tabsSwitchByTapAndBySwipe() throws Exception {
        ActivityController<CardRechargeMainActivity> controller = open();
        CardRechargeMainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.card_recharge_viewpager);
        RadioButton submit = activity.findViewById(R.id.card_recharge_main_rdSubmit);
        RadioButton history = activity.findViewById(R.id.card_recharge_main_rdHistory);
        activity.findViewById(R.id.card_recharge_main_tabHistory).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(history.isChecked() && !submit.isChecked());
        activity.findViewById(R.id.card_recharge_main_tabSubmit).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(submit.isChecked() && !history.isChecked());
        // Setting the pager item directly, as a swipe would, must also check the history radio
        // button, so the pager's page change keeps the tabs in step, not only the tab click.
        pager.setCurrentItem(1);
        assertTrue(history.isChecked() && !submit.isChecked());
        controller.destroy();
    }

    @Test
    public void aFailedOrderRequestIsShown() throws Exception {
        ActivityController<CardRechargeMainActivity> controller = open();
        // Removing rechargeOrders from the db makes the order request fail. The finally block puts
        // the same element back.
        JsonElement orders = server.db.remove("rechargeOrders");
        try {
            controller.get().findViewById(R.id.card_recharge_btnSubmit).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(controller.get().getString(R.string.alert_user_change_timeout), ShadowToast.getTextOfLatestToast());
        } finally {
            server.db.add("rechargeOrders", orders);
            controller.destroy();
        }
    }

    /**
     * A recreated activity must still reload the history when told the submit page changed it.
     */
    @Test
    public void afterRecreateAnUpdateRefreshesTheShownHistory() throws Exception {
        ActivityController<CardRechargeMainActivity> controller = open();
        waitFor(() -> dates(controller.get()).size() == 10);
        controller.recreate();
        CardRechargeMainActivity activity = controller.get();
        JsonArray records = server.db.getAsJsonArray("cardRecords");
        JsonObject added = record("2026-12-18 09:00:00", "20.00");
        try {
            waitFor(() -> dates(activity).size() == 10);
            records.add(added);
            // Calls onUpdate on the new instance, so the refresh must reach the fragments that
            // instance holds, not those of the destroyed one.
            activity.onUpdate(CFragment.HISTORY, "submit");
            waitFor(() -> dates(activity).get(0).equals("2026-12-18 09:00:00"));
            assertEquals("2026-12-18 09:00:00", dates(activity).get(0));
        } finally {
            records.remove(added);
            controller.destroy();
        }
    }

    @Test
    public void leavingWhileTheHistoryLoadsAndThenItFailsDoesNotCrash() throws Exception {
        login("13800000001", "123456");
        // Builds the screen inside dropWhileLeaving with argument 1. The test passes only if that
        // call returns null.
        assertNull(dropWhileLeaving(1, () -> Robolectric.buildActivity(CardRechargeMainActivity.class).setup()));
    }
}
