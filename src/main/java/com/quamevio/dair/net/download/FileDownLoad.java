/*
 * Operations a download manager offers: start, pause and cancel tasks singly or all at once, query
 * state, observe changes and limit concurrency.
 */
package com.quamevio.dair.net.download;

public interface FileDownLoad {
    void start(DownLoadInfo info);

    void pause(DownLoadInfo info);

    void cancel(DownLoadInfo info);

    DownLoadState getDownLoadState(DownLoadInfo info);

    void pauseAll();

    void cancelAll();

    void setNotifyObserver(NotifyObserver observer);

    void setMaxDownload(int max);
}
