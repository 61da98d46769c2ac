// Part of the backend stand-in: the notice lists and details.
package com.belnotro.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class NoticeMethods {

    static void register(BackendServer s) {
        s.method("AppNotice.aspx/GetList", (p, session) -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : s.db.getAsJsonArray("notices")) {
                if (BackendServer.str(e.getAsJsonObject(), "type").equals(BackendServer.str(p, "type"))) {
                    rows.add(e.getAsJsonObject());
                }
            }
            return page(p, rows, "publishDate", "noticeId", "title", "contents", "publishDate");
        });
        s.method("AppNotice.aspx/GetInfo", (p, session) -> {
            for (JsonElement e : s.db.getAsJsonArray("notices")) {
                JsonObject n = e.getAsJsonObject();
                if (BackendServer.str(n, "noticeId").equals(BackendServer.str(p, "noticeId"))) {
                    return BackendServer.copy(BackendServer.ok(), n, "title", "publishDate", "contents");
                }
            }
            return BackendServer.error(1, "通知不存在");
        });
    }

    /** Page pageNumber (from 1) of pageSize rows, newest first by the date key, with the total. */
    static JsonObject page(JsonObject p, List<JsonObject> rows, String dateKey, String... keys) {
        rows.sort((a, b) -> BackendServer.str(b, dateKey).compareTo(BackendServer.str(a, dateKey)));
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject row : rows) {
            copies.add(BackendServer.copy(new JsonObject(), row, keys));
        }
        return BackendServer.page(copies, p.get("pageNumber").getAsInt(), p.get("pageSize").getAsInt());
    }
}
