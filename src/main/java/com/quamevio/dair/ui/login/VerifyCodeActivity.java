/*
 * Screen where the user types an SMS verification code for a phone number passed in the starting
 * intent; its CODE_TYPE extra decides which request gets the code and where the screen leads next.
 * initData masks the number for the hint and starts a resend countdown, and bindEvent sends a
 * completed code either to changeNewPhone or to verifyCode. Every reply comes back to onSuccess,
 * which branches on the request id: a resend restarts the countdown, a verified code moves on to
 * password setup or new-phone entry, and a phone change stores user data or the new number.
 * onDestroy disposes the timer and the pending request.
 */
package com.quamevio.dair.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.DialogCallBack;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.entity.LoginEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.ui.setting.SetPasswordActivity;
import com.quamevio.dair.utils.BluetoothUtils;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.utils.UIUtil;
import com.quamevio.dair.view.VerificationCodeInput;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VerifyCodeActivity extends BaseActivity implements View.OnClickListener, OnRequestCallback {
    /**
     * Countdown length in seconds; the resend button stays disabled until time runs down to 0.
     */
    private static final int COUNT_DOWN_TIME = 120;

    private ImageView iv_back;
    private VerificationCodeInput mCodeView;
    private TextView tv_regain;
    private TextView tv_tip;
    /**
     * mTimer is built once in initData and subscribed again with the same mConsumer after each
     * successful resend; mSubscribe holds the current subscription so the consumer can stop it at
     * zero.
     */
    private Observable<Long> mTimer;
    private Consumer<Long> mConsumer;
    private Disposable mSubscribe;
    /**
     * Seconds left on the countdown, shared by the consumer and the resend path in onSuccess.
     */
    private int time;
    /**
     * Latest network request only; verify, change-phone and resend requests each overwrite it.
     */
    private Disposable mDisposable;
    private String phone;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_verify_code);
        iv_back = $(R.id.iv_back);
        tv_tip = $(R.id.tv_tip);
        mCodeView = $(R.id.icv_code);
        tv_regain = $(R.id.tv_regain);
        tv_regain.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void initData() {
        // The phone_number extra must be present, because the masking loop calls toCharArray on
        // it.
        phone = getIntent().getStringExtra("phone_number");
        getIntent().getStringExtra(LoginConstants.AREA_CODE);

        // Characters at indexes 3 to 6 are replaced, so "13812345678" is shown as "138****5678"; a
        // number shorter than four characters is shown unchanged.
        StringBuilder sb = new StringBuilder();
        char[] chars = phone.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i >= 3 && i <= 6) {
                sb.append("*");
            } else {
                sb.append(String.valueOf(chars[i]));
            }
        }

        tv_tip.setText(getString(R.string.verify_code_tip, sb.toString()));

        time = COUNT_DOWN_TIME;
        // interval emits its first tick one second after subscribing; ticks are produced on the
        // computation scheduler but observed on the main thread, so the consumer can update views.
        mTimer = Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
        tv_regain.setText(String.format("%ss", time));
        tv_regain.setTextColor(ContextCompat.getColor(this, R.color.main_text_color));
        tv_regain.setEnabled(false);
        mConsumer = new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                // Starting from 120, the first tick shows "119s" and the 120th tick brings time to
                // 0.
                --time;
                tv_regain.setText(String.format("%ss", time));
                // mSubscribe is assigned right after subscribing, a second before the first tick,
                // so the null check passes once time reaches 0.
                if (time == 0 && mSubscribe != null && !mSubscribe.isDisposed()) {
                    tv_regain.setText(R.string.regain);
                    tv_regain.setTextColor(ContextCompat.getColor(VerifyCodeActivity.this, R.color.main_color));
                    tv_regain.setEnabled(true);
                    // Disposing at zero stops further ticks, so time never goes below 0.
                    mSubscribe.dispose();
                }
            }
        };
        mSubscribe = mTimer.subscribe(mConsumer);
    }

    @Override
    protected void bindEvent() {
        iv_back.setOnClickListener(this);
        tv_regain.setOnClickListener(this);

        mCodeView.setOnCompleteListener(new VerificationCodeInput.Listener() {
            @Override
            public void onComplete(String code) {
                showProgressDialog("校验中...");
                // The CODE_TYPE extra must be set, since a switch on a null String throws
                // NullPointerException.
                String code_type = getIntent().getStringExtra(LoginConstants.CODE_TYPE);
                switch (code_type) {
                    case LoginConstants.NEW_PHONE:
                    case LoginConstants.BIND_QQ:
                    case LoginConstants.BIND_WX:
                        // Binding a QQ or WeChat account and setting a new phone share one
                        // request; onSuccess tells them apart by CODE_TYPE under REQ_CHANGE_PHONE.
                        mDisposable = RequestFactory.changeNewPhone(phone, code, VerifyCodeActivity.this);
                        break;

                    case LoginConstants.REGISTER:
                    case LoginConstants.FORGOT:
                    case LoginConstants.OLD_PHONE:
                        mDisposable = RequestFactory.verifyCode(phone, code, VerifyCodeActivity.this);
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.tv_regain:
                showProgressDialog("发送中...");
                Intent intent = getIntent();
                // Resending reuses the starting extras, and the area-code form of getCode is used
                // only when an area code was passed in.
                String areaCode = intent.getStringExtra(LoginConstants.AREA_CODE);
                String type = intent.getStringExtra(LoginConstants.CODE_TYPE);
                if (areaCode != null) {
                    mDisposable = RequestFactory.getCode(type, phone, areaCode, this);
                } else {
                    mDisposable = RequestFactory.getCode(type, phone, this);
                }
                break;
        }
    }

    @Override
    public void onSuccess(int reqId, Object obj) {
        dismissProgressDialog();
        if (reqId == RequestFactory.REQ_GET_CODE) { //发送验证码
            // Only the success flag and message are needed here, so the raw BaseEntity is used.
            BaseEntity baseEntity = (BaseEntity) obj;
            if (baseEntity.isSuccess()) {
                ToastUtil.showToastShort(this, "验证码已发送至您的手机");
                // Resend is enabled only after the previous countdown disposed itself at 0, and is
                // disabled again here, so restarting never runs two timers at once.
                time = COUNT_DOWN_TIME;
                tv_regain.setText(String.format("%ss", time));
                tv_regain.setTextColor(ContextCompat.getColor(this, R.color.main_text_color));
                tv_regain.setEnabled(false);
                mSubscribe = mTimer.subscribe(mConsumer);
            } else {
                IDialog.getInstance().showTopDialog(this, R.mipmap.icon_prompt, baseEntity.msg);
            }
        } else if (reqId == RequestFactory.REQ_VERIFY_CODE) { //校验验证码
            // The verify reply carries a string map, from which the password flows read "sign".
            BaseEntity<Map<String, String>> baseEntity = (BaseEntity<Map<String, String>>) obj;
            if (baseEntity.isSuccess() && baseEntity.res_data != null) {
                Intent intent = new Intent();
                String code_type = getIntent().getStringExtra(LoginConstants.CODE_TYPE);
                switch (code_type) {
                    case LoginConstants.REGISTER:
                    case LoginConstants.FORGOT:
                        String sign = baseEntity.res_data.get("sign");
                        intent.setClass(this, SetPasswordActivity.class);
                        if (!TextUtils.isEmpty(sign)) {
                            intent.putExtra("sign", sign);
                        }
                        // All starting extras are copied, so the password screen also receives
                        // CODE_TYPE, the phone number and any area code.
                        intent.putExtras(getIntent());
                        break;

                    case LoginConstants.OLD_PHONE:
                        intent.setClass(this, InputPhoneActivity.class);
                        // After the old number is verified, the number-entry screen is reopened in
                        // NEW_PHONE mode, so its code goes to changeNewPhone next.
                        intent.putExtra(LoginConstants.CODE_TYPE, LoginConstants.NEW_PHONE);
                        break;
                }
                startActivity(intent);
                finish();
            } else {
                IDialog.getInstance().showTopDialog(this, R.mipmap.icon_prompt, baseEntity.msg);
                // A rejected code clears the input and reopens the keypad so the user can type it
                // again at once.
                mCodeView.clear();
                UIUtil.showSoftKeyPad(mCodeView);
            }
        } else if (reqId == RequestFactory.REQ_CHANGE_PHONE) { //绑定或更换手机号
            BaseEntity<LoginEntity> baseEntity = (BaseEntity<LoginEntity>) obj;
            // Defaults to 0 when the extra is absent, which takes the Bluetooth-scan branch below.
            int intent_type = getIntent().getIntExtra(LoginConstants.INTENT_TYPE, 0);
            if (baseEntity.isSuccess()) {
                String code_type = getIntent().getStringExtra(LoginConstants.CODE_TYPE);
                switch (code_type) {
                    case LoginConstants.BIND_QQ:
                    case LoginConstants.BIND_WX:
                        LoginEntity loginEntity = baseEntity.res_data;
                        // A reply with an access token logs the user in directly; without one, the
                        // user goes to SetPasswordActivity with is_forgot set and the starting
                        // extras copied.
                        if (loginEntity != null && !TextUtils.isEmpty(loginEntity.access_token)) {
                            ToastUtil.showToastShort(this, "绑定成功");
                            SPEngine.UserInfo userInfo = SPEngine.getSPEngine().getUserInfo();
                            userInfo.setAccess_token(loginEntity.access_token);
                            userInfo.setAvatar_address(loginEntity.avatar_address);
                            userInfo.setNick_name(loginEntity.nick_name);
                            userInfo.setUser_id(loginEntity.user_id);
                            // The stored phone is the number verified on this screen, not a value
                            // from the reply.
                            userInfo.setPhone(phone);
                            if (!TextUtils.isEmpty(loginEntity.qq_id)) {
                                userInfo.setQq_id(loginEntity.qq_id);
                            }
                            if (!TextUtils.isEmpty(loginEntity.open_id)) {
                                userInfo.setOpen_id(loginEntity.open_id);
                            }
                            userInfo.setLogin(true);
                            MyApplication.appContext.setDatabase();
                            if (intent_type == 1) { //同时关闭InputPhoneActivity
                                Activity activity = ActivityTack.getInstanse().getActivityByClass(InputPhoneActivity.class);
                                if (activity != null) {
                                    activity.finish();
                                }
                                finish();
                            } else {
                                // When INTENT_TYPE is not 1, this screen stays open and starts the
                                // Bluetooth scan after login.
                                BluetoothUtils.just(this).startBleScan();
                            }
                        } else {
                            Intent intent = new Intent(this, SetPasswordActivity.class);
                            intent.putExtras(getIntent());
                            intent.putExtra("is_forgot", true);
                            startActivity(intent);
                            finish();
                        }
                        break;

                    case LoginConstants.NEW_PHONE:
                        ToastUtil.showToastShort(this, "修改成功");
                        SPEngine.getSPEngine().getUserInfo().setPhone(phone);
                        EventEntity eventEntity = new EventEntity("phone_number", phone);
                        // Posting the new number lets EventBus subscribers refresh it without
                        // reloading user info.
                        EventBus.getDefault().post(eventEntity);
                        finish();
                        break;
                }
            } else {
                // A failed change keeps the screen open and shows only the server message.
                ToastUtil.showToastShort(this, baseEntity.msg);
            }
        }
    }

    @Override
    public void onFail(Throwable throwable) {
        dismissProgressDialog();
        ToastUtil.showToastShort(this, R.string.network_unavailable);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first, so a half-finished verification is not left by
        // accident.
        IDialog.getInstance().showChooseDialog(this, "", "确定返回？", "取消", "返回", new DialogCallBack() {
            @Override
            public void onClick(int what) {
                // Only YES lets back proceed; any other choice keeps the screen open.
                if (what == IDialog.YES) {
                    // Calling the superclass method directly, not this override, performs the back
                    // action without opening the dialog again.
                    VerifyCodeActivity.super.onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stopping the countdown keeps the consumer from updating views after destroy; disposing
        // the request keeps a late reply from reaching onSuccess.
        if (mSubscribe != null && !mSubscribe.isDisposed()) {
            mSubscribe.dispose();
        }
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        super.onDestroy();
    }
}
