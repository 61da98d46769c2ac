/*
 * Robolectric tests for app start-up: the splash screen's timed hand-off, where push is stopped or
 * resumed depending on whether a user is stored, the menu list and the back button on the
 * appointment screen.
 */
package com.belnotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MainMenuActivity;
import com.belnotro.android.ui.MenuActivity;
import com.belnotro.android.ui.appoint.AppointMainActivity;
import com.belnotro.android.ui.user.MUser;
import com.belnotro.android.ui.user.UserLoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    Application app = RuntimeEnvironment.getApplication();

    MainActivity splash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_splash).getVisibility());
        // Nothing may start before 3000 ms; idling a further 100 ms must make the splash start its
        // next screen and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void splashOpensLoginWithoutUserAndStopsPush() {
        Intent next = shadowOf(splash()).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(JPushInterface.isPushStopped(app));
    }

    @Test
    public void splashOpensMenuForStoredUserAndResumesPush() {
        MUser user = new MUser();
        user.userId = "10001";
        AppConfig.setUser(app, user);
        // Push is stopped first, so seeing it running afterwards shows that the splash resumed it
        // for the stored user.
        JPushInterface.stopPush(app);
        Intent next = shadowOf(splash()).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(JPushInterface.isPushStopped(app));
    }

    @Test
    public void menuListOpensTappedScreen() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ListView list = menu.getListView();
        // The menu has 17 entries, and the one at position 4 opens the appointment screen.
        assertEquals(17, list.getAdapter().getCount());
        assertEquals("预约管理", list.getAdapter().getItem(4));
        shadowOf(list).performItemClick(4);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(AppointMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void appointOpensAndClosesOnBack() {
        AppointMainActivity activity = Robolectric.buildActivity(AppointMainActivity.class).setup().get();
        View back = activity.findViewById(R.id.title_btnleft);
        assertEquals(View.VISIBLE, back.getVisibility());
        // The title bar's left button finishes the screen.
        back.performClick();
        assertTrue(activity.isFinishing());
    }
}
