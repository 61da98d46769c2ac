/*
 * Registers this device's push registration ID with the server, guarded by a saved flag. Each
 * start checks AppConfig, and the service stops at once if the device is already marked as
 * registered or no registration ID is stored. Otherwise, if a user is saved, a RegisterDevice task
 * runs on the MMUtils executor. The task posts the user ID, the device type and the registration
 * ID, and on ErrorCode 0 it sets the flag so that later starts stop straight away.
 */
package com.belnotro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.user.MUser;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONObject;

public class RegisterPushDeviceService extends Service {

    static final String TAG = RegisterPushDeviceService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerDevice();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * 注册通知设备
     */
    protected void registerDevice() {
        boolean registered = AppConfig.getRegisterDeviceState(getApplicationContext());
        if (!registered) {
            String registerId = AppConfig.getRegistrationID(getApplicationContext());
            if (TextUtils.isEmpty(registerId)) {
                stopSelf();
            } else {
                MUser user = AppConfig.getUser(getApplicationContext());
                // With no saved user, nothing is posted and stopSelf is not called, so the service
                // stays started.
                if (user != null) {
                    MMUtils.getExecutor(getApplicationContext())
                            .execute(new RegisterDevice(user.userId, registerId));
                }
            }
        } else {
            stopSelf();
        }
    }


    class RegisterDevice implements Runnable {
        String mUserId;
        String mRegId;

        public RegisterDevice(String userId, String regId) {
            mUserId = userId;
            mRegId = regId;
        }

        @Override
        public void run() {
            HttpUtils http = new HttpUtils(getApplicationContext());
            try {
                JSONObject jsonparam = new JSONObject();
                jsonparam.put("userId", mUserId);
                jsonparam.put("deviceType", "Android");
                jsonparam.put("registerId", mRegId);
                String res = http.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/UpdateRegisterId", jsonparam);
                JSONObject data = new JSONObject(res);
                data = data.getJSONObject("d");
                int errCode = data.getInt("ErrorCode");
                // Any other ErrorCode, or an exception, leaves the flag false, so the next start
                // tries again.
                if (errCode == 0) {
                    AppConfig.setRegisterDeviceState(getApplicationContext(), true);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                // This runs on the executor thread after either success or failure, and ends the
                // service once this attempt is done.
                stopSelf();
            }
        }
    }
}
