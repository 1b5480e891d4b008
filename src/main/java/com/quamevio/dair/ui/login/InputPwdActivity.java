/*
 * Takes the password for a phone number passed in as "phone_number" and logs in, or requests a
 * code for resetting it. It reuses the phone-input layout, turning the field into a masked
 * password box and the clear icon into a show/hide toggle. The activity is its own request
 * callback, so the login and the forgotten-password code request both land in the same onSuccess
 * and onFail, which tell them apart by request id. A successful login writes the returned account
 * fields to the stored user info, marks the user logged in, sets up the database and starts a
 * Bluetooth scan.
 */
package com.quamevio.dair.ui.login;

import android.content.Intent;
import android.graphics.Paint;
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
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.LoginEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.utils.BluetoothUtils;
import com.quamevio.dair.utils.ToastUtil;

import io.reactivex.disposables.Disposable;

/*
******************************************功能描述********************************************
* 已注册用户、进行输入密码登录的界面
******************************************功能描述********************************************
*/
public class InputPwdActivity extends BaseActivity implements View.OnClickListener, OnRequestCallback {

  private ImageView iv_back, iv_clear;
  private EditText et_phone;
  private TextView tv_next, tv_title, tv_forget;
  /**
   * Read from the "phone_number" extra in initData and used by both requests; InputPhoneActivity
   * passes it on its "100006" branch.
   */
  private String phone;
  private Disposable mDisposable;
  /**
   * True while the password is shown as plain text; starts false to match the masked field set in
   * initData.
   */
  private boolean is_gone = false;

  @Override protected void initView() {
    setContentView(R.layout.activity_input);
    iv_back = $(R.id.iv_back);
    et_phone = $(R.id.et_phone);
    iv_clear = $(R.id.iv_input_clear);
    tv_next = $(R.id.tv_next);
    tv_title = $(R.id.tv_title);
    tv_forget = $(R.id.tv_forget);
    tv_next.setEnabled(false);
    tv_next.setTextColor(getResources().getColor(R.color.unclickColor));
    tv_next.setBackgroundResource(R.color.hint_text_color);
  }

  @Override protected void initData() {
    tv_title.setText(R.string.input_pwd);
    iv_clear.setVisibility(View.VISIBLE);
    tv_forget.setVisibility(View.VISIBLE);
    tv_forget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    iv_clear.setImageResource(R.mipmap.icon_password_hide);
    et_phone.setTransformationMethod(PasswordTransformationMethod.getInstance());
    // Caps the password at 15 characters; together with the watcher's threshold, login is possible
    // for 8 to 15.
    et_phone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
    et_phone.setHint(R.string.input_pwd);
    tv_next.setText(R.string.login);
    phone = getIntent().getStringExtra("phone_number");
  }

  @Override protected void bindEvent() {
    iv_clear.setOnClickListener(this);
    iv_back.setOnClickListener(this);
    tv_forget.setOnClickListener(this);
    tv_next.setOnClickListener(this);
    et_phone.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Enabled from 8 characters up: 7 characters keep the button off, 8 turn it on.
        if (s.length() > 7) {
          tv_next.setEnabled(true);
          tv_next.setTextColor(getResources().getColor(R.color.main_text_color));
          tv_next.setBackgroundResource(R.drawable.research_bg);
        } else {
          tv_next.setEnabled(false);
          tv_next.setTextColor(getResources().getColor(R.color.unclickColor));
          tv_next.setBackgroundResource(R.color.hint_text_color);
        }
      }

      @Override public void afterTextChanged(Editable s) {

      }
    });
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_back:
        finish();
        break;
      case R.id.iv_input_clear:
        if (is_gone) {
          iv_clear.setImageResource(R.mipmap.icon_password_hide);
          et_phone.setTransformationMethod(PasswordTransformationMethod.getInstance());
          // Places the cursor after the last character so typing continues at the end after the
          // switch.
          et_phone.setSelection(et_phone.getText().length());
          is_gone = false;
        } else {
          iv_clear.setImageResource(R.mipmap.icon_paswoerd_show);
          et_phone.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
          et_phone.setSelection(et_phone.getText().length());
          is_gone = true;
        }
        break;
      case R.id.tv_forget:
        //获取忘记密码的短信验证码
        showProgressDialog("获取验证码中...");
        // Uses the "common" type and the overload without an area code. The reply arrives in
        // onSuccess with REQ_GET_CODE.
        mDisposable = RequestFactory.getCode("common", phone, this);
        break;
      case R.id.tv_next:
        String pwd = et_phone.getText().toString();
        // Backs up the length rule with an explicit empty check before any request is sent.
        if (TextUtils.isEmpty(pwd)) {
          ToastUtil.showToastShort(this, "密码不能为空");
        } else {
          showProgressDialog("登录中...");
          // mDisposable keeps only the latest request, and onDestroy cancels that one.
          mDisposable = RequestFactory.loginByPhone(phone, pwd, this);
        }
        break;
    }
  }

  @Override public void onSuccess(int reqId, Object data) {
    // Closes the progress dialog before branching, for both request types.
    dismissProgressDialog();
    // REQ_GET_CODE answers the code request and REQ_LOGIN_PHONE answers loginByPhone.
    if (reqId == RequestFactory.REQ_GET_CODE) {
      BaseEntity entity = (BaseEntity) data;
      if (entity.isSuccess()) {//验证码发送成功
        ToastUtil.showToastShort(this, "验证码已发送");
        Intent intent = new Intent(this, VerifyCodeActivity.class);
        // Sets "common" explicitly because this intent carries none of the incoming extras.
        intent.putExtra("code_type", "common");
        intent.putExtra("phone_number", phone);
        startActivity(intent);
      } else {
        IDialog.getInstance().showTopDialog(this, R.mipmap.icon_prompt, entity.msg);
      }
    } else if (reqId == RequestFactory.REQ_LOGIN_PHONE) {
      BaseEntity<LoginEntity> entity = (BaseEntity<LoginEntity>) data;
      LoginEntity res_data = entity.res_data;
      // Needs both the success flag and a non-null payload; if either is missing, the server
      // message is shown.
      if (entity.isSuccess() && res_data != null) {
        //将其中的信息缓存起来，后续操作起来更加方便
        SPEngine.UserInfo userInfo = SPEngine.getSPEngine().getUserInfo();
        userInfo.setAccess_token(res_data.access_token);
        userInfo.setAvatar_address(res_data.avatar_address);
        userInfo.setNick_name(res_data.nick_name);
        userInfo.setUser_id(res_data.user_id);
        userInfo.setPhone(res_data.phone_number);
        userInfo.setLogin(true);
        // Called only after the user id and login flag are stored.
        MyApplication.appContext.setDatabase();
        // Empty or missing ids are not written, so earlier stored values stay as they were.
        if (!TextUtils.isEmpty(res_data.qq_id)) {
          userInfo.setQq_id(res_data.qq_id);
        }
        if (!TextUtils.isEmpty(res_data.open_id)) {
          userInfo.setOpen_id(res_data.open_id);
        }
        // The scan starts right after the login data is saved; this screen itself stays open.
        BluetoothUtils.just(this).startBleScan();
      } else {
        IDialog.getInstance().showTopDialog(this, R.mipmap.icon_prompt, entity.msg);
      }
    }
  }

  @Override public void onFail(Throwable throwable) {
    // Shared by both requests, so a failed login and a failed code request show the same toast.
    dismissProgressDialog();
    ToastUtil.showToastShort(this, R.string.network_unavailable);
  }

  @Override protected void onDestroy() {
    // Cancels the outstanding request so its callback cannot run against this destroyed activity.
    if (mDisposable != null && !mDisposable.isDisposed()) {
      mDisposable.dispose();
    }
    super.onDestroy();
  }
}
