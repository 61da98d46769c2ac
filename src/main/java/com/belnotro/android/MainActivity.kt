/*
 * Shows a splash layout, then after three seconds picks the next screen by whether a stored user
 * exists. Without one it opens login and stops JPush; with one it opens the main menu and resumes
 * push if stopped.
 */
package com.belnotro.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import cn.jpush.android.api.JPushInterface
import com.belnotro.android.config.AppConfig
import com.belnotro.android.ui.MainMenuActivity
import com.belnotro.android.ui.user.UserLoginActivity

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main);

        val iv_splash = findViewById<ImageView>(R.id.iv_splash) as ImageView
        // The delay is posted on the splash view, so initApp runs on the main thread.
        iv_splash.postDelayed({
            initApp()
        }, 3000);
    }

    fun initApp() {
        var intent: Intent
        if (AppConfig.getUser(applicationContext) == null) {
            intent = Intent(applicationContext, UserLoginActivity::class.java);
            JPushInterface.stopPush(applicationContext);
        } else {
            intent = Intent(applicationContext, MainMenuActivity::class.java);
            // Push is resumed only when stopped, such as by an earlier launch with no stored user.
            if (JPushInterface.isPushStopped(applicationContext)) {
                JPushInterface.resumePush(applicationContext);
            }
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

}
