/*
 * Holds one download task: its identity (url, name, savePath) and the live progress fields that
 * DownLoadManager and DownLoadOnSubscribe write while a transfer runs. Instances come from the
 * Builder, which sets only url, name, savePath and maxLength, so state, lengths, progress and
 * speed start at their defaults until the manager fills them in. Equality rests on name, savePath
 * and url, so the manager's running and waiting lists recognise a task by those three fields
 * rather than by object identity.
 */
package com.quamevio.dair.net.download;

import android.support.annotation.NonNull;

import io.reactivex.disposables.Disposable;

import java.io.Serializable;

public class DownLoadInfo implements Serializable {
    String name;
    String savePath;
    long maxLength;
    long curLength;
    String url;
    DownLoadState curState;
    /**
     * Set by the manager when the transfer is subscribed, and disposed to stop it on pause, cancel
     * or when the running limit drops.
     */
    Disposable disposable;
    /**
     * Whole percent from 0 to 100, computed as curLength * 100 / maxLength.
     */
    int progress;
    long speed;//速度，每秒字节数

    /**
     * Copies only the builder's four fields; curLength, curState, progress and speed stay 0 or
     * null here.
     */
    DownLoadInfo(Builder builder){
        this.name = builder.name;
        this.savePath = builder.savePath;
        this.url = builder.url;
        this.maxLength = builder.maxLength;

    }

    public String getName(){
        return name;
    }

    public String getSavePath(){
        return savePath;
    }

    public long getCurLength(){
        return curLength;
    }

    public long getMaxLength(){
        return maxLength;
    }

    public String getUrl(){
        return url;
    }

    public DownLoadState getCurState(){
        return curState;
    }

    public int getProgress(){
        return progress;
    }

    public long getSpeed(){
        return speed;
    }

    /**
     * Starts a new Builder preloaded with this task's url, name, savePath and maxLength, so a
     * caller can derive an equal task and change some of them.
     */
    public Builder getBuilder(){
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "DownLoadInfo{" +
                "name='" + name + '\'' +
                ", savePath='" + savePath + '\'' +
                ", url='" + url + '\'' +
                ", maxLength=" + maxLength +
                ", curLength=" + curLength +
                ", curState=" + curState +
                ", disposable=" + disposable +
                ", progress=" + progress +
                ", speed=" + speed +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownLoadInfo that = (DownLoadInfo) o;

        // Null-safe comparison of the three identity fields; maxLength and the progress fields are
        // ignored, so two snapshots of one task at different progress compare equal.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (savePath != null ? !savePath.equals(that.savePath) : that.savePath != null)
            return false;
        return url != null ? url.equals(that.url) : that.url == null;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, keeping hashCode consistent with it.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (savePath != null ? savePath.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    public static Builder newBuilder(@NonNull String url){
        return new Builder(url);
    }

    public static class Builder{
        String name;
        String savePath;
        long maxLength;
        String url;

        Builder(String url){
            this.url = url;
        }

        Builder(DownLoadInfo downLoadInfo){
            this.url = downLoadInfo.getUrl();
            this.name = downLoadInfo.getName();
            this.savePath = downLoadInfo.getSavePath();
            this.maxLength = downLoadInfo.getMaxLength();
        }

        public Builder name(String name){
            this.name = name;
            return this;
        }

        public Builder savePath(String savePath){
            this.savePath = savePath;
            return this;
        }

        public Builder maxLength(long length){
            this.maxLength = length;
            return this;
        }

        public DownLoadInfo build(){
            return new DownLoadInfo(this);
        }
    }
}
