/*
 * Runs the main control screen for the lamp and aroma device: it shows their state, lets the user
 * switch each on or off, pick a color mode or scene, drag to tune a custom color and set the aroma
 * timer, and sends every change to BluetoothLeService as a command. Commands and periodic reads
 * share one single-thread executor, so only one of them reaches the GATT layer at a time. Read
 * results arrive as broadcasts that call updateStateUI. For RESEND_CMD_PERIOD after each write,
 * the app's intended switches are pushed back to the device; after that the screen follows the
 * device data. Layouts are named styles switched by setStyle, and transition styles are chained
 * through mHandler messages.
 */
package com.quamevio.dair;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.data.AromaLampData;
import com.quamevio.dair.data.BleDevUUID;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.utils.LogUtil;
import com.quamevio.dair.utils.SystemUtil;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.utils.Tools;
import com.quamevio.dair.utils.UIUtil;
import com.quamevio.dair.view.BatteryView;
import com.quamevio.dair.view.BgVideoView;
import com.quamevio.dair.view.ColorView;
import com.quamevio.dair.view.MultiFunctionView;
import com.quamevio.dair.view.WatchView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen state is split across three groups of fields. mLampSwitch and mAromaSwitch hold what the
 * user asked for, mLampData holds what the device last reported, and curStyle holds which layout
 * is shown. mQingjing is 0 for the auto RGB mode and 1 for the custom color; values above 1 select
 * a scene that plays a video, and the buttons set 2 to 9. These numbers match the indices of
 * iv_lampArr, resImgNormal and resImgQingJing. When the activity is restored from saved state,
 * isRecreate is true and the init steps and onResume do nothing.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Half of the normalAnimTime resource, using integer division: 500 gives 250, and 501 also
     * gives 250. It is read through MyApplication.appContext when the activity object is
     * constructed. A transition waits this long before starting the target's enter animation, then
     * waits 0.8 of it before committing the target style.
     */
    private final int HALF_ANIM_TIME = MyApplication.appContext.getResources().getInteger(R.integer.normalAnimTime) / 2;
    /**
     * 动画
     */
    Animation animTopIn, animTopOut, animBottomIn, animBottomOut,
            animTranslucentEnter, animTranslucentExit, animBottomToCenter,
            animCenterToBottom, animCenterToTop, animEnlargeExit,
            animAlphaEnter, animAlphaExit;
    MyAnimationListener myAnimationListener;
    private ImageView iv_set;
    private ImageView iv_open_lamp;
    private ImageView iv_open_aroma;
    private ImageView iv_watter;
    private BatteryView battery_view;
    private ImageView iv_gesture_tip;
    private TextView tv_gesture_tip;
    private MultiFunctionView multi_function_view;
    private Button btn_reopen_aroma;
    private Button btn_close_aroma;
    private LinearLayout ll_adjust_time_bottom;
    private LinearLayout ll_adjust_time_top;

    /**
     * Shown in tv_gesture_tip. GESTURE_HORIZONTAL is shown while the saved gesture step is 0, and
     * GESTURE_VERTICAL once a horizontal drag has raised the step to 1.
     */
    private final String GESTURE_HORIZONTAL = "左右滑动调整自定义颜色";
    private final String GESTURE_VERTICAL = "上下滑动调节颜色亮度";

    private RelativeLayout rl_state_bar;
    private TextView tv_guandeng;
    /*缺水状态布局*/
    private LinearLayout ll_style_show_queshui;
    private TextView tv_dengguang_queshui;
    private TextView tv_dengguang_time;

    private LinearLayout ll_style_adjust_time;
    private LinearLayout ll_style_show_lamp_main;

    private LinearLayout ll_style_show_lamp_top;

    private TextView tv_adjust_time_desc;

    /**
     * Ten mode buttons, where index i selects mQingjing i. Both click handling and updateStateUI
     * disable exactly the button whose index equals mQingjing. The order must stay in step with
     * resImgNormal and resImgQingJing.
     */
    private ImageView[] iv_lampArr;

    private RelativeLayout rl_style_none_container;
    private LinearLayout ll_show_queshui_top;
    private ImageView iv_style_queshui;
    private ColorView color_view;
    private RelativeLayout style_bg;
    private BgVideoView video_view;
    private View text_mask;

    private WatchView watch_view;
    private TextView tv_qingjing_name;
    private View view_mengban;

    MainActivity mThis;
    /**
     * One of the STYLE_ constants, written only by setStyle. While it is
     * STYLE_SHOW_LAMP_MAIN_2_NONE or higher, key and touch input is swallowed and updateStateUI
     * returns without changing anything.
     */
    private int curStyle;
    /**
     * Created in initData and bound to the looper of the thread running it. Transition chaining,
     * delayed hiding of style_bg, the end of the resend window and the read and connect timeouts
     * all run through it. The write thread also posts to it.
     */
    Handler mHandler;
    FrameLayout fl_root;
    /**
     * Current mode as described on the class. It decides whether a video or style_bg is shown,
     * whether view_mengban is visible, and whether the drag gestures adjust the color (only when
     * it is 1).
     */
    private int mQingjing;
    /**
     * Shared device-state object. Every getLampSwitch, getAromaSwitch, getRGB and getLeftTime call
     * here reads the last reported device value, not the user's intent.
     */
    AromaLampData mLampData;

    float lastX;
    float lastY;
    float downX;
    float downY;
    /**
     * Scaled paging touch slop from ViewConfiguration. A drag must exceed it on one axis before a
     * direction is locked. The hue scale also subtracts it twice from the view width.
     */
    int touchSlop;

    /**
     * The switches the user asked for. They can differ from mLampData while a command is in
     * flight. updateUIAndReSendCMD resends commands until the device matches them, and
     * updateUIFromData overwrites them from the device.
     */
    private boolean mLampSwitch;
    private boolean mAromaSwitch;

    /*重连中*/
    private boolean reConnecting;
    /**
     * Milliseconds reConnecte waits for ACTION_GATT_CONNECTED before MSG_CONNECT_OUTTIME gives up
     * and returns to the scan screen.
     */
    private static final long CONNECT_PERIOD = 6000;
    /**
     * Both the first delay and the repeat period of the polling timer, so reads are queued once
     * per second starting one second after startRefreshTimer.
     */
    private static final long REFRESH_PERIOD = 1000;
    /**
     * Non-null only while polling. startRefreshTimer always cancels the previous timer first, so
     * at most one runs at a time.
     */
    private Timer timer;

    /**
     * MSG_CHANGE_STYLE_ANIM and MSG_CHANGE_STYLE both carry the target style in arg1. The first
     * starts the target's enter animation; the second commits the target through setStyle.
     */
    private static final int MSG_CHANGE_STYLE_ANIM = 1;
    private static final int MSG_CHANGE_STYLE = 2;
    private static final int MSG_VIDEO_INIT = 3;
    private static final int MSG_VIDEO_PLAY = 4;

    /**
     * Scene whose video is currently loaded in video_view. It is compared with mQingjing so the
     * same video is not reloaded on every refresh. It is 5 after the fallback load in initData.
     */
    private int curUriQingJing;
    /**
     * True only when initData loaded a scene video for the device's current color. When false, the
     * fallback video for scene 5 is loaded instead.
     */
    private boolean initVedio;
    /**
     * A single worker thread. Every command write and every timer read runs on it in submission
     * order, so a read never overlaps a write.
     */
    ExecutorService writeCMDPool;
    private boolean mReading;
    /**
     * Set by the worker thread for the length of a write and its read-back. updateStateUI skips
     * refreshing while it is set, and the timer skips its read.
     */
    private boolean mWriting;
    /**
     * Time of the last color command sent while dragging. A new color is sent only if more than
     * SET_COLOR_PERIOD (200 ms) has passed. Example: a send at 1000 ms followed by a change at
     * 1150 ms is not sent, but a change at 1201 ms is.
     */
    private long lastSetColorTime;
    private static final long SET_COLOR_PERIOD = 200;
    /**
     * curColor is the color currently shown or intended for the custom or auto mode. lastColor is
     * where the next fade animation starts. A value of 0 in lastColor means there is no previous
     * color, so no fade is run.
     */
    int curColor;
    int lastColor;
    /**
     * Registered once in onResume when connected or reconnecting, and unregistered only in
     * onDestroy. Broadcasts are therefore still handled while the activity is paused.
     */
    private BroadcastReceiver mGattUpdateReceiver;
    String pkgName;

    private static final long VIDEO_PERIOD = 1000;
    /**
     * Makes sure LowBatteryActivity opens once per low-battery episode. It is cleared as soon as
     * the battery is no longer low or is charging.
     */
    private boolean hasProcessLowBattery;
    /**
     * Value (V) of the custom color. Saturation is always derived as 1.5 minus it. Loaded from
     * SPEngine in initData and onResume, and saved back in onPause.
     */
    private float mBrightness;
    /**
     * Working HSV triple. The hue starts from the device's RGB in initData and is shifted by
     * horizontal drags. Saturation and value are rewritten from mBrightness before each custom
     * color is built.
     */
    float[] mHsv;
    /**
     * True from each completed write until MSG_RESEND_CMD fires RESEND_CMD_PERIOD later, or until
     * updateUIAndReSendCMD finds nothing left to resend. While true, updateStateUI drives the
     * device toward the intended state instead of copying device state.
     */
    private boolean canReSendCMD;

    /**
     * True while a finger that went down in the custom-color main style stays down. It stops the
     * read-back after writes, the timer reads and updateStateUI, so device reads cannot overwrite
     * the color being dragged.
     */
    private boolean readyAdjustColor;
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Set in onCreate when saved state exists. initView, initData, bindEvent and onResume check it
     * and skip all setup.
     */
    private boolean isRecreate;

    /**
     * Once the activity has been paused, onResume restarts a paused scene video.
     */
    private boolean hasOnPause;
    /**
     * True while a MSG_VIDEO_PLAY is pending, so repeated refreshes do not queue more of them.
     * Cleared when the message runs.
     */
    private boolean preHideStyleBg = false;
    /**
     * Time of the last back press that showed the exit toast.
     */
    private long firstTime;

    /**
     * RESEND_CMD_PERIOD is how long after the latest write the resend window stays open.
     * READ_OUTTIME is how long a timer read may go without any ACTION_DATA_READ before the
     * connection is treated as lost.
     */
    private static final long RESEND_CMD_PERIOD = 4000;
    private static final long READ_OUTTIME = 4000;
    /**
     * Set when a read timed out and cleared by the next ACTION_DATA_READ. While it is set,
     * dispatchTouchEvent rejects new touches with a toast.
     */
    private boolean readOutTime;
    private static final int MSG_RESEND_CMD = 5;
    private static final int MSG_READ_DATA_OUTTIME = 6;
    private static final int MSG_CONNECT_OUTTIME = 10;

    public static final boolean TEST = false;

    /**
     * Handles creation after a restore differently from a fresh start. isRecreate is set before
     * super.onCreate so that every later setup step sees it.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 获取保存的值
        if (savedInstanceState != null) {
            isRecreate = true;
            // Unless the app is exiting, a restored screen is not rebuilt. It opens
            // ScanDeviceActivity in the disconnect state, passing the address from the launching
            // intent, and finishes itself.
            if (!MyApplication.appContext.exit) {
                Intent intentActivity = new Intent(this, ScanDeviceActivity.class);
                mDeviceAddress = getIntent().getStringExtra("com.quamevio.aromalamp.EXTRA_ADDRESS");
                intentActivity.putExtra("state", ScanDeviceActivity.STATE_DISCONNECT);
                intentActivity.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", mDeviceAddress);
                startActivity(intentActivity);
                finish();
            }
        } else {
            MobclickAgent.onEvent(this, "ConnectDAir");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Picks the layout and looks up every view. Nothing is looked up when isRecreate is true,
     * which is why the other setup steps must also check it.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void initView() {
        if (!isRecreate) {
            int gestureStep = SPEngine.getSPEngine().getGestureStep();
            // Below gesture step 2 the layout with the gesture tip is used. ColorTouchListener
            // raises the step to 1 after a horizontal drag and to 2 after a later vertical one, so
            // the next creation uses the plain layout. For that reason every use of iv_gesture_tip
            // first checks it against null.
            if (gestureStep < 2) {
                setContentView(R.layout.activity_main_gesture);
            } else {
                setContentView(R.layout.activity_main);
            }
            iv_watter = $(R.id.iv_watter);
            battery_view = $(R.id.battery_view);
            iv_set = $(R.id.iv_set);
            iv_open_lamp = $(R.id.iv_open_lamp);
            iv_open_aroma = $(R.id.iv_open_aroma);

            ImageView iv_lamp_jianbian = $(R.id.iv_lamp_jianbian);
            ImageView iv_lamp_zidingyi = $(R.id.iv_lamp_zidingyi);
            ImageView iv_lamp_sun = $(R.id.iv_lamp_sun);
            ImageView iv_lamp_sleep = $(R.id.iv_lamp_sleep);
            ImageView iv_lamp_reader = $(R.id.iv_lamp_reader);
            ImageView iv_lamp_clear = $(R.id.iv_lamp_clear);
            ImageView iv_lamp_moon = $(R.id.iv_lamp_moon);
            ImageView iv_lamp_love = $(R.id.iv_lamp_love);
            ImageView iv_lamp_sexy = $(R.id.iv_lamp_sexy);
            ImageView iv_lamp_hot = $(R.id.iv_lamp_hot);
            // The array order defines the mQingjing number of each button. Jianbian is 0, zidingyi
            // is 1, and the following buttons are the scene numbers passed to setQingJingStyle.
            iv_lampArr = new ImageView[10];
            iv_lampArr[0] = iv_lamp_jianbian;
            iv_lampArr[1] = iv_lamp_zidingyi;
            iv_lampArr[2] = iv_lamp_sun;
            iv_lampArr[3] = iv_lamp_sleep;
            iv_lampArr[4] = iv_lamp_reader;
            iv_lampArr[5] = iv_lamp_clear;
            iv_lampArr[6] = iv_lamp_moon;
            iv_lampArr[7] = iv_lamp_love;
            iv_lampArr[8] = iv_lamp_sexy;
            iv_lampArr[9] = iv_lamp_hot;

            rl_style_none_container = $(R.id.rl_style_none_container);
            ll_style_show_lamp_main = $(R.id.ll_style_show_lamp_main);
            color_view = $(R.id.color_view);

            style_bg = $(R.id.style_bg);
            rl_state_bar = $(R.id.rl_state_bar);
            tv_guandeng = $(R.id.tv_guandeng);

            ll_style_show_queshui = $(R.id.ll_style_show_queshui);
            tv_dengguang_queshui = $(R.id.tv_dengguang_queshui);

            tv_dengguang_time = $(R.id.tv_dengguang_time);

            ll_style_adjust_time = $(R.id.ll_style_adjust_time);
            watch_view = $(R.id.watch_view);
            btn_close_aroma = $(R.id.btn_close_aroma);

            ll_style_show_lamp_top = $(R.id.ll_style_show_lamp_top);
            ll_show_queshui_top = $(R.id.ll_show_queshui_top);
            iv_style_queshui = $(R.id.iv_style_queshui);

            ll_adjust_time_bottom = $(R.id.ll_adjust_time_bottom);
            ll_adjust_time_top = $(R.id.ll_adjust_time_top);

            multi_function_view = $(R.id.multi_function_view);
            view_mengban = $(R.id.view_mengban);
            tv_qingjing_name = $(R.id.tv_qingjing_name);

            video_view = $(R.id.video_view);
            text_mask = $(R.id.text_mask);

            iv_gesture_tip = $(R.id.iv_gesture_tip);
            tv_gesture_tip = $(R.id.tv_gesture_tip);
            tv_adjust_time_desc = $(R.id.tv_adjust_time_desc);

            btn_reopen_aroma = $(R.id.btn_reopen_aroma);
        }
    }

    private void initUpdate() {

    }

    /**
     * Builds the handler, loads the device state, sizes the mode buttons, loads animations,
     * chooses the first style and starts a background video. Everything is skipped when isRecreate
     * is true.
     */
    @Override
    protected void initData() {
        if (!isRecreate) {
            mThis = this;
            pkgName = getPackageName();
            // Gives video_view a fixed video size plus the usable window size, which is the
            // display height minus the status bar.
            video_view.setVideoWidthAndHeight(750, 1334);
            DisplayMetrics metrics = UIUtil.getDisplayMetrics(this);
            video_view.setWindowWidthAndHeight(metrics.widthPixels, metrics.heightPixels - UIUtil.getStatusBarHeight(this));

            MobclickAgent.setDebugMode(true);
            MobclickAgent.setScenarioType(mThis, MobclickAgent.EScenarioType.E_UM_NORMAL);
            // Created before any command can be sent. sendThreadCMD and the polling timer both
            // queue work here.
            writeCMDPool = Executors.newFixedThreadPool(1);
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Message msgSend;
                    int style = msg.arg1;
                    LogUtil.writeDebug("msg.what:" + msg.what + ",style:" + style);
                    switch (msg.what) {
                        // Second stage of a transition. It makes the target container visible,
                        // starts its enter animation, then posts MSG_CHANGE_STYLE with the same
                        // target so setStyle commits it.
                        case MSG_CHANGE_STYLE_ANIM:
                            switch (style) {
                                case STYLE_NONE:
                                    if (rl_style_none_container.getVisibility() != View.VISIBLE) {
                                        rl_style_none_container.setVisibility(View.VISIBLE);
                                    }
                                    rl_style_none_container.startAnimation(animTranslucentEnter);

                                    msgSend = Message.obtain();
                                    msgSend.what = MSG_CHANGE_STYLE;
                                    msgSend.arg1 = style;
                                    // The commit waits 0.8 of HALF_ANIM_TIME. With HALF_ANIM_TIME
                                    // at 250 this is 200 ms, so the whole transition takes about
                                    // 450 ms from the first setStyle call.
                                    mHandler.sendMessageDelayed(msgSend, (int) (HALF_ANIM_TIME * 0.8));
                                    break;
                                case STYLE_SHOW_LAMP_MAIN:
                                    // The entering animation for the lamp top bar depends on where
                                    // the transition came from. From the none style it fades in
                                    // with animAlphaEnter; from the aroma-time or queshui styles
                                    // it slides in with animTopIn.
                                    if (STYLE_NONE_2_SHOW_LAMP_MAIN == curStyle) {
                                        if (ll_style_show_lamp_main.getVisibility() != View.VISIBLE) {
                                            ll_style_show_lamp_main.setVisibility(View.VISIBLE);
                                        }
                                        if (ll_style_show_lamp_top.getVisibility() != View.VISIBLE) {
                                            ll_style_show_lamp_top.setVisibility(View.VISIBLE);
                                        }
                                        if (multi_function_view.getVisibility() != View.VISIBLE) {
                                            multi_function_view.setVisibility(View.VISIBLE);
                                        }

                                        ll_style_show_lamp_top.startAnimation(animAlphaEnter);

                                        multi_function_view.startAnimation(animTranslucentEnter);

                                        msgSend = Message.obtain();
                                        msgSend.what = MSG_CHANGE_STYLE;
                                        msgSend.arg1 = style;
                                        mHandler.sendMessageDelayed(msgSend, (int) (HALF_ANIM_TIME * 0.8));
                                    } else if ((STYLE_SHOW_QUESHUI_2_SHOW_LAMP_MAIN == curStyle) || (STYLE_SHOW_AROMA_TIME_2_SHOW_LAMP_MAIN == curStyle)) {
                                        if (ll_style_show_lamp_main.getVisibility() != View.VISIBLE) {
                                            ll_style_show_lamp_main.setVisibility(View.VISIBLE);
                                        }
                                        if (ll_style_show_lamp_top.getVisibility() != View.VISIBLE) {
                                            ll_style_show_lamp_top.setVisibility(View.VISIBLE);
                                        }
                                        if (multi_function_view.getVisibility() != View.VISIBLE) {
                                            multi_function_view.setVisibility(View.VISIBLE);
                                        }

                                        ll_style_show_lamp_top.startAnimation(animTopIn);

                                        multi_function_view.startAnimation(animTranslucentEnter);

                                        msgSend = Message.obtain();
                                        msgSend.what = MSG_CHANGE_STYLE;
                                        msgSend.arg1 = style;
                                        mHandler.sendMessageDelayed(msgSend, (int) (HALF_ANIM_TIME * 0.8));
                                    }
                                    break;
                                case STYLE_SHOW_AROMA_TIME:
                                    if (ll_style_adjust_time.getVisibility() != View.VISIBLE) {
                                        ll_style_adjust_time.setVisibility(View.VISIBLE);
                                    }
                                    ll_style_adjust_time.startAnimation(animTranslucentEnter);

                                    msgSend = Message.obtain();
                                    msgSend.what = MSG_CHANGE_STYLE;
                                    msgSend.arg1 = style;
                                    mHandler.sendMessageDelayed(msgSend, (int) (HALF_ANIM_TIME * 0.8));
                                    break;
                                case STYLE_SHOW_QUESHUI:
                                    if (ll_style_show_queshui.getVisibility() != View.VISIBLE) {
                                        ll_style_show_queshui.setVisibility(View.VISIBLE);
                                    }
                                    ll_style_show_queshui.startAnimation(animTranslucentEnter);

                                    msgSend = Message.obtain();
                                    msgSend.what = MSG_CHANGE_STYLE;
                                    msgSend.arg1 = style;
                                    mHandler.sendMessageDelayed(msgSend, (int) (HALF_ANIM_TIME * 0.8));
                                    break;
                            }
                            break;
                        case MSG_CHANGE_STYLE:
                            setStyle(style);
                            break;
                        // Runs 2000 ms after initData. A video is always loaded at startup, so
                        // when no scene is active (mQingjing 0 or 1) it is paused here and
                        // style_bg and view_mengban are shown over it.
                        case MSG_VIDEO_INIT:
                            LogUtil.writeDebug("初始化视频完成");
                            if (mQingjing <= 1) {
                                video_view.pause();
                                style_bg.setVisibility(View.VISIBLE);
                                view_mengban.setVisibility(View.VISIBLE);
                            } else {
                                style_bg.setVisibility(View.GONE);
                                view_mengban.setVisibility(View.GONE);
                            }
                            break;
                        // Delayed hide of the color background once a scene video has been
                        // started. preHideStyleBg is cleared so a later mode switch can queue
                        // another hide.
                        case MSG_VIDEO_PLAY:
                            LogUtil.writeDebug("显示视频style_bg.getVisibility():" + style_bg.getVisibility());
                            if (style_bg.getVisibility() != View.GONE) {
                                style_bg.setVisibility(View.GONE);
                            }
                            if (view_mengban.getVisibility() != View.GONE) {
                                view_mengban.setVisibility(View.GONE);
                            }
                            preHideStyleBg = false;
                            break;
                        // Closes the resend window. Each write removes and re-posts this message,
                        // so the window ends RESEND_CMD_PERIOD after the latest write.
                        case MSG_RESEND_CMD:
                            canReSendCMD = false;
                            break;
                        // No ACTION_DATA_READ arrived for READ_OUTTIME after a timer read. Polling
                        // stops and the service connection is closed. With Bluetooth still enabled
                        // it reconnects; otherwise it takes the same path as a failed reconnect.
                        case MSG_READ_DATA_OUTTIME:
                            readOutTime = true;
                            stopRefreshTimer();

                            if (BluetoothLeService.getInstance() != null) {
                                BluetoothLeService.getInstance().close();
                            }
                            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                            if (mBluetoothAdapter.isEnabled()) {
                                reConnecte();
                            } else {
                                reConnecting = false;
                                MyApplication.appContext.mConnected = false;
                                stopService(new Intent(mThis, BluetoothLeService.class));
                                ActivityTack.getInstanse().finishAll();
                                SystemUtil.restartBluetooth(getApplicationContext());
                                Intent intentActivity = new Intent(mThis, ScanDeviceActivity.class);
                                intentActivity.putExtra("state", ScanDeviceActivity.STATE_DISCONNECT);
                                intentActivity.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", mDeviceAddress);
                                mThis.startActivity(intentActivity);
                            }
                            break;
                        // Reconnect failed within CONNECT_PERIOD. It clears the connected flag,
                        // stops the service, finishes the tracked activities, restarts Bluetooth
                        // and opens the scan screen in the disconnect state with the last address.
                        case MSG_CONNECT_OUTTIME:
                            LogUtil.writeDebug("重连失败");
                            reConnecting = false;
                            MyApplication.appContext.mConnected = false;
                            stopService(new Intent(mThis, BluetoothLeService.class));
                            ActivityTack.getInstanse().finishAll();
                            SystemUtil.restartBluetooth(getApplicationContext());
                            Intent intentActivity = new Intent(mThis, ScanDeviceActivity.class);
                            intentActivity.putExtra("state", ScanDeviceActivity.STATE_DISCONNECT);
                            intentActivity.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", mDeviceAddress);
                            mThis.startActivity(intentActivity);
                            break;
                        default:
                            break;
                    }
                }
            };
            mLampData = AromaLampData.getInstance();

            // Saved brightness, used for every custom color built before the first drag.
            mBrightness = SPEngine.getSPEngine().getBrightness();

            // Only the hue of the device color is kept long-term. Saturation and value are rebuilt
            // from mBrightness whenever a custom color is made.
            mHsv = new float[3];
            Color.colorToHSV(mLampData.getRGB(), mHsv);

            mLampSwitch = mLampData.getLampSwitch();
            mAromaSwitch = mLampData.getAromaSwitch();

            // The device name and address from the launching intent are also stored on the
            // application object for use elsewhere.
            Intent intent = getIntent();
            mDeviceName = intent.getStringExtra("com.quamevio.aromalamp.EXTRA_NAME");
            mDeviceAddress = intent.getStringExtra("com.quamevio.aromalamp.EXTRA_ADDRESS");
            MyApplication.appContext.mDeviceAddress = mDeviceAddress;
            MyApplication.appContext.mDeviceName = mDeviceName;

            setNormalStyleImage();
            DisplayMetrics dis = UIUtil.getDisplayMetrics(this);
            LogUtil.writeDebug("density:" + dis.density + ",widthPixels:" + dis.widthPixels);
            // Shrinks the ten buttons when five of them would not fit at imgDefaultDp. Example:
            // widthPixels 600, minPadding 20 and density 2 give (600 - 20) / 2 / 5 = 58 dp, which
            // is below 66, so every button gets a square dp2px(58) size. At widthPixels 720 the
            // result is 70 dp and the layout sizes are kept.
            int minPadding = UIUtil.dp2px(this, 10);
            int maxDp = (int) ((dis.widthPixels - minPadding) / dis.density / 5);
            if (maxDp < imgDefaultDp) {
                int destPx = UIUtil.dp2px(this, maxDp);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(destPx, destPx);
                for (ImageView iv : iv_lampArr) {
                    iv.setLayoutParams(params);
                }
            }

            ViewConfiguration configuration = ViewConfiguration.get(this);
            touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
            // Starting values for the aroma view and the watch. The first pass of updateStateUI
            // replaces both with device data.
            multi_function_view.setStyle(MultiFunctionView.STYLE_OPEN_AROMA);
            watch_view.setSeconds(3789);

            animTopIn = AnimationUtils.loadAnimation(this, R.anim.top_in);
            animTopOut = AnimationUtils.loadAnimation(this, R.anim.top_out);
            animBottomIn = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
            animBottomOut = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
            animTranslucentEnter = AnimationUtils.loadAnimation(this, R.anim.translucent_enter);
            animTranslucentExit = AnimationUtils.loadAnimation(this, R.anim.translucent_exit);
            animBottomToCenter = AnimationUtils.loadAnimation(this, R.anim.bottom_to_center);
            animCenterToBottom = AnimationUtils.loadAnimation(this, R.anim.center_to_bottom);
            animCenterToTop = AnimationUtils.loadAnimation(this, R.anim.center_to_top);
            animEnlargeExit = AnimationUtils.loadAnimation(this, R.anim.translucent_enlarge_exit);
            animAlphaEnter = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
            animAlphaExit = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);

            myAnimationListener = new MyAnimationListener();
            // The starting style comes from the device switches before any video work begins.
            initStyle();

            // The video loops once prepared, so a scene background plays until paused.
            video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
            // Works out the starting mode from the device. Auto RGB gives 0. Otherwise the color
            // is mapped to a scene, but if the saved mode is 1 and the saved custom color equals
            // the device color, the mode stays 1. This way a custom color that happens to match a
            // scene color is not taken for that scene.
            mLampSwitch = mLampData.getLampSwitch();
            if (mLampSwitch) {
                boolean autoRGB = mLampData.getAutoRGB();
                if (!autoRGB) {
                    int lampColor = mLampData.getRGB();
                    int tQingjing = Tools.getQingJingByColor(lampColor);
                    mQingjing = tQingjing;
                    if (tQingjing > 1) {
                        int zdyColor = SPEngine.getSPEngine().getZdjcolor();
                        int qingjing = SPEngine.getSPEngine().getQingjing();
                        if ((1 == qingjing) && (zdyColor == lampColor)) {
                            mQingjing = 1;
                        }
                    }
                    if (mQingjing > 1) {
                        int videoId = Tools.getQingJingVideo(mQingjing);
                        Uri uri = Uri.parse("android.resource://" + pkgName + "/" + videoId);
                        video_view.setVideoURI(uri);
                        curUriQingJing = mQingjing;
                        video_view.start();
                        initVedio = true;
                        view_mengban.setVisibility(View.GONE);
                    } else {
                        // The device color is not a scene color, so it becomes the saved custom
                        // color.
                        mQingjing = 1;
                        SPEngine.getSPEngine().setZdjcolor(lampColor);
                    }
                } else {
                    mQingjing = 0;
                }
            }
            // When no scene video was started, scene 5's video is still loaded and started.
            // MSG_VIDEO_INIT pauses it two seconds later if no scene is active.
            if (!initVedio) {
                int videoId = Tools.getQingJingVideo(5);
                Uri uri = Uri.parse("android.resource://" + pkgName + "/" + videoId);
                video_view.setVideoURI(uri);
                curUriQingJing = 5;
                video_view.start();
            }
            mHandler.sendEmptyMessageDelayed(MSG_VIDEO_INIT, 2000);
            // Gesture step 0 shows the horizontal hint, step 1 the vertical hint. At step 2 or
            // more the plain layout has no tip view, so nothing is set.
            if (iv_gesture_tip != null) {
                int gestureStep = SPEngine.getSPEngine().getGestureStep();
                if (gestureStep < 1) {
                    iv_gesture_tip.setImageResource(R.drawable.gesture_horizontal);
                    tv_gesture_tip.setText(GESTURE_HORIZONTAL);
                } else if (gestureStep < 2) {
                    iv_gesture_tip.setImageResource(R.drawable.gesture_vertical);
                    tv_gesture_tip.setText(GESTURE_VERTICAL);
                }
            }
        }
    }

    /**
     * Wires click, color, touch and timer listeners. Like the other setup steps it is skipped when
     * isRecreate is true.
     */
    @Override
    protected void bindEvent() {
        if (!isRecreate) {
            iv_open_lamp.setOnClickListener(this);
            iv_open_aroma.setOnClickListener(this);
            iv_set.setOnClickListener(this);
            btn_reopen_aroma.setOnClickListener(this);

            LampQingJingClickListener lampLis = new LampQingJingClickListener();
            for (int i = 0; i < iv_lampArr.length; i++) {
                iv_lampArr[i].setOnClickListener(lampLis);
            }
            multi_function_view.setOnClickListener(this);
            tv_guandeng.setOnClickListener(this);
            tv_dengguang_queshui.setOnClickListener(this);

            tv_dengguang_time.setOnClickListener(this);
            btn_close_aroma.setOnClickListener(this);

            // Starts the color view at the hue taken from the device color in initData.
            color_view.updateColorSelection(mHsv[0]);
            color_view.setOnColorChangedListener(new ColorView.OnColorChangedListener() {
                @Override
                public void onColorChanged(ColorView view, int color) {
                    // Keeps the picked hue but forces saturation 1.5 - mBrightness and value
                    // mBrightness. Example: brightness 0.8 gives S 0.7 and V 0.8.
                    Color.colorToHSV(color, mHsv);
                    mHsv[1] = 1.5f - mBrightness;
                    mHsv[2] = mBrightness;
                    int destColor = Color.HSVToColor(mHsv);
                    curColor = lastColor = destColor;
                    setStyleBgColor(curColor);
                    long curTime = System.currentTimeMillis();
                    // Throttled to one command per SET_COLOR_PERIOD, while the background follows
                    // every change. lastCMDColor records what was really sent, so
                    // ColorTouchListener's finger-up step can send the final color if the last
                    // change was skipped.
                    if (Math.abs(curTime - lastSetColorTime) > SET_COLOR_PERIOD) {
                        LogUtil.writeDebug("发送颜色命令 :" + Integer.toHexString(destColor));
                        lastCMDColor = destColor;
                        lastSetColorTime = curTime;

                        SPEngine.getSPEngine().setZdjcolor(destColor);
                        sendThreadCMD(mLampData.getRGBCMD(destColor));
                    } else {
                        LogUtil.writeDebug("颜色变化太快");
                    }
                }
            });
            ll_style_show_lamp_main.setOnTouchListener(new ColorTouchListener());
            watch_view.setOnTimeChangedListener(new WatchView.OnTimeChangedListener() {

                @Override
                public void onTimeChanged(WatchView watchView, int oldMinute, int newMinute) {
                    // Only positive minutes are accepted. The value is sent to the device, shown
                    // as seconds on the watch, saved as the default used when aroma is next
                    // opened, and recorded as an analytics event.
                    if (newMinute > 0) {
                        LogUtil.writeDebug("发送设置雾化时间:" + newMinute);
                        sendThreadCMD(mLampData.getAromaTimerCMD(newMinute));
                        watch_view.setSeconds(newMinute * 60);

                        SPEngine.getSPEngine().setAromaMinute(newMinute);
                        LogUtil.writeDebug("进行雾化时间统计:" + newMinute);
                        Map<String, String> map_value = new HashMap<String, String>();
                        map_value.put("minute", Integer.toString(newMinute));
                        MobclickAgent.onEventValue(mThis, "FogTime", map_value, newMinute);
                    } else {
                        ToastUtil.showToastShort(mThis, "雾化时间必须大于0");
                    }
                }
            });
            watch_view.setDescTextView(tv_adjust_time_desc);
        }
    }

    /**
     * Values 1 to 7 are layouts that stay on screen. Values 20 and up each name a source and a
     * target: setStyle starts the source's exit animations and posts the target, and the target is
     * committed about 1.8 × HALF_ANIM_TIME later.
     */
    private final static int STYLE_NONE = 1;
    private final static int STYLE_SHOW_LAMP_MAIN = 2;
    private final static int STYLE_SHOW_AROMA_TIME = 3;
    private final static int STYLE_SHOW_QUESHUI = 4;
    private final static int STYLE_ADJUST_LAMP_PRE = 5;
    private final static int STYLE_ADJUST_HUE = 6;
    private final static int STYLE_ADJUST_BRIGHTNESS = 7;

    private final static int STYLE_SHOW_LAMP_MAIN_2_NONE = 20;
    private final static int STYLE_SHOW_LAMP_MAIN_2_SHOW_AROMA_TIME = 22;
    private final static int STYLE_SHOW_LAMP_MAIN_2_SHOW_QUESHUI = 23;

    private final static int STYLE_NONE_2_SHOW_LAMP_MAIN = 24;
    private final static int STYLE_NONE_2_SHOW_AROMA_TIME = 25;
    private final static int STYLE_NONE_2_SHOW_QUESHUI = 26;
    private final static int STYLE_SHOW_AROMA_TIME_2_NONE = 27;
    private final static int STYLE_SHOW_AROMA_TIME_2_SHOW_LAMP_MAIN = 28;
    private final static int STYLE_SHOW_QUESHUI_2_SHOW_LAMP_MAIN = 29;

    /*
     * 切换界面状态，20及以上为过场动画状态
     */
    private final synchronized void setStyle(int style) {
        // Does nothing when the style is unchanged, so a repeated refresh or the committing
        // MSG_CHANGE_STYLE cannot restart animations. Each stable style sets the visibility of
        // every container. A transition only animates and schedules the next stage.
        if (curStyle != style) {
            curStyle = style;
            // The gesture tip is shown only on the plain or pre-adjust lamp layout in custom-color
            // mode, and only until both gesture steps are done.
            if (iv_gesture_tip != null) {
                int gestureStep = SPEngine.getSPEngine().getGestureStep();
                if ((gestureStep < 2) && (1 == mQingjing) && (((STYLE_SHOW_LAMP_MAIN == curStyle)) || (STYLE_ADJUST_LAMP_PRE == curStyle))) {
                    iv_gesture_tip.setVisibility(View.VISIBLE);
                    tv_gesture_tip.setVisibility(View.VISIBLE);
                } else {
                    iv_gesture_tip.setVisibility(View.GONE);
                    tv_gesture_tip.setVisibility(View.GONE);
                }
            }
            Message msg;
            switch (curStyle) {
                // Both switches are off. Only the state bar and the open buttons in
                // rl_style_none_container remain, over a flat background.
                case STYLE_NONE:
                    if (view_mengban.getVisibility() != View.GONE) {
                        view_mengban.setVisibility(View.GONE);
                    }
                    if (rl_state_bar.getVisibility() != View.VISIBLE) {
                        rl_state_bar.setVisibility(View.VISIBLE);
                    }

                    if (rl_style_none_container.getVisibility() != View.VISIBLE) {
                        rl_style_none_container.setVisibility(View.VISIBLE);
                    }
                    if (ll_style_show_lamp_main.getVisibility() != View.INVISIBLE) {
                        ll_style_show_lamp_main.setVisibility(View.INVISIBLE);
                    }
                    if (color_view.getVisibility() != View.INVISIBLE) {
                        color_view.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_show_queshui.getVisibility() != View.INVISIBLE) {
                        ll_style_show_queshui.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_adjust_time.getVisibility() != View.INVISIBLE) {
                        ll_style_adjust_time.setVisibility(View.INVISIBLE);
                    }

                    // 0xFF32313F has luma about 0.299·50 + 0.587·49 + 0.114·63 ≈ 50.9. That is
                    // below 200, so setStyleBgColor also hides text_mask.
                    setStyleBgColor(0xFF32313F);
                    style_bg.setVisibility(View.VISIBLE);
                    break;
                // Scene videos are not covered by view_mengban; the color modes are.
                case STYLE_SHOW_LAMP_MAIN:
                    if (mQingjing > 1) {
                        if (view_mengban.getVisibility() != View.GONE) {
                            view_mengban.setVisibility(View.GONE);
                        }
                    } else {
                        view_mengban.setVisibility(View.VISIBLE);
                    }
                    rl_state_bar.setVisibility(View.VISIBLE);
                    rl_style_none_container.setVisibility(View.INVISIBLE);
                    ll_style_show_lamp_main.setVisibility(View.VISIBLE);
                    LogUtil.writeDebug("444ll_style_show_lamp_top.setVisibility(View.VISIBLE)");
                    ll_style_show_lamp_top.setVisibility(View.VISIBLE);
                    multi_function_view.setVisibility(View.VISIBLE);
                    color_view.setVisibility(View.INVISIBLE);
                    ll_style_show_queshui.setVisibility(View.INVISIBLE);
                    ll_style_adjust_time.setVisibility(View.INVISIBLE);
                    // When aroma is not wanted, the aroma button shows its open state. Otherwise
                    // updateStateUI chooses between countdown and open.
                    if (!mAromaSwitch) {
                        multi_function_view.setStyle(MultiFunctionView.STYLE_OPEN_AROMA);
                    }
                    break;
                // view_mengban stays off while a scene plays or the lamp is off, because then no
                // color background is shown.
                case STYLE_SHOW_AROMA_TIME:
                    if ((mQingjing > 1) || (!mLampSwitch)) {
                        view_mengban.setVisibility(View.GONE);
                    } else {
                        view_mengban.setVisibility(View.VISIBLE);
                    }
                    if (rl_state_bar.getVisibility() != View.VISIBLE) {
                        rl_state_bar.setVisibility(View.VISIBLE);
                    }
                    if (rl_style_none_container.getVisibility() != View.INVISIBLE) {
                        rl_style_none_container.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_show_lamp_main.getVisibility() != View.INVISIBLE) {
                        ll_style_show_lamp_main.setVisibility(View.INVISIBLE);
                    }
                    if (color_view.getVisibility() != View.INVISIBLE) {
                        color_view.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_show_queshui.getVisibility() != View.INVISIBLE) {
                        ll_style_show_queshui.setVisibility(View.INVISIBLE);
                    }

                    if (ll_style_adjust_time.getVisibility() != View.VISIBLE) {
                        ll_style_adjust_time.setVisibility(View.VISIBLE);
                    }
                    break;
                case STYLE_SHOW_QUESHUI:
                    if (mQingjing > 1) {
                        view_mengban.setVisibility(View.GONE);
                    } else {
                        view_mengban.setVisibility(View.VISIBLE);
                    }
                    if (rl_state_bar.getVisibility() != View.VISIBLE) {
                        rl_state_bar.setVisibility(View.VISIBLE);
                    }
                    if (rl_style_none_container.getVisibility() != View.INVISIBLE) {
                        rl_style_none_container.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_show_lamp_main.getVisibility() != View.INVISIBLE) {
                        ll_style_show_lamp_main.setVisibility(View.INVISIBLE);
                    }
                    if (color_view.getVisibility() != View.INVISIBLE) {
                        color_view.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_show_queshui.getVisibility() != View.VISIBLE) {
                        ll_style_show_queshui.setVisibility(View.VISIBLE);
                    }
                    if (ll_style_adjust_time.getVisibility() != View.INVISIBLE) {
                        ll_style_adjust_time.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Finger is down in custom-color mode. Top bar, aroma button and state bar are
                // hidden, but ll_style_show_lamp_main stays visible because it is the view
                // receiving the drag.
                case STYLE_ADJUST_LAMP_PRE:
                    if (view_mengban.getVisibility() != View.VISIBLE) {
                        view_mengban.setVisibility(View.VISIBLE);
                    }
                    if (rl_state_bar.getVisibility() != View.INVISIBLE) {
                        rl_state_bar.setVisibility(View.INVISIBLE);
                    }
                    if (rl_style_none_container.getVisibility() != View.INVISIBLE) {
                        rl_style_none_container.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_show_lamp_top.getVisibility() != View.INVISIBLE) {
                        ll_style_show_lamp_top.setVisibility(View.INVISIBLE);
                    }
                    if (multi_function_view.getVisibility() != View.INVISIBLE) {
                        multi_function_view.setVisibility(View.INVISIBLE);
                    }
                    if (color_view.getVisibility() != View.INVISIBLE) {
                        color_view.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_show_queshui.getVisibility() != View.INVISIBLE) {
                        ll_style_show_queshui.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_adjust_time.getVisibility() != View.INVISIBLE) {
                        ll_style_adjust_time.setVisibility(View.INVISIBLE);
                    }
                    break;
                // A horizontal drag shows color_view so the hue selection is visible.
                case STYLE_ADJUST_HUE:
                    view_mengban.setVisibility(View.VISIBLE);
                    if (rl_state_bar.getVisibility() != View.INVISIBLE) {
                        rl_state_bar.setVisibility(View.INVISIBLE);
                    }
                    if (rl_style_none_container.getVisibility() != View.INVISIBLE) {
                        rl_style_none_container.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_show_lamp_main.getVisibility() != View.INVISIBLE) {
                        ll_style_show_lamp_main.setVisibility(View.INVISIBLE);
                    }
                    color_view.setVisibility(View.VISIBLE);
                    if (ll_style_show_queshui.getVisibility() != View.INVISIBLE) {
                        ll_style_show_queshui.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_adjust_time.getVisibility() != View.INVISIBLE) {
                        ll_style_adjust_time.setVisibility(View.INVISIBLE);
                    }
                    break;
                // A vertical drag hides everything except the color background and view_mengban.
                case STYLE_ADJUST_BRIGHTNESS:
                    view_mengban.setVisibility(View.VISIBLE);
                    if (rl_state_bar.getVisibility() != View.INVISIBLE) {
                        rl_state_bar.setVisibility(View.INVISIBLE);
                    }
                    if (rl_style_none_container.getVisibility() != View.INVISIBLE) {
                        rl_style_none_container.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_show_lamp_main.getVisibility() != View.INVISIBLE) {
                        ll_style_show_lamp_main.setVisibility(View.INVISIBLE);
                    }
                    if (color_view.getVisibility() != View.INVISIBLE) {
                        color_view.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_show_queshui.getVisibility() != View.INVISIBLE) {
                        ll_style_show_queshui.setVisibility(View.INVISIBLE);
                    }
                    if (ll_style_adjust_time.getVisibility() != View.INVISIBLE) {
                        ll_style_adjust_time.setVisibility(View.INVISIBLE);
                    }
                    break;
                /*
                 * 过场动画，结束后切换到目标状态
                 */
                case STYLE_SHOW_LAMP_MAIN_2_NONE:
                    // Lamp switched off with aroma off: the main layout fades out, then the none
                    // style enters.
                    ll_style_show_lamp_main.startAnimation(animTranslucentExit);
                    msg = Message.obtain();
                    msg.what = MSG_CHANGE_STYLE_ANIM;
                    msg.arg1 = STYLE_NONE;
                    mHandler.sendMessageDelayed(msg, HALF_ANIM_TIME);
                    break;
                case STYLE_SHOW_LAMP_MAIN_2_SHOW_AROMA_TIME:
                    // The aroma button moves to the center and the top bar slides out, leading
                    // into the aroma-time layout.
                    multi_function_view.startAnimation(animBottomToCenter);

                    ll_style_show_lamp_top.startAnimation(animTopOut);

                    msg = Message.obtain();
                    msg.what = MSG_CHANGE_STYLE_ANIM;
                    msg.arg1 = STYLE_SHOW_AROMA_TIME;
                    mHandler.sendMessageDelayed(msg, HALF_ANIM_TIME);
                    break;
                case STYLE_SHOW_LAMP_MAIN_2_SHOW_QUESHUI:
                    multi_function_view.startAnimation(animBottomToCenter);

                    ll_style_show_lamp_top.startAnimation(animTopOut);

                    msg = Message.obtain();
                    msg.what = MSG_CHANGE_STYLE_ANIM;
                    msg.arg1 = STYLE_SHOW_QUESHUI;
                    mHandler.sendMessageDelayed(msg, HALF_ANIM_TIME);
                    break;
                // Lamp opened from the none style: the aroma button drops to the bottom and the
                // lamp button grows out before the lamp layout enters.
                case STYLE_NONE_2_SHOW_LAMP_MAIN:
                    iv_open_aroma.startAnimation(animCenterToBottom);
                    iv_open_lamp.startAnimation(animEnlargeExit);
                    msg = Message.obtain();
                    msg.what = MSG_CHANGE_STYLE_ANIM;
                    msg.arg1 = STYLE_SHOW_LAMP_MAIN;
                    mHandler.sendMessageDelayed(msg, HALF_ANIM_TIME);
                    break;
                // Aroma opened from the none style: the lamp button moves up while the aroma
                // button grows out.
                case STYLE_NONE_2_SHOW_AROMA_TIME:
                    iv_open_lamp.startAnimation(animCenterToTop);
                    iv_open_aroma.startAnimation(animEnlargeExit);
                    msg = Message.obtain();
                    msg.what = MSG_CHANGE_STYLE_ANIM;
                    msg.arg1 = STYLE_SHOW_AROMA_TIME;
                    mHandler.sendMessageDelayed(msg, HALF_ANIM_TIME);
                    break;
                case STYLE_NONE_2_SHOW_QUESHUI:
                    iv_open_lamp.startAnimation(animCenterToTop);
                    iv_open_aroma.startAnimation(animEnlargeExit);
                    msg = Message.obtain();
                    msg.what = MSG_CHANGE_STYLE_ANIM;
                    msg.arg1 = STYLE_SHOW_QUESHUI;
                    mHandler.sendMessageDelayed(msg, HALF_ANIM_TIME);
                    break;
                case STYLE_SHOW_AROMA_TIME_2_NONE:
                    ll_style_adjust_time.startAnimation(animTranslucentExit);
                    msg = Message.obtain();
                    msg.what = MSG_CHANGE_STYLE_ANIM;
                    msg.arg1 = STYLE_NONE;
                    mHandler.sendMessageDelayed(msg, HALF_ANIM_TIME);
                    break;
                // The timer's bottom part drops and its top fades before the lamp layout returns.
                case STYLE_SHOW_AROMA_TIME_2_SHOW_LAMP_MAIN:
                    ll_adjust_time_bottom.startAnimation(animCenterToBottom);
                    ll_adjust_time_top.startAnimation(animTranslucentExit);
                    msg = Message.obtain();
                    msg.what = MSG_CHANGE_STYLE_ANIM;
                    msg.arg1 = STYLE_SHOW_LAMP_MAIN;
                    mHandler.sendMessageDelayed(msg, HALF_ANIM_TIME);
                    break;
                case STYLE_SHOW_QUESHUI_2_SHOW_LAMP_MAIN:
                    iv_style_queshui.startAnimation(animCenterToBottom);
                    ll_show_queshui_top.startAnimation(animTranslucentExit);
                    msg = Message.obtain();
                    msg.what = MSG_CHANGE_STYLE_ANIM;
                    msg.arg1 = STYLE_SHOW_LAMP_MAIN;
                    mHandler.sendMessageDelayed(msg, HALF_ANIM_TIME);
                    break;

            }
        }
    }

    /**
     * Switches all ten buttons to the scene icon set. curImageStyle skips the loop when that set
     * is already shown.
     */
    @SuppressWarnings("deprecation")
    private void setQingJingStyleImage() {
        if (curImageStyle != CUR_STYLE_QINGJING) {
            curImageStyle = CUR_STYLE_QINGJING;
            for (int i = 0; i < iv_lampArr.length; i++) {
                iv_lampArr[i].setImageResource(resImgQingJing[i]);
            }
        }
    }

    /**
     * Switches all ten buttons to the normal icon set, using the same cache as
     * setQingJingStyleImage.
     */
    private void setNormalStyleImage() {
        if (curImageStyle != CUR_STYLE_NORMAL) {
            curImageStyle = CUR_STYLE_NORMAL;
            for (int i = 0; i < iv_lampArr.length; i++) {
                iv_lampArr[i].setImageResource(resImgNormal[i]);
            }
        }
    }

    /**
     * Each button starts its layout transition first, then updates the intended switch. A command
     * is sent only when the device state differs from what the button asks for.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_set:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            // Sends the lamp command only if the device reports the lamp off. If the device is
            // already on, only the layout changes.
            case R.id.iv_open_lamp:
                setStyle(STYLE_NONE_2_SHOW_LAMP_MAIN);
                mLampSwitch = true;
                LogUtil.writeDebug("mQingjing:" + mQingjing);
                if (!mLampData.getLampSwitch()) {
                    LogUtil.writeDebug("发送开灯命令");
                    sendThreadCMD(mLampData.getLampSwitchCMD());
                    MobclickAgent.onEvent(this, "LightOn");
                }
                break;
            case R.id.iv_open_aroma:
                mAromaSwitch = true;
                setStyle(STYLE_NONE_2_SHOW_AROMA_TIME);
                // If the device already runs aroma with time left, nothing is sent. If it is off,
                // it is switched on and the saved minutes are sent and shown. If it is on with no
                // time left, only the timer is sent.
                if (mLampData.getAromaSwitch() && (mLampData.getLeftTime() > 0)) {

                } else {
                    if (!mLampData.getAromaSwitch()) {
                        LogUtil.writeDebug("发送开雾化命令");
                        sendThreadCMD(mLampData.getAromaSwitchCMD());
                        MobclickAgent.onEvent(mThis, "OpenFog");
                        LogUtil.writeDebug("发送设置雾化时间命令");
                        sendThreadCMD(mLampData.getAromaTimerCMD(SPEngine.getSPEngine().getAromaMinute()));
                        watch_view.setSeconds(SPEngine.getSPEngine().getAromaMinute() * 60);
                    } else {
                        LogUtil.writeDebug("发送设置雾化时间命令");
                        sendThreadCMD(mLampData.getAromaTimerCMD(SPEngine.getSPEngine().getAromaMinute()));
                    }
                }
                break;
            // The outgoing transition depends on whether the device's aroma is on.
            case R.id.tv_guandeng:
                if (mLampData.getAromaSwitch()) {
                    setStyle(STYLE_SHOW_LAMP_MAIN_2_SHOW_AROMA_TIME);
                } else {
                    setStyle(STYLE_SHOW_LAMP_MAIN_2_NONE);
                }

                LogUtil.writeDebug("发送关灯命令");
                // This goes through sendAppCMD, whose updateStateUI call runs first. Since a
                // transition style was just set, that call returns early.
                sendAppCMD(mLampData.getLampSwitchCMD());

                // Presents the lamp as off at once, without waiting for a device read. The color
                // is flat, view_mengban is hidden, the video is paused and style_bg is shown.
                mLampSwitch = false;
                setStyleBgColor(0xFF32313F);
                if (view_mengban.getVisibility() != View.GONE) {
                    view_mengban.setVisibility(View.GONE);
                }
                if (video_view.isPlaying()) {
                    video_view.pause();
                }
                if (style_bg.getVisibility() != View.VISIBLE) {
                    style_bg.setVisibility(View.VISIBLE);
                }

                MobclickAgent.onEvent(this, "LightOff");
                break;
            // Same aroma-open logic as iv_open_aroma, but leaving from the lamp layout.
            case R.id.multi_function_view:
                mAromaSwitch = true;
                setStyle(STYLE_SHOW_LAMP_MAIN_2_SHOW_AROMA_TIME);
                if (mLampData.getAromaSwitch() && (mLampData.getLeftTime() > 0)) {

                } else {
                    if (!mLampData.getAromaSwitch()) {
                        LogUtil.writeDebug("发送开雾化命令");
                        sendThreadCMD(mLampData.getAromaSwitchCMD());
                        MobclickAgent.onEvent(mThis, "OpenFog");
                        LogUtil.writeDebug("发送设置雾化时间命令");
                        sendThreadCMD(mLampData.getAromaTimerCMD(SPEngine.getSPEngine().getAromaMinute()));
                        watch_view.setSeconds(SPEngine.getSPEngine().getAromaMinute() * 60);
                    } else {
                        LogUtil.writeDebug("发送设置雾化时间命令");
                        sendThreadCMD(mLampData.getAromaTimerCMD(SPEngine.getSPEngine().getAromaMinute()));
                    }
                }
                break;
            // Switches the lamp on from the queshui layout and returns to the lamp layout.
            case R.id.tv_dengguang_queshui:
                setStyle(STYLE_SHOW_QUESHUI_2_SHOW_LAMP_MAIN);
                mLampSwitch = true;
                if (!mLampData.getLampSwitch()) {
                    LogUtil.writeDebug("发送开灯命令");
                    sendThreadCMD(mLampData.getLampSwitchCMD());
                    MobclickAgent.onEvent(this, "LightOn");
                }
                break;
            // Sets the aroma-time style directly, without a transition, and cross-fades queshui
            // out and the timer in. Aroma is then reopened with the same rules as iv_open_aroma.
            case R.id.btn_reopen_aroma:
                setStyle(STYLE_SHOW_AROMA_TIME);
                ll_style_show_queshui.startAnimation(animAlphaExit);
                ll_style_adjust_time.startAnimation(animAlphaEnter);
                mAromaSwitch = true;
                if (mLampData.getAromaSwitch() && (mLampData.getLeftTime() > 0)) {

                } else {
                    if (!mLampData.getAromaSwitch()) {
                        LogUtil.writeDebug("发送开雾化命令");
                        sendThreadCMD(mLampData.getAromaSwitchCMD());
                        MobclickAgent.onEvent(mThis, "OpenFog");
                        LogUtil.writeDebug("发送设置雾化时间命令");
                        sendThreadCMD(mLampData.getAromaTimerCMD(SPEngine.getSPEngine().getAromaMinute()));
                        watch_view.setSeconds(SPEngine.getSPEngine().getAromaMinute() * 60);
                    } else {
                        LogUtil.writeDebug("发送设置雾化时间命令");
                        sendThreadCMD(mLampData.getAromaTimerCMD(SPEngine.getSPEngine().getAromaMinute()));
                    }
                }
                break;
            // Switches the lamp on from the timer layout and moves to the lamp layout.
            case R.id.tv_dengguang_time:
                setStyle(STYLE_SHOW_AROMA_TIME_2_SHOW_LAMP_MAIN);
                mLampSwitch = true;
                if (!mLampData.getLampSwitch()) {
                    LogUtil.writeDebug("发送开灯命令");
                    sendThreadCMD(mLampData.getLampSwitchCMD());
                    MobclickAgent.onEvent(this, "LightOn");
                }
                break;
            // Closes aroma. The layout goes to the lamp view if the device lamp is on, otherwise
            // to the none style.
            case R.id.btn_close_aroma:
                if (mLampData.getLampSwitch()) {
                    setStyle(STYLE_SHOW_AROMA_TIME_2_SHOW_LAMP_MAIN);
                } else {
                    setStyle(STYLE_SHOW_AROMA_TIME_2_NONE);
                }
                mAromaSwitch = false;
                if (mLampData.getAromaSwitch()) {
                    LogUtil.writeDebug("发送关雾化命令");
                    sendThreadCMD(mLampData.getAromaSwitchCMD());
                    MobclickAgent.onEvent(mThis, "CloseFog");
                }
                break;
        }
    }

    /**
     * Handles the ten mode buttons. Each click changes mQingjing, switches the background between
     * color and video, sends the matching command, saves the mode and leaves only the active
     * button disabled.
     */
    class LampQingJingClickListener implements View.OnClickListener {
        @Override
        public synchronized void onClick(View v) {
            // The clicked button is disabled before anything else, and the loop at the end keeps
            // it disabled because it is now the active mode.
            v.setEnabled(false);
            switch (v.getId()) {
                // Auto RGB mode shows the current HSV color behind view_mengban and pauses any
                // scene video. The auto command is sent only if the device is not already in auto
                // mode.
                case R.id.iv_lamp_jianbian:
                    mQingjing = 0;
                    tv_qingjing_name.setText("当前属" + Tools.getQingJingName(mQingjing) + "模式");
                    view_mengban.setVisibility(View.VISIBLE);
                    style_bg.setVisibility(View.VISIBLE);
                    setStyleBgColor(Color.HSVToColor(mHsv));
                    setNormalStyleImage();

                    if (video_view.isPlaying()) {
                        video_view.pause();
                    }
                    style_bg.setVisibility(View.VISIBLE);
                    if (iv_gesture_tip != null) {
                        iv_gesture_tip.setVisibility(View.GONE);
                        tv_gesture_tip.setVisibility(View.GONE);
                    }

                    boolean autoRGB = mLampData.getAutoRGB();
                    if (!autoRGB) {
                        sendThreadCMD(mLampData.getAutoRGBCMD());
                    }

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("scene", Tools.getQingJingName(mQingjing));
                    MobclickAgent.onEvent(mThis, "SelectScene", map);
                    break;
                // Custom-color mode restores the saved custom color and sends it to the device. It
                // also shows the gesture tip while the gesture steps are unfinished.
                case R.id.iv_lamp_zidingyi:
                    mQingjing = 1;
                    tv_qingjing_name.setText("当前属" + Tools.getQingJingName(mQingjing) + "模式");
                    view_mengban.setVisibility(View.VISIBLE);
                    setNormalStyleImage();

                    curColor = SPEngine.getSPEngine().getZdjcolor();
                    Color.colorToHSV(curColor, mHsv);
                    // A saved color equal to 0xFFFA8186 gets its saturation and value rebuilt from
                    // mBrightness before it is shown and sent.
                    if (curColor == 0xFFFA8186) {
                        mHsv[1] = 1.5f - mBrightness;
                        mHsv[2] = mBrightness;
                        curColor = Color.HSVToColor(mHsv);
                    }

                    style_bg.setVisibility(View.VISIBLE);
                    setStyleBgColor(curColor);

                    if (video_view.isPlaying()) {
                        video_view.pause();
                    }
                    style_bg.setVisibility(View.VISIBLE);
                    if (iv_gesture_tip != null) {
                        int gestureStep = SPEngine.getSPEngine().getGestureStep();
                        if ((gestureStep < 2) && (mQingjing == 1)) {
                            iv_gesture_tip.setVisibility(View.VISIBLE);
                            tv_gesture_tip.setVisibility(View.VISIBLE);
                        } else {
                            iv_gesture_tip.setVisibility(View.GONE);
                            tv_gesture_tip.setVisibility(View.GONE);
                        }
                    }
                    LogUtil.writeDebug("设置自定义颜色:" + Integer.toHexString(curColor));
                    sendThreadCMD(mLampData.getRGBCMD(curColor));

                    Map<String, String> mapvalue = new HashMap<String, String>();
                    mapvalue.put("scene", Tools.getQingJingName(mQingjing));
                    MobclickAgent.onEvent(mThis, "SelectScene", mapvalue);
                    break;
                case R.id.iv_lamp_sun:
                    setQingJingStyle(2);
                    break;
                case R.id.iv_lamp_sleep:
                    setQingJingStyle(3);
                    break;
                case R.id.iv_lamp_reader:
                    setQingJingStyle(4);
                    break;
                case R.id.iv_lamp_clear:
                    setQingJingStyle(5);
                    break;
                case R.id.iv_lamp_moon:
                    setQingJingStyle(6);
                    break;
                case R.id.iv_lamp_love:
                    setQingJingStyle(7);
                    break;
                case R.id.iv_lamp_sexy:
                    setQingJingStyle(8);
                    break;
                case R.id.iv_lamp_hot:
                    setQingJingStyle(9);
                    break;
            }
            // The mode is saved for every button. Scene buttons also save it inside
            // setQingJingStyle.
            SPEngine.getSPEngine().setQingjing(mQingjing);

            for (int i = 0; i < iv_lampArr.length; i++) {
                iv_lampArr[i].setEnabled(mQingjing != i);
            }
        }

    }

    /**
     * Chooses the first layout from the device. If the lamp is off and aroma is off or has no time
     * left, the none style is used. If the lamp is on, the lamp layout is used. Otherwise it is
     * the aroma timer when there is water, or queshui when there is not.
     */
    private void initStyle() {
        boolean lampSwitch = mLampData.getLampSwitch();
        boolean aromaSwitch = mLampData.getAromaSwitch();
        if (!lampSwitch && (!aromaSwitch || (mLampData.getLeftTime() <= 0))) {
            setStyle(STYLE_NONE);
        } else if (lampSwitch) {
            setStyle(STYLE_SHOW_LAMP_MAIN);
        } else if (mLampData.getHaveWater()) {
            setStyle(STYLE_SHOW_AROMA_TIME);
        } else {
            setStyle(STYLE_SHOW_QUESHUI);
        }
    }

    /**
     * Main refresh, called from onResume, sendAppCMD and each aroma-state read. Inside the resend
     * window it drives the device toward the intended state; otherwise it copies device state. It
     * then updates battery, water, aroma countdown, mode buttons and gesture tip.
     */
    private void updateStateUI() {
        // Skips while a command is being written, so a read taken before the write cannot undo the
        // screen change.
        if (mWriting) {
            LogUtil.writeDebug("正在写,暂不更新UI");
            return;
        }
        // Skips during transitions, since those are finished by the handler chain.
        if (curStyle >= STYLE_SHOW_LAMP_MAIN_2_NONE) {
            return;
        }
        // Skips while the user is dragging a custom color.
        if (readyAdjustColor) {
            return;
        }
        LogUtil.writeDebug("canReSendCMD:" + canReSendCMD + "mQingjing:" + mQingjing);
        if (canReSendCMD) {
            updateUIAndReSendCMD();
        } else {
            updateUIFromData();
        }

        // Example: a read shows low battery and not charging, so LowBatteryActivity opens once and
        // later reads do nothing. Plugging in clears the flag, so a later low reading opens it
        // again.
        if (!mLampData.isLowBattery() || mLampData.getBatteryCharge()) {
            hasProcessLowBattery = false;
        } else {
            if (!hasProcessLowBattery) {
                startActivity(new Intent(this, LowBatteryActivity.class));
                hasProcessLowBattery = true;
            }
        }

        // Without water the aroma button always shows its open state and the water icon changes.
        // With water and aroma running, the countdown shows the seconds left out of
        // getAromaTimer() × 60.
        if (mLampData.getHaveWater()) {
            /*
             * 有水时，雾化开启则显示倒计时
             */
            if (mLampData.getAromaSwitch() && (mLampData.getLeftTime() > 0)) {
                multi_function_view.setStyle(MultiFunctionView.STYLE_TIME_SHOW);
                multi_function_view.setLeftAndTotalSeconds(mLampData.getLeftTime(), mLampData.getAromaTimer() * 60);
            } else {
                multi_function_view.setStyle(MultiFunctionView.STYLE_OPEN_AROMA);
            }
            iv_watter.setImageResource(R.drawable.icon_state_youshui);

        } else {
            iv_watter.setImageResource(R.drawable.icon_state_queshui);
            multi_function_view.setStyle(MultiFunctionView.STYLE_OPEN_AROMA);
        }
        // Keeps only the active mode's button disabled, the same rule the click listener uses.
        for (int i = 0; i < iv_lampArr.length; i++) {
            iv_lampArr[i].setEnabled(mQingjing != i);
        }
        tv_qingjing_name.setText("当前属" + Tools.getQingJingName(mQingjing) + "模式");
        int batteryLevel = mLampData.getBatteryLevel();
        battery_view.setCurValue(batteryLevel);
        battery_view.setCharging(mLampData.getBatteryCharge());
        // The watch follows the device's remaining time on every refresh.
        watch_view.setSeconds(mLampData.getLeftTime());

        if (iv_gesture_tip != null) {

            int gestureStep = SPEngine.getSPEngine().getGestureStep();
            if ((gestureStep < 2) && (mQingjing == 1) && ((STYLE_SHOW_LAMP_MAIN == curStyle) || (STYLE_ADJUST_LAMP_PRE == curStyle))) {
                iv_gesture_tip.setVisibility(View.VISIBLE);
                tv_gesture_tip.setVisibility(View.VISIBLE);
            } else {
                iv_gesture_tip.setVisibility(View.GONE);
                tv_gesture_tip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies device state into the intended switches, mode and background. It then moves between
     * the stable styles without animation to match the device.
     */
    private void updateUIFromData() {
        mLampSwitch = mLampData.getLampSwitch();
        if (mLampSwitch) {

            boolean autoRGB = mLampData.getAutoRGB();
            // Auto RGB mode: the background fades over 500 ms from the previous color to the
            // device color. Example: lastColor 0xFF0000FF and a new device color 0xFFFF0000 give a
            // fade. When lastColor is 0 or unchanged, the color is set directly.
            if (autoRGB) {
                mQingjing = 0;
                if (curColor != 0) {
                    lastColor = curColor;
                }
                curColor = mLampData.getRGB();
                if ((lastColor != 0) && (lastColor != curColor)) {
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), lastColor, curColor);
                    colorAnimation.setDuration(500);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            int color = (Integer) animator.getAnimatedValue();
                            setStyleBgColor(color);
                        }
                    });
                    LogUtil.writeDebug("颜色过渡动画");
                    colorAnimation.start();
                } else {
                    setStyleBgColor(curColor);
                }

                if (!mLampData.getAutoRGB()) {
                    sendThreadCMD(mLampData.getAutoRGBCMD());
                }
                if (video_view.isPlaying()) {
                    video_view.pause();
                }
                if (style_bg.getVisibility() != View.VISIBLE) {
                    style_bg.setVisibility(View.VISIBLE);
                }

                setNormalStyleImage();
            } else {
                // Same mode derivation as initData: a scene color counts as custom mode 1 when the
                // saved mode is 1 and the saved custom color matches.
                int lampColor = mLampData.getRGB();
                int tQingjing = Tools.getQingJingByColor(lampColor);
                mQingjing = tQingjing;
                if (tQingjing > 1) {
                    int zdyColor = SPEngine.getSPEngine().getZdjcolor();
                    int qingjing = SPEngine.getSPEngine().getQingjing();
                    if ((1 == qingjing) && (zdyColor == lampColor)) {
                        mQingjing = 1;
                    }
                }
                if (mQingjing > 1) {
                    setQingJingStyleImage();
                    // A scene video is reloaded only if none is playing or a different scene's
                    // video is loaded.
                    if (!video_view.isPlaying() || (curUriQingJing != mQingjing)) {
                        int videoId = Tools.getQingJingVideo(mQingjing);
                        Uri uri = Uri.parse("android.resource://" + pkgName + "/" + videoId);
                        if (video_view.getVisibility() != View.VISIBLE) {
                            video_view.setVisibility(View.VISIBLE);
                        }
                        video_view.setVideoURI(uri);
                        curUriQingJing = mQingjing;
                        video_view.start();
                    }
                    if (style_bg.getVisibility() != View.GONE) {
                        style_bg.setVisibility(View.GONE);
                    }
                    if (view_mengban.getVisibility() != View.GONE) {
                        view_mengban.setVisibility(View.GONE);
                    }
                } else {
                    curColor = lampColor;
                    lastColor = lampColor;
                    setStyleBgColor(lampColor);
                    if (video_view.isPlaying()) {
                        video_view.pause();
                    }
                    if (style_bg.getVisibility() != View.VISIBLE) {
                        style_bg.setVisibility(View.VISIBLE);
                    }
                    if (view_mengban.getVisibility() != View.VISIBLE) {
                        view_mengban.setVisibility(View.VISIBLE);
                    }

                    setNormalStyleImage();
                }
            }
        } else {
            setStyleBgColor(0xFF32313F);
            if (video_view.isPlaying()) {
                video_view.pause();
            }
            style_bg.setVisibility(View.VISIBLE);
            view_mengban.setVisibility(View.GONE);
        }
        mAromaSwitch = mLampData.getAromaSwitch();
        // Runs once per app process, since the flag lives on the application object. If aroma is
        // off, getAromaTimerCMD(180) is sent.
        if (!MyApplication.appContext.hasResetAromaMinute) {
            if (mAromaSwitch) {
                LogUtil.writeDebug("已经是开启雾化，不需要重置");
            } else {
                LogUtil.writeDebug("没有开启雾化，需要重置");
                sendThreadCMD(mLampData.getAromaTimerCMD(180));
            }
            MyApplication.appContext.hasResetAromaMinute = true;
        }

        boolean haveWater = mLampData.getHaveWater();
        // Moves between stable styles to match the device. The two checks in each case cover
        // disjoint conditions, so at most one setStyle runs.
        switch (curStyle) {
            case STYLE_NONE:
                if (mLampSwitch) {
                    setStyle(STYLE_SHOW_LAMP_MAIN);
                } else if (mAromaSwitch && (mLampData.getLeftTime() > 0)) {
                    if (haveWater) {
                        setStyle(STYLE_SHOW_AROMA_TIME);
                    } else {
                        setStyle(STYLE_SHOW_QUESHUI);
                    }
                }
                break;
            case STYLE_SHOW_LAMP_MAIN:
                if ((!mAromaSwitch || (mLampData.getLeftTime() <= 0)) && (!mLampSwitch)) {
                    setStyle(STYLE_NONE);
                }
                if ((!mLampSwitch) && (mAromaSwitch && (mLampData.getLeftTime() > 0))) {
                    if (haveWater) {
                        setStyle(STYLE_SHOW_AROMA_TIME);
                    } else {
                        setStyle(STYLE_SHOW_QUESHUI);
                    }
                }
                break;
            case STYLE_SHOW_AROMA_TIME:
                if ((!mAromaSwitch || (mLampData.getLeftTime() <= 0)) && (!mLampSwitch)) {
                    setStyle(STYLE_NONE);
                }
                if (mAromaSwitch && (mLampData.getLeftTime() > 0)) {
                    if (!haveWater) {
                        setStyle(STYLE_SHOW_QUESHUI);
                    }
                } else if (mLampSwitch) {
                    setStyle(STYLE_SHOW_LAMP_MAIN);
                }
                break;
            // While in queshui, no water means the device's aroma is turned off. With water, the
            // layout leaves only when both switches are off.
            case STYLE_SHOW_QUESHUI:
                if (haveWater) {
                    if ((!mAromaSwitch || (mLampData.getLeftTime() <= 0)) && (!mLampSwitch)) {
                        setStyle(STYLE_NONE);
                    }
                } else {
                    if (mLampData.getAromaSwitch()) {
                        mAromaSwitch = false;
                        LogUtil.writeDebug("发送关雾化命令");
                        sendThreadCMD(mLampData.getAromaSwitchCMD());
                    }
                }
                break;
        }
    }

    /**
     * Runs inside the resend window. It compares each intended setting with the device and resends
     * whatever differs: lamp switch, auto RGB, scene color and aroma switch, plus what the current
     * style implies. If nothing needed resending, the window closes at once.
     */
    private void updateUIAndReSendCMD() {
        boolean hasResend = false;
        if (mLampSwitch) {
            if (!mLampData.getLampSwitch()) {
                sendThreadCMD(mLampData.getLampSwitchCMD());
                hasResend = true;
                MobclickAgent.onEvent(this, "LightOn");
            }

            // Auto mode: the same fade as updateUIFromData, plus a resend of the auto command if
            // the device has left auto mode.
            if (mQingjing == 0) {
                if (curColor != 0) {
                    lastColor = curColor;
                }
                curColor = mLampData.getRGB();
                if ((lastColor != 0) && (lastColor != curColor)) {
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), lastColor, curColor);
                    colorAnimation.setDuration(500);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            int color = (Integer) animator.getAnimatedValue();
                            setStyleBgColor(color);
                        }
                    });
                    LogUtil.writeDebug("颜色过渡动画");
                    colorAnimation.start();
                } else {
                    setStyleBgColor(curColor);
                }

                if (!mLampData.getAutoRGB()) {
                    hasResend = true;
                    sendThreadCMD(mLampData.getAutoRGBCMD());
                }
                if (video_view.isPlaying()) {
                    video_view.pause();
                }
                style_bg.setVisibility(View.VISIBLE);

                setNormalStyleImage();
            } else {
                // In a non-auto mode, a device still in auto RGB gets the auto command again.
                // getAutoRGBCMD is used both to enter and to leave auto mode, and each send is
                // guarded by the device's current state.
                if (mLampData.getAutoRGB()) {
                    hasResend = true;
                    sendThreadCMD(mLampData.getAutoRGBCMD());
                }
                int lampColor = mLampData.getRGB();
                int tQingjing = Tools.getQingJingByColor(lampColor);
                // If the device shows a different scene's color, the intended scene's color from
                // Tools.getColor is sent again.
                if (tQingjing > 1) {
                    if (tQingjing != mQingjing) {
                        lampColor = Tools.getColor(mQingjing);
                        hasResend = true;
                        sendThreadCMD(mLampData.getRGBCMD(lampColor));
                    }
                }
                LogUtil.writeDebug("mQingjing:" + mQingjing + ",style_bg.getVisibility():" + style_bg.getVisibility() + ",preHideStyleBg" + preHideStyleBg);
                if (mQingjing > 1) {
                    setQingJingStyleImage();
                    if (!video_view.isPlaying() || (curUriQingJing != mQingjing)) {
                        int videoId = Tools.getQingJingVideo(mQingjing);
                        Uri uri = Uri.parse("android.resource://" + pkgName + "/" + videoId);
                        video_view.setVisibility(View.VISIBLE);
                        video_view.setVideoURI(uri);
                        curUriQingJing = mQingjing;
                        video_view.start();
                        LogUtil.writeDebug("播放视频");
                    }
                    /*
                     * 从颜色切换到情景模式时，延迟隐藏背景
                     */
                    if (!preHideStyleBg && (style_bg.getVisibility() == View.VISIBLE)) {
                        // preHideStyleBg keeps at most one hide pending, and the 100 ms delay
                        // leaves the color background up until the video has started.
                        mHandler.sendEmptyMessageDelayed(MSG_VIDEO_PLAY, 100);
                        preHideStyleBg = true;
                    }
                } else {
                    curColor = lampColor;
                    lastColor = lampColor;
                    setStyleBgColor(lampColor);
                    if (video_view.isPlaying()) {
                        video_view.pause();
                    }
                    style_bg.setVisibility(View.VISIBLE);
                    setNormalStyleImage();
                }
            }
        } else {
            // Lamp intended off but reported on: the lamp command is sent again.
            if (mLampData.getLampSwitch()) {
                hasResend = true;
                sendThreadCMD(mLampData.getLampSwitchCMD());
                MobclickAgent.onEvent(this, "LightOff");
            }
            setStyleBgColor(0xFF32313F);
            view_mengban.setVisibility(View.GONE);
            if (video_view.isPlaying()) {
                video_view.pause();
            }
            style_bg.setVisibility(View.VISIBLE);
        }
        // getAromaSwitchCMD is used both to open and to close aroma. Each send is guarded by the
        // device's current state, so it is sent only on a mismatch.
        if (mAromaSwitch) {
            if (!mLampData.getAromaSwitch()) {
                LogUtil.writeDebug("自动发送开雾化命令");
                hasResend = true;
                sendThreadCMD(mLampData.getAromaSwitchCMD());
                MobclickAgent.onEvent(mThis, "OpenFog");
            }
        } else {
            if (mLampData.getAromaSwitch()) {
                hasResend = true;
                sendThreadCMD(mLampData.getAromaSwitchCMD());
                MobclickAgent.onEvent(mThis, "CloseFog");
            }
        }
        // The current style also implies a state. The none style forces both switches off, the
        // lamp layout forces the lamp on, and the timer layout forces aroma on. The aroma checks
        // require more than 2 of time left.
        switch (curStyle) {
            case STYLE_NONE:
                mLampSwitch = false;
                if (mLampData.getLampSwitch()) {
                    hasResend = true;
                    sendThreadCMD(mLampData.getLampSwitchCMD());
                    MobclickAgent.onEvent(this, "LightOff");
                }
                if (mLampData.getAromaSwitch() && (mLampData.getLeftTime() > 2)) {
                    LogUtil.writeDebug("发送关雾化命令");
                    hasResend = true;
                    sendThreadCMD(mLampData.getAromaSwitchCMD());
                    MobclickAgent.onEvent(mThis, "CloseFog");
                }
                break;
            case STYLE_SHOW_LAMP_MAIN:
                mLampSwitch = true;
                if (!mLampData.getLampSwitch()) {
                    hasResend = true;
                    sendThreadCMD(mLampData.getLampSwitchCMD());
                    MobclickAgent.onEvent(this, "LightOn");
                }
                break;
            case STYLE_SHOW_AROMA_TIME:
                mAromaSwitch = true;
                if (!mLampData.getAromaSwitch() && (mLampData.getLeftTime() > 2)) {
                    LogUtil.writeDebug("自动重发开雾化命令");
                    hasResend = true;
                    sendThreadCMD(mLampData.getAromaSwitchCMD());
                    MobclickAgent.onEvent(mThis, "OpenFog");
                }
                break;
        }
        // Every setting already matched, so the window closes now instead of waiting for
        // MSG_RESEND_CMD.
        if (!hasResend) {
            LogUtil.writeDebug("数据对上了，不需要再重发");
            canReSendCMD = false;
        }
    }

    /**
     * Refreshes the screen from current data before queuing the command.
     */
    private void sendAppCMD(final byte[] data) {
        updateStateUI();
        sendThreadCMD(data);
    }

    /**
     * Queues one command on the single worker thread. With a live service it waits for the GATT,
     * writes, and reads the characteristic back 15 ms later unless a color drag is active. It then
     * reopens the resend window.
     */
    private void sendThreadCMD(final byte[] data) {
        writeCMDPool.execute(new Runnable() {

            @Override
            public void run() {
                BluetoothLeService btLeService = BluetoothLeService.getInstance();
                if (btLeService != null) {
                    mWriting = true;
                    // Polls every 10 ms with no upper bound until checkGatt is true. The worker
                    // thread, and every command queued behind it, waits here.
                    while (!btLeService.checkGatt()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    btLeService.sendAppCMD(data);
                    // The read-back is skipped while dragging, so rapid color commands are not
                    // each followed by a read.
                    if (!readyAdjustColor) {
                        try {
                            Thread.sleep(15);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // 检查状态是否正确
                        btLeService = BluetoothLeService.getInstance();
                        if (btLeService != null) {
                            mReading = true;
                            btLeService.readCharacteristic();
                            mReading = false;
                        }
                    }
                    // Clearing mWriting lets updateStateUI and the timer run again. The
                    // MSG_RESEND_CMD reset makes the window last RESEND_CMD_PERIOD from this
                    // write.
                    mWriting = false;
                    canReSendCMD = true;
                    mHandler.removeMessages(MSG_RESEND_CMD);
                    mHandler.sendEmptyMessageDelayed(MSG_RESEND_CMD, RESEND_CMD_PERIOD);
                } else {
                    // With no service instance, this data is not written. The service is started
                    // with the saved address instead.
                    Intent intent = new Intent(mThis, BluetoothLeService.class);
                    intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", mDeviceAddress);
                    startService(intent);
                }
            }
        });
    }

    /**
     * Runs only for a normal start. It requires Bluetooth to be on and either a connection or a
     * reconnect in progress; otherwise Bluetooth is restarted and the scan screen takes over.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isRecreate) {
            BluetoothLeService service = BluetoothLeService.getInstance();
            if (service != null) {
                // The address held by a running service replaces the one from the intent.
                mDeviceAddress = service.getBluetoothDeviceAddress();
            }
            MobclickAgent.onResume(this);
            battery_view.setCharging(mLampData.getBatteryCharge());
            mBrightness = SPEngine.getSPEngine().getBrightness();

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter.isEnabled() && (MyApplication.appContext.mConnected || reConnecting)) {

                // Registered on the first successful resume and kept until onDestroy.
                if (mGattUpdateReceiver == null) {
                    mGattUpdateReceiver = new GattUpdateReceiver();
                    registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                }

                // After a pause, a scene video that should be playing is restarted.
                if (hasOnPause) {
                    if (mLampSwitch && (mQingjing > 1)) {
                        if (!video_view.isPlaying()) {
                            video_view.start();
                        }
                    }
                }
                // The screen is refreshed at once, then polling resumes every REFRESH_PERIOD.
                updateStateUI();
                startRefreshTimer();

            } else {
                SystemUtil.restartBluetooth(getApplicationContext());
                Intent intentActivity = new Intent(this, ScanDeviceActivity.class);
                intentActivity.putExtra("state", ScanDeviceActivity.STATE_DISCONNECT);
                intentActivity.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", mDeviceAddress);
                startActivity(intentActivity);
                finish();
            }
        }

    }

    /**
     * Pauses video, saves brightness and normally stops polling. Polling keeps running while
     * LowBatteryActivity is on the activity stack or the battery reads low.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        hasOnPause = true;
        SPEngine.getSPEngine().setBrightness(mBrightness);
        battery_view.setCharging(false);
        if (video_view.isPlaying()) {
            video_view.pause();
        }
        // LowBatteryActivity covers this screen when opened by updateStateUI, which is one way
        // this pause can happen.
        Activity activity = ActivityTack.getInstanse().getActivityByClass(LowBatteryActivity.class);
        LogUtil.writeDebug("onPause activity:" + activity);
        if ((activity == null) && (!mLampData.isLowBattery())) {
            stopRefreshTimer();
        }
    }

    /**
     * The timer thread only queues work. The read itself runs on writeCMDPool, behind any pending
     * commands.
     */
    private void startRefreshTimer() {
        stopRefreshTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                writeCMDPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        // No reads while the user is dragging a color.
                        if (readyAdjustColor) {

                        } else {

                            BluetoothLeService btLeService = BluetoothLeService.getInstance();
                            // Skips the tick if the service is missing, the GATT is not ready or a
                            // write is running.
                            if (btLeService != null && btLeService.checkGatt() && (!mWriting)) {
                                mReading = true;
                                // Each read schedules a timeout. Any ACTION_DATA_READ removes all
                                // pending timeouts, so the timeout fires only if READ_OUTTIME
                                // passes with no data read at all.
                                mHandler.sendEmptyMessageDelayed(MSG_READ_DATA_OUTTIME, READ_OUTTIME);
                                LogUtil.writeDebug("开始读数据");
                                btLeService.readCharacteristic();
                                mReading = false;
                            }
                        }
                    }
                });

            }
        }, REFRESH_PERIOD, REFRESH_PERIOD);
    }

    /**
     * Cancelling and nulling lets startRefreshTimer create a fresh Timer, since a cancelled Timer
     * cannot take new tasks.
     */
    private void stopRefreshTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * The three service broadcasts this screen reacts to: data read, GATT connected and GATT
     * disconnected.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_READ");
        intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Reacts to service broadcasts on the main thread. A connect ends a reconnect, a disconnect
     * starts one or falls back to the scan screen, and a data read clears the read timeout and may
     * refresh the screen.
     */
    class GattUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The reconnect worked, so its timeout is removed and polling restarts.
            if ("com.quamevio.aromalamp.ble.ACTION_GATT_CONNECTED".equals(action)) {
                LogUtil.writeDebug("重连成功");
                reConnecting = false;
                mHandler.removeMessages(MSG_CONNECT_OUTTIME);
                startRefreshTimer();
            } else if ("com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                stopRefreshTimer();
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter.isEnabled()) {
                    reConnecte();
                } else {
                    reConnecting = false;
                    MyApplication.appContext.mConnected = false;
                    stopService(new Intent(mThis, BluetoothLeService.class));
                    ActivityTack.getInstanse().finishAll();
                    SystemUtil.restartBluetooth(getApplicationContext());
                    Intent intentActivity = new Intent(mThis, ScanDeviceActivity.class);
                    intentActivity.putExtra("state", ScanDeviceActivity.STATE_DISCONNECT);
                    intentActivity.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", mDeviceAddress);
                    mThis.startActivity(intentActivity);
                }
            } else if ("com.quamevio.aromalamp.ble.ACTION_DATA_READ".equals(action)) {
                LogUtil.writeDebug("移除超时定时器");
                mHandler.removeMessages(MSG_READ_DATA_OUTTIME);
                readOutTime = false;
                String uuidStr = intent.getStringExtra("com.quamevio.aromalamp.ble.EXTRA_UUID");
                // Only aroma-state reads change the UI. A missing or malformed UUID extra makes
                // UUID.fromString throw.
                if (BleDevUUID.UUID_AROMA_STATE.equals(UUID.fromString(uuidStr))) {
                    // 缺水时关闭雾化
                    boolean haveWater = mLampData.getHaveWater();
                    // Outside the resend window, a device reporting no water while aroma is on
                    // gets aroma switched off. canReSendCMD is set at once so the next refresh
                    // resends if needed.
                    if (!haveWater && !canReSendCMD) {
                        if (mLampData.getAromaSwitch()) {
                            mAromaSwitch = false;
                            LogUtil.writeDebug("ACTION_DATA_READ 发送关雾化命令");
                            sendThreadCMD(mLampData.getAromaSwitchCMD());
                            canReSendCMD = true;
                        }
                        // The timer layout cross-fades to queushui directly, without the handler
                        // chain.
                        if (curStyle == STYLE_SHOW_AROMA_TIME) {
                            setStyle(STYLE_SHOW_QUESHUI);
                            ll_style_adjust_time.startAnimation(animAlphaExit);
                            ll_style_show_queshui.startAnimation(animAlphaEnter);
                        }
                    }
                    // Outside the resend window, the UI follows this reading only when
                    // curLifeCycle is onResume.
                    if ((curLifeCycle == onResume) || canReSendCMD) {
                        updateStateUI();
                    }
                }
            }
        }
    }

    /**
     * Exits only on a second press within 2000 ms. Example: a press at 10000 ms shows the toast;
     * another at 11500 ms exits, while one at 12500 ms shows the toast again.
     */
    @Override
    public void onBackPressed() {
        long secondTime = System.currentTimeMillis();
        if (secondTime - firstTime > 2000) {
            ToastUtil.showToastShort(this, "再按一次退出");
            firstTime = secondTime;
        } else {
            MyApplication.appContext.exitApp(0);
        }
    }

    /**
     * Which icon set the mode buttons show. It starts at -1 so the first call of either setter
     * always applies its set.
     */
    int curImageStyle = -1;
    private static final int CUR_STYLE_QINGJING = 1;
    private static final int CUR_STYLE_NORMAL = 2;

    /**
     * Selector drawables for the color modes, in iv_lampArr order.
     */
    private int[] resImgNormal = new int[]{R.drawable.normal_jianbian_selector, R.drawable.normal_zidingyi_selector,
            R.drawable.normal_sun_selector, R.drawable.normal_sleep_selector, R.drawable.normal_reader_selector,
            R.drawable.normal_clear_selector, R.drawable.normal_moon_selector, R.drawable.normal_love_selector,
            R.drawable.normal_sexy_selector, R.drawable.normal_hot_selector};

    /**
     * Selector drawables used while a scene plays, in the same order.
     */
    private int[] resImgQingJing = new int[]{R.drawable.qingjing_jianbian_selector,
            R.drawable.qingjing_zidingyi_selector, R.drawable.qingjing_sun_selector,
            R.drawable.qingjing_sleep_selector, R.drawable.qingjing_reader_selector,
            R.drawable.qingjing_clear_selector, R.drawable.qingjing_moon_selector,
            R.drawable.qingjing_love_selector, R.drawable.qingjing_sexy_selector,
            R.drawable.qingjing_hot_selector};

    /**
     * Button size in dp used by initData's check. Buttons are resized only when five no longer fit
     * at this size.
     */
    private final int imgDefaultDp = 66;

    /**
     * Selects scene qingjing: saves it, sends Tools.getColor(qingjing) to the device and starts
     * that scene's video. If the color background is visible, it is hidden 1000 ms later by
     * MSG_VIDEO_PLAY.
     */
    @SuppressWarnings("deprecation")
    private void setQingJingStyle(int qingjing) {
        mQingjing = qingjing;
        setQingJingStyleImage();
        if (iv_gesture_tip != null) {
            iv_gesture_tip.setVisibility(View.GONE);
            tv_gesture_tip.setVisibility(View.GONE);
        }

        tv_qingjing_name.setText("当前属" + Tools.getQingJingName(mQingjing) + "模式");

        SPEngine.getSPEngine().setQingjing(qingjing);
        LogUtil.writeDebug("设置情景颜色:0x" + Integer.toHexString(Tools.getColor(qingjing)));
        sendThreadCMD(mLampData.getRGBCMD(Tools.getColor(qingjing)));
        int videoId = Tools.getQingJingVideo(qingjing);
        Uri uri = Uri.parse("android.resource://" + pkgName + "/" + videoId);
        video_view.setVisibility(View.VISIBLE);
        video_view.setVideoURI(uri);
        curUriQingJing = mQingjing;
        video_view.start();
        if (style_bg.getVisibility() == View.VISIBLE) {
            mHandler.sendEmptyMessageDelayed(MSG_VIDEO_PLAY, 1000);
            preHideStyleBg = true;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("scene", Tools.getQingJingName(mQingjing));
        MobclickAgent.onEvent(mThis, "SelectScene", map);
    }

    /**
     * Turns drags on the lamp layout into custom-color edits, but only when the drag starts on the
     * plain lamp layout in custom mode (mQingjing 1). Horizontal drags change hue and vertical
     * drags change brightness. Colors are sent throttled during the drag and sent once more on
     * release if the last one was skipped.
     */
    class ColorTouchListener implements View.OnTouchListener {
        /**
         * Drag distance, 100 dp in pixels, that changes brightness by 1.0.
         */
        int totalVertical;
        float downX;
        float downY;
        float lastX;
        float lastY;
        /**
         * Style at ACTION_DOWN. Later events act only if it was the plain lamp layout, so a drag
         * begun elsewhere never edits the color.
         */
        private int styleDown;
        final byte VERTICAL = 1;
        final byte HORIZONTAL = 2;
        /**
         * 0 until the drag passes touchSlop, then locked to HORIZONTAL or VERTICAL for the rest of
         * the gesture.
         */
        byte direct;

        ColorTouchListener() {
            totalVertical = UIUtil.dp2px(MainActivity.this, 100);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    styleDown = curStyle;
                    // Entering adjust mode stops polling and blocks read-backs so device data
                    // cannot overwrite the dragged color.
                    if ((styleDown == STYLE_SHOW_LAMP_MAIN) && (mQingjing == 1)) {
                        readyAdjustColor = true;
                        stopRefreshTimer();
                        setStyle(STYLE_ADJUST_LAMP_PRE);
                        ll_style_show_lamp_top.startAnimation(animTopOut);
                        multi_function_view.startAnimation(animBottomOut);
                    }
                    // Returning true at ACTION_DOWN makes this view the touch target for the rest
                    // of the gesture.
                    direct = 0;
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    return true;
                // Leaving adjust mode restores the layout with animations. The timer is restarted
                // on every release or cancel, whether or not a color was adjusted.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    readyAdjustColor = false;
                    if ((styleDown == STYLE_SHOW_LAMP_MAIN) && (mQingjing == 1)) {
                        setStyle(STYLE_SHOW_LAMP_MAIN);
                        multi_function_view.startAnimation(animBottomIn);
                        ll_style_show_lamp_top.startAnimation(animTopIn);
                        rl_state_bar.startAnimation(animTopIn);

                        // Sends the final color only if it differs from the last one sent, which
                        // covers a change the 200 ms throttle skipped.
                        if (lastCMDColor != curColor) {
                            lastCMDColor = curColor;
                            LogUtil.writeDebug("Up的时候发送命令");
                            sendThreadCMD(mLampData.getRGBCMD(curColor));
                            Map<String, String> map_value = new HashMap<String, String>();
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("R:" + Integer.toHexString(Color.red(curColor)));
                            stringBuilder.append(" G:" + Integer.toHexString(Color.green(curColor)));
                            stringBuilder.append(" B:" + Integer.toHexString(Color.blue(curColor)));
                            map_value.put("RGB", stringBuilder.toString());

                            MobclickAgent.onEvent(mThis, "DiyColor", map_value);
                            LogUtil.writeDebug("统计自定义颜色:" + stringBuilder);
                        }
                    }
                    startRefreshTimer();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if ((styleDown == STYLE_SHOW_LAMP_MAIN) && (mQingjing == 1)) {
                        float curY = event.getY();
                        float curX = event.getX();
                        // The direction is chosen once, by the larger move from the down point.
                        // Example: with touchSlop 16, a move of dx 30 and dy 10 locks HORIZONTAL;
                        // a move of dx 10 and dy 12 locks nothing yet.
                        if (direct == 0) {
                            float deltaDownX = curX - downX;
                            float deltaDownY = curY - downY;
                            float absDeltaDownX = Math.abs(deltaDownX);
                            float absDeltaDownY = Math.abs(deltaDownY);
                            if ((absDeltaDownX > touchSlop) || (absDeltaDownY > touchSlop)) {
                                if (absDeltaDownX > absDeltaDownY) {
                                    setStyle(STYLE_ADJUST_HUE);
                                    direct = HORIZONTAL;
                                } else {
                                    setStyle(STYLE_ADJUST_BRIGHTNESS);
                                    direct = VERTICAL;
                                }
                            }
                        }
                        if (direct == HORIZONTAL) {
                            if (iv_gesture_tip != null) {

                                iv_gesture_tip.setVisibility(View.GONE);
                                tv_gesture_tip.setVisibility(View.GONE);

                                // The first horizontal drag raises the gesture step from 0 to 1
                                // and switches the tip to the vertical hint, which reappears when
                                // the layout returns on release.
                                int gestureStep = SPEngine.getSPEngine().getGestureStep();
                                if (gestureStep < 1) {
                                    SPEngine.getSPEngine().setGestureStep(1);

                                    iv_gesture_tip.setImageResource(R.drawable.gesture_vertical);
                                    tv_gesture_tip.setText(GESTURE_VERTICAL);
                                }
                            }
                            float deltaX = curX - lastX;
                            // A full sweep across the view width minus twice touchSlop equals
                            // 360°. Example: width 1080 and touchSlop 16 give 1048 px, so moving
                            // 104.8 px adds 36°.
                            float deltaHue = 360 * deltaX / (ll_style_show_lamp_main.getWidth() - 2 * touchSlop);
                            mHsv[0] = mHsv[0] + deltaHue;
                            // A single wrap keeps the hue in range. Example: 350 + 36 = 386
                            // becomes 26, and -10 becomes 350.
                            if (mHsv[0] > 360) {
                                mHsv[0] = mHsv[0] - 360;
                            } else if (mHsv[0] < 0) {
                                mHsv[0] = mHsv[0] + 360;
                            }
                            color_view.updateColorSelection(mHsv[0]);
                        } else if (direct == VERTICAL) {
                            if (iv_gesture_tip != null) {
                                int gestureStep = SPEngine.getSPEngine().getGestureStep();
                                // A vertical drag advances the gesture step only from 1 to 2.
                                // After this step initView picks the plain layout on the next
                                // creation; a vertical drag at step 0 leaves the step unchanged.
                                if (gestureStep == 1) {
                                    SPEngine.getSPEngine().setGestureStep(2);
                                }
                                iv_gesture_tip.setVisibility(View.GONE);
                                tv_gesture_tip.setVisibility(View.GONE);
                            }
                            // Upward movement raises brightness, since deltaY is negated. Example:
                            // totalVertical 300 px and a move of 60 px up give +0.2, so 0.7
                            // becomes 0.9, with saturation 0.6 and value 0.9.
                            float deltaY = curY - lastY;
                            float deltaSv = deltaY / totalVertical;
                            deltaSv = -deltaSv;
                            // Brightness rises only while below 1 and is capped at 1, which makes
                            // saturation 0.5. The saved custom color updates on every move, even
                            // when the command is throttled.
                            if (deltaSv > 0) {
                                if (mBrightness < 1) {
                                    mBrightness += deltaSv;
                                    if (mBrightness > 1) {
                                        mBrightness = 1;
                                    }
                                    mHsv[1] = 1.5f - mBrightness;
                                    mHsv[2] = mBrightness;
                                    curColor = lastColor = Color.HSVToColor(mHsv);
                                    SPEngine.getSPEngine().setZdjcolor(curColor);
                                    setStyleBgColor(curColor);
                                    long curTime = System.currentTimeMillis();
                                    if (Math.abs(curTime - lastSetColorTime) > SET_COLOR_PERIOD) {
                                        LogUtil.writeDebug("发送颜色命令 :" + Integer.toHexString(curColor));

                                        lastSetColorTime = curTime;
                                        SPEngine.getSPEngine().setZdjcolor(curColor);
                                        lastCMDColor = curColor;
                                        sendThreadCMD(mLampData.getRGBCMD(curColor));
                                    } else {
                                        LogUtil.writeDebug("颜色变化太快");
                                    }
                                }

                            } else if (deltaSv < 0) {
                                // Downward moves stop at 0.5. Example: 0.6 with -0.2 becomes 0.4,
                                // then is clamped to 0.5, giving saturation 1.0 and value 0.5.
                                if (mBrightness > 0) {
                                    mBrightness += deltaSv;
                                    if (mBrightness < 0.5) {
                                        mBrightness = 0.5f;
                                    }
                                    mHsv[1] = 1.5f - mBrightness;
                                    mHsv[2] = mBrightness;
                                    curColor = lastColor = Color.HSVToColor(mHsv);
                                    SPEngine.getSPEngine().setZdjcolor(curColor);
                                    setStyleBgColor(curColor);
                                    long curTime = System.currentTimeMillis();
                                    if (Math.abs(curTime - lastSetColorTime) > SET_COLOR_PERIOD) {
                                        LogUtil.writeDebug("发送颜色命令 :" + Integer.toHexString(curColor));

                                        lastSetColorTime = curTime;
                                        SPEngine.getSPEngine().setZdjcolor(curColor);
                                        lastCMDColor = curColor;
                                        sendThreadCMD(mLampData.getRGBCMD(curColor));
                                    } else {
                                        LogUtil.writeDebug("颜色变化太快");
                                    }
                                }

                            }

                        }
                        // Hue and brightness use the step since the last event, while direction
                        // locking uses the distance from the down point.
                        lastX = curX;
                        lastY = curY;
                    }
                    return false;
            }
            return false;
        }
    }

    class MyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Last custom color actually sent during a drag or by the color view. Compared with curColor
     * on release.
     */
    private int lastCMDColor;

    /**
     * Paints style_bg and toggles text_mask by luma Y = 0.299R + 0.587G + 0.114B. Example: white
     * gives 255, which is above 200, so the mask fades in for modes 0 and 1. 0xFF32313F gives
     * about 50.9, so the mask fades out. Scene modes never show the mask.
     */
    private void setStyleBgColor(int color) {
        // 按亮度决定是否显示文字遮罩
        double y = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color));
        LogUtil.writeDebug("setStyleBgColor 0x" + Integer.toHexString(color) + ",y:" + y);
        if (y > 200) {
            if ((mQingjing == 0) || (mQingjing == 1)) {
                if (text_mask.getVisibility() != View.VISIBLE) {
                    text_mask.setVisibility(View.VISIBLE);
                    text_mask.startAnimation(animAlphaEnter);
                }
            }
        } else {
            if (text_mask.getVisibility() != View.GONE) {
                text_mask.setVisibility(View.GONE);
                text_mask.startAnimation(animAlphaExit);
            }
        }

        // The color is applied last, after the mask decision.
        style_bg.setBackgroundColor(color);
    }

    /**
     * Removes the two pending timeouts so neither fires after destruction. Also unregisters the
     * receiver and stops polling.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeMessages(MSG_CONNECT_OUTTIME);
            mHandler.removeMessages(MSG_READ_DATA_OUTTIME);
        }
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
            mGattUpdateReceiver = null;
        }
        stopRefreshTimer();
    }

    /**
     * Keys are swallowed during transitions so no second transition can start before the chain
     * finishes.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (curStyle >= STYLE_SHOW_LAMP_MAIN_2_NONE) {
            LogUtil.writeDebug("正在进行交互动画，不能响应KeyEvent");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Swallows all touches during transitions. While reconnecting or after a read timeout, each
     * new ACTION_DOWN is rejected with a toast.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (curStyle >= STYLE_SHOW_LAMP_MAIN_2_NONE) {
            LogUtil.writeDebug("正在进行交互动画，不能响应MotionEvent");
            return true;
        } else {
            if ((reConnecting || readOutTime) && (ev.getAction() == MotionEvent.ACTION_DOWN)) {
                ToastUtil.showToastShort(this, "正在重新连接，请稍后...");
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Starts one reconnect at a time and never while finishing. It restarts the service with the
     * saved address and arms MSG_CONNECT_OUTTIME, which ACTION_GATT_CONNECTED removes.
     */
    private void reConnecte() {
        if (!reConnecting && !isFinishing()) {
            LogUtil.writeDebug("重新连接");
            reConnecting = true;
            Intent intent = new Intent(this, BluetoothLeService.class);
            intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", mDeviceAddress);
            startService(intent);
            mHandler.sendEmptyMessageDelayed(MSG_CONNECT_OUTTIME, CONNECT_PERIOD);
        }
    }

}
