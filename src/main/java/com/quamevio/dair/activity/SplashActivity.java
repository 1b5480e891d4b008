/*
 * Launch screen that checks BLE support, waits one second, then routes the user. Without BLE or
 * without a Bluetooth adapter it shows a toast and closes. Otherwise a bundled guide version newer
 * than the saved one opens the video guide, a logged-in user starts BLE scanning, and anyone else
 * goes to login. The timer's Disposable is kept so onDestroy can cancel a pending route, and the
 * download observer is registered on every launch.
 */
package com.quamevio.dair.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.net.DownLoadObserver;
import com.quamevio.dair.net.download.DownLoadFactory;
import com.quamevio.dair.ui.login.LoginActivity;
import com.quamevio.dair.utils.BluetoothUtils;
import com.quamevio.dair.utils.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity {

    /**
     * Held so onDestroy can cancel the one-second timer.
     */
    private Disposable mDisposable;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void initData() {

        // Without BLE the timer is never started, so the screen just closes after the toast.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.showToastShort(this, R.string.ble_not_supported);
            finish();
        } else {

            // The delay ticks on the computation scheduler, but routing runs on the main thread,
            // where toasts and starting activities are allowed.
            mDisposable = Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
                    // BluetoothAdapter through BluetoothManager.
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                    // Checks if Bluetooth is supported on the device.
                    if (mBluetoothAdapter == null) {
                        ToastUtil.showToastShort(SplashActivity.this, R.string.error_bluetooth_not_supported);
                        finish();
                    } else {
                        //第一次安装后显示视频引导页，以后每次当版本有更新的时候，默认显示第一页的视频引导页
                        if (MyApplication.appContext.guideVersion > SPEngine.getSPEngine().getGuideVersion()) {

                            // VideoGuideActivity saves the current guide version when it opens, so
                            // the guide appears once per new version.
                            startActivity(new Intent(SplashActivity.this, VideoGuideActivity.class));
                            finish();

                        } else {
                            //判断是否已登录
                            if (SPEngine.getSPEngine().getUserInfo().isLogin()) {
                                // Logged-in users go straight to BLE scanning, which finishes
                                // this activity when it leaves it, except for the Bluetooth-open
                                // screen.
                                BluetoothUtils.just(SplashActivity.this).startBleScan();
                                // When Bluetooth is off the splash closes right away; when it is
                                // on, this screen is left for the scan flow to close.
                                if (!mBluetoothAdapter.isEnabled()) {
                                    finish();
                                }
                            } else {
                                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                                finish();
                            }
                        }
                    }
                }
            });
        }

        // Registered whether or not BLE is present, before the timer fires.
        DownLoadFactory.getDownLoadManager().setNotifyObserver(new DownLoadObserver());
    }

    @Override
    protected void bindEvent() {

    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键，不调用父类的方法
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A delay still running does not route from this destroyed screen.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }
}
