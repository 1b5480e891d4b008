/*
 * Shows the account's phone, WeChat and QQ binding state and starts the flows that change it. The
 * labels come from the stored user info: `initData` fills the WeChat/QQ labels and `onResume`
 * fills the phone and password rows. `onClick` sends the user to one of three places: the
 * phone-input screen, a verification-code request followed by `VerifyCodeActivity`, or platform
 * authorization through `UMShareAPI`. For authorization, a fresh `AuthListener` receives the
 * platform profile and sends a bind request. When the server accepts it, the listener writes the
 * bound id, name and avatar into the user info and calls `initData` to relabel. Requests share
 * `mDisposable`, which `onDestroy` disposes.
 */
package com.quamevio.dair.ui.setting;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.ui.BaseFragment;
import com.quamevio.dair.ui.login.InputPhoneActivity;
import com.quamevio.dair.ui.login.VerifyCodeActivity;
import com.quamevio.dair.utils.ToastUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AccountSettingFragment extends BaseFragment implements View.OnClickListener{

    private View iv_back;
    private TextView tv_phone;
    private TextView tv_password;
    private View tv_password_title;
    private TextView tv_wx;
    private TextView tv_qq;
    /**
     * Holds the most recent request's disposable; each new request overwrites it, so only the
     * latest one is disposed in `onDestroy`.
     */
    private Disposable mDisposable;
    /**
     * Obtained in `initData` and used both to authorize WeChat/QQ and to delete the stored
     * authorization afterwards.
     */
    private UMShareAPI mShareAPI;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account_set;
    }

    @Override
    protected void initView(View view) {
        iv_back = view.findViewById(R.id.iv_back);
        tv_phone = view.findViewById(R.id.tv_phone);
        tv_password = view.findViewById(R.id.tv_password);
        tv_password_title = view.findViewById(R.id.tv_password_title);
        tv_wx = view.findViewById(R.id.tv_wx_bind);
        tv_qq = view.findViewById(R.id.tv_qq_bind);
    }

    @Override
    protected void initData() {
        mShareAPI = UMShareAPI.get(getActivity());

        SPEngine.UserInfo userInfo = SPEngine.getSPEngine().getUserInfo();
        // An empty `open_id` means WeChat is unbound, shown in the main text colour; any stored id
        // shows the bound label in the main colour.
        if(TextUtils.isEmpty(userInfo.getOpen_id())){
            tv_wx.setText("未绑定");
            tv_wx.setTextColor(ContextCompat.getColor(getContext(), R.color.main_text_color));
        }else{
            tv_wx.setText("已绑定");
            tv_wx.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color));
        }
        // Same rule for QQ, keyed on the stored `qq_id`.
        if(TextUtils.isEmpty(userInfo.getQq_id())){
            tv_qq.setText("未绑定");
            tv_qq.setTextColor(ContextCompat.getColor(getContext(), R.color.main_text_color));
        }else{
            tv_qq.setText("已绑定");
            tv_qq.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color));
        }

    }

    @Override
    protected void initEvent() {
        iv_back.setOnClickListener(this);
        tv_phone.setOnClickListener(this);
        tv_password.setOnClickListener(this);
        tv_wx.setOnClickListener(this);
        tv_qq.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning from the phone-binding or code screens shows the
        // current stored number. With no phone, the password row is hidden, because the password
        // flow sends its code to that number.
        SPEngine.UserInfo userInfo = SPEngine.getSPEngine().getUserInfo();
        if (TextUtils.isEmpty(userInfo.getPhone())) {
            tv_phone.setText("绑定手机号");
            tv_password.setVisibility(View.GONE);
            tv_password_title.setVisibility(View.GONE);
        } else {
            tv_phone.setText(userInfo.getPhone());
            tv_password.setVisibility(View.VISIBLE);
            tv_password_title.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Read once per click; the request callbacks below use the phone of this captured
        // instance.
        final SPEngine.UserInfo userInfo = SPEngine.getSPEngine().getUserInfo();
        switch (v.getId()){
            case R.id.iv_back:
                getActivity().onBackPressed();
                break;
            case R.id.tv_password:
                showProgressDialog("获取验证码中...");
                // Requests a "common" code for the stored phone. Only after the server reports
                // success does it open the code screen, passing `is_forgot` true and the phone
                // number as extras.
                mDisposable = RequestFactory.getCode("common", userInfo.getPhone(), new OnRequestCallback() {
                    @Override
                    public void onSuccess(int reqId, Object data) {
                        dismissProgressDialog();
                        BaseEntity entity = (BaseEntity) data;
                        if (entity.isSuccess()) {
                            ToastUtil.showToastShort(getContext(), "验证码已发送");
                            Intent intent = new Intent(getContext(), VerifyCodeActivity.class);
                            intent.putExtra("code_type", "common");
                            intent.putExtra("is_forgot", true);
                            intent.putExtra("phone_number", userInfo.getPhone());
                            startActivity(intent);
                        } else {
                            ToastUtil.showToastShort(getContext(), entity.msg);
                        }
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        dismissProgressDialog();
                        ToastUtil.showToastShort(getContext(), R.string.network_unavailable);
                    }
                });
                break;
            case R.id.tv_phone:
                // An empty stored phone means the user must first enter one; otherwise the current
                // number is verified with a "change_old" code before it can be changed.
                String phone_number =SPEngine.getSPEngine().getUserInfo().getPhone();
                if (TextUtils.isEmpty(phone_number)){
                    Intent intent=new Intent(getActivity(),InputPhoneActivity.class);
                    // `code_type` is taken from the stored preferences and falls back to "bind_qq"
                    // when none is stored.
                    intent.putExtra("code_type",SPEngine.getSPEngine().getString("code_type","bind_qq"));
                    // `SetPasswordActivity`'s "reg" branch treats an `intent_type` of 1 as the cue
                    // to close the login screens instead of starting a BLE scan.
                    intent.putExtra("intent_type",1);
                    startActivity(intent);
                } else {
                    showProgressDialog("获取验证码中...");
                    mDisposable=RequestFactory.getCode("change_old",userInfo.getPhone(), new OnRequestCallback() {
                        @Override
                        public void onSuccess(int reqId, Object data) {
                            dismissProgressDialog();
                            BaseEntity entity = (BaseEntity) data;
                            // A rejected request shows the server's message and stays on this
                            // screen.
                            if (!entity.isSuccess()) {
                                ToastUtil.showToastShort(getContext(), entity.msg);
                                return;
                            }
                            ToastUtil.showToastShort(getContext(), "验证码已发送");
                            Intent intent = new Intent(getContext(), VerifyCodeActivity.class);
                            intent.putExtra("code_type","change_old");
                            intent.putExtra("phone_number", userInfo.getPhone());
                            startActivity(intent);
                        }

                        @Override
                        public void onFail(Throwable throwable) {
                            dismissProgressDialog();
                            ToastUtil.showToastShort(getContext(), R.string.network_unavailable);
                        }
                    });
                }

                break;
            case R.id.tv_wx_bind:
                // The dialog is dismissed later by `AuthListener`: on error or cancel, or when the
                // bind request returns. Each click builds a new listener, so its id fields start
                // empty.
                showProgressDialog("授权中...");
                mShareAPI.getPlatformInfo(getActivity(), SHARE_MEDIA.WEIXIN, new WeakReference<UMAuthListener>(new AuthListener()).get());
                break;
            case R.id.tv_qq_bind:
                showProgressDialog("授权中...");
                mShareAPI.getPlatformInfo(getActivity(), SHARE_MEDIA.QQ, new WeakReference<UMAuthListener>(new AuthListener()).get());
                break;

        }
    }

    @Override
    public void onEventMainThread(EventEntity event) {
        // A "phone_number" event reruns `initData`, which refreshes only the WeChat/QQ labels; the
        // phone row updates in `onResume`.
        if(event.key.equals("phone_number")){
            initData();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending code or bind request before the fragment goes away.
        closeDisposable(mDisposable);
        super.onDestroy();
    }

    /**
     * 授权监听器
     *
     * */
    private class AuthListener implements UMAuthListener, OnRequestCallback {

        /**
         * Name and icon URL captured in `onComplete` and written to the user info only after the
         * bind succeeds.
         */
        private String mName;
        private String mIconUrl;
        /**
         * Only one of `qq_id`/`open_id` is set per listener; `onSuccess` uses whichever is
         * non-empty to decide which binding to store.
         */
        private String qq_id;
        private String open_id;

        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
            mName = map.get("name");
            mIconUrl = map.get("iconurl");
            // QQ binds with its "uid" and type "2"; WeChat binds with "openid", type "1" and its
            // "unionid". Any other platform sends no request.
            if (share_media == SHARE_MEDIA.QQ) {
                qq_id = map.get("uid");
                mDisposable = RequestFactory.bindThirdPlatForm(mName, mIconUrl, qq_id, "2", null, this);
            } else if (share_media == SHARE_MEDIA.WEIXIN) {
                open_id = map.get("openid");
                String union_id = map.get("unionid");
                mDisposable = RequestFactory.bindThirdPlatForm(mName, mIconUrl, open_id, "1", union_id, this);
            }

            // The platform authorization is deleted right after the values have been read from the
            // map, so the next bind attempt authorizes again.
            mShareAPI.deleteOauth(getActivity(), share_media, null);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int errorCode, Throwable throwable) {
            // Auth failure and cancel both clear the dialog and the authorization; the toast uses
            // the application context.
            dismissProgressDialog();
            mShareAPI.deleteOauth(getActivity(), share_media, null);
            ToastUtil.showToastShort(MyApplication.appContext, "授权失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int action) {
            dismissProgressDialog();
            mShareAPI.deleteOauth(getActivity(), share_media, null);
            ToastUtil.showToastShort(MyApplication.appContext, "授权已取消");
        }

        @Override
        public void onSuccess(int reqId, Object data) {
            // The dialog is dismissed for any reqId, but only the REQ_BIND_THIRD result is handled.
            dismissProgressDialog();
            SPEngine.UserInfo userInfo = SPEngine.getSPEngine().getUserInfo();
            // request id of the third-party bind request
            if (reqId == RequestFactory.REQ_BIND_THIRD) {
                BaseEntity entity = (BaseEntity) data;
                if (entity.isSuccess()) {
                    ToastUtil.showToastShort(getContext(), "绑定成功");
                    // QQ is checked first. For a WeChat authorization `qq_id` stays null, so
                    // `open_id` is stored and then cleared to avoid reuse.
                    if (!TextUtils.isEmpty(qq_id)) {
                        userInfo.setQq_id(qq_id);
                        qq_id = null;
                    } else if (!TextUtils.isEmpty(open_id)) {
                        userInfo.setOpen_id(open_id);
                        open_id = null;
                    }
                    userInfo.setNick_name(mName);
                    userInfo.setAvatar_address(mIconUrl);
                    // Rereads the user info just updated so the bound label and colour change at
                    // once.
                    initData();
                } else {
                    ToastUtil.showToastShort(getContext(), entity.msg);
                }
            }
        }

        @Override
        public void onFail(Throwable throwable) {
            // A network failure of the bind request leaves the stored ids unchanged.
            dismissProgressDialog();
            ToastUtil.showToastShort(getContext(), R.string.network_unavailable);
        }
    }
}
