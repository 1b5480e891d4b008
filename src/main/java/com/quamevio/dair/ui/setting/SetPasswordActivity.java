/*
 * Lets the user enter a new password and send it to the server. The phone number, sign and
 * `code_type` all come from the starting intent. The shared input layout is reconfigured as a
 * masked field capped at 15 characters; the completion button is enabled at 8 or more, and the eye
 * icon toggles masking. On server success the result is handled by `code_type`. "reg" stores the
 * returned login data, then either closes the login screens (`intent_type` 1) or starts a BLE
 * scan. "common" either just finishes (forgot-password) or stores login data and scans. The bind
 * types store the intent's phone, mark the user logged in and scan. The request's disposable is
 * disposed in `onDestroy`.
 */
package com.quamevio.dair.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.LoginEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.ui.login.InputPhoneActivity;
import com.quamevio.dair.ui.login.VerifyCodeActivity;
import com.quamevio.dair.utils.BluetoothUtils;
import com.quamevio.dair.utils.ToastUtil;

import io.reactivex.disposables.Disposable;

public class SetPasswordActivity extends BaseActivity implements View.OnClickListener,OnRequestCallback{
    private EditText et_phone;
    private ImageView iv_back;
    private ImageView iv_clear;
    private TextView tv_next;
    private TextView mTitle;
    // true while the password is shown in plain text
    private boolean  is_gone=false;
    /**
     * Disposable of the `setPassword` request, disposed if still running when the activity is
     * destroyed.
     */
    private Disposable mDisposable;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_input);
        iv_back= $(R.id.iv_back);
        // The layout is shared with phone entry, so this `EditText` holds the password here.
        et_phone= $(R.id.et_phone);
        iv_clear= $(R.id.iv_input_clear);
        tv_next= $(R.id.tv_next);
        mTitle= $(R.id.tv_title);
    }

    @Override
    protected void initData() {
        mTitle.setText(R.string.set_password);
        // Icon starts in the "hidden" state to match the masked transformation set below.
        iv_clear.setImageResource(R.mipmap.icon_password_hide);
        iv_clear.setVisibility(View.VISIBLE);

        et_phone.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et_phone.setHint(R.string.input_pwd_hint);
        // Caps input at 15 characters; together with the 8-character minimum, accepted lengths are
        // 8 to 15.
        et_phone.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(15),
        });

        tv_next.setText(R.string.complete);
        // The button only looks disabled at first; `setEnabled` is not called here, so an early
        // tap reaches the length check in `onClick`.
        tv_next.setTextColor(getResources().getColor(R.color.unclickColor));
        tv_next.setBackgroundResource(R.color.hint_text_color);
    }

    @Override
    protected void bindEvent() {
        iv_back.setOnClickListener(this);
        iv_clear.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // More than 7 means at least 8 characters: 7 typed leaves the button disabled, and
                // the 8th enables it.
                if(s.length()>7){
                    tv_next.setEnabled(true);
                    tv_next.setTextColor(getResources().getColor(R.color.main_text_color));
                    tv_next.setBackgroundResource(R.drawable.research_bg);
                }
                else{
                    tv_next.setEnabled(false);
                    tv_next.setTextColor(getResources().getColor(R.color.unclickColor));
                    tv_next.setBackgroundResource(R.color.hint_text_color);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_input_clear:
                // `is_gone` true means plain text is shown. Each tap flips the masking and icon,
                // then moves the cursor back to the end of the text.
                if (is_gone){
                    iv_clear.setImageResource(R.mipmap.icon_password_hide);
                    et_phone.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_phone.setSelection(et_phone.getText().length());
                    is_gone=false;
                }
                else {
                    iv_clear.setImageResource(R.mipmap.icon_paswoerd_show);
                    et_phone.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_phone.setSelection(et_phone.getText().length());
                    is_gone=true;
                }
                break;
            case R.id.tv_next:
                String pwd = et_phone.getText().toString();
                // Rechecks the minimum length, since the button's enabled state only reflects
                // typing events.
                if(pwd.length()<8){
                    ToastUtil.showToastLong(this,"请输入符合要求的密码");
                }else {
                    showProgressDialog("设置密码中...");
                    Intent intent = getIntent();
                    mDisposable = RequestFactory.setPassword(intent.getStringExtra("phone_number"),
                            pwd,
                            intent.getStringExtra("sign"),
                            !("reg".equals(intent.getStringExtra("code_type"))),
                            this);}
                break;
        }
    }

    @Override
    public void onSuccess(int reqId, Object data) {
        dismissProgressDialog();
        // The response is expected to carry a `LoginEntity` in `res_data`; it is read before the
        // success check but used only on success.
        BaseEntity<LoginEntity> entity = (BaseEntity) data;
        LoginEntity res_data = entity.res_data;
        if (entity.isSuccess()){
            String code_type = getIntent().getStringExtra("code_type");
            int intentType = getIntent().getIntExtra("intent_type", 0);
            // A `code_type` that matches no case leaves the screen open with only the dialog
            // dismissed.
            switch (code_type){
                case "reg":
                    // Registration needs the login payload; without it the user sees a
                    // service-error toast and nothing is stored.
                    if(res_data != null){
                        ToastUtil.showToastShort(this,"密码设置成功");
                        SPEngine.UserInfo userInfo = SPEngine.getSPEngine().getUserInfo();
                        userInfo.setAccess_token(res_data.access_token);
                        userInfo.setAvatar_address(res_data.avatar_address);
                        userInfo.setNick_name(res_data.nick_name);
                        userInfo.setUser_id(res_data.user_id);
                        userInfo.setPhone(res_data.phone_number);
                        userInfo.setLogin(true);
                        MyApplication.appContext.setDatabase();

                        // Third-party ids are copied only when present, so an empty value never
                        // overwrites an existing stored id.
                        if(!TextUtils.isEmpty(res_data.qq_id)){
                            userInfo.setQq_id(res_data.qq_id);
                        }
                        if(!TextUtils.isEmpty(res_data.open_id)){
                            userInfo.setOpen_id(res_data.open_id);
                        }
                        // With `intent_type` 1, `InputPhoneActivity` and `VerifyCodeActivity` are
                        // finished if they are on the activity stack, and then this screen itself.
                        // Any other value starts a BLE scan instead.
                        if(intentType==1){
                            Activity inputPhoneActivity = ActivityTack.getInstanse().getActivityByClass(InputPhoneActivity.class);
                            if(inputPhoneActivity!=null){
                                inputPhoneActivity.finish();
                            }
                            Activity verifyCodeActivity = ActivityTack.getInstanse().getActivityByClass(VerifyCodeActivity.class);
                            if(verifyCodeActivity!=null){
                                verifyCodeActivity.finish();
                            }
                            finish();
                        }else{
                            BluetoothUtils.just(this).startBleScan();
                        }
                    }else{
                        ToastUtil.showToastShort(this,"服务出错，请稍候重试");
                    }
                    break;
                case "common":
                    // A forgot-password reset stores nothing from the response; it only confirms
                    // and closes.
                    if(getIntent().getBooleanExtra("is_forgot",false)){
                        ToastUtil.showToastShort(this,"密码修改成功");
                        finish();
                    }else{
                        // Otherwise the "common" result is treated as a login, and the same fields
                        // as "reg" are stored.
                        if(res_data != null){
                            ToastUtil.showToastShort(this,"密码修改成功");
                            SPEngine.UserInfo userInfo = SPEngine.getSPEngine().getUserInfo();
                            userInfo.setAccess_token(res_data.access_token);
                            userInfo.setAvatar_address(res_data.avatar_address);
                            userInfo.setNick_name(res_data.nick_name);
                            userInfo.setUser_id(res_data.user_id);
                            userInfo.setPhone(res_data.phone_number);
                            userInfo.setLogin(true);
                            MyApplication.appContext.setDatabase();

                            if(!TextUtils.isEmpty(res_data.qq_id)){
                                userInfo.setQq_id(res_data.qq_id);
                            }
                            if(!TextUtils.isEmpty(res_data.open_id)){
                                userInfo.setOpen_id(res_data.open_id);
                            }
                            BluetoothUtils.just(this).startBleScan();
                        }else{
                            ToastUtil.showToastShort(this,"服务出错，请稍候重试");
                        }
                    }
                    break;
                case "bind_qq":
                case "bind_wexin":
                    // Binding flows keep the phone from the intent rather than the response, and
                    // the access token is not updated.
                    SPEngine.UserInfo userInfo = SPEngine.getSPEngine().getUserInfo();
                    userInfo.setPhone(getIntent().getStringExtra("phone_number"));
                    userInfo.setLogin(true);
                    MyApplication.appContext.setDatabase();
                    BluetoothUtils.just(this).startBleScan();
                    break;
            }
        }else {
            // A server-side rejection shows the server's message and keeps the screen open so the
            // user can retry.
            ToastUtil.showToastShort(this,entity.msg);
        }
    }

    @Override
    public void onFail(Throwable throwable) {
        dismissProgressDialog();
        ToastUtil.showToastShort(this, R.string.network_unavailable);
    }

    @Override
    protected void onDestroy() {
        // Disposes only a request still in flight.
        if(mDisposable!=null && !mDisposable.isDisposed()){
            mDisposable.dispose();
        }
        super.onDestroy();
    }
}
