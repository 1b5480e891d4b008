/*
 * Broadcast receiver that sorts the active network on connectivity changes and restarts a
 * one-second device poll on every broadcast it receives. The network state goes to the download
 * layer and out as a net_change event on EventBus. The poll runs on a Timer thread and asks the
 * BLE service that matches the application's appType to read device state.
 */
package com.quamevio.dair.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.data.MusicDAirData;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.net.download.DownLoadFactory;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * 无网络状态
     */
    public final static int STATE_INVALIDE_NETWORK = -1;
    /**
     * 未知网络
     */
    public final static int STATE_UNKNOWN_NEWORK = 0;
    /**
     * 手机网络
     */
    public final static int STATE_MOBILE_NETWORK = 1;
    /**
     * 无线网络
     */
    public final static int STATE_WIFI_NETWORK = 2;

    /**
     * Keeps its last value when the active network is neither mobile nor Wi-Fi; it starts at 0,
     * the unknown state.
     */
    private int netState;
    private Timer dataTimer;

    @Override
    public void onReceive(Context context, Intent intent) {
        // One poller: the last broadcast's Timer stops before the new one starts.
        if (dataTimer != null) {
            dataTimer.cancel();
        }
        dataTimer = new Timer();

        String action = intent.getAction();

        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwi = connMgr.getActiveNetworkInfo();

            // No active network maps to -1.
            if (nwi == null) {
                netState = STATE_INVALIDE_NETWORK;
            } else if (nwi.getType() == ConnectivityManager.TYPE_MOBILE) {
                netState = STATE_MOBILE_NETWORK;
            } else if (nwi.getType() == ConnectivityManager.TYPE_WIFI) {
                netState = STATE_WIFI_NETWORK;
            }

            // The download layer hears of the change before EventBus subscribers do.
            DownLoadFactory.netChange(netState);
            EventEntity eventEntity = new EventEntity("net_change", netState);
            EventBus.getDefault().post(eventEntity);
        }

        SPEngine.getSPEngine().getCurrentConnectionDevice();

        // 每秒读取一次设备状态
        dataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs at once and then every second. appType 2 polls the music device and also
                // publishes its separation flag on each tick; appType 1 reads the lamp state,
                // which can block this Timer thread for up to about 190 ms in waitIdle. Other
                // values do nothing.
                if (MyApplication.appContext.appType == 2) {
                    Log.i("MyApplication", "APP_DAIR_MUSIC");
                    // The service may not be running yet, so that tick's read is skipped, though
                    // the separation event is still posted.
                    if (MusicBleService.getInstance() != null) {
                        MusicBleService.getInstance().sendReadCMD();
                    }
                    boolean isSeparation = MusicDAirData.getInstance().isSeparation();
                    Log.i("MyApplication", "DEVICESEPARATION == " + isSeparation);
                    EventEntity eventEntity = new EventEntity("deviceseparation", isSeparation);
                    EventBus.getDefault().post(eventEntity);
                }else if (MyApplication.appContext.appType == 1) {
                    Log.i("MyApplication", "APP_DAIR");
                    if(BluetoothLeService.getInstance() != null) {
                        BluetoothLeService.getInstance().readCharacteristic();
                    }
                }
            }

        }, 0, 1 * 1000);
    }
}
