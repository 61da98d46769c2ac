/*
 * Refreshes the stored user from the server. Each start reads the saved user and, if there is one,
 * runs a GetUserInfo task on the MMUtils executor. The task posts the user ID as JSON and reads
 * the inner object under key d. On ErrorCode 0 it saves a newly built MUser through AppConfig, and
 * its finally block stops the service.
 */
package com.belnotro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.user.MUser;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONObject;

public class GetUserInfoService extends Service {

    static final String TAG = GetUserInfoService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        execute();
        // The intent is ignored, so a sticky restart that passes a null intent just repeats the
        // refresh.
        return START_STICKY;
    }

    protected void execute() {
        MUser user = AppConfig.getUser(getApplicationContext());
        if (user == null) {
            // With no saved user, no request is made and the service is not stopped here.
            return;
        }
        MMUtils.getExecutor(getApplicationContext()).execute(new GetUserInfo(user.userId));
    }

    class GetUserInfo implements Runnable {

        String mUserId;

        public GetUserInfo(String userId) {
            mUserId = userId;

        }

        @Override
        public void run() {
            HttpUtils http = new HttpUtils(getApplicationContext());
            try {
                JSONObject jsonparam = new JSONObject();
                jsonparam.put("userId", mUserId);
                String res = http.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/GetInfo", jsonparam);
                Log.d(TAG, "userinfo:" + res);
                JSONObject data = new JSONObject(res);
                data = data.getJSONObject("d");
                int errCode = data.getInt("ErrorCode");
                if (errCode == 0) {
                    String userId = data.getString("UserId");
                    String userName = data.getString("Username");
                    String mobile = data.getString("Mobile");
                    String companyName = data.getString("CompanyName");
                    // optString returns an empty string when RenterId or UserType is missing. Each
                    // getString field throws instead, which abandons the whole update.
                    String companyId = data.optString("RenterId");
                    String cardId = data.getString("CardId");

                    MUser user = new MUser();
                    user.userId = userId;
                    user.userName = userName;
                    user.mobile = mobile;
                    user.company_name = companyName;
                    user.company_id = companyId;
                    user.cardno = cardId;
                    user.usertype = data.optString("UserType");
                    AppConfig.setUser(getApplicationContext(), user);
                }
            } catch (Exception e) {
                // Network, parse and missing-field failures are only logged, and the stored user
                // stays as it was.
                Log.e(TAG, e.toString());
            } finally {
                stopSelf();
            }
        }
    }
}
