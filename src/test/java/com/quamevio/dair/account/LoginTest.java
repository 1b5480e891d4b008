/*
 * Drives the login screen's paths with the AccountFlow steps and checks the top activity, the user
 * stored in SPEngine and what the server recorded. Some tests work below the screens. The guide
 * video's listeners are fired by hand. The resend countdown runs on a TestScheduler. collectCode
 * calls the request layer directly.
 */
package com.quamevio.dair.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewScanDeviceActivity;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.ui.home.HomeActivity;
import com.quamevio.dair.ui.login.InputPwdActivity;
import com.quamevio.dair.ui.login.LoginActivity;
import com.quamevio.dair.ui.login.VerifyCodeActivity;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import host.Host;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

/** The login screen: guide video, register, area code, phone login, forgotten password, WeChat/QQ, tv_go. */
public class LoginTest extends AccountFlow {

    private static SPEngine.UserInfo user() {
        return SPEngine.getSPEngine().getUserInfo();
    }

    @Test
    public void guideVideoPlaysAndItsEndOpensLogin() {
        Host.startLauncher();
        Host.run(1500);
        VideoView video = Host.top().findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        // The shadow keeps the listeners the app set; the test fires onPrepared here and
        // onCompletion below to move the video along.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        // Only the end of the URI is checked, the part after the last slash.
        assertTrue(shadow.getVideoURIString().endsWith("/2131558400"));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        shadow.getOnCompletionListener().onCompletion(null);
        Host.run(500);
        assertEquals(LoginActivity.class, Host.top().getClass());
    }

    @Test
    public void registerByPhoneWithACode() {
        openLogin();
        click(R.id.tv_phone_login);
        type(R.id.et_phone, PHONE);
        click(R.id.tv_next);
        enterCode(server.codeFor(PHONE));
        type(R.id.et_phone, PWD);
        click(R.id.tv_next);
        assertTrue(user().isLogin());
        assertEquals(PHONE, user().getPhone());
        // The download database file carries the stored user id in its name: download_<id>.db.
        assertTrue(Host.app().getDatabasePath("download_" + user().getUser_id() + ".db").exists());
        assertEquals(NewScanDeviceActivity.class, Host.top().getClass());
    }

    @Test
    public void chosenAreaCodeIsSentForTheCode() {
        openLogin();
        click(R.id.tv_phone_login);
        click(R.id.tv_area_code);
        RecyclerView list = Host.top().findViewById(R.id.recycleView);
        // Index 1 is the list's second row; the server then records 00852 for the number typed
        // next.
        list.getChildAt(1).performClick();
        Host.run(1000);
        type(R.id.et_phone, "91234567");
        click(R.id.tv_next);
        assertEquals(VerifyCodeActivity.class, Host.top().getClass());
        assertEquals("00852", server.areaCodeFor("91234567"));
    }

    @Test
    public void loginByPhoneAndPassword() {
        logIn();
        assertTrue(user().isLogin());
        assertEquals(PHONE, user().getPhone());
        assertEquals(NewScanDeviceActivity.class, Host.top().getClass());
    }

    @Test
    public void forgottenPasswordIsSetAnewWithACode() {
        // Added directly rather than through logIn, because this path leaves at the password
        // screen for tv_forget.
        server.addUser(PHONE, PWD);
        openLogin();
        click(R.id.tv_phone_login);
        type(R.id.et_phone, PHONE);
        click(R.id.tv_next);
        click(R.id.tv_forget);
        enterCode(server.codeFor(PHONE));
        type(R.id.et_phone, "newsecret9");
        click(R.id.tv_next);
        assertTrue(told("密码修改成功"));
        assertTrue(user().isLogin());
        assertEquals(NewScanDeviceActivity.class, Host.top().getClass());
    }

    @Test
    public void weChatLoginFailsWithoutTheAppAndLogsInWithAProfile() {
        openLogin();
        click(R.id.iv_wx_login);
        assertTrue(told("登录失败"));
        assertEquals(LoginActivity.class, Host.top().getClass());
        UMShareAPI.setProfile(SHARE_MEDIA.WEIXIN, profile("openid", "wx-open-1"));
        click(R.id.iv_wx_login);
        assertTrue(user().isLogin());
        assertEquals("wx-open-1", user().getOpen_id());
        assertEquals(NewScanDeviceActivity.class, Host.top().getClass());
    }

    @Test
    public void goWithoutLoginOpensHome() {
        openLogin();
        click(R.id.tv_go);
        assertEquals(HomeActivity.class, Host.top().getClass());
        assertFalse(user().isLogin());
    }

    @Test
    public void registerChecksTheCodeAndSendsARegisteredPhoneToItsPassword() {
        openLogin();
        click(R.id.tv_phone_login);
        type(R.id.et_phone, PHONE);
        click(R.id.tv_next);
        String code = server.codeFor(PHONE);
        // Always differs from the real code: 000000, or 111111 when 000000 is the real one.
        enterCode(code.equals("000000") ? "111111" : "000000");
        assertTrue(told("验证码错误"));
        assertEquals(VerifyCodeActivity.class, Host.top().getClass());
        server.addUser("13800000002", PWD);
        // Back on the code screen asks through a dialog. Answering yes leads back to phone entry,
        // where a registered number goes to the password screen instead of a code.
        Host.top().onBackPressed();
        answer(true);
        type(R.id.et_phone, "13800000002");
        click(R.id.tv_next);
        assertEquals(InputPwdActivity.class, Host.top().getClass());
    }

    @Test
    public void resendWaitsForItsNewCountdown() {
        openLogin();
        final TestScheduler clock = new TestScheduler();
        // From here on, every computation scheduler the app asks for is this clock, so the
        // countdown moves only with advanceTimeBy; openLogin ran before this on the usual
        // schedulers.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        try {
            click(R.id.tv_phone_login);
            type(R.id.et_phone, PHONE);
            click(R.id.tv_next);
            // 120 seconds lets the first countdown run out, so tv_regain can send again.
            clock.advanceTimeBy(120, TimeUnit.SECONDS);
            Host.run(500);
            TextView regain = Host.top().findViewById(R.id.tv_regain);
            // Two quick taps, then one more second: 119s shows a single new countdown that started
            // at 120.
            tap(regain);
            tap(regain);
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            Host.run(500);
            assertEquals("119s", regain.getText().toString());
        } finally {
            // Reset in finally, so later tests get the usual schedulers even if an assertion
            // failed.
            RxJavaPlugins.reset();
        }
    }

    /**
     * Sends a down and an up at (1,1) at the same instant through dispatchTouchEvent, so the
     * view's own touch handling runs rather than a direct performClick.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.run(1000);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        server.addUser(PHONE, PWD);
        openLogin();
        click(R.id.tv_phone_login);
        type(R.id.et_phone, PHONE);
        click(R.id.tv_next);
        type(R.id.et_phone, "wrongpass1");
        click(R.id.tv_next);
        assertTrue(told("密码错误"));
        assertEquals(InputPwdActivity.class, Host.top().getClass());
        assertFalse(user().isLogin());
    }

    @Test
    public void laterRequestsCarryTheLoginToken() {
        logIn();
        // The request with the login token gets code 0; after clear, the same request gets 401.
        assertEquals("0", collectCode());
        user().clear();
        assertEquals("401", collectCode());
    }

    private static String collectCode() {
        // A one-element array lets the anonymous callback store a result; it stays null if neither
        // callback ran during the run.
        final String[] code = new String[1];
        RequestFactory.addAlbumCollect("101", new OnRequestCallback() {
            @Override
            public void onSuccess(int reqId, Object data) {
                code[0] = ((BaseEntity) data).code;
            }

            @Override
            public void onFail(Throwable throwable) {
                // Stores the failure's text in place of a code, so a failed assertion shows what
                // went wrong.
                code[0] = throwable.toString();
            }
        });
        Host.run(1000);
        return code[0];
    }
}
