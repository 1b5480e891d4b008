/*
 * Bridges download progress to the event bus. Each invoke wraps the given DownLoadInfo in an
 * EventEntity keyed "download" and posts it on the default EventBus, so subscribers can filter by
 * that key.
 */
package com.quamevio.dair.net;

import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.net.download.DownLoadInfo;
import com.quamevio.dair.net.download.NotifyObserver;

import de.greenrobot.event.EventBus;

//下载过程
public class DownLoadObserver implements NotifyObserver {

    private long curTime;
    public static final String EVENT_KEY = "download";

    @Override
    public void invoke(DownLoadInfo holder) {
        EventEntity eventEntity = new EventEntity(EVENT_KEY, holder);
        EventBus.getDefault().post(eventEntity);
    }
}
