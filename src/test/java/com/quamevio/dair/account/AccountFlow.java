/*
 * Holds the steps the account tests share. Each step acts on the activity that Host.top() returns,
 * then lets the host run so the screen can react. Most steps return the new top activity, so a
 * test can chain them and assert where it ended up. logIn goes all the way from the launcher to
 * the scan screen, and openSettings continues from there.
 */
package com.quamevio.dair.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quamevio.dair.AppTest;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Devices;
import host.Host;

import java.util.HashMap;
import java.util.Map;

/** What a person does on the account screens: taps, typing, the code from the SMS, reading what is shown. */
abstract class AccountFlow extends AppTest {

    static final String PHONE = "13800000001";
    static final String PWD = "secret123";

    /** Bluetooth is on: a login goes on to the scan screen. */
    @Before
    public void bluetoothOn() {
        // JUnit runs this after AppTest's startApp, so it comes after Devices.reset.
        Devices.setAdapterEnabled(true);
    }

    /** No WeChat or QQ profile is left for the next test. */
    @After
    public void noProfiles() {
        UMShareAPI.setProfile(SHARE_MEDIA.WEIXIN, null);
        UMShareAPI.setProfile(SHARE_MEDIA.QQ, null);
    }

    /** A WeChat ("openid") or QQ ("uid") profile as the platform hands it over. */
    static Map<String, String> profile(String idKey, String id) {
        // Only the id key and a name are filled in: profile("openid", "wx-open-1") gives
        // {openid=wx-open-1, name=Nick}.
        Map<String, String> profile = new HashMap<>();
        profile.put(idKey, id);
        profile.put("name", "Nick");
        return profile;
    }

    /** The guide was seen before: the launcher opens the login screen. */
    static Activity openLogin() {
        SPEngine.getSPEngine().setGuideVersion(MyApplication.appContext.guideVersion);
        Host.startLauncher();
        Host.run(1500);
        return Host.top();
    }

    /**
     * Throws NullPointerException if the top activity has no view with this id.
     */
    static Activity click(int id) {
        Host.top().findViewById(id).performClick();
        Host.run(1000);
        return Host.top();
    }

    static void back() {
        Host.top().onBackPressed();
        Host.run(1000);
    }

    static void type(int id, String text) {
        ((EditText) Host.top().findViewById(id)).setText(text);
    }

    /**
     * Puts one character into each child box in order, so "123456" fills boxes 0 to 5. A code
     * longer than the number of boxes makes getChildAt return null and the cast fails. Nothing is
     * tapped afterwards; the screen acts on the filled boxes during the run.
     */
    static Activity enterCode(String code) {
        ViewGroup boxes = Host.top().findViewById(R.id.icv_code);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        Host.run(1000);
        return Host.top();
    }

    /** The right-hand button ("确定") of the dialog on top, or the left one ("取消"). */
    static void answer(boolean yes) {
        ShadowDialog.getLatestDialog().findViewById(yes ? R.id.btn_choose_right : R.id.btn_choose_left).performClick();
        Host.run(1000);
    }

    /** The message was shown, as a toast or in the top dialog. */
    static boolean told(String msg) {
        // Searches every dialog shown so far, not only the latest; the toast check likewise covers
        // any toast shown in the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.tv_top_dialog_msg);
            if (text != null && msg.contentEquals(text.getText())) {
                return true;
            }
        }
        return ShadowToast.showedToast(msg);
    }

    /** A registered user logs in with phone and password from the login screen. */
    Activity logIn() {
        // The user is added on the server first, so the password step can find it.
        server.addUser(PHONE, PWD);
        openLogin();
        click(R.id.tv_phone_login);
        type(R.id.et_phone, PHONE);
        click(R.id.tv_next);
        // The password screen uses the same et_phone id for its field.
        type(R.id.et_phone, PWD);
        return click(R.id.tv_next);
    }

    /** From the scan screen after a login: home (tv_goMain), then its settings (iv_set). */
    static Activity openSettings() {
        click(R.id.tv_goMain);
        return click(R.id.iv_set);
    }
}
