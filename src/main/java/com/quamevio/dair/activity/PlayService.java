/*
 * Plays a list of tracks from URLs on one reused MediaPlayer inside a bound service and reports
 * progress to a single listener. Clients bind, take the service from PlayBinder, pass the track
 * list to setData, then drive it with play, next, prev, pause, start and seekTo. play resets the
 * player and prepares it asynchronously; onPrepared starts sound and calls onChange, and when a
 * track ends onCompletion picks the next index from the mode stored in SPEngine. A background loop
 * pushes the current and buffered position through onPublish every half second while playing, and
 * playing state is mirrored into flags on MyApplication.appContext.
 */
package com.quamevio.dair.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.AlbumDetailEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final String TAG = PlayService.class.getSimpleName();

    private AudioManager mAudioManager;
    /**
     * setData stores the caller's list reference here, and currentPosition indexes into it.
     */
    private List<AlbumDetailEntity.MusicListBean> mMusicListBeanList;

    private MediaPlayer mPlayer;

    /**
     * Runs only the status polling loop started in onCreate; onDestroy shuts it down and nulls it.
     */
    private ExecutorService es = Executors.newSingleThreadExecutor();

    /**
     * Index of the track last handed to the player; next and prev move it before calling play.
     */
    private int currentPosition;
    private boolean isPause = false;
    /**
     * Last buffering percentage, 0 to 100, from onBufferingUpdate; getBufferProgress scales it to
     * milliseconds.
     */
    private int		bufferProgress;

    /**
     * False from each play call until onPrepared fires, so a completion for a track that never
     * became ready does not advance the playlist.
     */
    private boolean hasPrepared = false;

    private MusicUpdatrListener musicUpdatrListener;
    private Random random = new Random();

    public boolean isPause() {
        return isPause;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "onCompletion");

        /**
         * 只有当前歌曲已经准备完成(onPrepared中hasPrepared置为true)时才按播放模式继续播放
         */
        if (hasPrepared) {
            Log.i(TAG, "hasPrepared---------------" + hasPrepared);
            // The mode is read again on each completion, so a change saved elsewhere applies at
            // the next track end.
            int play_mode = SPEngine.getSPEngine().getMusicCircleMode();
            switch (play_mode) {
                case 10002:    //单曲循环
                    Log.i(TAG, "单曲循环---------------");
                    // Mode 10002 prepares the same index again instead of seeking to zero, so the
                    // track is reloaded from its URL.
                    play(currentPosition);
                    musicUpdatrListener.onComplete(currentPosition);
                    MyApplication.appContext.isServiceComplete = false;
                    break;
                case 10003:	   //顺序播放
                    Log.i(TAG, "顺序播放---------------");
                    next();
                    musicUpdatrListener.onComplete(currentPosition);
                    MyApplication.appContext.isServiceComplete = false;
                    break;
                case 10004://随机播放
                    Log.i(TAG, "随机播放---------------");
                    // The index is redrawn once if it equals the saved position; with a single
                    // track both draws give 0.
                    int randomPosition = random.nextInt(mMusicListBeanList.size());
                    if (randomPosition == SPEngine.getSPEngine().getCurrentMusicPositon()) {
                        randomPosition = random.nextInt(mMusicListBeanList.size());
                    }
                    play(randomPosition);
                    // The drawn index is passed directly; play has already stored it as
                    // currentPosition when the list is not empty.
                    musicUpdatrListener.onComplete(randomPosition);
                    MyApplication.appContext.isServiceComplete = false;
                    break;
            }

        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, which only advances the
        // playlist if hasPrepared is still true, that is, if the error came after the track
        // started.
        return false;   //若是返回true则不会再回调OnCompletion
    }

    public class PlayBinder extends Binder {

        /**
         * 获取当前的Service,供上层调用来去当前的Service并通过Service进行音乐操作
         * @return
         */
        public PlayService getPlayService() {
            Log.i(TAG, "内部类PlayBinder实现Binder,得到当前PlayService对象");
            // The outer instance itself is returned, so the bound client calls methods directly on
            // this service.
            return PlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        /**
         * onBind()返回的Binder对象连接了Activity和Service
         */

        //Service和Activity的绑定需要通过一个Binder桥梁
        return new PlayBinder();

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This one player serves every track; play resets it rather than creating a new one.
        mPlayer = new MediaPlayer();
        mMusicListBeanList = new ArrayList<AlbumDetailEntity.MusicListBean>();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //设置播放类型
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //音量
        mPlayer.setVolume(0.5f, 0.5f);
        //下一首歌曲的动态切换
        mPlayer.setOnCompletionListener(this);
        //出错监听
        mPlayer.setOnErrorListener(this);

        // The loop starts before any listener or track exists; it skips publishing until both are
        // set and the player is playing.
        es.execute(updateSteatusRunnable);

        //prepareAsync()这个异步的方法执行完毕后才会回调，此时开始播放
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // Playback starts here rather than in play because prepareAsync returns before the
                // source is ready.
                mPlayer.start();

                // From now on onCompletion treats the end of this track as a real finish.
                hasPrepared = true;
                if (musicUpdatrListener != null) {
                    //通知监听者当前播放的位置
                    musicUpdatrListener.onChange(currentPosition);
                    Log.i(TAG, "onPrepared 中的currentPosition == " + currentPosition);
                }
            }
        });

        //缓冲音乐的走带
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferProgress = percent;
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the sleeping loop thread; nulling es makes a repeated destroy
        // skip this block.
        if (es != null && !es.isShutdown()) {
            // Interrupts the status loop, which then ends.
            es.shutdownNow();
            es = null;
        }
        if (mPlayer != null) {
            // With the field nulled, isPlaying, getCurrentProgress and the polling loop all report
            // stopped.
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * 设置音乐列表
     * @param mMusicListBeanList
     */
    public void setData(List<AlbumDetailEntity.MusicListBean> mMusicListBeanList) {
        this.mMusicListBeanList = mMusicListBeanList;
    }


    /**
     * 获取音频焦点并异步准备指定位置的歌曲，准备完成后在onPrepared中开始播放
     * @param position
     */
    public void play(int position) {
        Log.i(TAG, "我是Play方法");
        // Transient focus is requested with a null listener, so the service gets no callback when
        // another app takes focus.
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        //标志正在播放
        MyApplication.appContext.IS_PLAYING = true;
        // These flags change before the list is checked, so they are set even when the list is
        // empty and nothing is prepared.
        isPause = false;

        hasPrepared = false;
        Log.i(TAG, "play方法中最初的position----" + position);
        // An out-of-range index falls back to the first track: for a 3-track list, play(3) or
        // play(-1) plays index 0.
        if (position < 0 || position >= mMusicListBeanList.size()) {
            position = 0;
        }
        Log.i(TAG, "play方法中处理之后的position----" + position);
        try {

            if(mMusicListBeanList != null && mMusicListBeanList.size()>0) {
                // The player is reset first because setDataSource is only accepted in the idle
                // state, whatever the previous track left it in.
                AlbumDetailEntity.MusicListBean musicListBean = mMusicListBeanList.get(position);
                //重置音乐文件
                mPlayer.reset();
                Log.i(TAG, "歌曲url == " + musicListBean.url + "----" + musicListBean.name );
                mPlayer.setDataSource(musicListBean.url);
                //prepareAsync()方法是一个异步的方法，所以我们播放的时候不能保证都能正常的执行成功
                mPlayer.prepareAsync();
                // currentPosition is stored only after preparation is requested, so an IOException
                // from setDataSource keeps the previous index.
                currentPosition = position;

                //保存当前播放的位置
                SPEngine.getSPEngine().setCurrentMusicPositon(currentPosition);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed data source clears the global playing flag but leaves isPause false.
            MyApplication.appContext.IS_PLAYING = false;
        }


    }

    public void pause() {
        // Acts only while sound is running, so a call during preparation or after a pause changes
        // no flags.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            isPause = true;
            MyApplication.appContext.IS_PLAYING = false;
            mAudioManager.abandonAudioFocus(null);
        }
    }

    public void next() {

        // Wraps at the end: with 5 tracks index 4 goes to 0 and any other index moves up one; an
        // empty list also yields 0, which play then skips.
        if (currentPosition >= mMusicListBeanList.size() - 1) {
            currentPosition = 0;
        } else {
            ++currentPosition;
        }
        Log.i(TAG, "next()方法中currentPosition == " + currentPosition);
        play(currentPosition);
    }

    public void prev() {
        // Wraps at the start: index 0 becomes the last index, e.g. 4 for 5 tracks.
        if (currentPosition - 1 < 0) {
            currentPosition = mMusicListBeanList.size() - 1;
        } else {
            --currentPosition;
        }
        play(currentPosition);

    }

    public void start() {
        // Resumes from the paused point without preparing again, and does nothing if already
        // playing.
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
            isPause = false;
            MyApplication.appContext.IS_PLAYING = true;
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }


    public boolean isPlaying() {
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    /**
     * 获取当前播放的进度
     * @return
     */
    public int getCurrentProgress() {
        // Returns 0 while paused or preparing, not the paused point.
        return mPlayer != null && mPlayer.isPlaying() ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * 获取当前缓存进度
     * @return
     */
    public int getBufferProgress() {
        // Turns the buffered percentage into milliseconds of the track: 40 percent of a 200000 ms
        // track gives 80000.
        return mPlayer != null ? (int)(bufferProgress * 0.01 * getDuration()) : 0;
    }

    /**
     * 获取当前播放音乐文件的总时间
     * @return
     */
    public int getDuration() {
        return mPlayer.getDuration();
    }

    /**
     * 跳转到指定的播放位置
     * @param progress
     */
    public void seekTo(int progress) {
        // progress is in milliseconds, the same unit as getDuration and getCurrentProgress.
        mPlayer.seekTo(progress);
    }

    Runnable updateSteatusRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs until interrupted; with the 500 ms sleep a playing track yields about two
            // onPublish calls per second.
            while (true) {
                /**
                 * 如果音乐正在播放的时候实时通知界面去更新状态
                 */
                if (musicUpdatrListener != null && mPlayer != null && mPlayer.isPlaying()) {
                    //更新
                    musicUpdatrListener.onPublish(getCurrentProgress(), getBufferProgress());
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Interrupted by onDestroy.
                    return;
                }
            }

        }
    };

    public void setMusicUpdatrListener(MusicUpdatrListener musicUpdatrListener) {
        this.musicUpdatrListener = musicUpdatrListener;
    }

    /**
     * onPublish is called on the executor thread, not the main thread, so a listener touching
     * views must post to the main thread.
     */
    public interface MusicUpdatrListener {

        /**
         * 播放时定时发布当前播放进度和缓冲进度
         */
        void onPublish(int progress, int bufferProgress);

        /**
         * 歌曲准备完成开始播放时回调当前位置
         * @param currentPostion
         */
        void onChange(int currentPostion);

        /**
         * 一首歌曲播放完毕并切换后回调新的播放位置
         */
        void onComplete(int currentPosition);
    }

}
