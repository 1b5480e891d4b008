/*
 * Queues and runs file downloads with at most maxThread active at once, keeping tasks in a running
 * list and a waiting list. start fills in a task's defaults and state, then startDownLoad either
 * subscribes a DownLoadOnSubscribe on the io scheduler or parks the task in the waiting list.
 * Whenever a task leaves the running list through pause, cancel, error or completion,
 * checkDownLoadSet moves tasks between the lists to match the limit. Each state change is reported
 * to the NotifyObserver, on the main thread for transfer callbacks. A transfer is stopped both by
 * disposing its subscription and by setting curState, which the io-side loop reads between reads.
 */
package com.quamevio.dair.net.download;

import android.text.TextUtils;

import com.quamevio.dair.utils.Tools;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

class DownLoadManager implements FileDownLoad {

    /**
     * Receives state changes; while null, changes are simply not reported.
     */
    private NotifyObserver mObserver;
    /**
     * Upper bound on concurrently running tasks; 3 until setMaxDownload changes it.
     */
    private int maxThread = 3;
    /**
     * One client shared by every transfer this manager starts.
     */
    private OkHttpClient mClient = new OkHttpClient();
    private List<DownLoadInfo> mWaitingList = new ArrayList<>();
    private List<DownLoadInfo> mRunningList = new ArrayList<>();

    @Override
    public void start(DownLoadInfo info) {
        // A task without a url is ignored, as in pause and cancel.
        if (info == null || TextUtils.isEmpty(info.url)){
            return;
        }
        // Fills name and savePath first, so the contains checks below, which use equals on name,
        // savePath and url, can match a separately built info for the same url against a queued
        // one.
        initDownLoadInfo(info);
        // A queued or running task is not started twice; a task whose saved file exists was marked
        // downloaded above, and startDownLoad then returns without doing anything.
        if (!mRunningList.contains(info) && !mWaitingList.contains(info)){
            startDownLoad(info);
        }
    }

    @Override
    public void pause(DownLoadInfo info) {
        if (info == null || TextUtils.isEmpty(info.url)){
            return;
        }
        // Iterates over a copy so the matching entry can be removed from the real lists inside the
        // loop.
        List<DownLoadInfo> list = new ArrayList<>(mRunningList);
        list.addAll(mWaitingList);
        for (DownLoadInfo d : list){
            if (d.equals(info)){
                // Set before disposing so that, if the io loop is still running, it sees the pause
                // state after its next read and stops.
                d.curState = DownLoadState.STATE_PAUSE_DOWNLOAD;
                Disposable disposable = d.disposable;
                if (disposable != null && !disposable.isDisposed()){
                    disposable.dispose();
                }
                mRunningList.remove(d);
                mWaitingList.remove(d);
                if (mObserver != null){
                    mObserver.invoke(d);
                }
                break;
            }
        }
        // Freeing a running slot lets the first waiting task start.
        checkDownLoadSet();
    }

    @Override
    public void cancel(DownLoadInfo info) {
        if (info == null || TextUtils.isEmpty(info.url)){
            return;
        }
        ArrayList<DownLoadInfo> list = new ArrayList<>(mRunningList);
        list.addAll(mWaitingList);
        for (DownLoadInfo d : list){
            if (info.equals(d)){
                // Only a running transfer has a live subscription to stop; a waiting task is just
                // dropped from the waiting list.
                if (d.curState == DownLoadState.STATE_DOWNLOADING){
                    d.curState = DownLoadState.STATE_PAUSE_DOWNLOAD;
                    Disposable disposable = d.disposable;
                    if (disposable != null && !disposable.isDisposed()){
                        disposable.dispose();
                    }
                    mRunningList.remove(d);
                }
                mWaitingList.remove(d);
                // Deleting the partial temp file means the next start requests from byte 0 again.
                File tmpFile = new File(DownLoadUtils.getTmpDir(), Tools.getMD5(d.name) + ".tmp");
                if (tmpFile.exists()){
                    tmpFile.delete();
                }
                d.curState = DownLoadState.STATE_UN_DOWNLOAD;
                if (mObserver != null){
                    mObserver.invoke(d);
                }
                break;
            }
        }
        checkDownLoadSet();
    }

    @Override
    public DownLoadState getDownLoadState(DownLoadInfo info) {
        // The state is recomputed from the files on disk and from list membership on every call,
        // not read from a cache.
        initDownLoadInfo(info);
        return info.curState;
    }

    private void initDownLoadInfo(DownLoadInfo info){
        // The default name is the MD5 of the url, and the temp file name is in turn derived from
        // this name.
        if (TextUtils.isEmpty(info.name)){
            info.name = Tools.getMD5(info.url);
        }
        if (TextUtils.isEmpty(info.savePath)){
            File saveFile = DownLoadUtils.getFileDir(info.name);
            info.savePath = saveFile.getAbsolutePath();
        }
        // Example: savePath "/x/song" becomes "/x/song.mp3"; a path already ending in ".mp3" is
        // kept.
        if (!info.savePath.endsWith(".mp3")){
            info.savePath += ".mp3";
        }
        File saveFile = new File(info.savePath);
        if (saveFile.exists()){//文件在本地存在，说明此歌曲已经下载完毕，设置已下载
            info.curState = DownLoadState.STATE_DOWNLOADED;
        }else {
            if (mWaitingList.contains(info)){//在等待列表中，设置为等待下载
                info.curState = DownLoadState.STATE_WAITING_DOWNLOAD;
            }else {
                File tmpDir = DownLoadUtils.getTmpDir();
                File tmpFile = new File(tmpDir, Tools.getMD5(info.name) + ".tmp");
                if (!tmpFile.exists()){//临时文件不存在，说明未下载过
                    info.curState = DownLoadState.STATE_UN_DOWNLOAD;
                }else {//临时文件存在，说明下载过
                    if (mRunningList.contains(info)){//在运行列表中，设置为正在下载
                        info.curState = DownLoadState.STATE_DOWNLOADING;
                    }else {//不在运行列表中，设置为暂停下载
                        info.curState = DownLoadState.STATE_PAUSE_DOWNLOAD;
                    }
                    info.curLength = tmpFile.length();
                    // The zero check avoids dividing by zero while the total size is unknown; for
                    // 250 of 1000 bytes, progress is 250 * 100 / 1000 = 25.
                    if (info.maxLength == 0){
                        info.progress = 0;
                    }else {
                        info.progress = (int) (info.curLength * 100 / info.maxLength);
                    }
                }
            }
        }
    }

    @Override
    public void pauseAll() {
        // Tasks are marked paused and their subscriptions disposed, but unlike pause the observer
        // is not called and checkDownLoadSet is not run, since both lists end up empty.
        for (DownLoadInfo info : mRunningList){
            info.curState = DownLoadState.STATE_PAUSE_DOWNLOAD;
            Disposable disposable = info.disposable;
            if (disposable != null && !disposable.isDisposed()){
                disposable.dispose();
            }
        }
        mRunningList.clear();

        for (DownLoadInfo info : mWaitingList){
            info.curState = DownLoadState.STATE_PAUSE_DOWNLOAD;
            Disposable disposable = info.disposable;
            if (disposable != null && !disposable.isDisposed()){
                disposable.dispose();
            }
        }
        mWaitingList.clear();
    }

    @Override
    public void cancelAll() {
        // The tasks are taken here, on the caller's thread; file deletion runs on the io scheduler
        // and each reset info is reported on the main thread.
        final ArrayList<DownLoadInfo> list = new ArrayList<>(mRunningList);
        list.addAll(mWaitingList);
        // For each task, a running one is paused and its subscription disposed, its temp file is
        // deleted, and it is reset to not downloaded before being emitted.
        Observable.create(new ObservableOnSubscribe<DownLoadInfo>() {
            @Override
            public void subscribe(ObservableEmitter<DownLoadInfo> e) throws Exception {
                for (DownLoadInfo info : list){
                    if (info.curState == DownLoadState.STATE_DOWNLOADING){
                        info.curState = DownLoadState.STATE_PAUSE_DOWNLOAD;
                        Disposable disposable = info.disposable;
                        if (disposable != null && !disposable.isDisposed()){
                            disposable.dispose();
                        }
                    }
                    File tmpFile = new File(DownLoadUtils.getTmpDir(), Tools.getMD5(info.name) + ".tmp");
                    if (tmpFile.exists()){
                        tmpFile.delete();
                    }
                    info.curState = DownLoadState.STATE_UN_DOWNLOAD;
                    if (!e.isDisposed()){
                        e.onNext(info);
                    }
                }
                if (!e.isDisposed()){
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DownLoadInfo>() {
                    @Override
                    public void accept(DownLoadInfo downLoadInfo) throws Exception {
                        if (mObserver != null){
                            mObserver.invoke(downLoadInfo);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // The cancelled tasks leave the lists only after every one was reset; on
                        // error they are left as they were. Tasks started since then stay.
                        mRunningList.removeAll(list);
                        mWaitingList.removeAll(list);
                    }
                });
    }

    @Override
    public void setNotifyObserver(NotifyObserver observer) {
        this.mObserver = observer;
    }

    @Override
    public void setMaxDownload(int max) {
        if (maxThread != max){
            maxThread = max;
            checkDownLoadSet();
        }
    }

    /**
     * 当设置的最大下载数变化时，需要检查当前下载的线程数量与最大数量的关系
     * 1、当前下载数大于最大下载数，需要将一些下载任务放入等待列表
     * 2、当前下载数小于最大下载数，需要从等待列表中取出任务，进行下载直到达到最大下载数
     */
    private synchronized void checkDownLoadSet(){
        // Example with maxThread 2 and four running tasks: index 3 and then index 2 are marked
        // waiting and appended, in that order, to the waiting list, leaving indices 0 and 1
        // running.
        if (mRunningList.size() > maxThread){
            for (int i = mRunningList.size() - 1; i >= 0; i--){
                if (i > maxThread - 1){
                    DownLoadInfo info = mRunningList.get(i);
                    info.curState = DownLoadState.STATE_WAITING_DOWNLOAD;
                    Disposable d = info.disposable;
                    if (d != null && !d.isDisposed()){
                        d.dispose();
                    }
                    mRunningList.remove(info);
                    mWaitingList.add(info);
                    if (mObserver != null){
                        mObserver.invoke(info);
                    }
                }
            }
        }else {
            if (mWaitingList.size() == 0){
                return;
            }
            // Fills free slots from the head of the waiting list; startDownLoad adds each task to
            // the running list, so each pass uses one slot until maxThread is reached or the list
            // runs out.
            for (int i = mRunningList.size(); i < maxThread; i++){
                if (mWaitingList.isEmpty()){
                    return;
                }
                DownLoadInfo info = mWaitingList.get(0);
                if (info == null){
                    return;
                }
                // Removed before startDownLoad so it is not found in the waiting list; a task
                // already downloaded or downloading is dropped here, because startDownLoad returns
                // without re-queuing it.
                mWaitingList.remove(info);
                startDownLoad(info);
            }
        }
    }

    private void startDownLoad(final DownLoadInfo info){
        // Prevents restarting a finished task or starting a second transfer for one already
        // running.
        if (info.curState == DownLoadState.STATE_DOWNLOADED || info.curState == DownLoadState.STATE_DOWNLOADING){
            return;
        }
        // At the limit the task waits until checkDownLoadSet takes it when a slot frees.
        if (mRunningList.size() == maxThread){
            info.curState = DownLoadState.STATE_WAITING_DOWNLOAD;
            if (!mWaitingList.contains(info)){
                mWaitingList.add(info);
            }
            if (mObserver != null){
                mObserver.invoke(info);
            }
        }else {
            // Added before subscribing so the running count already includes this task when the
            // callbacks below run.
            mRunningList.add(info);
            DownLoadOnSubscribe onSubscribe = new DownLoadOnSubscribe(mClient, info);
            Observable.create(onSubscribe)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // In RxJava 2 onSubscribe is delivered on the subscribing thread, so
                            // disposable and the downloading state are set before startDownLoad
                            // returns.
                            info.disposable = d;
                            info.curState = DownLoadState.STATE_DOWNLOADING;
                            if (mObserver != null){
                                mObserver.invoke(info);
                            }
                        }

                        @Override
                        public void onNext(Boolean isPause) {
                            // false marks a whole-percent progress step and restores the
                            // downloading state; true means the io loop stopped on a pause or
                            // waiting state, which is kept and only reported.
                            if (!isPause){
                                info.curState = DownLoadState.STATE_DOWNLOADING;
                            }
                            if (mObserver != null){
                                mObserver.invoke(info);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed or finished task leaves the running list, after which
                            // checkDownLoadSet starts the next waiting task.
                            info.curState = DownLoadState.STATE_DOWNLOAD_FAILED;
                            if (mRunningList.contains(info)){
                                mRunningList.remove(info);
                            }
                            if (mObserver != null){
                                mObserver.invoke(info);
                            }
                            checkDownLoadSet();
                        }

                        @Override
                        public void onComplete() {
                            info.curState = DownLoadState.STATE_DOWNLOADED;
                            if (mRunningList.contains(info)){
                                mRunningList.remove(info);
                            }
                            if (mObserver != null){
                                mObserver.invoke(info);
                            }
                            checkDownLoadSet();
                        }
                    });
        }
    }
}
