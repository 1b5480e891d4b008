/*
 * Collects a phone number with a selectable region code, asks the server to send a verification
 * code, then moves on to code entry. The "code_type" extra from the starting intent picks the
 * flow. The "bind_qq" and "bind_wexin" types, "reg" and "change_new" each call
 * RequestFactory.getCode with the number and mArea_code and handle the reply in their own
 * callback. The region code comes back from AreaCodeActivity through onActivityResult, which also
 * changes the allowed number length. A text watcher enables the next button only when the length
 * fits the current code, and onDestroy cancels the pending request and closes the top dialog.
 */
package com.quamevio.dair.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamevio.dair.R;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.utils.ToastUtil;

import io.reactivex.disposables.Disposable;

/*
******************************************功能描述********************************************
* 发送手机验证码获取、进行手机号注册、更改手机号绑定
******************************************功能描述********************************************
*/
public class InputPhoneActivity extends BaseActivity implements View.OnClickListener {

  private ImageView iv_back, iv_clear;
  private EditText et_phone;
  private TextView tv_next, mTitle, tv_area_code;
  private String phone_num;
  /**
   * Holds only the most recent getCode request, so onDestroy can cancel it and keep its callback
   * from running after the screen is gone.
   */
  private Disposable mDisposable;
  /**
   * Set only by the bind branches; the other branches show their dialogs without keeping a
   * reference.
   */
  private Dialog topDialog;//顶部对话框
  /**
   * Must match the request code checked in onActivityResult, otherwise the chosen region code is
   * ignored.
   */
  private final int REQUEST_CODE = 2;
  /**
   * Default region code, shown as "+0086" at start and sent with every getCode call until the user
   * picks another.
   */
  private String mArea_code = "0086";

  @Override protected void initView() {
    setContentView(R.layout.activity_input);
    iv_back = $(R.id.iv_back);
    et_phone = $(R.id.et_phone);
    iv_clear = $(R.id.iv_input_clear);
    tv_next = $(R.id.tv_next);
    mTitle = $(R.id.tv_title);
    tv_area_code = $(R.id.tv_area_code);
    // The next button starts disabled and greyed; only the text watcher turns it on.
    tv_next.setEnabled(false);
    tv_next.setTextColor(getResources().getColor(R.color.unclickColor));
    tv_next.setBackgroundResource(R.color.hint_text_color);
  }

  @Override protected void initData() {
    mTitle.setText(R.string.input_phone_num);
    tv_area_code.setVisibility(View.VISIBLE);
    tv_area_code.setText(String.format("+%s", mArea_code));
    iv_clear.setImageResource(R.mipmap.icon_input_clear);
    et_phone.setHint(R.string.phone_num);
    // Eleven digits is the limit for the default code; onActivityResult swaps this to 8 when
    // "00852" is picked.
    et_phone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
    et_phone.setGravity(Gravity.CENTER);
    et_phone.setInputType(InputType.TYPE_CLASS_NUMBER);
    tv_next.setText(R.string.next);
  }

  @Override protected void bindEvent() {
    iv_back.setOnClickListener(this);
    iv_clear.setOnClickListener(this);
    tv_next.setOnClickListener(this);
    tv_area_code.setOnClickListener(this);
    et_phone.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        iv_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        // Reads the displayed code rather than mArea_code, so the check follows whatever
        // onActivityResult last wrote to tv_area_code. Example: with "+0086", 10 digits keep the
        // button off and 11 turn it on; "+00852" contains no "0086", so one digit is enough.
        if (tv_area_code.getText().toString().contains("0086")) {
          if (s.length() > 10) {
            tv_next.setEnabled(true);
            tv_next.setTextColor(getResources().getColor(R.color.main_text_color));
            tv_next.setBackgroundResource(R.drawable.research_bg);
          } else {
            tv_next.setEnabled(false);
            tv_next.setTextColor(getResources().getColor(R.color.unclickColor));
            tv_next.setBackgroundResource(R.color.hint_text_color);
          }
        } else {
          if (s.length() > 0) {
            tv_next.setEnabled(true);
            tv_next.setTextColor(getResources().getColor(R.color.main_text_color));
            tv_next.setBackgroundResource(R.drawable.research_bg);
          } else {
            tv_next.setEnabled(false);
            tv_next.setTextColor(getResources().getColor(R.color.unclickColor));
            tv_next.setBackgroundResource(R.color.hint_text_color);
          }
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
        // Skips setText on an empty field so no extra text-change callback runs.
        if (et_phone.getText().length() > 0) {
          et_phone.setText("");
        }
        break;

      case R.id.tv_area_code:
        Intent intent = new Intent(this, AreaCodeActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
        break;
      case R.id.tv_next:
        String phone = et_phone.getText().toString();
        // A length floor applied whatever the code; under "0086" the watcher already demands 11
        // digits, so it mostly matters for other codes. Example: "+00852" with 5 digits enables
        // the button but stops here with a prompt.
        if (phone.length() < 6) {
          IDialog.getInstance()
              .showTopDialog(this, R.mipmap.icon_prompt, "请输入正确的电话号码");
          return;
        }
        phone_num = phone;
        // The starting screen must pass "code_type"; a value matching none of the cases below
        // sends no request and shows nothing.
        String code_type = getIntent().getStringExtra("code_type");
        switch (code_type) {
          case "bind_qq"://第三方登陆界面获取验证码
          case "bind_wexin":
            showProgressDialog("获取验证码中...");
            // Both bind types share this branch and pass their own type string to the server
            // unchanged.
            mDisposable = RequestFactory.getCode(code_type, phone_num, mArea_code, new OnRequestCallback() {
              @Override public void onSuccess(int reqId, Object data) {
                dismissProgressDialog();
                BaseEntity entity = (BaseEntity) data;
                if (entity.isSuccess()) {//验证码发送成功
                  topDialog = IDialog.getInstance()
                      .showTopDialog(InputPhoneActivity.this, R.mipmap.icon_prompt, "验证码已发送");
                  Intent intent = new Intent(InputPhoneActivity.this, VerifyCodeActivity.class);
                  // Copies every incoming extra, code_type included, so the code-entry screen
                  // knows which flow it serves, then adds the region code and number.
                  intent.putExtras(getIntent());
                  intent.putExtra("area_code", mArea_code);
                  intent.putExtra("phone_number", phone_num);
                  startActivity(intent);
                  // Finishing here means Back from code entry skips this screen.
                  finish();
                } else {

                  IDialog.getInstance().showTopDialog(InputPhoneActivity.this, R.mipmap.icon_prompt, entity.msg);
                }
              }

              @Override public void onFail(Throwable throwable) {
                dismissProgressDialog();
                ToastUtil.showToastShort(InputPhoneActivity.this, R.string.network_unavailable);
              }
            });
            break;
          case "reg":
            // Unlike the bind and change branches, success here leaves this screen open, so Back
            // from code entry returns to it.
            showProgressDialog("验证号码中...");
            //获取手机验证码，然后再跳转到下一个页面
            mDisposable = RequestFactory.getCode(code_type, phone_num, mArea_code, new OnRequestCallback() {
              @Override public void onSuccess(int reqId, Object data) {
                dismissProgressDialog();
                BaseEntity entity = (BaseEntity) data;
                if (entity.isSuccess()) {//验证码发送成功
                  IDialog.getInstance().showTopDialog(InputPhoneActivity.this, R.mipmap.icon_prompt, "验证码已发送");
                  Intent intent = new Intent(InputPhoneActivity.this, VerifyCodeActivity.class);
                  intent.putExtras(getIntent());
                  intent.putExtra("area_code", mArea_code);
                  intent.putExtra("phone_number", phone_num);
                  startActivity(intent);
                } else if ("100006".equals(entity.code)) {
                  Intent intent = new Intent(InputPhoneActivity.this, InputPwdActivity.class);
                  intent.putExtra("phone_number", phone_num);
                  startActivity(intent);
                } else {

                  IDialog.getInstance().showTopDialog(InputPhoneActivity.this, R.mipmap.icon_prompt, entity.msg);
                }
              }

              @Override public void onFail(Throwable throwable) {
                dismissProgressDialog();
                ToastUtil.showToastShort(InputPhoneActivity.this, R.string.network_unavailable);
              }
            });
            break;
          case "change_new":
            showProgressDialog("获取验证码中...");
            mDisposable = RequestFactory.getCode(code_type, phone_num, mArea_code, new OnRequestCallback() {
              @Override public void onSuccess(int reqId, Object data) {
                dismissProgressDialog();
                BaseEntity entity = (BaseEntity) data;
                if (entity.isSuccess()) {//验证码发送成功
                  // This branch confirms with a toast instead of a top dialog.
                  ToastUtil.showToastShort(InputPhoneActivity.this, "验证码已发送");

                  Intent intent = new Intent(InputPhoneActivity.this, VerifyCodeActivity.class);
                  intent.putExtras(getIntent());
                  intent.putExtra("area_code", mArea_code);
                  intent.putExtra("phone_number", phone_num);
                  startActivity(intent);
                  finish();
                } else {
                  IDialog.getInstance().showTopDialog(InputPhoneActivity.this, R.mipmap.icon_prompt, entity.msg);
                }
              }

              // On a failed request this branch shows both a toast and a top dialog carrying the
              // same network message.
              @Override public void onFail(Throwable throwable) {
                dismissProgressDialog();
                ToastUtil.showToastShort(InputPhoneActivity.this, R.string.network_unavailable);
                IDialog.getInstance()
                    .showTopDialog(InputPhoneActivity.this, R.mipmap.icon_prompt,
                        getResources().getString(R.string.network_unavailable));
              }
            });
            break;
        }

        break;
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
      // Runs only on RESULT_OK, so a cancelled pick keeps the previous code and length limit.
      mArea_code = data.getStringExtra("area_code");
      tv_area_code.setText(String.format("+%s", mArea_code));
      // Retyping the same text rechecks the next button for the new code, before the new filter.
      et_phone.setText(et_phone.getText().toString());
      et_phone.setSelection(et_phone.length());
      // "00852" gets an 8 character limit; every other code, including the default, gets 11.
      if (!TextUtils.isEmpty(mArea_code) && mArea_code.contains("00852")) {
        et_phone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
      } else {
        et_phone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
      }
    }
  }

  @Override protected void onDestroy() {
    // Cancels an unfinished request so no callback touches the views of a destroyed activity.
    if (mDisposable != null && !mDisposable.isDisposed()) {
      mDisposable.dispose();
    }
    // Closes a dialog still on screen so it does not outlive the activity that owns it.
    if (topDialog != null && topDialog.isShowing()) {
      topDialog.dismiss();
    }
    super.onDestroy();
  }
}
