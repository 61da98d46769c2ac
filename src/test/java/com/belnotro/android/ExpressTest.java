/*
 * Robolectric tests of the parcel screens: sending a parcel from ExpressMainActivity, listing and
 * cancelling the user's parcels, tracking a route and showing a notice. The screen field is the
 * activity that text, type and click work on, so tests reassign it whenever they move to another
 * activity. pick opens a dialog picker and chooses an item, company goes through
 * ExpressCompanySelectActivity and returns its result to the main screen, and stored and mine read
 * the expresses array in server.db. add posts parcels for a second user straight to the server's
 * Add path.
 */
package com.belnotro.android;

import static com.belnotro.android.DiningTest.shown;
import static com.belnotro.android.NoticeTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnotro.android.ui.MenuActivity;
import com.belnotro.android.ui.express.ExpressCompanySelectActivity;
import com.belnotro.android.ui.express.ExpressDetailActivity;
import com.belnotro.android.ui.express.ExpressMainActivity;
import com.belnotro.android.ui.express.ExpressNotifyDetailActivity;
import com.belnotro.android.ui.express.ExpressRouteListActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ExpressTest extends AppTestBase {

    /**
     * Path of the create-parcel call, used both by add and to count requests with server.hits.
     */
    static final String ADD = "/Phone/AppExpress.aspx/Add";

    /**
     * Context for intents built by hand for screens that no other activity starts.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity in which text, type and click look up views; it must be set after building or
     * switching screens, or those helpers act on the previous one.
     */
    Activity screen;

    /**
     * Builds and resumes the main screen and makes it the current screen.
     */
    ExpressMainActivity open() {
        ExpressMainActivity main = Robolectric.buildActivity(ExpressMainActivity.class).setup().get();
        screen = main;
        return main;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    void type(int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    /**
     * Idles the main looper after the click so posted work has run before the caller inspects the
     * result.
     */
    void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a picker and chooses the item; returns all its items. */
    List<String> pick(int id, String item) {
        click(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items arrive from the shadow as CharSequence and are turned into Strings so callers can
        // compare them with plain lists; the full list is returned even after the click, so a test
        // can check what the picker offered, such as cities that depend on the province picked
        // before.
        List<String> items = Arrays.asList(Arrays.stream(shadowOf(dialog).getItems()).map(Object::toString).toArray(String[]::new));
        shadowOf(dialog).clickOnItem(items.indexOf(item));
        return items;
    }

    /**
     * Returns the newest toast after the click, which may be one shown by an earlier step if this
     * click showed none.
     */
    String toastAfter(int id) {
        click(id);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Chooses a company through the company screen. */
    void company(ExpressMainActivity main, String name) throws Exception {
        click(R.id.express_submit_selectCompany);
        // The select screen is not started for real; the test takes the started intent, builds the
        // screen itself and waits for its list to be filled.
        Intent request = shadowOf(main).getNextStartedActivity();
        ExpressCompanySelectActivity select = Robolectric.buildActivity(ExpressCompanySelectActivity.class, request).setup().get();
        ListView list = select.findViewById(R.id.express_select_room_listview);
        waitFor(() -> list.getAdapter() != null);
        // Clicks each row whose name matches; the click must finish the select screen, whose
        // result intent is then delivered to the main screen by hand as RESULT_OK.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.user_select_company_list_txtName)).getText().toString().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(select.isFinishing());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    }

    /**
     * First parcel in expresses whose field key has the given text, or null when none matches.
     */
    static JsonObject stored(String key, String value) {
        for (JsonElement e : server.db.getAsJsonArray("expresses")) {
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void sendParcelWithPickersAndCompany() throws Exception {
        login("13800000001", "123456");
        ExpressMainActivity main = open();
        // The sender fields come filled from the logged-in account.
        assertEquals("林晓", text(R.id.express_submit_senderName));
        assertEquals("13800000001", text(R.id.express_submit_senderMobile));
        assertEquals(Arrays.asList("北京市", "上海市", "广东省", "浙江省", "江苏省", "四川省", "湖北省"), pick(R.id.express_submit_selectProvince, "广东省"));
        assertEquals(Arrays.asList("广州市", "深圳市"), pick(R.id.express_submit_selectCity, "深圳市"));
        assertEquals(Arrays.asList("福田区", "南山区", "罗湖区"), pick(R.id.express_submit_selectCounty, "南山区"));
        company(main, "顺丰速运");
        assertEquals("顺丰速运", text(R.id.express_submit_txtCompany));
        assertEquals(Arrays.asList("寄方付", "到付"), pick(R.id.express_submit_selectPaymethod, "到付"));
        // Choosing insured makes the amount picker visible.
        click(R.id.express_submit_rdKeepPriceYes);
        assertEquals(View.VISIBLE, main.findViewById(R.id.express_submit_selectMoney).getVisibility());
        pick(R.id.express_submit_selectMoney, "2000元");
        type(R.id.express_submit_revceiverName, "陈默");
        type(R.id.express_submit_revceiverAddress, "科技园南路8号");
        type(R.id.express_submit_revceiverMobile, "13912345678");
        click(R.id.express_submit_btnSubmit);
        waitFor(() -> alertMessage().equals("快递下单成功"));
        assertEquals("快递下单成功", alertMessage());
        JsonObject parcel = stored("recContact", "陈默");
        assertEquals("顺丰速运", parcel.get("expressName").getAsString());
        assertEquals("广东省/深圳市/南山区/科技园南路8号/13912345678", String.join("/", parcel.get("recProvince").getAsString(),
                parcel.get("recCity").getAsString(), parcel.get("recCounty").getAsString(), parcel.get("recAddress").getAsString(),
                parcel.get("recMobile").getAsString()));
        // The second payment item was picked and is stored as "2", the amount is stored as the
        // bare number, and card and user ids are stored with the parcel too.
        assertEquals("2/Y/2000/林晓/13800000001/88000001/10001", String.join("/", parcel.get("payMethod").getAsString(),
                parcel.get("insured").getAsString(), parcel.get("insuredAmount").getAsString(), parcel.get("sendContact").getAsString(),
                parcel.get("sendMobile").getAsString(), parcel.get("cardId").getAsString(), parcel.get("userId").getAsString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(R.id.express_submit_revceiverName));
    }

    @Test
    public void eachMissingFieldShowsItsMessageAndSendsNothing() throws Exception {
        login("13800000001", "123456");
        ExpressMainActivity main = open();
        int before = server.hits(ADD);
        type(R.id.express_submit_senderName, "");
        type(R.id.express_submit_senderMobile, "");
        int submit = R.id.express_submit_btnSubmit;
        assertEquals("请选择快递公司", toastAfter(submit));
        company(main, "中通快递");
        assertEquals("请输入寄件人姓名", toastAfter(submit));
        type(R.id.express_submit_senderName, "林晓");
        assertEquals("请输入手机或电话号码", toastAfter(submit));
        // Ten digits are refused as a mobile number; clearing it and giving a landline instead
        // passes that check.
        type(R.id.express_submit_senderMobile, "1380000000");
        assertEquals("寄件人手机号码格式不正确", toastAfter(submit));
        type(R.id.express_submit_senderMobile, "");
        type(R.id.express_submit_senderTel, "010-88886666");
        assertEquals("请选择付款方式", toastAfter(submit));
        pick(R.id.express_submit_selectPaymethod, "寄方付");
        click(R.id.express_submit_rdKeepPriceYes);
        assertEquals("选择保价金额", toastAfter(submit));
        // Switching insurance off hides the amount picker again and drops its check.
        click(R.id.express_submit_rdKeepPriceNo);
        assertEquals(View.GONE, main.findViewById(R.id.express_submit_selectMoney).getVisibility());
        assertEquals("请选择省份", toastAfter(submit));
        pick(R.id.express_submit_selectProvince, "北京市");
        assertEquals("请选择城市", toastAfter(submit));
        pick(R.id.express_submit_selectCity, "北京市");
        assertEquals("选择区县", toastAfter(submit));
        pick(R.id.express_submit_selectCounty, "海淀区");
        assertEquals("请输入收件人姓名", toastAfter(submit));
        type(R.id.express_submit_revceiverName, "宋宁");
        assertEquals("请输入收件人地址", toastAfter(submit));
        type(R.id.express_submit_revceiverAddress, "中关村大街1号");
        assertEquals("请输入手机或电话号码", toastAfter(submit));
        // This eleven-digit number is refused, while the one used in the first test is accepted.
        type(R.id.express_submit_revceiverMobile, "14912345678");
        assertEquals("收件人手机号码格式不正确", toastAfter(submit));
        assertEquals(before, server.hits(ADD));
        type(R.id.express_submit_revceiverMobile, "");
        type(R.id.express_submit_revceiverTel, "010-66668888");
        click(submit);
        waitFor(() -> stored("recContact", "宋宁") != null);
        JsonObject parcel = stored("recContact", "宋宁");
        // With insurance off the amount is stored as "0", the first payment item as "1", and both
        // landlines go to the Tel fields.
        assertEquals("N/0/1/010-88886666/010-66668888", String.join("/", parcel.get("insured").getAsString(),
                parcel.get("insuredAmount").getAsString(), parcel.get("payMethod").getAsString(),
                parcel.get("sendTel").getAsString(), parcel.get("recTel").getAsString()));
    }

    @Test
    public void pickersNeedTheLevelAboveAndCompanyLimitsPayment() throws Exception {
        login("13800000001", "123456");
        ExpressMainActivity main = open();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请选择省份", toastAfter(R.id.express_submit_selectCity));
        assertEquals("请选择城市", toastAfter(R.id.express_submit_selectCounty));
        assertEquals("请选择快递公司", toastAfter(R.id.express_submit_selectPaymethod));
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
        pick(R.id.express_submit_selectProvince, "浙江省");
        assertEquals(Arrays.asList("杭州市", "宁波市"), pick(R.id.express_submit_selectCity, "宁波市"));
        assertEquals(Arrays.asList("海曙区", "鄞州区"), pick(R.id.express_submit_selectCounty, "鄞州区"));
        company(main, "圆通快递");
        assertEquals("寄方付", text(R.id.express_submit_txtPaymethod));
        assertEquals(Arrays.asList("寄方付"), pick(R.id.express_submit_selectPaymethod, "寄方付"));
    }

    /**
     * Posts a fixed parcel for user 10002 with the given receiver name; setDoOutput turns the
     * request into a POST, the body is written as UTF-8, and the test fails unless the answer is
     * 200.
     */
    static void add(String contact) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.address() + ADD).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"expressInfoDTO\":{\"userId\":\"10002\",\"cardId\":\"88000002\",\"expressCD\":\"ZTO\",\"insured\":\"Y\","
                    + "\"insuredAmount\":\"3000\",\"payMethod\":\"1\",\"sendContact\":\"周远\",\"sendMobile\":\"13800000002\","
                    + "\"recProvince\":\"湖北省\",\"recCity\":\"武汉市\",\"recCounty\":\"武昌区\",\"recAddress\":\"中南路9号\","
                    + "\"recContact\":\"" + contact + "\",\"recMobile\":\"13700000000\",\"recCompany\":\"江城商贸\"}}").getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void myParcelsPageRefreshDetailAndDelete() throws Exception {
        for (int i = 1; i <= 11; i++) {
            add("收件人" + i);
        }
        login("13800000002", "654321");
        ExpressMainActivity main = open();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.express_history_listview)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null);
        HeaderViewListAdapter outer = (HeaderViewListAdapter) list.getAdapter();
        ListAdapter rows = outer.getWrappedAdapter();
        assertEquals(10, rows.getCount());
        // Row 0 shows the parcel added last, and its address cell joins the address with the
        // receiver name.
        assertEquals("中南路9号收件人11", ((TextView) rows.getView(0, null, list).findViewById(R.id.express_history_item_address)).getText().toString());
        // The footer comes after the one header and the rows: with 10 rows it sits at position 1 +
        // 10 = 11 of the outer adapter, whose view is built here only to reach footer_more.
        outer.getView(1 + rows.getCount(), null, list).findViewById(R.id.footer_more).performClick();
        waitFor(() -> rows.getCount() == 11);
        assertEquals(11, rows.getCount());

        add("收件人12");
        // A pull replaces the adapter, so the wait compares identity with the old one; the twelfth
        // parcel, added just before, must head the new list.
        pull(main.findViewById(R.id.express_history_listview));
        waitFor(() -> list.getAdapter() != outer);
        View first = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
        assertEquals("中通快递", ((TextView) first.findViewById(R.id.express_history_item_expressname)).getText().toString());
        assertEquals("中南路9号收件人12", ((TextView) first.findViewById(R.id.express_history_item_address)).getText().toString());
        assertEquals("下单", ((TextView) first.findViewById(R.id.express_history_item_status)).getText().toString());

        // Position 1 because the header is at 0; the detail screen is built from the started
        // intent and becomes the current screen.
        list.performItemClick(first, 1, 0);
        Intent request = shadowOf(main).getNextStartedActivity();
        ExpressDetailActivity detail = Robolectric.buildActivity(ExpressDetailActivity.class, request).setup().get();
        screen = detail;
        // The fields are joined with | so one assertion covers them all; the print time is empty,
        // which leaves the trailing |.
        assertEquals("中通快递|寄方付|是|3000|未付费|周远|13800000002|湖北省武汉市武昌区|中南路9号|江城商贸|收件人12|13700000000|下单|",
                String.join("|", text(R.id.express_detail_expressName), text(R.id.express_detail_paymethod), text(R.id.express_detail_insured),
                        text(R.id.express_detail_txtInsuredAmount), text(R.id.express_detail_payoff), text(R.id.express_detail_sendname),
                        text(R.id.express_detail_sendmobile), text(R.id.express_detail_province), text(R.id.express_detail_address),
                        text(R.id.express_detail_reccompany), text(R.id.express_detail_recname), text(R.id.express_detail_recmobile),
                        text(R.id.express_detail_status), text(R.id.express_detail_printtime)));
        // Creation time is compared with what the server stored rather than with fixed text.
        assertEquals(stored("recContact", "收件人12").get("createdTime").getAsString(), text(R.id.express_detail_creattime));
        // Cancel asks for confirmation and then shows a result dialog; pressing its button
        // finishes the detail screen, and the parcel is gone from expresses.
        click(R.id.express_detail_btnCancel);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> alertMessage().equals("快递已取消"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        assertNull(stored("recContact", "收件人12"));
        ListAdapter shown = list.getAdapter();
        // The detail's own result code is handed back; the main screen must reload, after which
        // the eleventh parcel heads the list again.
        shadowOf(main).receiveResult(request, shadowOf(detail).getResultCode(), null);
        waitFor(() -> list.getAdapter() != shown);
        assertEquals("中南路9号收件人11", ((TextView) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()
                .getView(0, null, list).findViewById(R.id.express_history_item_address)).getText().toString());
    }

    @Test
    public void trackingShowsRouteStepsAndMessages() throws Exception {
        login("13800000001", "123456");
        // A click on the menu list starts the main screen, which is built from the intent the menu
        // issued.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.getListView().performItemClick(null, 15, 15);
        ExpressMainActivity main = Robolectric.buildActivity(ExpressMainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        screen = main;
        click(R.id.express_main_tabSearch);
        // An empty number is stopped by a toast, an unknown one gets a dialog and starts no
        // screen, and a known one starts the route list.
        assertEquals("请输入快递单号", toastAfter(R.id.express_route_btnSearch));
        type(R.id.express_route_orderNo, "SF0000000000");
        click(R.id.express_route_btnSearch);
        waitFor(() -> alertMessage().equals("未查到该单号的物流信息"));
        assertEquals("未查到该单号的物流信息", alertMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
        type(R.id.express_route_orderNo, "SF1000000001");
        click(R.id.express_route_btnSearch);
        // peek leaves the intent queued, so getNextStartedActivity can take it next.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ExpressRouteListActivity routes = Robolectric.buildActivity(ExpressRouteListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Idled so the work the route screen posted during setup has run before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((PullToRefreshListView) routes.findViewById(R.id.express_route_listview)).getRefreshableView();
        ListAdapter steps = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(4, steps.getCount());
        View last = steps.getView(3, null, list);
        // The last of the four steps shows its text, and its time is split into a day and a clock
        // part.
        assertEquals("【北京市】快件已签收，签收人：前台", ((TextView) last.findViewById(R.id.express_route_list_item_txt)).getText().toString());
        assertEquals("2026-12-15", ((TextView) last.findViewById(R.id.express_route_list_item_day)).getText().toString());
        assertEquals("15:12", ((TextView) last.findViewById(R.id.express_route_list_item_time)).getText().toString());
    }

    @Test
    public void notifyDetailShowsWhatItIsStartedWith() {
        Intent intent = new Intent(app, ExpressNotifyDetailActivity.class)
                .putExtra(ExpressNotifyDetailActivity.INTENT_PARMS_TITLE, "快递到达通知")
                .putExtra(ExpressNotifyDetailActivity.INTENT_PARMS_TIME, "2026-12-16 10:30")
                .putExtra(ExpressNotifyDetailActivity.INTENT_PARMS_CONTENT, "您的顺丰快递已到前台，请及时领取。");
        screen = Robolectric.buildActivity(ExpressNotifyDetailActivity.class, intent).setup().get();
        assertEquals("快递到达通知|2026-12-16 10:30|您的顺丰快递已到前台，请及时领取。",
                String.join("|", text(R.id.notify_detail_title), text(R.id.notify_detail_time), text(R.id.notify_detail_content)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notify_detail_scrollView).getVisibility());
    }

    @Test
    public void afterTheScreenIsRecreatedASentParcelShowsInMyParcels() throws Exception {
        login("13800000001", "123456");
        ActivityController<ExpressMainActivity> controller = Robolectric.buildActivity(ExpressMainActivity.class).setup();
        screen = controller.get();
        click(R.id.express_main_tabSearch);
        controller.recreate();
        ExpressMainActivity main = controller.get();
        screen = main;
        click(R.id.express_main_tabSubmit);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.express_history_listview)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null);
        // Kept to notice the reload by identity once the parcel has been sent.
        ListAdapter before = list.getAdapter();
        company(main, "中通快递");
        pick(R.id.express_submit_selectPaymethod, "寄方付");
        pick(R.id.express_submit_selectProvince, "北京市");
        pick(R.id.express_submit_selectCity, "北京市");
        pick(R.id.express_submit_selectCounty, "海淀区");
        type(R.id.express_submit_revceiverName, "韩雪");
        type(R.id.express_submit_revceiverAddress, "学院路5号");
        type(R.id.express_submit_revceiverMobile, "13912345678");
        click(R.id.express_submit_btnSubmit);
        try {
            waitFor(() -> list.getAdapter() != before);
            assertEquals("学院路5号韩雪", ((TextView) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()
                    .getView(0, null, list).findViewById(R.id.express_history_item_address)).getText().toString());
        } finally {
            server.db.getAsJsonArray("expresses").remove(stored("recContact", "韩雪"));
        }
    }

    /** The parcels of card 88000001 (user 10001) in the stand-in. */
    static int mine() {
        int n = 0;
        for (JsonElement e : server.db.getAsJsonArray("expresses")) {
            n += e.getAsJsonObject().get("cardId").getAsString().equals("88000001") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void myParcelsNextPageIsAskedForAgainAfterAFailure() throws Exception {
        List<JsonObject> added = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            JsonObject p = new JsonObject();
            for (String key : new String[] { "cardId=88000001", "userId=10001", "expressName=中通快递", "recAddress=学院路" + i + "号",
                    "recContact=韩雪", "status=下单" }) {
                // Each key=value text is split at '=' into a property name and value.
                p.addProperty(key.split("=")[0], key.split("=")[1]);
            }
            server.db.getAsJsonArray("expresses").add(p);
            added.add(p);
        }
        try {
            login("13800000001", "123456");
            open();
            click(R.id.express_main_tabHistory);
            PullToRefreshListView list = screen.findViewById(R.id.express_history_listview);
            waitFor(() -> shown(list) == 10);
            TextView footer = list.findViewById(R.id.footer_more);
            // One footer click is made inside whileServerDown, then another; the second must bring
            // the list to every parcel of the card.
            whileServerDown(footer::performClick);
            footer.performClick();
            // mine counts every parcel of the card, those stored before the test included, so this
            // check does not depend on how many there were.
            waitFor(() -> shown(list) == mine());
            assertEquals(mine(), shown(list));
        } finally {
            for (JsonObject p : added) {
                server.db.getAsJsonArray("expresses").remove(p);
            }
        }
    }

    @Test
    public void requestsFailingAfterTheScreenIsGoneDoNotCrash() throws Exception {
        login("13800000001", "123456");
        ActivityController<ExpressMainActivity> controller = Robolectric.buildActivity(ExpressMainActivity.class).setup();
        screen = controller.get();
        PullToRefreshListView history = screen.findViewById(R.id.express_history_listview);
        waitFor(() -> history.getRefreshableView().getAdapter() != null);
        click(R.id.express_main_tabSearch);
        type(R.id.express_route_orderNo, "SF1000000001");
        assertNull(dropWhileLeaving(2, () -> {
            click(R.id.express_route_btnSearch);
            pull(history);
            return controller;
        }));
    }

    @Test
    public void aRouteStepWithAnOddTimeStillShowsTheOthers() {
        Intent intent = new Intent(app, ExpressRouteListActivity.class).putExtra("INTENT_PARMS_JSON",
                "[{\"route\":\"【北京市】已揽件\",\"routeTime\":\"2026-12-14\"},"
                + "{\"route\":\"【北京市】快件已签收\",\"routeTime\":\"2026-12-15 15:12:00\"}]");
        ExpressRouteListActivity routes = Robolectric.buildActivity(ExpressRouteListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((PullToRefreshListView) routes.findViewById(R.id.express_route_listview)).getRefreshableView();
        View last = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(1, null, list);
        assertEquals("【北京市】快件已签收", ((TextView) last.findViewById(R.id.express_route_list_item_txt)).getText().toString());
        assertTrue(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list) != null);
    }
}
