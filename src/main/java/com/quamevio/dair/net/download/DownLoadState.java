package com.quamevio.dair.net.download;

import java.io.Serializable;

/**
 * 下载状态枚举类
 * 包括：
 *      未下载：歌曲未下载
 *      正在下载：歌曲正在下载
 *      暂停下载：歌曲暂停下载
 *      等待下载：歌曲等待下载
 *      下载失败：歌曲下载失败，需要前端提示用户下载失败
 *      已下载：歌曲已下载
 */
public enum DownLoadState implements Serializable {
    /**
     * STATE_DOWNLOADED comes from the saved file; others from the lists and temp file.
     */
    STATE_UN_DOWNLOAD, STATE_DOWNLOADING, STATE_PAUSE_DOWNLOAD, STATE_WAITING_DOWNLOAD, STATE_DOWNLOAD_FAILED, STATE_DOWNLOADED
}
