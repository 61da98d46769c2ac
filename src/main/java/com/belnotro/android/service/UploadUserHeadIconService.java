/*
 * Uploads the user's head icon file once, tracked by a flag in AppConfig. Each start checks the
 * flag and either stops the service or runs UploadUserHead on the MMUtils executor with the saved
 * user's ID. The task builds the icon path from the images prefix and the user ID, then posts the
 * file as multipart data along with the user ID. It sets the flag on ErrorCode 0 and stops the
 * service whatever the outcome.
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
import com.belnotro.android.utils.QParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UploadUserHeadIconService extends Service {

    static final String TAG = UploadUserHeadIconService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        uploadUserHead();
        return START_STICKY;
    }

    protected void uploadUserHead() {
        try {
            // The user is read before the flag is checked, so a missing user makes user.userId
            // throw. The catch turns that into a log entry and a stopSelf call.
            MUser user = AppConfig.getUser(getApplicationContext());
            boolean uploaded = AppConfig.getUserHeadUploadState(getApplicationContext());
            if (!uploaded) {
                MMUtils.getExecutor(getApplicationContext()).execute(new UploadUserHead(user.userId));
            } else {
                // 头像已上传，不需要再上传
                stopSelf();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class UploadUserHead implements Runnable {

        String mUserId;

        public UploadUserHead(String userId) {
            mUserId = userId;
        }

        @Override
        public void run() {
            HttpUtils http = new HttpUtils(getApplicationContext());
            try {
                String res = "";
                MUser user = AppConfig.getUser(getApplicationContext());
                // The path uses a fresh read of the saved user, while the form field uses the ID
                // captured at start. For example, user ID 42 gives the AppConfig.getImages()
                // prefix followed by h_42.png.
                String avator = AppConfig.getImages() + String.format("h_%s.png", user.userId);
                Log.d(TAG, avator);
                File file = new File(avator);
                // If no icon file exists, nothing is sent and the flag stays false, so a later
                // start checks again.
                if (file.exists()) {
                    List<QParameter> param = new ArrayList<QParameter>();
                    param.add(new QParameter("userId", mUserId));
                    List<QParameter> photoParam = new ArrayList<QParameter>();
                    photoParam.add(new QParameter("avator", avator));
                    res = http.httpPostWithFile(AppConfig.getServer() + "/Phone/AvatorUp.aspx", param, photoParam);
                    Log.d(TAG, res);
                    JSONObject data = new JSONObject(res);
                    data = data.getJSONObject("d");
                    int errCode = data.getInt("ErrorCode");
                    if (errCode == 0) {
                        AppConfig.setUserHeadUploadState(getApplicationContext(), true);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                stopSelf();
            }
        }
    }
}
