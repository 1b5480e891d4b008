/*
 * Login entry screen that offers phone login, QQ or WeChat login, or a skip straight to the home
 * screen. For QQ and WeChat, a click shows a progress dialog and asks the share SDK for the
 * platform's user info. mListener turns that info into a third-party login request, and the server
 * reply arrives in onSuccess or onFail through OnRequestCallback. A successful reply is copied
 * into the stored user info, marks the user logged in and starts a Bluetooth scan. The SDK's auth
 * result reaches mListener only because onActivityResult forwards it, and onDestroy disposes any
 * pending request.
 */
package com.quamevio.dair.ui.login;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.LoginEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.ui.home.HomeActivity;
import com.quamevio.dair.utils.BluetoothUtils;
import com.quamevio.dair.utils.ToastUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener, OnRequestCallback {

    /**
     * Created in initData, so bindEvent's click handlers and onActivityResult rely on initData
     * having run first.
     */
    private UMShareAPI mShareAPI;
    /**
     * Holds only the most recent login request; each third-party login overwrites it, and
     * onDestroy disposes it.
     */
    private Disposable mDisposable;
    private String mLoginType;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initData() {
        mShareAPI = UMShareAPI.get(this);
        UMShareConfig config = new UMShareConfig();
        config.isNeedAuthOnGetUserInfo(true);
        mShareAPI.setShareConfig(config);
    }

    @Override
    protected void bindEvent() {
        findViewById(R.id.tv_phone_login).setOnClickListener(this);
        findViewById(R.id.iv_qq_login).setOnClickListener(this);
        findViewById(R.id.iv_wx_login).setOnClickListener(this);
        findViewById(R.id.tv_go).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_phone_login:
                Intent intent = new Intent(this, InputPhoneActivity.class);
                // Phone login opens the number-entry screen in REGISTER mode, which decides the
                // verification flow that follows.
                intent.putExtra(LoginConstants.CODE_TYPE, LoginConstants.REGISTER);
                startActivity(intent);
                break;

            case R.id.iv_qq_login:
                // The dialog stays up until onError or onCancel, or until the server reply reaches
                // onSuccess or onFail.
                showProgressDialog("登录中...");
                mLoginType = LoginConstants.BIND_QQ;
                mShareAPI.getPlatformInfo(this, SHARE_MEDIA.QQ, new WeakReference<>(mListener).get());
                break;

            case R.id.iv_wx_login:
                showProgressDialog("登录中...");
                mLoginType = LoginConstants.BIND_WX;
                mShareAPI.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, new WeakReference<>(mListener).get());
                break;

            // Skipping login finishes this screen, so back from home does not return here.
            case R.id.tv_go:
                Intent homeIntent = new Intent(this, HomeActivity.class);
                startActivity(homeIntent);
                finish();
                break;
        }
    }

    /**
     * Receives the platform's user info; onComplete only starts the server request, and the
     * progress dialog is closed later by the request callbacks.
     */
    private UMAuthListener mListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
            // The platform reports gender as text: "男" becomes "1", "女" becomes "0", and anything
            // else, including a missing value, becomes "2".
            String sex = map.get("gender");
            if ("男".equals(sex)) {
                sex = "1";
            } else if ("女".equals(sex)) {
                sex = "0";
            } else {
                sex = "2";
            }
            String nickName = map.get("name");
            String avatarUrl = map.get("iconurl");
            // QQ sends its "uid" as the open id with platform type "2" and no union id, while
            // WeChat sends "openid" and "unionid" with type "1". The chosen platform is also
            // stored under CODE_TYPE before the request.
            if (share_media == SHARE_MEDIA.QQ) {
                String openId = map.get("uid");
                SPEngine.getSPEngine().putString(LoginConstants.CODE_TYPE, LoginConstants.BIND_QQ);
                mDisposable = RequestFactory.loginByThirdPlatform(sex, openId, avatarUrl, nickName, "2", null, LoginActivity.this);
            } else if (share_media == SHARE_MEDIA.WEIXIN) {
                String openId = map.get("openid");
                String unionid = map.get("unionid");
                SPEngine.getSPEngine().putString(LoginConstants.CODE_TYPE, LoginConstants.BIND_WX);
                mDisposable = RequestFactory.loginByThirdPlatform(sex, openId, avatarUrl, nickName, "1", unionid, LoginActivity.this);
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int errorCode, Throwable throwable) {
            dismissProgressDialog();
            Log.e("DAir", "登陆失败，错误码: " + errorCode + ">>Throwable" + throwable.getMessage());
            ToastUtil.showToastShort(MyApplication.appContext, "登录失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int action) {
            dismissProgressDialog();
            ToastUtil.showToastShort(MyApplication.appContext, "登录已取消");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK needs the activity result to finish authorization and call mListener; without
        // this the QQ or WeChat login never completes.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(int reqId, Object obj) {
        dismissProgressDialog();
        // Only the third-party login request reports here, so reqId is ignored and the reply is
        // cast to BaseEntity<LoginEntity>.
        BaseEntity<LoginEntity> baseEntity = (BaseEntity<LoginEntity>) obj;
        LoginEntity data = baseEntity.res_data;
        if (baseEntity.isSuccess() && data != null) {
            SPEngine.UserInfo userInfo = SPEngine.getSPEngine().getUserInfo();
            userInfo.setAccess_token(data.access_token);
            userInfo.setAvatar_address(data.avatar_address);
            userInfo.setNick_name(data.nick_name);
            userInfo.setUser_id(data.user_id);
            // The QQ and open ids are written only when the reply carries them, so a previously
            // stored id is kept when the reply leaves it empty.
            if (!TextUtils.isEmpty(data.qq_id)) {
                userInfo.setQq_id(data.qq_id);
            }
            if (!TextUtils.isEmpty(data.open_id)) {
                userInfo.setOpen_id(data.open_id);
            }
            userInfo.setPhone(data.phone_number);
            userInfo.setLogin(true);
            // This screen does not navigate on success; it prepares the database and starts the
            // Bluetooth scan.
            MyApplication.appContext.setDatabase();
            BluetoothUtils.just(this).startBleScan();
        } else {
            // A rejected login shows the server message both as a toast and as a top dialog.
            ToastUtil.showToastShort(this, baseEntity.msg);
            IDialog.getInstance().showTopDialog(this, R.mipmap.icon_prompt, baseEntity.msg);
        }
    }

    @Override
    public void onFail(Throwable throwable) {
        dismissProgressDialog();
        ToastUtil.showToastShort(this, R.string.network_unavailable);
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a late reply from calling onSuccess or onFail on a destroyed screen.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        super.onDestroy();
    }
}
