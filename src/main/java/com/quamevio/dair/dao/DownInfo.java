/*
 * Plain greenDAO entity for the DOWN_INFO table. DownInfoDao reads and writes its eight stored
 * fields through the getters, setters and full constructor. A transient downloadInfo carries live
 * download state in memory only. The shorter constructors leave id null, so on insert SQLite
 * assigns it.
 */
package com.quamevio.dair.dao;

import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.net.download.DownLoadInfo;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;
import org.greenrobot.greendao.annotation.Transient;

/**
 * One downloaded (or queued) song, stored with greenDAO; music_name identifies the row.
 */
@Entity
public class DownInfo {

    /**
     * A boxed Long, so null can mean not yet stored; DownInfoDao.hasKey tests exactly that.
     */
    @Id
    private Long id;
    private String album_name;
    private String music_name;
    private String music_url;
    private String music_thumb;
    private String singer;
    private String fsize;
    private String duration;

    //当前下载状态，不存库
    @Transient
    public DownLoadInfo downloadInfo;

    @Keep
    public DownInfo(String album_name, AlbumDetailEntity.MusicListBean musicListBean) {
        // Copies the track fields from MusicListBean: its name field becomes music_name, and the
        // album name comes from the caller.
        this(album_name, musicListBean.name, musicListBean.url, musicListBean.music_thumb,
                musicListBean.singer, musicListBean.fsize, musicListBean.duration);
    }

    @Keep
    public DownInfo(String album_name, String music_name, String music_url, String music_thumb,
                    String singer, String fsize, String duration) {
        // Delegates with a null id, so the entity has no key until it is inserted.
        this(null, album_name, music_name, music_url, music_thumb, singer, fsize, duration);
    }

    /**
     * DownInfoDao.readEntity uses this column order, so the parameters must stay in the order of
     * the Properties ordinals.
     */
    public DownInfo(Long id, String album_name, String music_name, String music_url,
                    String music_thumb, String singer, String fsize, String duration) {
        this.id = id;
        this.album_name = album_name;
        this.music_name = music_name;
        this.music_url = music_url;
        this.music_thumb = music_thumb;
        this.singer = singer;
        this.fsize = fsize;
        this.duration = duration;
    }

    /**
     * The no-argument form leaves every field null.
     */
    public DownInfo() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAlbum_name() {
        return this.album_name;
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }

    public String getMusic_name() {
        return this.music_name;
    }

    public void setMusic_name(String music_name) {
        this.music_name = music_name;
    }

    public String getMusic_url() {
        return this.music_url;
    }

    public void setMusic_url(String music_url) {
        this.music_url = music_url;
    }

    public String getMusic_thumb() {
        return this.music_thumb;
    }

    public void setMusic_thumb(String music_thumb) {
        this.music_thumb = music_thumb;
    }

    public String getSinger() {
        return this.singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getFsize() {
        return this.fsize;
    }

    public void setFsize(String fsize) {
        this.fsize = fsize;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
