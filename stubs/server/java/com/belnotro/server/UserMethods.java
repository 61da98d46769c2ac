// Part of the backend stand-in: log-in, sessions, version check and the main menu's queries.
package com.belnotro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class UserMethods {

    static void register(BackendServer s) {
        s.method("AppUser.aspx/Login", (p, session) -> {
            JsonObject user = s.findUser("Mobile", BackendServer.str(p, "account"));
            if (user == null) {
                user = s.findUser("UserId", BackendServer.str(p, "account"));
            }
            if (user == null || !BackendServer.str(user, "Password").equals(BackendServer.str(p, "password"))) {
                return BackendServer.error(1, "用户名或密码错误");
            }
            s.login(session, BackendServer.str(user, "UserId"));
            return userAnswer(user);
        });
        s.method("AppUser.aspx/CheckSession", (p, session) -> {
            int state = s.sessionState(session);
            return state == 0 ? BackendServer.ok() : BackendServer.error(state,
                    state == 13 ? "登录已失效" : "账号已在其他设备登录");
        });
        s.method("AppUser.aspx/CheckVersion", (p, session) -> {
            JsonObject latest = s.db.getAsJsonObject("version");
            JsonObject d = BackendServer.ok();
            d.addProperty("updurl", "");
            d.addProperty("forcelb", "N");
            if (p.has("version") && latest.get("versionCode").getAsInt() > p.get("version").getAsInt()) {
                d.addProperty("ErrorCode", 1);
                d.addProperty("ErrorMsg", "有新版本");
                d.addProperty("updurl", s.address() + BackendServer.str(latest, "path"));
                d.addProperty("forcelb", BackendServer.str(latest, "forcelb"));
            }
            return d;
        });
        s.method("AppNotice.aspx/GetCnt", (p, session) -> {
            String after = BackendServer.str(p, "afterDate");
            int[] counts = new int[4];
            for (JsonElement e : s.db.getAsJsonArray("notices")) {
                JsonObject n = e.getAsJsonObject();
                if (after == null || after.isEmpty() || BackendServer.str(n, "publishDate").compareTo(after) > 0) {
                    counts[n.get("type").getAsInt()]++;
                }
            }
            JsonArray list = new JsonArray();
            for (int type = 1; type <= 3; type++) {
                if (counts[type] > 0) {
                    JsonObject row = new JsonObject();
                    row.addProperty("type", String.valueOf(type));
                    row.addProperty("cnt", counts[type]);
                    list.add(row);
                }
            }
            JsonObject d = BackendServer.ok();
            d.add("list", list);
            return d;
        });
        s.method("AppPublicQuery.aspx/GetVipCompanyName", (p, session) -> {
            StringBuilder names = new StringBuilder();
            for (JsonElement e : s.db.getAsJsonArray("companies")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("vip").getAsBoolean()) {
                    names.append(names.length() > 0 ? "," : "").append(BackendServer.str(c, "name"));
                }
            }
            return new com.google.gson.JsonPrimitive(names.toString());
        });
    }

    /** The user's fields as Login and GetInfo answer them. */
    static JsonObject userAnswer(JsonObject user) {
        return BackendServer.copy(BackendServer.ok(), user, "UserId", "Username", "Mobile", "CompanyName", "RenterId", "CardId", "UserType");
    }
}
