// Part of the backend stand-in: express companies, parcels and routes.
package com.belnotro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class ExpressMethods {

    static final String[] FIELDS = { "userId", "companyName", "cardId", "insured", "insuredAmount", "sendContact",
            "sendMobile", "sendTel", "payMethod", "recProvince", "recCity", "recCounty", "recAddress", "recContact",
            "recMobile", "recTel", "recCompany" };

    static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    static void register(BackendServer s) {
        s.method("AppExpress.aspx/GetExpressDrpList", (p, session) -> {
            JsonObject d = BackendServer.ok();
            d.add("rows", s.db.getAsJsonArray("expressCompanies"));
            return d;
        });
        s.method("AppExpress.aspx/Add", (p, session) -> {
            JsonObject dto = p.getAsJsonObject("expressInfoDTO");
            String name = null;
            for (JsonElement e : s.db.getAsJsonArray("expressCompanies")) {
                if (BackendServer.str(e.getAsJsonObject(), "id").equals(BackendServer.str(dto, "expressCD"))) {
                    name = BackendServer.str(e.getAsJsonObject(), "name");
                }
            }
            if (name == null) {
                return BackendServer.error(1, "请选择快递公司");
            }
            JsonObject parcel = new JsonObject();
            parcel.addProperty("expressOrderID", String.valueOf(NEXT_ID.getAndIncrement()));
            for (String key : FIELDS) {
                parcel.addProperty(key, BackendServer.str(dto, key) == null ? "" : BackendServer.str(dto, key));
            }
            // The courier gives the number, freight and print time later.
            parcel.addProperty("expressNo", "");
            parcel.addProperty("expressName", name);
            parcel.addProperty("freight", "");
            parcel.addProperty("payoff", "0");
            parcel.addProperty("createdTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            parcel.addProperty("printTime", "");
            parcel.addProperty("status", "下单");
            synchronized (s) {
                s.db.getAsJsonArray("expresses").add(parcel);
            }
            return BackendServer.ok();
        });
        s.method("AppExpress.aspx/GetList", (p, session) -> {
            List<JsonObject> mine = new ArrayList<>();
            synchronized (s) {
                JsonArray all = s.db.getAsJsonArray("expresses");
                for (int i = all.size() - 1; i >= 0; i--) {
                    if (BackendServer.str(all.get(i).getAsJsonObject(), "cardId").equals(BackendServer.str(p, "cardId"))) {
                        mine.add(all.get(i).getAsJsonObject());
                    }
                }
            }
            return BackendServer.page(mine, p.get("pageNumber").getAsInt(), p.get("pageSize").getAsInt());
        });
        s.method("AppExpress.aspx/DelInfo", (p, session) -> {
            synchronized (s) {
                JsonArray all = s.db.getAsJsonArray("expresses");
                for (int i = 0; i < all.size(); i++) {
                    JsonObject parcel = all.get(i).getAsJsonObject();
                    if (BackendServer.str(parcel, "expressOrderID").equals(BackendServer.str(p, "expressOrderID"))
                            && BackendServer.str(parcel, "userId").equals(BackendServer.str(p, "userId"))) {
                        all.remove(i);
                        return BackendServer.ok();
                    }
                }
            }
            return BackendServer.error(1, "该快递不存在");
        });
        s.method("AppExpress.aspx/GetRouteList", (p, session) -> {
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.db.getAsJsonArray("expressRoutes")) {
                JsonObject step = e.getAsJsonObject();
                if (BackendServer.str(step, "expressNo").equals(BackendServer.str(p, "expressNo"))) {
                    JsonObject row = new JsonObject();
                    row.add("route", step.get("route"));
                    row.add("routeTime", step.get("routeTime"));
                    rows.add(row);
                }
            }
            if (rows.size() == 0) {
                return BackendServer.error(1, "未查到该单号的物流信息");
            }
            JsonObject d = BackendServer.ok();
            d.add("rows", rows);
            return d;
        });
    }
}
