/*
 * Callers share one FileDownLoad, created on the first request for it; network changes reach it
 * through netChange.
 */
package com.quamevio.dair.net.download;

import com.quamevio.dair.service.NetworkChangeReceiver;

/**
 * Hands out the one download manager of the app.
 */
public class DownLoadFactory {

    private static FileDownLoad sDownLoadManager;

    /**
     * synchronized so that two first callers on different threads still get the same manager.
     */
    public static synchronized FileDownLoad getDownLoadManager() {
        if (sDownLoadManager == null) {
            sDownLoadManager = new DownLoadManager();
        }
        return sDownLoadManager;
    }

    /**
     * Called with the NetworkChangeReceiver state; losing the network pauses every download.
     */
    public static void netChange(int netState) {
        // Any other state leaves downloads as they are; nothing here resumes them.
        if (netState == NetworkChangeReceiver.STATE_INVALIDE_NETWORK) {
            getDownLoadManager().pauseAll();
        }
    }
}
