// Part of the backend stand-in: rooms and repairs.
package com.belnotro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class RepairMethods {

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
    }
}
