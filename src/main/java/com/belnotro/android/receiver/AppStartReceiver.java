/*
 * Reacts to a broadcast by starting the push device registration service every time, and by
 * starting the head icon upload service only while the stored upload flag is false.
 */
package com.belnotro.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnotro.android.config.AppConfig;
import com.belnotro.android.service.RegisterPushDeviceService;
import com.belnotro.android.service.UploadUserHeadIconService;

public class AppStartReceiver extends BroadcastReceiver {

    /**
     * onReceive never checks the intent action, so any broadcast delivered here triggers both
     * steps.
     */
    public static final String ACTION = "com.belnotro.android.action.appstart";

    static final String TAG = AppStartReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "app start....");
        // 注册第三方通知设备
        context.startService(new Intent(context, RegisterPushDeviceService.class));
        // 上传头像
        if (!AppConfig.getUserHeadUploadState(context)) {
            context.startService(new Intent(context, UploadUserHeadIconService.class));
        }
    }
}
