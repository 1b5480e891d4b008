/*
 * Plays a bundled guide video full screen and leads the user to login. initView records the
 * current guide version in SPEngine so the splash screen skips the guide next time, sizes the
 * video view from the source size and the screen minus the status bar, and fades in a second
 * button after two seconds. A shade image covers the view until the player reports its first info
 * event. Video completion and either button each open LoginActivity, and onDestroy removes the
 * pending fade-in.
 */
package com.quamevio.dair.activity;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.ui.login.LoginActivity;
import com.quamevio.dair.utils.UIUtil;
import com.quamevio.dair.view.BgVideoView;

/**
 * Description:    引导页
 */

public class VideoGuideActivity extends BaseActivity {

    private BgVideoView video_view;
    private TextView tv_go;
    private TextView tv_goto;


    /**
     * Covers the view until the player's first info event, hiding the blank frame before video
     * appears.
     */
    private ImageView iv_shade;
    private String pkgName;
    /**
     * Created with the activity, so it posts to the main thread's queue; onDestroy clears it.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void initView() {

        setContentView(R.layout.layout_video_guide);

        video_view = $(R.id.video_view);

        tv_go = $(R.id.tv_go);
        tv_goto = $(R.id.tv_goto);
        iv_shade = $(R.id.iv_shade);

        // Saving the version as soon as the guide opens means leaving early still counts as having
        // seen it.
        SPEngine.getSPEngine().setGuideVersion(MyApplication.appContext.guideVersion);

        pkgName = getPackageName();

        //设置视频的原始宽高
        video_view.setVideoWidthAndHeight(750, 1334);

        // Passes the usable area: a 1080 by 1920 screen with a 63 pixel status bar gives the view
        // 1080 by 1857.
        DisplayMetrics dm = UIUtil.getDisplayMetrics(this);
        video_view.setWindowWidthAndHeight(dm.widthPixels, dm.heightPixels - UIUtil.getStatusBarHeight(this));

        //本地视频资源
        Uri uri = Uri.parse("android.resource://" + pkgName + "/" + R.raw.guide);
        // The URI is built from the package name and the raw resource id of the guide video.
        video_view.setVideoURI(uri);

        video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //解决视频资源黑屏现象
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Any info event hides the shade, but the background is made transparent
                        // only once video rendering has started.
                        iv_shade.setVisibility(View.GONE);

                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            video_view.setBackgroundColor(Color.TRANSPARENT);
                        }
                        // Returning true marks each info event as handled.
                        return true;
                    }
                });

                // Playback starts only once the source is prepared.
                video_view.start();
            }
        });

        video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // For API level 18 and above, get a reference to
                // BluetoothAdapter through BluetoothManager.
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    bluetoothManager.getAdapter();
                }
                // Completion and both buttons run the same Bluetooth manager lookup and then open
                // login.
                startActivity(new Intent(VideoGuideActivity.this, LoginActivity.class));
            }
        });


        // After 2000 ms the second button appears and fades from transparent to opaque over 3000
        // ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_goto.setVisibility(View.VISIBLE);
                        // Alpha is zeroed right after the button becomes visible so the fade
                        // begins from invisible.
                        tv_goto.setAlpha(0f);
                        tv_goto.animate().alphaBy(0.0f).alpha(1.0f).setDuration(3000).start();
                    }
                });
            }
        }, 2000);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void bindEvent() {


        tv_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For API level 18 and above, get a reference to
                // BluetoothAdapter through BluetoothManager.
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    bluetoothManager.getAdapter();
                }
                startActivity(new Intent(VideoGuideActivity.this, LoginActivity.class));
            }
        });

        tv_goto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For API level 18 and above, get a reference to
                // BluetoothAdapter through BluetoothManager.
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    bluetoothManager.getAdapter();
                }
                startActivity(new Intent(VideoGuideActivity.this, LoginActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the delayed fade-in so it cannot run after the screen is destroyed.
        mHandler.removeCallbacksAndMessages(null);

        if (video_view != null) {
            video_view = null;
        }
    }
}
