/*
 * Base for the app's activities: onCreate registers the activity with ActivityTack, then calls
 * initView, initData and bindEvent in that order, so subclasses set their layout first and later
 * steps can find views. Each lifecycle callback logs itself and records its stage in curLifeCycle.
 * Touch dispatch drops fast repeated taps unless a subclass sets enableFastClick. A single
 * progress dialog is held per activity, and onDestroy removes the activity from ActivityTack and
 * dismisses that dialog.
 */
package com.quamevio.dair.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.utils.LogUtil;
import com.quamevio.dair.utils.Tools;

import io.reactivex.disposables.Disposable;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Stage codes stored in curLifeCycle; onRestart and onNewIntent log but set no stage.
     */
    public static final int onCreate = 0x1;
    public static final int onStart = 0x2;
    public static final int onResume = 0x3;
    public static final int onPause = 0x4;
    public static final int onStop = 0x5;
    public static final int onDestroy = 0x6;

    protected int curLifeCycle;

    /**
     * Defaults to false, so fast-click filtering is on unless a subclass sets it.
     */
    protected boolean enableFastClick;

    /**
     * At most one dialog is held; the show methods replace it only when none is showing.
     */
    private Dialog progressDialog = null;

    @SuppressWarnings("unchecked")
    protected <T> T $(int viewID) {
        return (T) findViewById(viewID);
    }

    // 抽象方法（强制类继承时，实现此方法）
    protected abstract void initView();
    protected abstract void initData();
    protected abstract void bindEvent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        curLifeCycle = onCreate;

        // 设置检测的Activity
        ActivityTack.getInstanse().addActivity(this);
        LogUtil.writeVerbose("onCreate:" + this);

        // 加载布局
        initView();
        initData();
        bindEvent();

    }

    @Override
    protected void onStart() {
        super.onStart();
        curLifeCycle = onStart;
        LogUtil.writeVerbose("onStart:" + this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.writeVerbose("onRestart:" + this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        curLifeCycle = onResume;
        LogUtil.writeVerbose("onResume:" + this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.writeVerbose("onNewIntent:" + this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        curLifeCycle = onPause;
        LogUtil.writeVerbose("onPause:" + this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        curLifeCycle = onStop;
        LogUtil.writeVerbose("onStop:" + this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        curLifeCycle = onDestroy;

        // 删除检测的Activity
        ActivityTack.getInstanse().removeActivity(this);

        dismissProgressDialog();

        LogUtil.writeVerbose("onDestroy:" + this);
    }

    // 防快速点击
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked; consuming it keeps the tap from reaching any view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!enableFastClick) {
                if (Tools.isFastClick()) {
                    return true; // 消费此事件
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 显示加载框
     *
     * @param msg
     */
    public void showProgressDialog(String msg) {
        // If a dialog is already showing it is kept, and the new message is ignored.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = IDialog.getInstance().showProgressDialog(this, msg);
        }
    }

    /**
     * 显示加载框（可点击消失）
     *
     * @param msg
     * @param cancelAble
     */
    public void showProgressDialog(String msg, boolean cancelAble) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = IDialog.getInstance().showProgressDialog(this, msg);
            // Cancelability is applied only to a newly created dialog, not to one already showing.
            progressDialog.setCancelable(cancelAble);
        }
    }

    /**
     * 取消加载框
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // Clearing the reference makes the next show call create a fresh dialog.
            progressDialog = null;
        }
    }

    /**
     * 取消网络请求
     */
    protected void closeDisposable(Disposable disposable) {
        // Skips null or already disposed subscriptions, so repeated calls are harmless.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * 设置状态栏颜色
     */
    protected void setStatusBarColor(Activity activity, int colorId) {
        // Status-bar colour needs API 21 or later; on older systems the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorId));
        }
    }

}
