/*
 * Lets the user rename the device and saves the name to SPEngine as the new device name. initData
 * fills the field with a saved new name, or else the default device name, and disables the save
 * button; the text watcher enables save only for non-empty text that differs from the reference
 * name, and clicking save stores the latest text and closes the screen.
 */
package com.quamevio.dair.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.view.EditTextWithDel;
import com.quamevio.dair.view.TextTitleBar;

/**
 * Description:     设置备注
 */

public class RemarkActivity extends BaseActivity {

    TextTitleBar titlebar;
    TextView tvRight;
    EditTextWithDel editTextWithDel;

    String mDeviceAddress;
    String mSrcRemark;
    /**
     * Holds the latest text seen by the watcher; save stores exactly this value.
     */
    String mName;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_remark);
        titlebar = $(R.id.titlebar);
        tvRight = titlebar.getTv_right();
        editTextWithDel = $(R.id.et_remark);
    }

    @Override
    protected void initData() {

        if (!TextUtils.isEmpty(SPEngine.getSPEngine().getNewDeviceName())) {
            editTextWithDel.setText(SPEngine.getSPEngine().getNewDeviceName());
        } else {
            editTextWithDel.setText(SPEngine.getSPEngine().getDeviceName());
        }


        if(!TextUtils.isEmpty(editTextWithDel.getText())){
            // Moves the cursor after the prefilled name so typing appends to it.
            editTextWithDel.setSelection(editTextWithDel.getText().length());
        }

        tvRight.setText("保存");
        tvRight.setVisibility(View.VISIBLE);
        // Save starts disabled; only the watcher below can enable it.
        tvRight.setEnabled(false);
    }

    @Override
    protected void bindEvent() {

        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPEngine.getSPEngine().setNewDeviceName(mName);
                finish();
            }
        });

        editTextWithDel.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                mName = s.toString();
                // With no source remark the text is compared with the application's current device
                // name instead; retyping that same name, or clearing the field, keeps save
                // disabled.
                if (TextUtils.isEmpty(mSrcRemark)) {
                    if (!TextUtils.isEmpty(mName) && !mName.equals(MyApplication.appContext.mDeviceName)) {
                        tvRight.setEnabled(true);
                    } else {
                        tvRight.setEnabled(false);
                    }
                } else {
                    if (!TextUtils.isEmpty(mName) && !mName.equals(mSrcRemark)) {
                        tvRight.setEnabled(true);
                    } else {
                        tvRight.setEnabled(false);
                    }
                }


            }
        });
    }
}
