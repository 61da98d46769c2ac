// Part of the backend stand-in: rooms and repairs.
package com.belnotro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class RepairMethods {

    /** Repair statuses: pending until the property side takes it (repairing), then repaired. */
    static final int PENDING = 1, REPAIRED = 3;

    static void register(BackendServer s) {
        s.method("AppRepair.aspx/GetRoomList", (p, session) -> {
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.db.getAsJsonArray("rooms")) {
                JsonObject room = e.getAsJsonObject();
                if (room.get("renterId").getAsString().equals(BackendServer.str(p, "renterId"))) {
                    JsonObject row = new JsonObject();
                    row.add("id", room.get("id"));
                    row.add("name", room.get("name"));
                    rows.add(row);
                }
            }
            JsonObject d = BackendServer.ok();
            d.add("rows", rows);
            return d;
        });
        int[] seq = { 0 };
        s.method("AppRepair.aspx/Add", (p, session) -> {
            Date now = new Date();
            JsonObject repair = new JsonObject();
            repair.addProperty("repairNo", "BX" + new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%04d", ++seq[0]));
            repair.addProperty("userId", BackendServer.str(p, "userId"));
            repair.addProperty("roomNo", BackendServer.str(p, "roomNo"));
            repair.addProperty("repairContent", BackendServer.str(p, "repairContent"));
            repair.addProperty("status", PENDING);
            repair.addProperty("strReportDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
            repair.addProperty("strRepairDate", "");
            repair.addProperty("totalFee", "");
            repair.addProperty("operators", "");
            s.db.getAsJsonArray("repairs").add(repair);
            return BackendServer.ok();
        });
        s.method("AppRepair.aspx/GetList", (p, session) -> {
            List<JsonObject> all = new ArrayList<>();
            JsonArray repairs = s.db.getAsJsonArray("repairs");
            String status = BackendServer.str(p, "status");
            for (int i = repairs.size() - 1; i >= 0; i--) {
                JsonObject r = repairs.get(i).getAsJsonObject();
                if (BackendServer.str(r, "userId").equals(BackendServer.str(p, "userId"))
                        && (status == null || status.isEmpty() || status.equals(BackendServer.str(r, "status")))) {
                    all.add(r);
                }
            }
            return BackendServer.page(all, p.get("pageNumber").getAsInt(), p.get("pageSize").getAsInt());
        });
        s.method("AppRepair.aspx/DelInfo", (p, session) -> {
            JsonObject r = find(s, p);
            if (r == null || r.get("status").getAsInt() != PENDING) {
                return BackendServer.error(1, r == null ? "报修单不存在" : "报修已受理，不能取消");
            }
            s.db.getAsJsonArray("repairs").remove(r);
            return BackendServer.ok();
        });
        s.method("AppRepair.aspx/Evaluate", (p, session) -> {
            JsonObject r = find(s, p);
            if (r == null || r.get("status").getAsInt() != REPAIRED) {
                return BackendServer.error(1, r == null ? "报修单不存在" : "报修尚未修理完成，不能评价");
            }
            r.add("evaluate", p.get("evaluate"));
            r.add("evaluateContent", p.get("evaluateContent"));
            return BackendServer.ok();
        });
    }

    /** The caller's repair with the posted repairNo, or null. */
    static JsonObject find(BackendServer s, JsonObject p) {
        for (JsonElement e : s.db.getAsJsonArray("repairs")) {
            JsonObject r = e.getAsJsonObject();
            if (BackendServer.str(r, "repairNo").equals(BackendServer.str(p, "repairNo"))
                    && BackendServer.str(r, "userId").equals(BackendServer.str(p, "userId"))) {
                return r;
            }
        }
        return null;
    }
}
