// Part of the backend stand-in: meal bookings.
package com.belnotro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class DiningMethods {

    /** The menu's weekdays from tomorrow to the end of next week: the days open for booking. */
    static List<String> openDays(BackendServer s) {
        List<String> days = new ArrayList<>();
        JsonArray weekdays = s.db.getAsJsonObject("diningMenu").getAsJsonArray("weekdays");
        LocalDate end = LocalDate.now().with(DayOfWeek.SUNDAY).plusWeeks(1);
        for (LocalDate day = LocalDate.now().plusDays(1); !day.isAfter(end); day = day.plusDays(1)) {
            for (JsonElement w : weekdays) {
                if (w.getAsInt() == day.getDayOfWeek().getValue()) {
                    days.add(day.toString());
                }
            }
        }
        return days;
    }

    /** The user's bookings, latest day first. */
    static List<JsonObject> bookings(BackendServer s, String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : s.db.getAsJsonArray("diningBookings")) {
            if (userId.equals(BackendServer.str(e.getAsJsonObject(), "userId"))) {
                list.add(e.getAsJsonObject());
            }
        }
        list.sort(Comparator.comparing((JsonObject b) -> BackendServer.str(b, "bookDate")).reversed()
                .thenComparing(b -> BackendServer.str(b, "diningType")));
        return list;
    }

    static JsonObject find(BackendServer s, String userId, String bookDate, String diningType) {
        for (JsonObject b : bookings(s, userId)) {
            if (BackendServer.str(b, "bookDate").equals(bookDate) && BackendServer.str(b, "diningType").equals(diningType)) {
                return b;
            }
        }
        return null;
    }

    static void register(BackendServer s) {
        s.method("AppBookDining.aspx/GetSubmitList", (p, session) -> {
            if (session.userId == null) {
                return BackendServer.error(13, "请重新登录");
            }
            String nextMonday = LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(1).toString();
            JsonObject rows = new JsonObject();
            rows.add("rowsWeek1", new JsonArray());
            rows.add("rowsWeek2", new JsonArray());
            for (String day : openDays(s)) {
                StringBuilder booked = new StringBuilder();
                for (String type : new String[] { "1", "2", "3" }) {
                    if (find(s, session.userId, day, type) != null) {
                        booked.append(booked.length() > 0 ? "," : "").append(type);
                    }
                }
                JsonObject row = new JsonObject();
                row.addProperty("bookDate", day);
                row.addProperty("diningType", booked.toString());
                rows.getAsJsonArray(day.compareTo(nextMonday) < 0 ? "rowsWeek1" : "rowsWeek2").add(row);
            }
            JsonObject d = BackendServer.ok();
            d.add("rowsSubmit", rows);
            return d;
        });
        s.method("AppBookDining.aspx/Book", (p, session) -> {
            if (session.userId == null) {
                return BackendServer.error(13, "请重新登录");
            }
            String card = BackendServer.str(s.findUser("UserId", session.userId), "CardId");
            JsonArray types = s.db.getAsJsonObject("diningMenu").getAsJsonArray("types");
            List<JsonObject> added = new ArrayList<>();
            for (JsonElement e : p.getAsJsonArray("diningInfoDTOs")) {
                JsonObject dto = e.getAsJsonObject();
                String day = BackendServer.str(dto, "bookDate");
                if (card == null || !card.equals(BackendServer.str(dto, "cardno"))) {
                    return BackendServer.error(1, "卡号与账号不符");
                }
                for (String type : BackendServer.str(dto, "diningType").split(",")) {
                    if (!openDays(s).contains(day) || !types.contains(new JsonPrimitive(type))) {
                        return BackendServer.error(2, day + " 不开放预订");
                    }
                    if (find(s, session.userId, day, type) != null) {
                        return BackendServer.error(3, day + " 已预订过");
                    }
                    JsonObject b = new JsonObject();
                    b.addProperty("userId", session.userId);
                    b.addProperty("cardno", card);
                    b.addProperty("bookDate", day);
                    b.addProperty("diningType", type);
                    b.addProperty("status", "0");
                    added.add(b);
                }
            }
            added.forEach(s.db.getAsJsonArray("diningBookings")::add);
            return BackendServer.ok();
        });
        s.method("AppBookDining.aspx/GetList", (p, session) -> {
            if (session.userId == null) {
                return BackendServer.error(13, "请重新登录");
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject b : bookings(s, session.userId)) {
                rows.add(BackendServer.copy(new JsonObject(), b, "bookDate", "diningType", "status"));
            }
            return BackendServer.page(rows, p.get("pageNumber").getAsInt(), p.get("pageSize").getAsInt());
        });
        s.method("AppBookDining.aspx/Cancel", (p, session) -> {
            if (session.userId == null) {
                return BackendServer.error(13, "请重新登录");
            }
            JsonObject b = find(s, session.userId, BackendServer.str(p, "bookDate"), BackendServer.str(p, "diningType"));
            String status = b == null ? null : BackendServer.str(b, "status");
            if (!"0".equals(status) && !"4".equals(status)) {
                return BackendServer.error(1, "该订餐不能取消");
            }
            s.db.getAsJsonArray("diningBookings").remove(b);
            return BackendServer.ok();
        });
    }
}
