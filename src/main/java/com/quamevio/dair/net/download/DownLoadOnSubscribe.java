/*
 * Runs on the io scheduler for one DownLoadInfo, writing curLength, maxLength, progress and speed
 * straight into the shared object that the main thread reads when notified. It also reads curState
 * after each read, which is how DownLoadManager's pause and limit changes stop it. Exceptions
 * thrown here, such as a failed network call, reach the observer's onError through
 * Observable.create.
 */
package com.quamevio.dair.net.download;

import com.quamevio.dair.utils.Tools;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Streams one file into its temp file, resuming at the temp file's length. Emits false on each
 * whole-percent change, true once when stopped by a pause or waiting state, and completes after
 * renaming to savePath. An error status or a missing body fails it.
 */
class DownLoadOnSubscribe implements ObservableOnSubscribe<Boolean> {

    private OkHttpClient mClient;
    private DownLoadInfo mInfo;

    DownLoadOnSubscribe(OkHttpClient client, DownLoadInfo info){
        this.mClient =client;
        this.mInfo = info;
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
        // start is the byte offset to resume from: with a 4096-byte temp file the request carries
        // "Range: bytes=4096-".
        long start = 0;
        File tmpFile = new File(DownLoadUtils.getTmpDir(), Tools.getMD5(mInfo.name) + ".tmp");
        if (tmpFile.exists()) {
            start = tmpFile.length();
            mInfo.curLength = start;
        } else {
            mInfo.curLength = 0;
        }
        Request request = new Request.Builder().get().header("Range", "bytes=" + start + "-").url(mInfo.url).build();
        Response response = mClient.newCall(request).execute();
        boolean isPause = false;
        final ResponseBody body = response.body();
        if (response.isSuccessful() && body != null) {
            FileOutputStream out = null;
            try {
                // Only fills maxLength when none was given, taking it from the response body's
                // declared length.
                if (mInfo.maxLength == 0) {
                    mInfo.maxLength = body.contentLength();
                }
                InputStream in = body.byteStream();
                // Opened in append mode so new bytes follow those already in the temp file.
                out = new FileOutputStream(tmpFile, true);
                byte[] buffer = new byte[1024];
                int len;
                int progress;
                long preTime = System.currentTimeMillis();
                long curLoad = 0;
                while (mInfo.curLength < mInfo.maxLength) {
                    len = in.read(buffer);
                    // Checked after the read and before the write, so a chunk read while stopping
                    // is discarded and the temp file length still equals curLength.
                    if (mInfo.curState == DownLoadState.STATE_PAUSE_DOWNLOAD || mInfo.curState == DownLoadState.STATE_WAITING_DOWNLOAD) {
                        isPause = true;
                        break;
                    }
                    mInfo.curLength += len;
                    if (mInfo.maxLength == 0) {
                        progress = 0;
                    } else {
                        progress = (int) (mInfo.curLength * 100 / mInfo.maxLength);
                    }
                    curLoad += len;
                    long curTime = System.currentTimeMillis();
                    if (curTime - preTime > 500){
                        // Bytes per millisecond times 1000; for example 600000 bytes in 600 ms
                        // gives 1000 * 1000 = 1000000 bytes per second.
                        mInfo.speed = curLoad / (curTime - preTime) * 1000;
                        preTime = curTime;
                        curLoad = 0;
                    }
                    if (mInfo.progress != progress) {
                        mInfo.progress = progress;
                        if (!e.isDisposed()) {
                            e.onNext(false);
                        }
                    }
                    out.write(buffer, 0, len);
                }
            } finally {
                // Runs even when reading throws, closing both the output file and the response.
                DownLoadUtils.IOSafeClose(out);
                DownLoadUtils.IOSafeClose(response);
            }
            if (isPause) {//正在执行下载的时候，暂停执行
                mInfo.speed = 0;
                if (!e.isDisposed()) {
                    e.onNext(true);
                }
            } else {//下载完成或失败,在onError或者onComplete中处理调度方法
                File saveFile = new File(mInfo.savePath);
                // The progress fields are set to complete before the rename so the final
                // notification shows 100.
                mInfo.curLength = mInfo.maxLength;
                mInfo.speed = 0;
                mInfo.progress = 100;
                // The rename turns the temp file into the saved file, whose existence
                // initDownLoadInfo treats as downloaded.
                if (tmpFile.renameTo(saveFile)) {
                    if (!e.isDisposed()) {
                        e.onComplete();
                    }
                } else {
                    if (!e.isDisposed()) {
                        //弹出异常时，激活onError 回调
                        e.onError(new Exception("copy file failed"));
                    }
                }
            }
        } else {
            // Closes the unused body; the status code is carried in the error message.
            DownLoadUtils.IOSafeClose(body);
            if (!e.isDisposed()) {
                e.onError(new Exception("download failed: " + response.code()));
            }
        }
    }
}
