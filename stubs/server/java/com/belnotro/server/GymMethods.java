// Part of the backend stand-in: gym slots and bookings, and the public services' queries.
package com.belnotro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class GymMethods {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss]");
    static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static int nextId = 1;

    /** The starts of the day's half-hour slots, from the seed's opening hours ("gym": open, close). */
    static List<LocalDateTime> slots(BackendServer s, LocalDate day) {
        JsonObject gym = s.db.getAsJsonObject("gym");
        List<LocalDateTime> starts = new ArrayList<>();
        LocalTime close = LocalTime.parse(BackendServer.str(gym, "close"));
        for (LocalTime t = LocalTime.parse(BackendServer.str(gym, "open")); t.isBefore(close); t = t.plusMinutes(30)) {
            starts.add(day.atTime(t));
        }
        return starts;
    }

    /** People booked into the slot starting at the given time. */
    static int booked(BackendServer s, LocalDateTime start) {
        int amount = 0;
        for (JsonElement e : s.db.getAsJsonArray("gymBookings")) {
            JsonObject b = e.getAsJsonObject();
            if (LocalDateTime.parse(BackendServer.str(b, "startDate"), TIME).isBefore(start.plusMinutes(30))
                    && LocalDateTime.parse(BackendServer.str(b, "endDate"), TIME).isAfter(start)) {
                amount += b.get("amount").getAsInt();
            }
        }
        return amount;
    }

    static void register(BackendServer s) {
        s.method("AppPublicQuery.aspx/GetBookGymInfo", (p, session) -> {
            JsonArray rows = new JsonArray();
            synchronized (s) {
                for (LocalDateTime start : slots(s, LocalDate.parse(BackendServer.str(p, "queryTime")))) {
                    JsonObject row = new JsonObject();
                    row.addProperty("BookDate", start.toLocalDate().toString());
                    row.addProperty("StartTime", start.toLocalTime().toString());
                    row.addProperty("Amount", booked(s, start));
                    rows.add(row);
                }
            }
            JsonObject d = BackendServer.ok();
            d.add("MaxAmount", s.db.getAsJsonObject("gym").get("maxAmount"));
            d.add("rows", rows);
            return d;
        });
        s.method("AppBookGym.aspx/Add", (p, session) -> {
            LocalDateTime start = LocalDateTime.parse(BackendServer.str(p, "startDate"), TIME);
            LocalDateTime end = LocalDateTime.parse(BackendServer.str(p, "endDate"), TIME);
            int amount = p.get("amount").getAsInt();
            JsonObject user = s.findUser("UserId", BackendServer.str(p, "userId"));
            if (user == null || !BackendServer.str(user, "CardId").equals(BackendServer.str(p, "cardId"))) {
                return BackendServer.error(1, "一卡通号无效");
            }
            synchronized (s) {
                List<LocalDateTime> day = slots(s, start.toLocalDate());
                if (!end.isAfter(start) || start.isBefore(day.get(0)) || end.isAfter(day.get(day.size() - 1).plusMinutes(30))) {
                    return BackendServer.error(2, "该时段不开放预约");
                }
                for (LocalDateTime slot : day) {
                    if (slot.isBefore(end) && slot.plusMinutes(30).isAfter(start)
                            && booked(s, slot) + amount > s.db.getAsJsonObject("gym").get("maxAmount").getAsInt()) {
                        return BackendServer.error(3, "该时段已约满");
                    }
                }
                JsonObject b = new JsonObject();
                b.addProperty("gymId", String.valueOf(nextId++));
                b.addProperty("userId", BackendServer.str(p, "userId"));
                b.addProperty("cardId", BackendServer.str(p, "cardId"));
                b.addProperty("startDate", start.format(STORED));
                b.addProperty("endDate", end.format(STORED));
                b.addProperty("amount", amount);
                b.addProperty("status", 0);
                s.db.getAsJsonArray("gymBookings").add(b);
            }
            return BackendServer.ok();
        });
        s.method("AppBookGym.aspx/GetList", (p, session) -> {
            String status = BackendServer.str(p, "status");
            String date = BackendServer.str(p, "date");
            List<JsonObject> mine = new ArrayList<>();
            synchronized (s) {
                for (JsonElement e : s.db.getAsJsonArray("gymBookings")) {
                    JsonObject b = e.getAsJsonObject();
                    if (b.get("cardId").getAsString().equals(BackendServer.str(p, "cardId"))
                            && (status == null || status.isEmpty() || status.equals(b.get("status").getAsString()))
                            && (date == null || date.isEmpty() || BackendServer.str(b, "startDate").startsWith(date))) {
                        JsonObject row = b.deepCopy();
                        row.remove("userId");
                        row.remove("cardId");
                        mine.add(0, row);
                    }
                }
            }
            return BackendServer.page(mine, p.get("pageNumber").getAsInt(), p.get("pageSize").getAsInt());
        });
        s.method("AppBookGym.aspx/DelInfo", (p, session) -> {
            synchronized (s) {
                JsonArray all = s.db.getAsJsonArray("gymBookings");
                for (int i = 0; i < all.size(); i++) {
                    JsonObject b = all.get(i).getAsJsonObject();
                    if (b.get("gymId").getAsString().equals(BackendServer.str(p, "gymId"))
                            && b.get("userId").getAsString().equals(BackendServer.str(p, "userId"))) {
                        if (b.get("status").getAsInt() != 0) {
                            return BackendServer.error(2, "已签到的预约不能取消");
                        }
                        all.remove(i);
                        return BackendServer.ok();
                    }
                }
            }
            return BackendServer.error(1, "预约不存在");
        });
        s.method("AppPublicQuery.aspx/GetFreePlaceInfo", (p, session) -> {
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.db.getAsJsonArray("carParks")) {
                JsonObject area = e.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.add("areaName", area.get("areaName"));
                row.addProperty("freePlace", area.get("places").getAsInt() - area.get("parked").getAsInt());
                rows.add(row);
            }
            JsonObject d = BackendServer.ok();
            d.add("rows", rows);
            return d;
        });
        s.method("AppPublicQuery.aspx/GetPropertyInfoV1", (p, session) -> {
            JsonObject info = s.db.getAsJsonObject("property");
            JsonObject d = BackendServer.ok();
            d.add("Property", info.get("property"));
            d.add("Address", info.get("address"));
            d.add("OfficePhoneV1", info.get("phones"));
            return d;
        });
        s.method("AppPublicQuery.aspx/GetPropertyInfo", (p, session) -> {
            JsonObject info = s.db.getAsJsonObject("property");
            JsonObject d = BackendServer.ok();
            d.add("Address", info.get("address"));
            d.add("OfficePhone", info.get("officePhone"));
            d.add("Remark", info.get("remark"));
            return d;
        });
    }
}
