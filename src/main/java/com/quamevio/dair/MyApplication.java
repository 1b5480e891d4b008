/*
 * Holds the state shared by all screens and wires app-wide services at start. onCreate stores the
 * instance in appContext, opens the current user's download database, connects the download
 * manager to its observer, filters RxJava's undeliverable errors, registers the network receiver
 * and binds PlayService. Screens read and write the public fields directly and reach the database
 * through getDaoSession. The Bluetooth receiver is registered only when
 * registerBluetoothStateReceiver is called.
 */
package com.quamevio.dair;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.greendao.gen.DaoMaster;
import com.greendao.gen.DaoSession;
import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.activity.PlayService;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.net.DownLoadObserver;
import com.quamevio.dair.net.download.DownLoadFactory;
import com.quamevio.dair.service.NetworkChangeReceiver;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.InterruptedIOException;
import java.util.HashMap;

/**
 * The application: the state the screens share (connected device, its type, playback), the
 * download database, the music service binding, the device poller and the Bluetooth state events.
 */
public class MyApplication extends Application {

    /**
     * This is set first in onCreate, so code running after application start can reach the
     * instance statically; it is null before that.
     */
    public static MyApplication appContext;

    /**
     * 引导视频版本，大于已看过的版本时显示引导页
     */
    public int guideVersion = 1;
    /**
     * 当前设备类型：0 未连接，1 D.Air，2 D.Air Pro
     */
    public int appType;
    public String mDeviceName;
    public String mDeviceAddress;
    public boolean mConnected;
    public boolean IS_PLAYING;
    public boolean isServiceComplete;
    public boolean exit;
    public boolean hasResetAromaMinute;
    /**
     * This is null until the asynchronous bind in onCreate connects, and null again after the
     * service disconnects.
     */
    public PlayService playService;

    private static Gson gson;
    private DaoSession mDaoSession;
    private BroadcastReceiver mBluetoothStateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before setDatabase and the other setup, so anything they call can already use
        // appContext.
        appContext = this;
        setDatabase();
        DownLoadFactory.getDownLoadManager().setNotifyObserver(new DownLoadObserver());
        // A paused download's io thread is interrupted; its failed read or request has no one left
        // to tell. Every other undelivered error still goes to the thread's handler.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                // Only errors whose direct cause is InterruptedIOException are dropped. An
                // InterruptedIOException passed in bare, or nested deeper in the cause chain,
                // still reaches the handler.
                if (!(e.getCause() instanceof InterruptedIOException)) {
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
        // 每秒读取设备状态，并把网络变化告诉下载
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        bindService(new Intent(this, PlayService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to PlayService.PlayBinder, so this connection expects
                // PlayService to return that binder type.
                playService = ((PlayService.PlayBinder) service).getPlayService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                playService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public static Gson getGson() {
        // Created on first use and reused after that.
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * 按当前用户打开下载数据库
     */
    public void setDatabase() {
        String userId = SPEngine.getSPEngine().getUserInfo().getUser_id();
        // Example: user id 42 opens download_42.db, while a null or empty id opens
        // download_guest.db, so each user's downloads live in a separate file.
        String name = "download_" + (TextUtils.isEmpty(userId) ? "guest" : userId) + ".db";
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, name, null);
        // Calling this again replaces mDaoSession, but sessions that callers obtained earlier keep
        // pointing at the previous database.
        mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    /**
     * 退出应用：关闭所有界面
     */
    public void exitApp(int code) {
        // exit is set before finishAll, so it is already true while the screens finish.
        exit = true;
        ActivityTack.getInstanse().finishAll();
    }

    /**
     * 监听蓝牙开关，状态变化时发出 {"fun_id":"bluetooth_state_change","bluetooth_state":状态}
     */
    public void registerBluetoothStateReceiver() {
        // A second call does nothing, so the receiver is registered at most once.
        if (mBluetoothStateReceiver != null) {
            return;
        }
        mBluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as BluetoothAdapter.ERROR. The state is posted as its
                // decimal string, so subscribers receive a String, not an int.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                HashMap<String, String> map = new HashMap<>();
                map.put("fun_id", "bluetooth_state_change");
                map.put("bluetooth_state", String.valueOf(state));
                EventBus.getDefault().post(map);
            }
        };
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
}
