/*
 * Callback receiving a DownLoadInfo each time the manager reports a change.
 */
package com.quamevio.dair.net.download;

/**
 * 通知更新界面的观察者
 */
public interface NotifyObserver {
    void invoke(DownLoadInfo info);
}
