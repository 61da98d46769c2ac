// Part of the backend stand-in: registration, passwords, mobile, card, user info, log-out and the push device.
package com.belnotro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class AccountMethods {

    static final Random random = new Random();

    static void register(BackendServer s) {
        // mobiles whose password-reset captcha was checked, until the new password is set
        Set<String> resets = ConcurrentHashMap.newKeySet();
        s.method("AppUser.aspx/GetRenterComboboxInfoList", (p, session) -> {
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.db.getAsJsonArray("companies")) {
                JsonObject row = new JsonObject();
                row.add("id", e.getAsJsonObject().get("id"));
                row.add("name", e.getAsJsonObject().get("name"));
                rows.add(row);
            }
            JsonObject d = BackendServer.ok();
            d.add("rows", rows);
            return d;
        });
        s.method("AppUser.aspx/GetSmsCaptcha4Register", (p, session) -> {
            String mobile = BackendServer.str(p, "mobile");
            if (s.findUser("Mobile", mobile) != null) {
                return BackendServer.error(1002, "该手机号码已注册");
            }
            sendCaptcha(s, mobile);
            return BackendServer.ok();
        });
        s.method("AppUser.aspx/Register", (p, session) -> {
            JsonObject dto = p.getAsJsonObject("dto");
            String mobile = BackendServer.str(dto, "Mobile");
            synchronized (s.db) {
                if (s.findUser("Mobile", mobile) != null) {
                    return BackendServer.error(1002, "该手机号码已注册");
                }
                if (!useCaptcha(s, mobile, BackendServer.str(dto, "Captcha"))) {
                    return BackendServer.error(1, "验证码错误或已失效");
                }
                int last = 0;
                for (JsonElement e : s.db.getAsJsonArray("users")) {
                    last = Math.max(last, e.getAsJsonObject().get("UserId").getAsInt());
                }
                JsonObject user = new JsonObject();
                user.addProperty("UserId", String.valueOf(last + 1));
                BackendServer.copy(user, dto, "Username", "Mobile", "Password", "CompanyName", "RenterId", "CardId");
                user.addProperty("UserType", "1");
                s.db.getAsJsonArray("users").add(user);
                JsonObject d = BackendServer.ok();
                d.add("UserId", user.get("UserId"));
                return d;
            }
        });
        s.method("AppUser.aspx/GetSmsCaptcha4UpdatePWD", (p, session) -> {
            String mobile = BackendServer.str(p, "mobile");
            if (s.findUser("Mobile", mobile) == null) {
                return BackendServer.error(1, "该手机号码未注册");
            }
            sendCaptcha(s, mobile);
            return BackendServer.ok();
        });
        s.method("AppUser.aspx/CheckSmsCaptcha4UpdatePWD", (p, session) -> {
            String mobile = BackendServer.str(p, "mobile");
            if (!useCaptcha(s, mobile, BackendServer.str(p, "captcha"))) {
                return BackendServer.error(1, "验证码错误或已失效");
            }
            resets.add(mobile);
            return BackendServer.ok();
        });
        s.method("AppUser.aspx/UpdatePassword", (p, session) -> {
            JsonObject user = s.findUser("Mobile", BackendServer.str(p, "mobile"));
            if (user == null || !resets.contains(BackendServer.str(p, "mobile"))) {
                return BackendServer.error(1, "请先验证手机号码");
            }
            if (!BackendServer.str(user, "Username").equals(BackendServer.str(p, "username"))) {
                return BackendServer.error(1, "用户名与手机号码不符");
            }
            resets.remove(BackendServer.str(p, "mobile"));
            user.add("Password", p.get("password"));
            return BackendServer.ok();
        });
        s.method("AppUser.aspx/ChangePassword", (p, session) -> {
            JsonObject user = caller(s, p, session);
            if (user == null) {
                return BackendServer.error(13, "请重新登录");
            }
            if (!BackendServer.str(user, "Password").equals(BackendServer.str(p, "oldPassword"))) {
                return BackendServer.error(1, "原密码错误");
            }
            user.add("Password", p.get("password"));
            return BackendServer.ok();
        });
        s.method("AppUser.aspx/GetSmsCaptcha4UpdateMobile", (p, session) -> {
            String mobile = BackendServer.str(p, "mobile");
            if (s.findUser("Mobile", mobile) != null) {
                return BackendServer.error(1, "该手机号码已注册");
            }
            sendCaptcha(s, mobile);
            return BackendServer.ok();
        });
        s.method("AppUser.aspx/UpdateMobile", (p, session) -> {
            JsonObject user = caller(s, p, session);
            String mobile = BackendServer.str(p, "mobile");
            if (user == null) {
                return BackendServer.error(13, "请重新登录");
            }
            if (!BackendServer.str(user, "Password").equals(BackendServer.str(p, "password"))) {
                return BackendServer.error(1, "密码错误");
            }
            if (s.findUser("Mobile", mobile) != null) {
                return BackendServer.error(1, "该手机号码已注册");
            }
            if (!useCaptcha(s, mobile, BackendServer.str(p, "captcha"))) {
                return BackendServer.error(1, "验证码错误或已失效");
            }
            user.addProperty("Mobile", mobile);
            return BackendServer.ok();
        });
        s.method("AppUser.aspx/UpdateCard", (p, session) -> {
            JsonObject user = caller(s, p, session);
            if (user == null) {
                return BackendServer.error(13, "请重新登录");
            }
            if (!BackendServer.str(user, "Password").equals(BackendServer.str(p, "password"))) {
                return BackendServer.error(1, "密码错误");
            }
            user.add("CardId", p.get("newCardId"));
            return BackendServer.ok();
        });
        s.method("AppUser.aspx/GetInfo", (p, session) -> {
            JsonObject user = caller(s, p, session);
            return user == null ? BackendServer.error(13, "请重新登录") : UserMethods.userAnswer(user);
        });
        s.method("AppUser.aspx/UpdateRegisterId", (p, session) -> {
            JsonObject user = caller(s, p, session);
            if (user == null) {
                return BackendServer.error(13, "请重新登录");
            }
            user.add("RegisterId", p.get("registerId"));
            return BackendServer.ok();
        });
        s.method("AppUser.aspx/Logout", (p, session) -> {
            int state = s.sessionState(session);
            if (state != 0) {
                return BackendServer.error(state, state == 13 ? "登录已失效" : "账号已在其他设备登录");
            }
            s.logout(session);
            // the device gets no more pushes for this user
            s.findUser("UserId", session.userId).remove("RegisterId");
            return BackendServer.ok();
        });
    }

    /** The user the call names when the caller's session is that user's, else null. */
    static JsonObject caller(BackendServer s, JsonObject p, BackendServer.Session session) {
        String userId = BackendServer.str(p, "userId");
        return userId != null && userId.equals(session.userId) ? s.findUser("UserId", userId) : null;
    }

    /** A new code for the mobile, replacing an older one; with no SMS service it goes to the console. */
    static void sendCaptcha(BackendServer s, String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        s.captchas.put(mobile, code);
        System.out.println("SMS captcha for " + mobile + ": " + code);
    }

    /** True when the code is the mobile's latest one, which is used up by this. */
    static boolean useCaptcha(BackendServer s, String mobile, String code) {
        return mobile != null && code != null && s.captchas.remove(mobile, code);
    }
}
