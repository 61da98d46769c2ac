package com.belnotro.android;

import android.app.Application;

import com.mirotro.common.Common;

/**
 * Readies the shared helpers before any screen, service or receiver runs.
 */
public class MMApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Common.INSTANCE.with(this);
    }
}
