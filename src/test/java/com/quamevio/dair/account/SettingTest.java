/*
 * Logs in, opens settings from home and works through its rows. These are the default-connection
 * switch, a reset that only a confirmed dialog applies, renaming and choosing a room, the about,
 * FAQ, feedback and rate entries, and logout. Results are read from SPEngine, from the texts on
 * screen and from the intents of the opened activities.
 */
package com.quamevio.dair.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.quamevio.dair.R;
import com.quamevio.dair.activity.AboutActivity;
import com.quamevio.dair.activity.WebActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import host.Host;

/** Settings (SettingFragment), opened from home's iv_set after a login. */
public class SettingTest extends AccountFlow {

    @Test
    public void defaultConnectionSwitchAndResetAfterConfirming() {
        logIn();
        Activity home = openSettings();
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at (5,5) is dispatched; the assertion after it shows that this alone
        // turns default connection off.
        home.findViewById(R.id.sb_re_connect).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(SPEngine.getSPEngine().isDefaultConnection());
        click(R.id.tv_defaultSet);
        // Cancelling first leaves the reset flag false until the same dialog is confirmed.
        answer(false);
        assertFalse(SPEngine.getSPEngine().isDeviceReset());
        click(R.id.tv_defaultSet);
        answer(true);
        assertTrue(SPEngine.getSPEngine().isDeviceReset());
    }

    @Test
    public void renameAndRoomShowInSettings() {
        logIn();
        openSettings();
        click(R.id.rl_modify_name);
        type(R.id.et_remark, "Bedside");
        Host.top().findViewById(R.id.titlebar_tv_right).performClick();
        Host.run(1000);
        click(R.id.rl_location);
        // iv2 is the room chosen; home then lists 次卧 next to the new name.
        Activity home = click(R.id.iv2);
        assertTrue(Host.texts(home).contains("Bedside"));
        assertTrue(Host.texts(home).contains("次卧"));
        assertEquals("Bedside", SPEngine.getSPEngine().getNewDeviceName());
    }

    @Test
    public void aboutFaqFeedbackAndRate() throws Exception {
        logIn();
        openSettings();
        // The expected version is read from the package manager, so the check holds for any
        // versionName.
        String version = Host.app().getPackageManager().getPackageInfo(Host.app().getPackageName(), 0).versionName;
        assertTrue(Host.texts(click(R.id.tv_about)).contains(version));
        back();
        Activity faq = click(R.id.tv_question);
        assertEquals(WebActivity.class, faq.getClass());
        assertEquals("常见问题", faq.getIntent().getStringExtra(WebActivity.EXTRA_TITLE));
        assertEquals("http://app.example/index.php/Web/qlist", faq.getIntent().getDataString());
        back();
        Activity feedback = click(R.id.tv_feedback);
        assertEquals("意见反馈", feedback.getIntent().getStringExtra(WebActivity.EXTRA_TITLE));
        back();
        click(R.id.tv_evaluate);
        // Nothing in the test installs a market app, so the app reports that none is installed.
        assertTrue(told("亲，您未安装任何应用市场！"));
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        logIn();
        openSettings();
        click(R.id.btn_long_login_out);
        answer(true);
        assertFalse(SPEngine.getSPEngine().getUserInfo().isLogin());
        assertEquals(LoginActivity.class, Host.top().getClass());
    }
}
