/*
 * Takes WeChat's payment result and turns it into a toast plus an EventBus "action_wx_pay" event,
 * with status 0 for paid, 1 for an error and 2 for cancelled. onCreate and onNewIntent pass the
 * incoming intent to the IWXAPI, which calls back onResp. A success code from WeChat is then
 * checked with the server through RequestFactory.checkWxPayBill before anything is announced. Each
 * outcome of a pay response finishes the activity, and the three init hooks are empty, so it shows
 * no screen of its own.
 */
package com.quamevio.dair.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quamevio.dair.R;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.CheckPayEntity;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.utils.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;
    /**
     * Static, so every instance shares it; the server check in onResp reads it, so it must hold
     * the current payment's id before WeChat delivers the response.
     */
    public static String payment_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() matching the newest callback when WeChat reuses this existing activity
        // instead of creating a new one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void bindEvent() {

    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 5: WeChat pay response
        if (resp.getType() == 5) {

            // errCode 0 only means WeChat reports success; the server bill check below decides
            // which event is posted.
            if(resp.errCode == 0){

                showProgressDialog(getString(R.string.verify_pay_result),false);
                RequestFactory.checkWxPayBill(payment_id, new OnRequestCallback() {
                    @Override
                    public void onSuccess(int reqId, Object data) {

                        BaseEntity<CheckPayEntity> entity = (BaseEntity<CheckPayEntity>) data;
                        // Any server code other than 0 is reported as cancelled (status 2), not as
                        // an error.
                        if(entity.res_data.code == 0){
                            // 支付成功
                            ToastUtil.showToastShort(WXPayEntryActivity.this,"支付成功");
                            EventBus.getDefault().post(new EventEntity("action_wx_pay",0));
                        }else{
                            // 支付失败
                            ToastUtil.showToastShort(WXPayEntryActivity.this,"支付已取消");
                            EventBus.getDefault().post(new EventEntity("action_wx_pay",2));
                        }

                        finish();
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        // 支付失败
                        ToastUtil.showToastShort(WXPayEntryActivity.this,"支付过程出错");
                        // A failed server check maps to status 1, the same status as WeChat's -1.
                        EventBus.getDefault().post(new EventEntity("action_wx_pay",1));
                        finish();
                    }
                });

            } else if(resp.errCode == -1){
                // 支付失败
                ToastUtil.showToastShort(this,"支付过程出错");
                EventBus.getDefault().post(new EventEntity("action_wx_pay",1));
                finish();
            }else if(resp.errCode == -2){
                ToastUtil.showToastShort(this,"支付已取消");
                EventBus.getDefault().post(new EventEntity("action_wx_pay",2));
                finish();
            }else {
                // Other error codes post no event, so subscribers are not told of the outcome.
                Log.d(TAG,"微信支付失败，其他原因");
                finish();
            }
        }
    }
}
