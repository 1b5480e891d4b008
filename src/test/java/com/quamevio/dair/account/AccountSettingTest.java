/*
 * Most tests log in by phone and one logs in with WeChat. Each then opens account settings and
 * makes one change, checking the screen text and, where the app keeps it, the value in SPEngine.
 * Codes are read from the server for the phone that was sent one, and each finished flow returns
 * to HomeActivity.
 */
package com.quamevio.dair.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.ui.home.HomeActivity;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;

import host.Host;

/** Account settings (AccountSettingFragment, settings' rl_info): bindings, password and phone. */
public class AccountSettingTest extends AccountFlow {

    private static String shown(int id) {
        return ((TextView) Host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void bindWeChatAndQq() {
        logIn();
        openSettings();
        click(R.id.rl_info);
        // The profiles are set only now, right before the bind taps that read them; logIn went by
        // phone and needed none.
        UMShareAPI.setProfile(SHARE_MEDIA.WEIXIN, profile("openid", "wx-open-2"));
        UMShareAPI.setProfile(SHARE_MEDIA.QQ, profile("uid", "qq-2"));
        click(R.id.tv_wx_bind);
        click(R.id.tv_qq_bind);
        assertEquals("已绑定", shown(R.id.tv_wx_bind));
        assertEquals("已绑定", shown(R.id.tv_qq_bind));
        assertEquals("qq-2", SPEngine.getSPEngine().getUserInfo().getQq_id());
    }

    @Test
    public void weChatUserBindsAPhone() {
        // Set before the login tap so the WeChat login succeeds; that user has no phone, which is
        // why the row shows 绑定手机号.
        UMShareAPI.setProfile(SHARE_MEDIA.WEIXIN, profile("openid", "wx-open-3"));
        openLogin();
        click(R.id.iv_wx_login);
        openSettings();
        click(R.id.rl_info);
        assertEquals("绑定手机号", shown(R.id.tv_phone));
        click(R.id.tv_phone);
        type(R.id.et_phone, PHONE);
        click(R.id.tv_next);
        Activity back = enterCode(server.codeFor(PHONE));
        assertEquals(HomeActivity.class, back.getClass());
        assertEquals(PHONE, shown(R.id.tv_phone));
    }

    @Test
    public void changePassword() {
        logIn();
        openSettings();
        click(R.id.rl_info);
        click(R.id.tv_password);
        // Changing the password first needs the code sent to the logged-in PHONE, then the new
        // password.
        enterCode(server.codeFor(PHONE));
        type(R.id.et_phone, "newsecret9");
        Activity back = click(R.id.tv_next);
        assertTrue(told("密码修改成功"));
        assertEquals(HomeActivity.class, back.getClass());
    }

    @Test
    public void aRefusedCodeForTheOldPhoneShowsTheServersMessage() {
        logIn();
        openSettings();
        click(R.id.rl_info);
        // Only the local phone changes; the server has no such user, so it refuses the code
        // request for the old phone with its own message.
        SPEngine.getSPEngine().getUserInfo().setPhone("13900000008");
        Activity after = click(R.id.tv_phone);
        assertTrue(told("该手机号未注册"));
        assertEquals(HomeActivity.class, after.getClass());
    }

    @Test
    public void changePhoneShowsTheNewNumber() {
        logIn();
        openSettings();
        click(R.id.rl_info);
        click(R.id.tv_phone);
        // Two codes are needed: first for the current phone, then for the new number typed after
        // it.
        enterCode(server.codeFor(PHONE));
        type(R.id.et_phone, "13900000009");
        click(R.id.tv_next);
        Activity back = enterCode(server.codeFor("13900000009"));
        assertEquals(HomeActivity.class, back.getClass());
        assertEquals("13900000009", shown(R.id.tv_phone));
    }
}
