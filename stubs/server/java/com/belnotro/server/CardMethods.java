// Part of the backend stand-in: card recharge orders and records.
package com.belnotro.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class CardMethods {

    static void register(BackendServer s) {
        // The order stays unpaid: payment is WeChat's, which answers unpaid here.
        s.method("WXPay/AppCardRechargeWXPay.aspx/Order", (p, session) -> {
            JsonObject order = new JsonObject();
            order.addProperty("outTradeNo", BackendServer.str(p, "outTradeNo"));
            order.addProperty("total_fee", p.get("total_fee").getAsInt());
            order.addProperty("userId", session.userId);
            order.addProperty("paid", false);
            synchronized (s.db) {
                s.db.getAsJsonArray("rechargeOrders").add(order);
            }
            return BackendServer.ok();
        });
        s.method("WXPay/AppCardRechargeWXPay.aspx/GetList", (p, session) -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : s.db.getAsJsonArray("cardRecords")) {
                if (BackendServer.str(e.getAsJsonObject(), "cardId").equals(BackendServer.str(p, "cardId"))) {
                    rows.add(e.getAsJsonObject());
                }
            }
            return NoticeMethods.page(p, rows, "oprateDate", "balance", "money", "location", "type", "flag", "oprateDate");
        });
    }
}
