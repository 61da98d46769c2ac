// Part of the backend stand-in: visitor bookings and their passes.
package com.belnotro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class VisitorMethods {

    static final int VALID = 1, CANCELLED = 3;

    static void register(BackendServer s) {
        JsonArray visitors = s.db.getAsJsonArray("visitors");
        s.method("BookVisitor.aspx/Create", (p, session) -> {
            JsonObject v = p.getAsJsonObject("dto").deepCopy();
            int id = 1;
            for (JsonElement e : visitors) {
                id = Math.max(id, e.getAsJsonObject().get("ID").getAsInt() + 1);
            }
            v.addProperty("ID", id);
            v.addProperty("CurrentStatus", VALID);
            visitors.add(v);
            JsonObject d = BackendServer.ok();
            d.addProperty("QRCodeUrl", passUrl(s, v));
            return d;
        });
        s.method("BookVisitor.aspx/GetList", (p, session) -> {
            JsonObject qo = p.getAsJsonObject("qo");
            String userId = BackendServer.str(qo, "AppUserId");
            JsonArray own = new JsonArray();
            for (int i = visitors.size() - 1; i >= 0; i--) {
                JsonObject v = visitors.get(i).getAsJsonObject();
                if (userId.equals(BackendServer.str(v, "AppUserId"))) {
                    own.add(v);
                }
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement booking : own) {
                JsonObject v = booking.getAsJsonObject(), row = BackendServer.copy(new JsonObject(), v,
                        "ID", "VisitorName", "VisitorCompanyName", "VisitorPhone", "QRCodeStartDate", "CurrentStatus");
                int count = 0;
                for (JsonElement e : own) {
                    count += BackendServer.str(e.getAsJsonObject(), "VisitorName").equals(BackendServer.str(v, "VisitorName")) ? 1 : 0;
                }
                row.addProperty("VisitorCount", count);
                row.addProperty("CurrentStatusStr", v.get("CurrentStatus").getAsInt() == VALID ? "有效" : "已取消");
                row.addProperty("IsVIP", v.get("IsVIP").getAsInt() == 1 ? "是" : "否");
                rows.add(row);
            }
            return BackendServer.page(rows, qo.get("PageNumber").getAsInt(), qo.get("PageSize").getAsInt());
        });
        s.method("BookVisitor.aspx/GetInfo", (p, session) -> {
            JsonObject v = find(visitors, BackendServer.str(p, "id"));
            if (v == null) {
                return BackendServer.error(1, "访客预约不存在");
            }
            JsonObject d = BackendServer.ok();
            d.addProperty("QRCodeUrl", passUrl(s, v));
            return d;
        });
        s.method("BookVisitor.aspx/Cancel", (p, session) -> {
            JsonObject v = find(visitors, BackendServer.str(p, "id"));
            if (v == null || !BackendServer.str(v, "AppUserId").equals(BackendServer.str(p, "userId"))
                    || v.get("CurrentStatus").getAsInt() != VALID) {
                return BackendServer.error(1, "该预约无法取消");
            }
            v.addProperty("CurrentStatus", CANCELLED);
            return BackendServer.ok();
        });
    }

    /** The pass: a URL on this server that names the booking. */
    static String passUrl(BackendServer s, JsonObject v) {
        return s.address() + "/Phone/BookVisitor.aspx/Pass?id=" + v.get("ID").getAsString();
    }

    static JsonObject find(JsonArray visitors, String id) {
        for (JsonElement e : visitors) {
            if (e.getAsJsonObject().get("ID").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
