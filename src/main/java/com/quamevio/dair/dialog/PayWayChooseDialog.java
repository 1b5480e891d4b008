/*
 * Lets the user start a WeChat payment for an album. Tapping the WeChat icon shows a progress
 * dialog and starts the bill request with this dialog as its callback. onSuccess or onFail closes
 * the progress dialog, then either sends the pay request to WeChat and closes, or shows a toast
 * and stays open. Closing the window disposes a request that is still in flight.
 */
package com.quamevio.dair.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.quamevio.dair.R;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.WxBillEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.disposables.Disposable;

public class PayWayChooseDialog extends Dialog implements OnRequestCallback {
    private Dialog progressDialog;
    private Disposable mDisposable;
    private String album_id;

    PayWayChooseDialog(@NonNull Context context,@NonNull String album_id) {
        super(context, R.style.fileListDialog);
        this.album_id = album_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_way_choose);

        View iv_wx_pay = findViewById(R.id.iv_wx_pay);
        iv_wx_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = IDialog.getInstance().showProgressDialog(getContext(), "请求中...");
                // The Disposable is kept so that onDetachedFromWindow can cancel it; a second tap
                // replaces both fields.
                mDisposable = RequestFactory.getWxPayBill(album_id, PayWayChooseDialog.this);
            }
        });

        View v_empty = findViewById(R.id.v_empty);
        v_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Disposing before super stops the request from calling back into a dialog that is gone.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onSuccess(int reqId, Object data) {
        dismissProgress();
        // Assumes data is a BaseEntity holding a WxBillEntity; the generic part is not checked at
        // run time.
        BaseEntity<WxBillEntity> entity = (BaseEntity<WxBillEntity>) data;
        if (entity.isSuccess()
                && entity.res_data!=null) {
            WxBillEntity wxBillEntity = entity.res_data;

            IWXAPI api = WXAPIFactory.createWXAPI(getContext(),
                    "YOUR_WECHAT_APP_ID", false);
            PayReq payReq = new PayReq();
            payReq.appId = "YOUR_WECHAT_APP_ID";
            payReq.partnerId = "YOUR_WECHAT_PARTNER_ID";
            payReq.prepayId = wxBillEntity.prepayId;
            // Fixed package value that the WeChat SDK takes for app payments; the other signed
            // fields come from the server bill.
            payReq.packageValue = "Sign=WXPay";
            payReq.nonceStr = wxBillEntity.nonceStr;
            payReq.timeStamp = wxBillEntity.timeStamp;
            payReq.sign = wxBillEntity.paySign;
            // The prepay id is stored in WXPayEntryActivity's static field before the request is
            // sent.
            WXPayEntryActivity.payment_id = wxBillEntity.prepayId;
            api.sendReq(payReq);

            // Dismissing here detaches the window, which runs the dispose check above.
            dismiss();
        } else { //失败
            // On failure the server message is shown and the dialog stays open for another try.
            ToastUtil.showToastShort(getContext(), entity.msg);
        }
    }

    @Override
    public void onFail(Throwable e) {
        dismissProgress();
        ToastUtil.showToastShort(getContext(), R.string.network_unavailable);
    }


}
