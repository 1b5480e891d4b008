package com.quamevio.dair.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.adapter.LightScreenListAdapter;
import com.quamevio.dair.adapter.MusicPageAdapter;
import com.quamevio.dair.callBack.OnBottomListCallback;
import com.quamevio.dair.callBack.OnProgressCallback;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.dao.DownInfo;
import com.quamevio.dair.data.AromaLampData;
import com.quamevio.dair.data.MusicDAirData;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.DialogCallBack;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.entity.CollectionEntity;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.entity.ScreenListEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.net.download.DownLoadFactory;
import com.quamevio.dair.net.download.DownLoadInfo;
import com.quamevio.dair.net.download.DownLoadState;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.service.MusicBleService;
import com.quamevio.dair.ui.collect.CollectActivity;
import com.quamevio.dair.ui.home.HomeActivity;
import com.quamevio.dair.ui.login.InputPhoneActivity;
import com.quamevio.dair.utils.AnimationHelper;
import com.quamevio.dair.utils.ColorUtils;
import com.quamevio.dair.utils.DateUtil;
import com.quamevio.dair.utils.GifUtils;
import com.quamevio.dair.utils.LogUtil;
import com.quamevio.dair.utils.StartSnapHelper;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.utils.UIUtil;
import com.quamevio.dair.view.ColorView;
import com.quamevio.dair.view.SwitchView;
import com.quamevio.dair.view.WatchView;
import com.greendao.gen.DownInfoDao;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.Disposable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Implements View.OnClickListener so one onClick switch serves every button registered in
 * bindEvent, and OnRequestCallback so the scene-list and collection requests started here report
 * back through onSuccess, keyed by request id.
 */
public class NewMainActivity extends BaseActivity implements View.OnClickListener, OnRequestCallback {

    private final String TAG = NewMainActivity.class.getSimpleName();
    private RelativeLayout rl_top;
    private ImageView iv_finish;
    private LinearLayout ll_name_location;
    private TextView tv_centre_name, tv_scene_name, tv_album_name;
    private ImageView iv_music;
    /**
     * Swipe direction for the music pager. onPageScrolled sets it true while the pixel offset
     * grows and false while it shrinks, and onPageSelected reads it to decide whether a swipe
     * means the next or the previous track.
     */
    private boolean isLeft;
    /**
     * Bottom-row x positions used by clickCloseLight and clickCloseWuhua, plus the shared y of
     * that row. All are derived in initView from the screen size and the button padding.
     */
    private float pointX1, pointX2, pointX3, pointY;
    /**
     * Number of indicator dots: one per block of eight scenes, rounded up by initIndicator. The
     * scroll listener only toggles dots when this is exactly 2.
     */
    private int count;
    /**
     * Left slot x for the two side buttons while a panel is open: one fifth of the screen width.
     */
    private float pointX4;
    /**
     * Right slot x: the screen width minus the left-slot offset minus the music button's right
     * padding, so the right button mirrors the left one.
     */
    private float pointX5;
    private TextView iv_kaideng;
    private TextView iv_kaiwuhua;
    private TextView iv_kaimusic;
    private int statusHeight;
    private String deviceName;
    private String deviceAddress;
    private RecyclerView mRecycleview;
    private ImageView iv_qjPic;
    private ImageView iv_qjGif;
    /**
     * Device state and command builder for application type 1. It is only assigned in initData
     * when appType is 1, and it is read only where airType or appType is 1.
     */
    private AromaLampData mAromaLampData;
    /**
     * Panel requested by the launching intent's intent_type extra; initDairPrimeState switches on
     * it.
     */
    private String intentType;
    private RelativeLayout rl_baijian;
    private RelativeLayout rl_light;
    private TextView tv_offLight;
    private TextView tv_goSetting;
    private TextView tv_current_state;
    private ColorView color_view;
    private TextView tv_current_wuhuastate;
    /**
     * Centre point that a tapped bottom button moves to as it fades out: a quarter of the width
     * and half of the height.
     */
    private float pointCenterWidth;
    private float pointCenterHeight;
    private RelativeLayout rl_custom;
    private View custom_bg;
    private RelativeLayout rl_wuhua;
    private WatchView watch_wuhua_timer;
    private SwitchView switchStateView;
    private TextView tv_closeWuhua;
    private RelativeLayout rl_water_less;
    private TextView tv_less_to_wuhua;
    private RelativeLayout rl_music;
    private TextView tv_connect_state;
    private ViewPager mViewPager;
    private SeekBar music_seekbar;
    /**
     * Two-row horizontal grid for the scene list, created when the scene list arrives in
     * onSuccess.
     */
    private GridLayoutManager manager = null;
    private TextView tv_start_time, tv_end_time;
    private ImageView iv_music_cycle;
    private ImageView iv_music_download;
    private ImageView iv_music_list;
    private MusicPageAdapter mMusicPageAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private RelativeLayout rl_timing;

    private WatchView music_watch_view;
    private TextView tv_timer_back;
    private TextView tv_cancelTimer;
    private CountDownTimer mMusicCountDownTimer;
    private TextView tv_baijian;
    private RelativeLayout rl_seekbar;
    private View music_bg;
    private TextView tv_water_less;
    private Timer jianbianTimer;
    /**
     * Half of the light button's left padding, in pixels. getPaddingLeft returns an int, so the
     * halving truncates before the value becomes a float (45 becomes 22.0).
     */
    private float padd;
    private TextView tv_adjusebrightness;
    private CountDownTimer wuhuaCountDownTimer;
    private ImageView iv_music_timeing;
    private ValueAnimator mColorAnimation;
    private TextView tv_brigth;
    /**
     * HSV triple whose hue, mHsv[0], is the colour-wheel selection. ColorTouchListener keeps the
     * hue wrapped into 0..360; the other two entries are never changed from 0.
     */
    private float mHsv[];
    private int phoneHeight;
    private int phoneWidth;
    /**
     * Scaled paging touch slop from ViewConfiguration. A drag must exceed it before
     * ColorTouchListener locks a direction, and twice this value is trimmed off the width used for
     * hue drags.
     */
    private int touchSlop;
    /**
     * Panel currently shown. Each show* method and clickOpenWuHua assign it; the poll in initData,
     * the touch listener, the separation event and the disconnect receiver branch on it. It stays
     * null until the first panel is shown.
     */
    private GuiTagType mGuiTagType;
    private Timer lightTimer;
    private MusicDAirData mMusicDAirData;
    /**
     * 1 routes commands through BluetoothLeService with mAromaLampData, and 2 through
     * MusicBleService with mMusicDAirData. 0 means no device type, which makes the light and mist
     * buttons show the connect prompt.
     */
    private int airType;
    private BroadcastReceiver mGattUpdateReceiver;
    private TextView tv_baijian_state;
    private AlbumDetailEntity albumDetailEntity;
    /**
     * Time of the last light toggle, by the user or by the poll. The poll ignores the lamp for
     * 2000 ms after it, so a lamp state read during that window does not flip the panel back.
     */
    private long clickTime;
    private AlbumDetailEntity.MusicListBean currentMusicList;
    private long currentTime;
    /**
     * Set from the deviceseparation event. While true, the light and mist buttons only show a
     * prompt and the poll does not switch to the light panel.
     */
    private boolean isSeparation;
    /**
     * Time of the last colour sent from the colour wheel, used to drop changes that come too close
     * together.
     */
    private long lastSetColorTime;
    /**
     * Previous positionOffsetPixels, compared with the next value to set isLeft.
     */
    private int lastValue;
    /**
     * Polls every second after the refill button is tapped, until the device reports water; it
     * cancels and clears itself once water is seen.
     */
    Timer lessToWuhuaTimer;
    private LinearLayout ll_indicator;
    /**
     * Layout last applied by a clickOpen* method; the next clickOpen* call reads it to choose
     * where the side buttons go.
     */
    private LocationType locationType;
    /**
     * Latest network subscription, disposed in onDestroy. Each new request overwrites the field,
     * so only the most recent subscription is closed there.
     */
    private Disposable mDisposable;
    /**
     * greenDAO table of downloaded tracks. The download button checks it by track name before
     * inserting a row.
     */
    private DownInfoDao mDownInfoDao;
    private LightScreenListAdapter mLightScreenListAdapter;
    /**
     * One page view per entry of musicListBeanList, in the same order, so a ViewPager position, a
     * stored music position and an index here all name the same track.
     */
    private List<MusicView> mMusicViewList;
    // The tracks the music pages show and the service plays, set by initMusicViewList.
    private List<AlbumDetailEntity.MusicListBean> musicListBeanList;
    /**
     * Scene list from the server, or restored by returnLastLightState from the JSON saved in
     * SPEngine. The stored light positions index it: 0 runs the colour-following background, 2 the
     * custom colour, and any other position a picture scene.
     */
    private List<ScreenListEntity.ResDataBean> mScreenListData;
    /**
     * Music player shared through MyApplication. It may be null, and most music paths check for
     * that before using it.
     */
    public PlayService playService;
    /**
     * Minimum gap, in ms, between colour-wheel sends. At 0, only a second change within the same
     * millisecond is dropped.
     */
    private final long SET_COLOR_PERIOD = 0L;
    /**
     * Colour last painted on custom_bg. The colour wheel, the background animation and
     * showBgGifView update it, and a scene-2 tap scales it by brightness. It starts as #ff7f00,
     * which is also the fallback used where the device reports -1.
     */
    private int customQJColor = Color.parseColor("#ff7f00");
    private int mCurrentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The GATT receiver is registered only when the device has a Bluetooth adapter, because
        // getAdapter returns null otherwise. onDestroy unregisters it only when the field is
        // non-null, which matches this check. Registration happens before super.onCreate runs.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_READ");//读数据
            mIntentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED");//断开连接
            mIntentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_RECEIVE");//接收数据
            mGattUpdateReceiver = new GattUpdateReceiver();
            registerReceiver(mGattUpdateReceiver, mIntentFilter);
        }
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    protected void initView() {
        // Binds every view field, restores the stored album, and computes the geometry that the
        // button animations use.
        setContentView(R.layout.new_baijian_layout);
        // Registers for the events handled in onEventMainThread; onDestroy unregisters.
        EventBus.getDefault().register(this);
        rl_top = $(R.id.rl_top);
        iv_qjGif = $(R.id.iv_qjGif);
        iv_finish = $(R.id.iv_finish);
        ll_name_location = $(R.id.ll_name_location);
        tv_centre_name = $(R.id.tv_centre_name);
        tv_scene_name = $(R.id.tv_scene_name);
        tv_album_name = $(R.id.tv_album_name);
        iv_music = $(R.id.iv_music);
        iv_kaideng = $(R.id.iv_kaideng);
        iv_kaiwuhua = $(R.id.iv_kaiwuhua);
        iv_kaimusic = $(R.id.iv_kaimusic);
        tv_brigth = $(R.id.tv_brigth);
        mRecycleview = $(R.id.recycleview);
        mViewPager = $(R.id.vp_music);
        rl_baijian = $(R.id.rl_baijian);
        tv_goSetting = $(R.id.tv_goSetting);
        rl_light = $(R.id.rl_light);
        tv_current_state = $(R.id.tv_current_state);
        tv_offLight = $(R.id.tv_offLight);
        rl_wuhua = $(R.id.rl_wuhua);
        tv_current_wuhuastate = $(R.id.tv_current_wuhuastate);
        watch_wuhua_timer = $(R.id.watch_wuhua_timer);
        switchStateView = $(R.id.switchStateView);
        tv_closeWuhua = $(R.id.tv_closeWuhua);
        rl_water_less = $(R.id.rl_water_less);
        tv_less_to_wuhua = $(R.id.tv_less_to_wuhua);
        rl_music = $(R.id.rl_music);
        tv_connect_state = $(R.id.tv_connect_state);
        tv_start_time = $(R.id.tv_start_time);
        tv_end_time = $(R.id.tv_end_time);
        music_seekbar = $(R.id.music_seekbar);
        iv_music_cycle = $(R.id.iv_music_cycle);
        iv_music_download = $(R.id.iv_music_download);
        iv_music_timeing = $(R.id.iv_music_timeing);
        iv_music_list = $(R.id.iv_music_list);
        rl_timing = $(R.id.rl_timing);
        music_watch_view = $(R.id.music_watch_view);
        tv_timer_back = $(R.id.tv_timer_back);
        tv_cancelTimer = $(R.id.tv_cancelTimer);
        tv_baijian = $(R.id.tv_baijian);
        iv_qjPic = $(R.id.iv_qjPic);
        rl_custom = $(R.id.rl_custom);
        custom_bg = $(R.id.custom_bg);
        color_view = $(R.id.colorview);
        rl_seekbar = $(R.id.rl_seekbar);
        music_bg = $(R.id.music_bg);
        tv_water_less = $(R.id.tv_water_less);
        tv_adjusebrightness = $(R.id.tv_adjusebrightness);
        ll_indicator = $(R.id.ll_indicator);
        tv_baijian_state = $(R.id.tv_baijian_state);
        // Dial sizes depend on phoneHeight. showMusicTimeUI, showWuHuaUI and showWaterLessUI call
        // these sizing methods again before they show each dial.
        initTimerView();
        initWuHuaTimerView();
        initWuHuaLessWaterTimerView();
        mDownInfoDao = MyApplication.appContext.getDaoSession().getDownInfoDao();
        mMusicViewList = new ArrayList<MusicView>();
        // Restores the album that the music panel plays from the JSON kept in SPEngine. A pick in
        // the collection list replaces both the stored JSON and this field.
        String mAlbumDetailEntity = SPEngine.getSPEngine().getAlbumDetailEntity();
        albumDetailEntity = MyApplication.getGson().fromJson(mAlbumDetailEntity, AlbumDetailEntity.class);
        // Created eagerly. showJianBianColorChange schedules on it, and recreates it if a scene
        // change has cancelled and cleared it.
        jianbianTimer = new Timer();
        // The hue starts at 0, so the colour wheel opens at the start of its range.
        mHsv = new float[3];
        color_view.updateColorSelection(mHsv[0]);
        setStatusBarColor(this, R.color.proBackground);
        ViewConfiguration configuration = ViewConfiguration.get(this);
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        // Width comes from DisplayMetrics and height from Display.getHeight; both are in pixels.
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        phoneWidth = mDisplayMetrics.widthPixels;
        phoneHeight = wm.getDefaultDisplay().getHeight();
        custom_bg.setOnTouchListener(new ColorTouchListener());
        // Bottom-row geometry, worked for a 1080 px wide screen with 60 px left padding: padd =
        // 30, pointX1 = 30, pointX2 = 540 - 30 = 510, pointX3 = 510 + 510 - 30 = 990, pointX4 =
        // 1080 / 5 = 216, pointCenterWidth = 270. The divisions by 2, 5 and 4 are int divisions,
        // truncated before conversion to float.
        padd = iv_kaideng.getPaddingLeft() / 2;
        pointX1 = iv_kaideng.getPaddingLeft() - padd;
        pointX2 = (phoneWidth / 2) - padd;
        pointX3 = pointX2 + pointX2 - padd;
        pointX4 = phoneWidth / 5;
        pointX5 = phoneWidth - pointX4 - iv_kaimusic.getPaddingRight();
        pointCenterWidth = phoneWidth / 4;
        pointCenterHeight = phoneHeight / 2;
        // Shared y of the bottom row: 110 dp above the bottom edge of the screen.
        pointY = phoneHeight - UIUtil.dp2px(this, 110f);
        playService = MyApplication.appContext.playService;
    }

    @Override
    protected void initData() {
        statusHeight = UIUtil.getStatusHeight(this);
        deviceName = getIntent().getStringExtra("com.quamevio.aromalamp.EXTRA_NAME");
        deviceAddress = getIntent().getStringExtra("com.quamevio.aromalamp.EXTRA_ADDRESS");
        intentType = getIntent().getStringExtra("intent_type");
        // appType 2 selects the MusicDAirData singleton and appType 1 the AromaLampData singleton.
        // airType copies the choice for the rest of the screen; any other appType leaves both data
        // fields null.
        if (MyApplication.appContext.appType == 2) {
            mMusicDAirData = MusicDAirData.getInstance();
            airType = 2;
        } else if (MyApplication.appContext.appType == 1) {
            mAromaLampData = AromaLampData.getInstance();
            airType = 1;
        } else {
            airType = 0;
        }
        // The scene list is requested only when a device type is set. The answer arrives in
        // onSuccess under REQ_SCREEN_LIST, which builds the scene grid.
        if (airType == 1 || airType == 2) {
            mDisposable = RequestFactory.getScreenList(String.valueOf(airType), this);
        }
        // The pager starts with the page list still empty; initMusicViewList later replaces the
        // adapter once the tracks are known.
        mMusicPageAdapter = new MusicPageAdapter(mMusicViewList);
        mViewPager.setAdapter(mMusicPageAdapter);
        // Opens the panel named by the intent before the poll starts, so the first poll compares
        // against that panel.
        initDairPrimeState(intentType);
        // Any earlier poll timer is cancelled first, so two polls never run at once.
        if (lightTimer != null) {
            lightTimer.cancel();
            lightTimer = null;
        }
        lightTimer = new Timer();
        // One-second poll that keeps the panel in step with the device. It runs on the Timer's
        // background thread, reads device and SPEngine state there, and posts every view change
        // through runOnUiThread.
        lightTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The poll never switches away from the music panel.
                if (mGuiTagType != GuiTagType.Music) {
                    if (mGuiTagType == GuiTagType.Light || mGuiTagType == GuiTagType.Baijian) {
                        // Lamp sync is skipped for 2000 ms after a toggle. For a tap at 10.0 s, a
                        // poll at 11.9 s returns (1900 < 2000), and the first poll at 12.0 s or
                        // later proceeds.
                        currentTime = System.currentTimeMillis();
                        if (currentTime - clickTime < 2000) {
                            return;
                        }
                        // Lamp state as reported by the device; it stays false when no device type
                        // is set.
                        boolean mLampSwitch = false;
                        if (MyApplication.appContext.appType == 2) {
                            mLampSwitch = mMusicDAirData.getLampSwitch();
                        } else if (MyApplication.appContext.appType == 1) {
                            mLampSwitch = mAromaLampData.getLampSwitch();
                        }
                        // Last light state this screen stored. A mismatch with the device means
                        // the lamp was switched outside this screen.
                        boolean lightState = SPEngine.getSPEngine().isLightState();
                        Log.i(TAG, "机器状态 == " + mLampSwitch + "-----本地状态" + lightState);
                        // Device on, stored off: switch to the light panel and store true, so
                        // later polls see agreement. This is skipped while the device is
                        // separated.
                        if (mLampSwitch && !lightState) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because the panel may have
                                    // changed since the check on the background thread.
                                    if (mGuiTagType != GuiTagType.Light) {
                                        Log.i("testIntent", "传递过来的type ---- 灯光");
                                        if (!isSeparation) {
                                            showLightUI();
                                            clickOpenLight();
                                            clickTime = System.currentTimeMillis();
                                            SPEngine.getSPEngine().setLightState(true);
                                        }
                                    }
                                }
                            });
                        } else if (!mLampSwitch && lightState) {
                            // Device off, stored on: return to the idle panel and store false.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mGuiTagType != GuiTagType.Baijian) {
                                        Log.i("testIntent", "传递过来的type ---- 摆件");
                                        showBaiJianUI();
                                        clickCloseLight();
                                        clickTime = System.currentTimeMillis();
                                        SPEngine.getSPEngine().setLightState(false);
                                    }
                                }
                            });
                        }
                    }
                    // Mist panel sync. openWuhua records whether the user had misting turned on.
                    if (mGuiTagType == GuiTagType.Wuhua) {
                        boolean openWuhua = SPEngine.getSPEngine().isOpenWuHua();
                        if (airType == 1) {
                            boolean haveWater = mAromaLampData.getHaveWater();
                            boolean aromaSwitch = mAromaLampData.getAromaSwitch();
                            // With water present, the mist panel is shown again only when both the
                            // device switch and the stored flag are on.
                            if (haveWater) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (aromaSwitch && openWuhua) {
                                            Log.i("testIntent", "传递过来的type ---- 1雾化");
                                            showWuHuaUI();
                                            clickOpenWuHua();
                                            SPEngine.getSPEngine().setOpenWuHua(true);
                                        }
                                    }
                                });
                            } else {
                                // Without water, the water-less panel is shown only if the user
                                // had misting on. The flag is cleared right away on the timer
                                // thread, while the posted runnable still uses the value read
                                // before clearing.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (openWuhua) {
                                            Log.i("testIntent", "传递过来的type ---- 1缺水");
                                            showWaterLessUI();
                                        }
                                    }
                                });
                                SPEngine.getSPEngine().setOpenWuHua(false);
                            }
                        } else if (airType == 2) {
                            // For type 2 the mist state is a mode number, and any value above 0
                            // counts as misting.
                            int aromaMode = mMusicDAirData.getAromaSwitchMode();
                            boolean haveWater = mMusicDAirData.getHaveWater();
                            if (haveWater) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (aromaMode > 0 && openWuhua) {
                                            Log.i("testIntent", "传递过来的type ---- 2雾化");
                                            showWuHuaUI();
                                            clickOpenWuHua();
                                            SPEngine.getSPEngine().setOpenWuHua(true);
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (openWuhua) {
                                            Log.i("testIntent", "传递过来的type ---- 2缺水");
                                            showWaterLessUI();
                                        }
                                    }
                                });
                                SPEngine.getSPEngine().setOpenWuHua(false);
                            }
                        }
                    }
                }
            }
        }, 0, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void bindEvent() {
        // Every button is routed to the shared onClick switch.
        iv_kaideng.setOnClickListener(this);
        iv_kaiwuhua.setOnClickListener(this);
        iv_kaimusic.setOnClickListener(this);
        tv_brigth.setOnClickListener(this);
        tv_offLight.setOnClickListener(this);
        iv_finish.setOnClickListener(this);
        iv_music_timeing.setOnClickListener(this);
        tv_timer_back.setOnClickListener(this);
        iv_music_list.setOnClickListener(this);
        tv_less_to_wuhua.setOnClickListener(this);
        tv_closeWuhua.setOnClickListener(this);
        tv_closeWuhua.setOnClickListener(this);
        iv_music_cycle.setOnClickListener(this);
        tv_connect_state.setOnClickListener(this);
        tv_cancelTimer.setOnClickListener(this);
        iv_music_download.setOnClickListener(this);
        iv_music.setOnClickListener(this);
        // Keeps the two page dots in step with the scene grid. With two rows, positions 0 and 1
        // form the first column, so a forward scroll whose first visible item is past that column
        // marks the second dot; any other scroll marks the first. Only exactly two dots are
        // handled.
        mRecycleview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                Log.i("firstVisibleItemPosition", "firstVisibleItemPosition == " + firstVisibleItemPosition);
                if (dx > 0 && firstVisibleItemPosition > 1) {
                    if (count == 2) {
                        ll_indicator.getChildAt(1).setBackgroundResource(R.drawable.indicator_selected);
                        ll_indicator.getChildAt(0).setBackgroundResource(R.drawable.indicator_normal);
                    }
                } else {
                    if (count == 2) {
                        ll_indicator.getChildAt(0).setBackgroundResource(R.drawable.indicator_selected);
                        ll_indicator.getChildAt(1).setBackgroundResource(R.drawable.indicator_normal);
                    }
                }
            }
        });

        // Colour-wheel changes: the colour is stored, sent to the device and painted on the
        // background. A change closer than SET_COLOR_PERIOD ms to the previous send is dropped and
        // logged; with the period at 0, only a second change in the same millisecond is dropped.
        color_view.setOnColorChangedListener(new ColorView.OnColorChangedListener() {
            @Override
            public void onColorChanged(ColorView view, int color) {
                long curTime = System.currentTimeMillis();
                if (Math.abs(curTime - lastSetColorTime) > SET_COLOR_PERIOD) {
                    lastSetColorTime = curTime;
                    customQJColor = color;
                    SPEngine.getSPEngine().setCustomCurrentColor(color);
                    if (airType == 1) {
                        BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getRGBCMD(color));
                    } else if (airType == 2) {
                        MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getRGBCMD(color));
                    }
                    custom_bg.setBackgroundColor(color);
                } else {
                    LogUtil.writeDebug("颜色变化太快");
                }
            }
        });

        // New mist duration from the dial, in minutes. It is sent to the device and mirrored by a
        // local countdown in seconds, so 30 minutes starts wuHuaTimer(1800).
        watch_wuhua_timer.setOnTimeChangedListener(new WatchView.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(WatchView watchView, int oldMinute, int newMinute) {
                IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "已设置定时雾化" + newMinute + "分钟");
                if (airType == 1) {
                    BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getAromaTimerCMD(newMinute));
                } else if (airType == 2) {
                    MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getAromaTimeCMD((short) newMinute));
                }
                wuHuaTimer(newMinute * 60);
            }
        });

        // Mist mode selector. It is visible only for type 2 devices (showWuHuaUI hides it
        // otherwise), so these commands go to MusicBleService without an airType check. Indexes 0,
        // 1 and 2 store modes "2", "3" and "4", the same strings that showWuHuaUI maps back to
        // indexes.
        switchStateView.setOnIndexChangedListener(new SwitchView.OnIndexChangedListener() {
            @Override
            public void onChanged(SwitchView view, int index) {
                switch (index) {
                    case 0:
                        SPEngine.getSPEngine().setCurrentWuhauMode("2");
                        tv_current_wuhuastate.setText("当前档位：香薰");
                        IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "已进入香薰模式");
                        MusicBleService.getInstance().sendAppCMD(MusicDAirData.getInstance().getAromaSwitchModeCMD((byte) 2));
                        break;
                    case 1:
                        SPEngine.getSPEngine().setCurrentWuhauMode("3");
                        tv_current_wuhuastate.setText("当前档位：补水");
                        IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "已进入补水模式");
                        MusicBleService.getInstance().sendAppCMD(MusicDAirData.getInstance().getAromaSwitchModeCMD((byte) 3));
                        break;
                    case 2:
                        SPEngine.getSPEngine().setCurrentWuhauMode("4");
                        tv_current_wuhuastate.setText("当前档位：加湿");
                        IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "已进入加湿模式");
                        MusicBleService.getInstance().sendAppCMD(MusicDAirData.getInstance().getAromaSwitchModeCMD((byte) 4));
                        break;
                    default:
                        break;
                }
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A growing offset means the drag is moving toward the next page. An equal offset
                // leaves isLeft unchanged.
                if (lastValue > positionOffsetPixels) {
                    isLeft = false;
                } else if (lastValue < positionOffsetPixels) {
                    isLeft = true;
                }
                lastValue = positionOffsetPixels;
            }

            @Override
            public void onPageSelected(int position) {
                // When isServiceComplete is false, the page change came from a swipe, so the
                // player is told to step to the next or previous track to match. onComplete and
                // the list picks set the flag to true before they move the pager, so their page
                // change does not step the player a second time. The flag is not cleared here.
                Log.i("instantiateItem", "activity------" + mViewPager.getCurrentItem() + "----isServiceComplete==-" + MyApplication.appContext.isServiceComplete);
                if (!MyApplication.appContext.isServiceComplete) {
                    if (isLeft) {
                        Log.i("instantiateItem", "next");
                        playService.next();
                    } else {
                        playService.prev();
                    }
                }
                // The position indexes musicListBeanList, so initMusicViewList must have built
                // that list before any page exists.
                AlbumDetailEntity.MusicListBean mMusicListBean = musicListBeanList.get(position);

                // The download icon shows whether the selected track is already downloaded, looked
                // up by url and name.
                DownLoadInfo downLoadInfo = DownLoadInfo.newBuilder(mMusicListBean.url).name(mMusicListBean.name).build();
                DownLoadState state = DownLoadFactory.getDownLoadManager().getDownLoadState(downLoadInfo);
                if (state == DownLoadState.STATE_DOWNLOADED) {
                    iv_music_download.setImageResource(R.mipmap.icon_yinyuebofang_xiazaifinish);
                } else {
                    iv_music_download.setImageResource(R.mipmap.icon_yinyuebofang_xiazai);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.i("instantiateItem", "state------" + state);
            }
        });

        music_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeks only when the drag ends, so the player gets one seek per drag rather than one
            // per progress change.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                playService.seekTo(seekBar.getProgress());
            }
        });
        // Music sleep timer: starts playback if it is stopped, updates the current page's play
        // icon, then counts down newMinute * 60 seconds.
        music_watch_view.setOnTimeChangedListener(new WatchView.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(WatchView watchView, int oldMinute, int newMinute) {
                if (!(MyApplication.appContext.IS_PLAYING)) {
                    playService.start();
                    mMusicViewList.get(SPEngine.getSPEngine().getCurrentMusicPositon()).refreshPlayIcon(true);
                }
                IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "已设置定时播放" + newMinute + "分钟");
                musicTimer(newMinute * 60);
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View view) {
        // One switch serves all the buttons registered in bindEvent.
        switch (view.getId()) {
            case R.id.iv_finish:
                onBackPressed();
                break;
            // Light button. It is refused while the device is separated or no device type is set.
            case R.id.iv_kaideng:
                if (isSeparation) {
                    IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "请先组装好设备");
                } else {
                    if (airType == 1 || airType == 2) {
                        // Type 2 takes an explicit on command. Type 1's command carries no state,
                        // and tv_offLight sends the same command only when the lamp is on, so here
                        // it is sent only when the lamp is off.
                        if (airType == 2) {
                            MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getLampSwitchCMD(true));
                        } else if (airType == 1) {
                            if (!mAromaLampData.getLampSwitch()) {
                                BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getLampSwitchCMD());
                            }
                        }
                        // Setting clickTime and the stored state keeps the poll from reacting to
                        // the device for two seconds.
                        clickTime = System.currentTimeMillis();
                        SPEngine.getSPEngine().setLightState(true);
                        showLightUI();
                        refreshTopUI(true);
                        clickOpenLight();
                    } else {
                        IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, getResources().getString(R.string.go_connect_device));
                    }
                }
                break;
            // Music button: shows the music panel, moves the buttons, then builds the pages and
            // starts or resumes playback through aboutService.
            case R.id.iv_kaimusic:
                showMusicUI();
                clickOpenMusic();
                aboutService();
                break;
            // Mist button. With water, it shows the mist panel, starts misting and resumes any
            // remaining timer; without water, it shows the water-less panel. If the lamp is on,
            // the saved scene background is reloaded from the stored scene list.
            case R.id.iv_kaiwuhua:
                if (isSeparation) {
                    IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "请先组装好设备");
                } else {
                    if (airType == 1 || airType == 2) {
                        if (airType == 2) {
                            if (mMusicDAirData.getHaveWater()) {
                                showWuHuaUI();
                                // Type 2 starts misting with mode 1. Type 1 uses a command that
                                // carries no state, which is sent only when misting is off.
                                MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getAromaSwitchModeCMD((byte) 1));
                                showWuHuaTime();
                            } else {
                                showWaterLessUI();
                            }
                            if (mMusicDAirData.getLampSwitch()) {
                                String screenListEntity = SPEngine.getSPEngine().getScreenListEntity();
                                ScreenListEntity mScreenListEntity = MyApplication.getGson().fromJson(screenListEntity, ScreenListEntity.class);
                                showBgGifView(mScreenListEntity.res_data);
                            }
                        } else if (airType == 1) {
                            Log.i(TAG, "点击开雾化按钮----- 是否有水？ == " + mAromaLampData.getHaveWater());
                            if (mAromaLampData.getHaveWater()) {
                                showWuHuaUI();
                                if (!mAromaLampData.getAromaSwitch()) {
                                    BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getAromaSwitchCMD());
                                }
                                showWuHuaTime();
                            } else {
                                showWaterLessUI();
                            }
                            if (mAromaLampData.getLampSwitch()) {
                                String screenListEntity = SPEngine.getSPEngine().getScreenListEntity();
                                ScreenListEntity mScreenListEntity = MyApplication.getGson().fromJson(screenListEntity, ScreenListEntity.class);
                                showBgGifView(mScreenListEntity.res_data);
                            }
                        }
                        // Runs for both device types. It also sets the panel type to Wuhua, so the
                        // poll's mist sync starts applying.
                        clickOpenWuHua();
                    } else {
                        IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, getResources().getString(R.string.go_connect_device));
                    }
                }
                break;
            case R.id.iv_music:
                Intent mIntent = new Intent(this, CollectActivity.class);
                startActivity(mIntent);
                break;
            // Cycles the stored play mode 10002 → 10003 → 10004 → 10002, showing a prompt and
            // setting the icon that showMusicUI also uses for the new mode. Any other stored value
            // is left unchanged.
            case R.id.iv_music_cycle:
                int mMusicCircleMode = SPEngine.getSPEngine().getMusicCircleMode();
                switch (mMusicCircleMode) {
                    case 10002:
                        IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_yinyuebofang_chenggong, "已切换到顺序播放模式");
                        iv_music_cycle.setImageResource(R.mipmap.icon_yinyuebofang_shunxunxunhuan);
                        SPEngine.getSPEngine().setMusicCircleMode(10003);
                        break;
                    case 10003:
                        IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_yinyuebofang_chenggong, "已切换到随机模式");
                        iv_music_cycle.setImageResource(R.mipmap.icon_yinyuebofang_suijixunhuan);
                        SPEngine.getSPEngine().setMusicCircleMode(10004);
                        break;
                    case 10004:
                        IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_yinyuebofang_chenggong, "已切换到单曲模式");
                        iv_music_cycle.setImageResource(R.mipmap.icon_yinyuebofang_danqu);
                        SPEngine.getSPEngine().setMusicCircleMode(10002);
                        break;
                    default:
                        break;
                }

                break;
            // Download. It needs a logged-in user with a bound phone; otherwise it opens login or
            // offers to bind a phone. A track already in the download table, matched by name, is
            // not queued again. Otherwise a row is inserted and the download starts, with fsize
            // parsed as the expected length; a non-numeric fsize throws NumberFormatException.
            case R.id.iv_music_download:
                boolean isLogin = SPEngine.getSPEngine().getUserInfo().isLogin();
                if (!isLogin) {
                    UIUtil.gotoLogin(this);
                } else {
                    Log.i("gotoLogin", "gotoLogin");
                    String userPhone = SPEngine.getSPEngine().getUserInfo().getPhone();
                    if (TextUtils.isEmpty(userPhone)) {
                        // Only the positive button acts. It opens phone input with the stored
                        // code_type and intent_type 1.
                        IDialog.getInstance().showChooseDialog(NewMainActivity.this, "提示", "去绑定手机号?", "取消", "去绑定", new DialogCallBack() {
                            @Override
                            public void onClick(int what) {
                                switch (what) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(NewMainActivity.this, InputPhoneActivity.class);
                                        intent.putExtra("code_type", SPEngine.getSPEngine().getString("code_type", "bind_qq"));
                                        intent.putExtra("intent_type", 1);
                                        startActivity(intent);
                                        break;
                                }
                            }
                        });
                    } else {
                        int currentPosition = SPEngine.getSPEngine().getCurrentMusicPositon();
                        // The stored music position indexes musicListBeanList. currentMusicList is
                        // kept so that the download event can later match this track's url.
                        currentMusicList = musicListBeanList.get(currentPosition);
                        DownInfo info = mDownInfoDao.queryBuilder().where(DownInfoDao.Properties.Music_name.eq(currentMusicList.name)).build().unique();
                        if (info != null) {
                            IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "文件已存在");
                        } else {
                            IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_yinyuebofang_chenggong, "已加入下载列表");
                            final DownInfo downInfo = new DownInfo(albumDetailEntity.res_data.name, currentMusicList.name, currentMusicList.url, currentMusicList.music_thumb, currentMusicList.singer, currentMusicList.fsize, currentMusicList.duration);
                            mDownInfoDao.insert(downInfo);
                            DownLoadInfo mDownLoadInfo = DownLoadInfo.newBuilder(currentMusicList.url).name(currentMusicList.name).maxLength(Long.parseLong(currentMusicList.fsize)).build();
                            DownLoadFactory.getDownLoadManager().start(mDownLoadInfo);
                        }
                    }
                }
                break;
            case R.id.iv_music_list:
                // The list arrives in onSuccess under REQ_COLLECTION_LIST, which opens the bottom
                // list dialog.
                mDisposable = RequestFactory.getCollectionList("1", "100", this);
                break;
            case R.id.iv_music_timeing:
                showMusicTimeUI();
                break;
            // Brightness, refused while the stored scene is position 0. Otherwise the dialog
            // reports progress as a percentage. The value is stored and shown, e.g. "60 %". The
            // device's current colour is scaled by progress / 100 (0.6 here) before it is sent and
            // painted.
            case R.id.tv_brigth:
                if (airType == 1 && SPEngine.getSPEngine().getCurrentAirLightPosition() == 0 ||
                        airType == 2 && SPEngine.getSPEngine().getCurrentMusicLightPosition() == 0) {
                    IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "请在其他灯光模式下调节亮度");
                } else {
                    IDialog.getInstance().showBrightness(NewMainActivity.this, new OnProgressCallback() {
                        @Override
                        public void onProgress(float progress) {
                            Log.i(TAG, "当前progress == " + progress);
                            SPEngine.getSPEngine().setCurrentSeekbarPoint((int) progress);
                            tv_brigth.setText(String.format("%s %%", (int) progress));
                            if (airType == 1) {
                                int mColor = mAromaLampData.getRGB();
                                int changeLight = ColorUtils.changeLight(mColor, progress / 100.0);
                                BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getRGBCMD(changeLight));
                                custom_bg.setBackgroundColor(changeLight);
                            } else if (airType == 2) {
                                int mColor = mMusicDAirData.getRGB();
                                int changeLight = ColorUtils.changeLight(mColor, progress / 100.0);
                                MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getRGBCMD(changeLight));
                                custom_bg.setBackgroundColor(changeLight);
                            }
                        }
                    });
                }
                break;
            // Cancel timer: back to the music panel, with the dial at 0 and the idle icon. The
            // countdown is stopped, so its onFinish will not pause playback.
            case R.id.tv_cancelTimer:
                showMusicUI();
                music_watch_view.setSeconds(0);
                iv_music_timeing.setImageResource(R.mipmap.icon_yinyuebofang_dingshi);
                if (mMusicCountDownTimer != null) {
                    mMusicCountDownTimer.cancel();
                    mMusicCountDownTimer = null;
                }
                break;
            // Close mist: returns to the idle panel and stores the flag as off. Type 1 sends its
            // stateless switch command; type 2 sends mode 0 and a timer of 0.
            case R.id.tv_closeWuhua:
                showBaiJianUI();
                clickCloseWuhua();
                if (airType == 1) {
                    BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getAromaSwitchCMD());
                    SPEngine.getSPEngine().setOpenWuHua(false);
                } else if (airType == 2) {
                    MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getAromaSwitchModeCMD((byte) 0));
                    MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getAromaTimeCMD((short) 0));
                    SPEngine.getSPEngine().setOpenWuHua(false);
                }
                // The idle panel's status line differs by type: tv_baijian for type 1,
                // tv_baijian_state for type 2.
                if (airType == 1) {
                    tv_baijian.setVisibility(View.VISIBLE);
                    tv_baijian.setText("雾化已关闭");
                } else if (airType == 2) {
                    tv_baijian_state.setVisibility(View.VISIBLE);
                    tv_baijian_state.setText("雾化已关闭");
                }
                break;
            // Opens the system Bluetooth settings in a new task.
            case R.id.tv_connect_state:
                Intent intent = new Intent();
                intent.setAction("android.settings.BLUETOOTH_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            // Refill done: restarts misting, then polls every second on lessToWuhuaTimer until the
            // device reports water, shows the mist panel and cancels the poll. If a poll from an
            // earlier tap is still running, the new task joins the same timer.
            case R.id.tv_less_to_wuhua:
                if (airType == 1) {
                    BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getAromaSwitchCMD());
                } else if (airType == 2) {
                    MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getAromaSwitchModeCMD((byte) 1));
                }
                if (lessToWuhuaTimer == null) {
                    lessToWuhuaTimer = new Timer();
                }
                lessToWuhuaTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (airType == 1) {
                            if (mAromaLampData.getHaveWater()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWuHuaUI();
                                    }
                                });
                                if (lessToWuhuaTimer != null) {
                                    lessToWuhuaTimer.cancel();
                                    lessToWuhuaTimer = null;
                                }
                            }
                        } else if (airType == 2) {
                            if (mMusicDAirData.getHaveWater()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWuHuaUI();
                                    }
                                });
                                if (lessToWuhuaTimer != null) {
                                    lessToWuhuaTimer.cancel();
                                    lessToWuhuaTimer = null;
                                }
                            }
                        }
                    }
                }, 0, 1000);
                // The stored mist flag is set to true two seconds later, on the main thread. Until
                // then, the main poll neither shows the water-less panel again nor reopens the
                // mist panel.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SPEngine.getSPEngine().setOpenWuHua(true);
                    }
                }, 2 * 1000);

                break;
            // Light off: type 1 sends its switch command only when the lamp is on, and type 2
            // sends an explicit off. The stored state and clickTime are updated before the idle
            // panel is shown.
            case R.id.tv_offLight:
                if (airType == 1) {
                    if (mAromaLampData.getLampSwitch()) {
                        BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getLampSwitchCMD());
                    }
                } else if (airType == 2) {
                    MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getLampSwitchCMD(false));
                }
                SPEngine.getSPEngine().setLightState(false);
                clickTime = System.currentTimeMillis();
                showBaiJianUI();
                clickCloseLight();
                refreshTopUI(false);
                if (airType == 1) {
                    tv_baijian.setVisibility(View.VISIBLE);
                    tv_baijian.setText("灯光已关闭");
                } else if (airType == 2) {
                    tv_baijian_state.setVisibility(View.VISIBLE);
                    tv_baijian_state.setText("灯光已关闭");
                }
                break;
            case R.id.tv_timer_back:
                showMusicUI();
                break;
        }
    }

    /**
     * Opens the panel named by intent_type. Unknown values open nothing. A null value makes the
     * String switch throw NullPointerException, so the launching intent must carry the extra.
     */
    private void initDairPrimeState(String intentType) {
        Log.i("intentType", "intentType  == " + intentType);
        switch (intentType) {
            // Light: the stored light position picks the background. 0 starts the colour-following
            // background and sends auto-colour (type 1) or lamp mode 1 (type 2); 2 shows the
            // custom colour; any other position restores the picture scene.
            case "type_light":
                showLightUI();
                int currentLightPosition = 0;
                if (airType == 1) {
                    currentLightPosition = SPEngine.getSPEngine().getCurrentAirLightPosition();
                } else if (airType == 2) {
                    currentLightPosition = SPEngine.getSPEngine().getCurrentMusicLightPosition();
                }
                Log.i("initDairPrimeState", "currentLightPosition == " + currentLightPosition);
                if (currentLightPosition == 0) {
                    showJianBianUI();
                    showJianBianColorChange();
                    if (airType == 1) {
                        BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getAutoRGBCMD());
                    } else if (airType == 2) {
                        MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getLampModeCMD((byte) 1));
                    }
                } else if (currentLightPosition == 2) {
                    showLightCustomColorUI();
                } else {
                    returnLastLightState();
                }
                // The stored brightness is a double, so it is shown with a decimal, e.g. 80.0 %.
                double currentPoint = SPEngine.getSPEngine().getCurrentSeekbarPoint();
                tv_brigth.setText(String.format("%s %%", currentPoint));
                clickOpenLight();
                refreshTopUI(true);
                break;
            // Mist: the same steps as the mist button.
            case "type_wuhua":
                Log.i("testIntent", "传递过来的type");
                if (airType == 2) {
                    if (mMusicDAirData.getHaveWater()) {
                        showWuHuaUI();
                        MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getAromaSwitchModeCMD((byte) 1));
                        showWuHuaTime();
                    } else {
                        showWaterLessUI();
                    }
                    if (mMusicDAirData.getLampSwitch()) {
                        String screenListEntity = SPEngine.getSPEngine().getScreenListEntity();
                        ScreenListEntity mScreenListEntity = MyApplication.getGson().fromJson(screenListEntity, ScreenListEntity.class);
                        showBgGifView(mScreenListEntity.res_data);
                    }
                } else if (airType == 1) {
                    if (mAromaLampData.getHaveWater()) {
                        showWuHuaUI();
                        if (!mAromaLampData.getAromaSwitch()) {
                            BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getAromaSwitchCMD());
                        }
                        showWuHuaTime();
                    } else {
                        showWaterLessUI();
                    }
                    if (mAromaLampData.getLampSwitch()) {
                        String screenListEntity = SPEngine.getSPEngine().getScreenListEntity();
                        ScreenListEntity mScreenListEntity = MyApplication.getGson().fromJson(screenListEntity, ScreenListEntity.class);
                        showBgGifView(mScreenListEntity.res_data);
                    }
                }
                clickOpenWuHua();
                break;
            // Music: playback is paused before aboutService rebuilds the pages, and the top bar
            // shows only the album name.
            case "type_music":
                Log.i(TAG, "TYPE_MUSIC");
                if (playService != null) {
                    playService.pause();
                }
                showMusicUI();
                aboutService();
                clickOpenMusic();
                refreshTopUI(false);
                break;
        }
    }

    /**
     * 显示摆间页面
     */
    private void showBaiJianUI() {
        // Hides every other panel and the colour background, resets the picture to the plain
        // background, and picks the large icon for the device type. The mist countdown is
        // cancelled, so its onFinish cannot switch panels later.
        mGuiTagType = GuiTagType.Baijian;
        rl_baijian.setVisibility(View.VISIBLE);
        custom_bg.setVisibility(View.GONE);
        rl_custom.setVisibility(View.GONE);
        AnimationHelper.showMusicViewAnim(rl_baijian, 0, 1.0f);
        tv_brigth.setVisibility(View.GONE);
        rl_light.setVisibility(View.GONE);
        rl_music.setVisibility(View.GONE);
        rl_water_less.setVisibility(View.GONE);
        rl_wuhua.setVisibility(View.GONE);
        rl_timing.setVisibility(View.GONE);
        iv_qjPic.setImageResource(R.mipmap.bg_beijingse);
        iv_qjGif.setVisibility(View.GONE);
        Drawable baijianBig = getResources().getDrawable(R.mipmap.icon_baijian_big);
        Drawable baijianOlder = getResources().getDrawable(R.mipmap.icon_baijian_big_old);
        if (airType == 1) {
            baijianOlder.setBounds(0, 0, baijianOlder.getMinimumWidth(), baijianOlder.getMinimumHeight());
            tv_baijian.setCompoundDrawables(null, baijianOlder, null, null);
        } else if (airType == 2) {
            baijianBig.setBounds(0, 0, baijianBig.getMinimumWidth(), baijianBig.getMinimumHeight());
            tv_baijian.setCompoundDrawables(null, baijianBig, null, null);
        }
        if (airType == 2) {

        }
        if (wuhuaCountDownTimer != null) {
            wuhuaCountDownTimer.cancel();
            wuhuaCountDownTimer = null;
        }
    }

    /**
     * 显示灯光页面
     */
    private void showLightUI() {
        // Shows the top bar, brightness label and light controls, then lets returnLastLightState
        // choose the background for the stored scene.
        mGuiTagType = GuiTagType.Light;
        rl_top.setVisibility(View.VISIBLE);
        tv_brigth.setVisibility(View.VISIBLE);
        iv_qjPic.setVisibility(View.VISIBLE);
        rl_light.setVisibility(View.VISIBLE);
        rl_baijian.setVisibility(View.GONE);
        rl_custom.setVisibility(View.GONE);
        rl_music.setVisibility(View.GONE);
        rl_water_less.setVisibility(View.GONE);
        rl_wuhua.setVisibility(View.GONE);
        rl_timing.setVisibility(View.GONE);
        music_bg.setVisibility(View.GONE);
        AnimationHelper.showMusicViewAnim(tv_brigth, 0, 1.0f);
        AnimationHelper.showMusicViewAnim(rl_light, 0, 1.0f);
        Log.i("intentType", "showLightUI");
        returnLastLightState();
    }

    /**
     * 显示自定义灯光页面
     */
    private void showCustomUI() {
        // Full-screen colour picking during a horizontal drag. The top bar, brightness label and
        // light controls are hidden, but the type stays Light, so ColorTouchListener keeps
        // handling the drag.
        mGuiTagType = GuiTagType.Light;
        rl_top.setVisibility(View.GONE);
        tv_brigth.setVisibility(View.GONE);
        rl_light.setVisibility(View.GONE);
        rl_baijian.setVisibility(View.GONE);
        rl_custom.setVisibility(View.VISIBLE);
        rl_music.setVisibility(View.GONE);
        rl_water_less.setVisibility(View.GONE);
        rl_wuhua.setVisibility(View.GONE);
        rl_timing.setVisibility(View.GONE);
        music_bg.setVisibility(View.GONE);
        iv_qjGif.setVisibility(View.GONE);
    }

    /**
     * 显示自定义颜色灯光页面
     */
    private void showLightCustomColorUI() {
        // The colour wheel is hidden and the brightness hint shown. The device's current colour is
        // scaled by the stored brightness and sent back; a brightness of 50 gives a factor of 0.5.
        // With no device type, nothing is sent.
        mGuiTagType = GuiTagType.Light;
        rl_top.setVisibility(View.VISIBLE);
        tv_brigth.setVisibility(View.VISIBLE);
        rl_light.setVisibility(View.VISIBLE);
        rl_baijian.setVisibility(View.GONE);
        rl_music.setVisibility(View.GONE);
        rl_water_less.setVisibility(View.GONE);
        rl_wuhua.setVisibility(View.GONE);
        rl_timing.setVisibility(View.GONE);
        rl_custom.setVisibility(View.VISIBLE);
        custom_bg.setVisibility(View.VISIBLE);
        color_view.setVisibility(View.GONE);
        iv_qjPic.setVisibility(View.GONE);
        music_bg.setVisibility(View.GONE);
        tv_adjusebrightness.setVisibility(View.VISIBLE);
        iv_qjGif.setVisibility(View.GONE);
        double seekbarPoint = SPEngine.getSPEngine().getCurrentSeekbarPoint();
        int changeLight;
        if (airType == 1) {
            int mColor = mAromaLampData.getRGB();
            changeLight = ColorUtils.changeLight(mColor, seekbarPoint / 100);
            BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getRGBCMD(changeLight));
        } else if (airType == 2) {
            int mColor = mMusicDAirData.getRGB();
            changeLight = ColorUtils.changeLight(mColor, seekbarPoint / 100);
            MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getRGBCMD(changeLight));
        }
    }

    /**
     * 显示渐变页面
     */
    private void showJianBianUI() {
        // Background for scene 0: the R.mipmap.yun picture over custom_bg, painted with the last
        // colour. showJianBianColorChange then animates that colour.
        mGuiTagType = GuiTagType.Light;
        rl_top.setVisibility(View.VISIBLE);
        tv_brigth.setVisibility(View.VISIBLE);
        rl_light.setVisibility(View.VISIBLE);
        rl_baijian.setVisibility(View.GONE);
        rl_music.setVisibility(View.GONE);
        rl_water_less.setVisibility(View.GONE);
        rl_wuhua.setVisibility(View.GONE);
        rl_timing.setVisibility(View.GONE);
        rl_custom.setVisibility(View.VISIBLE);
        color_view.setVisibility(View.GONE);
        music_bg.setVisibility(View.GONE);
        iv_qjGif.setVisibility(View.GONE);
        iv_qjPic.setVisibility(View.VISIBLE);
        iv_qjPic.setImageResource(R.mipmap.yun);
        custom_bg.setVisibility(View.VISIBLE);
        custom_bg.setBackgroundColor(customQJColor);
    }

    /**
     * 显示雾化画面
     */
    private void showWuHuaUI() {
        // The mist dial is resized each time the panel opens. The colour background stays visible
        // only when the lamp is on and the stored scene is 0 or 2; otherwise type 2 shows the
        // scene picture.
        mGuiTagType = GuiTagType.Wuhua;
        initWuHuaTimerView();
        rl_top.setVisibility(View.VISIBLE);
        rl_wuhua.setVisibility(View.VISIBLE);
        tv_brigth.setVisibility(View.GONE);
        rl_light.setVisibility(View.GONE);
        rl_baijian.setVisibility(View.GONE);
        rl_custom.setVisibility(View.GONE);
        rl_music.setVisibility(View.GONE);
        rl_water_less.setVisibility(View.GONE);
        rl_timing.setVisibility(View.GONE);
        music_bg.setVisibility(View.GONE);
        // For type 1 the mode selector is hidden. For type 2 the stored mode "2", "3" or "4" sets
        // index 0, 1 or 2 and its label; other values leave the selector as it was.
        if (airType == 1) {
            tv_current_wuhuastate.setVisibility(View.INVISIBLE);
            switchStateView.setVisibility(View.INVISIBLE);
            if (mAromaLampData.getLampSwitch()) {
                if (SPEngine.getSPEngine().getCurrentAirLightPosition() == 0 ||
                        SPEngine.getSPEngine().getCurrentAirLightPosition() == 2) {
                    rl_custom.setVisibility(View.VISIBLE);
                    custom_bg.setVisibility(View.VISIBLE);
                }
            } else {
                rl_custom.setVisibility(View.GONE);
            }
        } else if (airType == 2) {
            if (mMusicDAirData.getLampSwitch()) {
                if (SPEngine.getSPEngine().getCurrentMusicLightPosition() == 0 ||
                        SPEngine.getSPEngine().getCurrentMusicLightPosition() == 2) {
                    rl_custom.setVisibility(View.VISIBLE);
                    custom_bg.setVisibility(View.VISIBLE);
                } else {
                    rl_custom.setVisibility(View.GONE);
                    custom_bg.setVisibility(View.GONE);
                    iv_qjPic.setVisibility(View.VISIBLE);
                }
            } else {
                rl_custom.setVisibility(View.GONE);
                custom_bg.setVisibility(View.GONE);
            }
            tv_current_wuhuastate.setVisibility(View.VISIBLE);
            switchStateView.setVisibility(View.VISIBLE);
            String currentWuhauMode = SPEngine.getSPEngine().getCurrentWuhauMode();
            if (currentWuhauMode.equals("2")) {
                switchStateView.setIndex(0);
                tv_current_wuhuastate.setText("当前档位：香薰");
            } else if (currentWuhauMode.equals("3")) {
                switchStateView.setIndex(1);
                tv_current_wuhuastate.setText("当前档位：补水");
            } else if (currentWuhauMode.equals("4")) {
                switchStateView.setIndex(2);
                tv_current_wuhuastate.setText("当前档位：加湿");
            }
        }
    }

    /**
     * 显示缺水页面
     */
    private void showWaterLessUI() {
        // Water-less panel. It counts as the Wuhua type, so the poll's mist sync still applies,
        // and its background rules match showWuHuaUI.
        mGuiTagType = GuiTagType.Wuhua;
        initWuHuaLessWaterTimerView();
        rl_top.setVisibility(View.VISIBLE);
        rl_water_less.setVisibility(View.VISIBLE);
        tv_brigth.setVisibility(View.GONE);
        rl_light.setVisibility(View.GONE);
        rl_baijian.setVisibility(View.GONE);
        rl_custom.setVisibility(View.GONE);
        rl_music.setVisibility(View.GONE);
        rl_wuhua.setVisibility(View.GONE);
        rl_timing.setVisibility(View.GONE);
        music_bg.setVisibility(View.GONE);
        if (airType == 1) {
            if (mAromaLampData.getLampSwitch()) {
                if (SPEngine.getSPEngine().getCurrentAirLightPosition() == 0 || SPEngine.getSPEngine().getCurrentAirLightPosition() == 2) {
                    rl_custom.setVisibility(View.VISIBLE);
                    custom_bg.setVisibility(View.VISIBLE);
                }
            } else {
                rl_custom.setVisibility(View.GONE);
            }
        } else if (airType == 2) {
            if (mMusicDAirData.getLampSwitch()) {
                if (SPEngine.getSPEngine().getCurrentMusicLightPosition() == 0 || SPEngine.getSPEngine().getCurrentMusicLightPosition() == 2) {
                    rl_custom.setVisibility(View.VISIBLE);
                    custom_bg.setVisibility(View.VISIBLE);
                }
            } else {
                rl_custom.setVisibility(View.GONE);
                custom_bg.setVisibility(View.GONE);
            }
        }
        AnimationHelper.showMusicViewAnim(rl_water_less, 0, 1.0f);
    }

    /**
     * 显示音乐页面
     */
    private void showMusicUI() {
        // The timer icon shows whether the dial has time left, the connection line is refreshed,
        // and the cycle icon follows the stored mode.
        mGuiTagType = GuiTagType.Music;
        rl_top.setVisibility(View.VISIBLE);
        rl_music.setVisibility(View.VISIBLE);
        tv_brigth.setVisibility(View.GONE);
        rl_light.setVisibility(View.GONE);
        rl_baijian.setVisibility(View.GONE);
        rl_custom.setVisibility(View.GONE);
        rl_water_less.setVisibility(View.GONE);
        rl_wuhua.setVisibility(View.GONE);
        rl_timing.setVisibility(View.GONE);
        music_bg.setVisibility(View.VISIBLE);
        iv_qjPic.setVisibility(View.GONE);
        iv_qjGif.setVisibility(View.VISIBLE);
        if (music_watch_view.getSeconds() == 0) {
            iv_music_timeing.setImageResource(R.mipmap.icon_yinyuebofang_dingshi);
        } else {
            iv_music_timeing.setImageResource(R.mipmap.icon_yinyuebofang_dingshizhong);
        }
        getConnectBt();
        int mMusicCircleMode = SPEngine.getSPEngine().getMusicCircleMode();
        switch (mMusicCircleMode) {
            case 10002:
                iv_music_cycle.setImageResource(R.mipmap.icon_yinyuebofang_danqu);
                break;
            case 10003:
                iv_music_cycle.setImageResource(R.mipmap.icon_yinyuebofang_shunxunxunhuan);
                break;
            case 10004:
                iv_music_cycle.setImageResource(R.mipmap.icon_yinyuebofang_suijixunhuan);
                break;
        }
        // The download icon is set only when the stored position lies inside the album's track
        // list.
        if (albumDetailEntity.res_data.music_list != null &&
                albumDetailEntity.res_data.music_list.size() > 0 &&
                SPEngine.getSPEngine().getCurrentMusicPositon() < albumDetailEntity.res_data.music_list.size()) {
            AlbumDetailEntity.MusicListBean mMusicListBean = albumDetailEntity.res_data.music_list.get(SPEngine.getSPEngine().getCurrentMusicPositon());
            DownLoadInfo downLoadInfo = DownLoadInfo.newBuilder(mMusicListBean.url).name(mMusicListBean.name).build();
            DownLoadState state = DownLoadFactory.getDownLoadManager().getDownLoadState(downLoadInfo);
            if (state == DownLoadState.STATE_DOWNLOADED) {
                iv_music_download.setImageResource(R.mipmap.icon_yinyuebofang_xiazaifinish);
            } else {
                iv_music_download.setImageResource(R.mipmap.icon_yinyuebofang_xiazai);
            }
        }
        // Behind the player, the current scene's first frame is loaded with a Glide blur (radius
        // 25, sampling 4). This is skipped until the scene list exists.
        if (airType == 1) {
            if (mAromaLampData.getLampSwitch()) {
                if (SPEngine.getSPEngine().getCurrentAirLightPosition() == 0 || SPEngine.getSPEngine().getCurrentAirLightPosition() == 2) {
                    rl_custom.setVisibility(View.VISIBLE);
                    custom_bg.setVisibility(View.VISIBLE);
                }
            } else {
                rl_custom.setVisibility(View.GONE);
            }
            int airPosition = SPEngine.getSPEngine().getCurrentAirLightPosition();
            if (mScreenListData != null) {
                Glide.with(this).load(mScreenListData.get(airPosition).thumb_vframe_android)
                        .bitmapTransform(new BlurTransformation(this, 25, 4))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(iv_qjGif);
            }
        } else if (airType == 2) {
            if (mMusicDAirData.getLampSwitch()) {
                if (SPEngine.getSPEngine().getCurrentMusicLightPosition() == 0 || SPEngine.getSPEngine().getCurrentMusicLightPosition() == 2) {
                    rl_custom.setVisibility(View.VISIBLE);
                    custom_bg.setVisibility(View.VISIBLE);
                }
            } else {
                rl_custom.setVisibility(View.GONE);
                custom_bg.setVisibility(View.GONE);
            }
            int musicPosition = SPEngine.getSPEngine().getCurrentMusicLightPosition();
            if (mScreenListData != null) {
                Glide.with(this).load(mScreenListData.get(musicPosition).thumb_vframe_android)
                        .bitmapTransform(new BlurTransformation(this, 25, 4))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(iv_qjGif);
            }
        }
    }

    /**
     * 显示音乐定时的UI
     */
    private void showMusicTimeUI() {
        // If the dial still has seconds left, the countdown is restarted from them; 540 seconds
        // left restarts a 540 s CountDownTimer.
        mGuiTagType = GuiTagType.Music;
        initTimerView();
        rl_top.setVisibility(View.VISIBLE);
        rl_timing.setVisibility(View.VISIBLE);
        tv_brigth.setVisibility(View.GONE);
        rl_light.setVisibility(View.GONE);
        rl_custom.setVisibility(View.GONE);
        rl_baijian.setVisibility(View.GONE);
        rl_music.setVisibility(View.GONE);
        rl_water_less.setVisibility(View.GONE);
        rl_wuhua.setVisibility(View.GONE);
        music_bg.setVisibility(View.VISIBLE);
        AnimationHelper.showMusicViewAnim(rl_timing, 0, 1.0f);
        int lefrSecond = music_watch_view.getSeconds();
        if (lefrSecond > 0) {
            music_watch_view.setSeconds(lefrSecond);
            musicTimer(lefrSecond);
        }
    }

    /**
     * 显示雾化定时时间
     */
    private void showWuHuaTime() {
        // Puts the device's remaining mist time, in seconds, on the dial and continues it locally.
        // A value of 0 only shows the empty dial.
        if (airType == 1) {
            int leftTime = mAromaLampData.getLeftTime();
            Log.i(TAG, "air雾化剩余时间===" + leftTime);
            watch_wuhua_timer.setSeconds(leftTime);
            if (leftTime > 0) {
                wuHuaTimer(leftTime);
            }
        } else if (airType == 2) {
            int wuhuaTime = mMusicDAirData.getAromaLeftTime();
            Log.i(TAG, "pro雾化剩余时间===" + wuhuaTime);
            watch_wuhua_timer.setSeconds(wuhuaTime);
            if (wuhuaTime > 0) {
                wuHuaTimer(wuhuaTime);
            }
        }
    }


    /**
     * 雾化计时
     */
    private void wuHuaTimer(int time) {
        // Only one mist countdown runs at a time: any earlier one is cancelled first.
        if (wuhuaCountDownTimer != null) {
            wuhuaCountDownTimer.cancel();
            wuhuaCountDownTimer = null;
        }
        // time is in seconds and is multiplied in int arithmetic: 1800 becomes 1,800,000 ms, and
        // values above 2,147,483 would overflow. Ticks come every second, on the thread that
        // created the timer.
        wuhuaCountDownTimer = new CountDownTimer(time * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick shows the whole seconds left while water is reported. Once water is
                // gone, the countdown stops and the water-less panel appears; for type 2 the
                // device timer is also set to 0.
                if (airType == 1) {
                    if (mAromaLampData.getHaveWater()) {
                        watch_wuhua_timer.setSeconds((int) (millisUntilFinished / 1000));
                    } else {
                        if (wuhuaCountDownTimer != null) {
                            wuhuaCountDownTimer.cancel();
                            wuhuaCountDownTimer = null;
                            showWaterLessUI();
                        }
                    }
                    Log.i(TAG, "雾化剩余时间 ----------》" + millisUntilFinished / 1000 + "----是否有水  == " + mAromaLampData.getHaveWater());
                } else if (airType == 2) {
                    if (mMusicDAirData.getHaveWater()) {
                        watch_wuhua_timer.setSeconds((int) (millisUntilFinished / 1000));
                        Log.i(TAG, "雾化剩余时间 ----------》" + millisUntilFinished / 1000 + "----是否有水  == " + mMusicDAirData.getHaveWater());
                    } else {
                        if (wuhuaCountDownTimer != null) {
                            wuhuaCountDownTimer.cancel();
                            wuhuaCountDownTimer = null;
                            MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getAromaTimeCMD((short) 0));
                            showWaterLessUI();
                        }
                    }

                }
            }

            @Override
            public void onFinish() {
                // At zero, the panel returns to idle and the buttons go back to the row.
                Log.i(TAG, "雾化剩余为0  雾化结束 ----------");
                if (wuhuaCountDownTimer != null) {
                    wuhuaCountDownTimer.cancel();
                    wuhuaCountDownTimer = null;
                }
                showBaiJianUI();
                clickCloseWuhua();
            }
        }.start();
    }


    /**
     * 音乐定时计时
     */
    private void musicTimer(int timer) {
        // Single music countdown in seconds, like wuHuaTimer. Each tick updates the dial. At zero,
        // playback pauses, the dial resets and the current page's icon shows paused.
        if (mMusicCountDownTimer != null) {
            mMusicCountDownTimer.cancel();
            mMusicCountDownTimer = null;
        }
        mMusicCountDownTimer = new CountDownTimer(timer * 1000, 1000) {
            @Override
            public void onTick(long l) {
                music_watch_view.setSeconds((int) (l / 1000));
            }

            @Override
            public void onFinish() {
                IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "计时已结束");
                music_watch_view.setSeconds(0);
                playService.pause();
                showMusicUI();
                mMusicViewList.get(SPEngine.getSPEngine().getCurrentMusicPositon()).refreshPlayIcon(false);
            }
        }.start();
    }

    /**
     * Previous and current colours for the background animation; 0 means not yet read.
     */
    private int jianbianCurrentColor;
    private int jianbianLastColor;

    /**
     * 展现渐变色颜色变化
     */
    private void showJianBianColorChange() {
        // Puts the lamp into its automatic colour mode, then copies the device colour onto the
        // background every second. Each call adds another task to jianbianTimer, and the tasks
        // stop only when that timer is cancelled.
        if (airType == 1) {
            BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getAutoRGBCMD());
        } else if (airType == 2) {
            MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getLampModeCMD((byte) 1));
        }
        if (jianbianTimer == null) {
            jianbianTimer = new Timer();
        }
        jianbianTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the previous colour as the start of the animation, but never
                        // overwrites it with 0.
                        if (jianbianCurrentColor != 0) {
                            jianbianLastColor = jianbianCurrentColor;
                        }
                        if (airType == 1) {
                            jianbianCurrentColor = mAromaLampData.getRGB();
                        } else if (airType == 2) {
                            jianbianCurrentColor = mMusicDAirData.getRGB();
                        }
                        // Perceived brightness is 0.299 R + 0.587 G + 0.114 B; above 200, the
                        // colour is replaced by #C1C5C9. Pure white gives 255 and is replaced;
                        // pure red gives 76.2 and is kept.
                        double grey = 0.299 * Color.red(jianbianCurrentColor) + 0.587 * Color.green(jianbianCurrentColor) + 0.114 * Color.blue(jianbianCurrentColor);
                        if (grey > 200) {
                            jianbianCurrentColor = Color.parseColor("#C1C5C9");
                        }
                        // -1 is opaque white as an ARGB int; in that case the default #ff7f00 is
                        // used.
                        if (jianbianLastColor == -1) {
                            jianbianCurrentColor = Color.parseColor("#ff7f00");
                        }
                        Log.i("jianbianLastColor", "jianbianLastColor == " + jianbianLastColor + "-------jianbianCurrentColor == " + jianbianCurrentColor);

                        // From the second tick on, the background fades from the previous to the
                        // new colour over 1000 ms with ArgbEvaluator, and each step is stored in
                        // customQJColor. The first tick paints the colour directly.
                        if (jianbianLastColor != 0) {
                            mColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), jianbianLastColor, jianbianCurrentColor);
                            mColorAnimation.setDuration(1000);
                            mColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    int color = (int) animator.getAnimatedValue();
                                    Log.i(TAG, "渐变色值color -------->" + color);
                                    customQJColor = color;
                                    custom_bg.setBackgroundColor(color);
                                }
                            });
                            mColorAnimation.start();
                        } else {
                            custom_bg.setBackgroundColor(jianbianCurrentColor);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * 设置背景图片
     */
    private void showBgGifView(List<ScreenListEntity.ResDataBean> mRes_data) {
        // Shows the stored scene's name, first frame and animation, and sends its colour. A null
        // list or an out-of-range position does nothing.
        if (mRes_data != null) {
            int currentLightPosition = 0;
            if (airType == 1) {
                currentLightPosition = SPEngine.getSPEngine().getCurrentAirLightPosition();
            } else if (airType == 2) {
                currentLightPosition = SPEngine.getSPEngine().getCurrentMusicLightPosition();
            }
            if (currentLightPosition < mRes_data.size()) {
                tv_current_state.setText(String.format("当前灯光 · %s", mRes_data.get(currentLightPosition).name));
                String mBgThubmUrl = mRes_data.get(currentLightPosition).thumb_android;
                String mFirstBgThumbUrl = mRes_data.get(currentLightPosition).thumb_vframe_android;
                Log.i("showBgGifView", "mBgThubmUrl == " + mBgThubmUrl + "----------mFirstBgThumbUrl == " + mFirstBgThumbUrl);
                rl_custom.setVisibility(View.GONE);
                iv_qjPic.setVisibility(View.VISIBLE);
                iv_qjGif.setVisibility(View.VISIBLE);
                // Glide refuses loads for a destroyed activity, so the load is skipped in that
                // case.
                if (!isDestroyed()) {
                    GifUtils.loadGif(this, mFirstBgThumbUrl, mBgThubmUrl, iv_qjPic, iv_qjGif);
                }
                // Color.parseColor throws IllegalArgumentException for a colour string it cannot
                // read. The colour is stored unscaled as the custom colour but sent scaled by
                // brightness / 100, e.g. a factor of 0.5 for a stored 50.
                int color = Color.parseColor(mRes_data.get(currentLightPosition).color);
                customQJColor = color;
                int bColor = ColorUtils.changeLight(color, SPEngine.getSPEngine().getCurrentSeekbarPoint() / 100);
                if (airType == 1) {
                    BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getRGBCMD(bColor));
                } else if (airType == 2) {
                    MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getRGBCMD(bColor));
                }
                SPEngine.getSPEngine().setCustomCurrentColor(color);
            }
        }
    }

    /**
     * 恢复上次的灯光状态
     */
    private void returnLastLightState() {
        // Restores the background for the stored scene. If the scene list is empty, it falls back
        // to the JSON that onSuccess saved; if none was saved, nothing is restored.
        Log.i("testIntent", "需要展现上次关灯的状态");
        if (mScreenListData == null || mScreenListData.size() == 0) {
            String screenListEntity = SPEngine.getSPEngine().getScreenListEntity();
            ScreenListEntity mScreenListEntity = MyApplication.getGson().fromJson(screenListEntity, ScreenListEntity.class);
            if (mScreenListEntity == null) return;
            mScreenListData = mScreenListEntity.res_data;
        }
        // Position 0 starts the colour-following background. Position 2 shows the custom colour
        // using the device's colour, or #ff7f00 when the device reports -1. Any other position
        // cancels the background timer and shows the picture scene.
        if (airType == 1) {
            int currentAirLightPosition = SPEngine.getSPEngine().getCurrentAirLightPosition();
            if (currentAirLightPosition == 0) {
                tv_current_state.setText(String.format("当前灯光 · %s", mScreenListData.get(currentAirLightPosition).name));
                showJianBianUI();
                showJianBianColorChange();
            } else if (currentAirLightPosition == 2) {
                Log.i("aqqweqrrqweqw", "到这里");
                showLightCustomColorUI();
                tv_current_state.setText(String.format("当前灯光 · %s", mScreenListData.get(currentAirLightPosition).name));
                iv_qjPic.setVisibility(View.GONE);
                iv_qjGif.setVisibility(View.GONE);
                rl_custom.setVisibility(View.VISIBLE);
                int myColor = mAromaLampData.getRGB();
                if (myColor == -1) {
                    myColor = Color.parseColor("#ff7f00");
                }
                custom_bg.setBackgroundColor(myColor);
            } else {
                if (jianbianTimer != null) {
                    jianbianTimer.cancel();
                    jianbianTimer = null;
                }
                showBgGifView(mScreenListData);
            }
        } else if (airType == 2) {
            Log.i("intentType", "需要展现上次关灯的状态");
            int currentMusicLightPosition = SPEngine.getSPEngine().getCurrentMusicLightPosition();
            if (currentMusicLightPosition == 0) {
                tv_current_state.setText(String.format("当前灯光 · %s", mScreenListData.get(currentMusicLightPosition).name));
                showJianBianUI();
                showJianBianColorChange();
            } else if (currentMusicLightPosition == 2) {
                tv_current_state.setText(String.format("当前灯光 · %s", mScreenListData.get(currentMusicLightPosition).name));
                showLightCustomColorUI();
                iv_qjPic.setVisibility(View.GONE);
                iv_qjGif.setVisibility(View.GONE);
                rl_custom.setVisibility(View.VISIBLE);
                int myColor = mMusicDAirData.getRGB();
                if (myColor == -1) {
                    myColor = Color.parseColor("#ff7f00");
                }
                custom_bg.setBackgroundColor(myColor);
            } else {
                Log.i("intentType", "有背景的场景");
                showBgGifView(mScreenListData);
                if (jianbianTimer != null) {
                    jianbianTimer.cancel();
                    jianbianTimer = null;
                }
            }
        }
    }

    /**
     * 设置顶部ui
     */
    private void refreshTopUI(boolean lightOn) {
        // With the light on, the scene name and album name appear in ll_name_location; with it
        // off, only the centred album name shows. The album is parsed fresh from SPEngine, so it
        // reflects the latest stored album.
        String albumDetailEntity = SPEngine.getSPEngine().getAlbumDetailEntity();
        AlbumDetailEntity mAlbumDetailEntity = MyApplication.getGson().fromJson(albumDetailEntity, AlbumDetailEntity.class);
        if (lightOn) {
            tv_centre_name.setVisibility(View.GONE);
            ll_name_location.setVisibility(View.VISIBLE);
            int lightPosition = 0;
            if (airType == 1) {
                lightPosition = SPEngine.getSPEngine().getCurrentAirLightPosition();
            } else if (airType == 2) {
                lightPosition = SPEngine.getSPEngine().getCurrentMusicLightPosition();
            }
            // The scene name changes only for an in-range position whose name is not empty.
            if (mScreenListData != null && lightPosition < mScreenListData.size()) {
                if (!TextUtils.isEmpty(mScreenListData.get(lightPosition).name)) {
                    tv_scene_name.setText(mScreenListData.get(lightPosition).name);
                    tv_current_state.setText(String.format("当前灯光 · %s", mScreenListData.get(lightPosition).name));
                }
            }
            if (mAlbumDetailEntity != null) {
                tv_album_name.setText(mAlbumDetailEntity.res_data.name);
            }
        } else {
            tv_centre_name.setVisibility(View.VISIBLE);
            ll_name_location.setVisibility(View.GONE);
            if (mAlbumDetailEntity != null) {
                tv_centre_name.setText(mAlbumDetailEntity.res_data.name);
            }
        }
    }

    /**
     * 收藏界面的topUI
     *
     * @param entity     专辑详情
     * @param lightState 灯光是否开启
     */
    private void refreshCollectionTopUI(AlbumDetailEntity entity, boolean lightState) {
        // Same layout as refreshTopUI, but using the album passed in; it is called right after a
        // collection pick.
        if (lightState) {
            tv_centre_name.setVisibility(View.GONE);
            ll_name_location.setVisibility(View.VISIBLE);
            int lightPosition = 0;
            if (airType == 1) {
                lightPosition = SPEngine.getSPEngine().getCurrentAirLightPosition();
            } else if (airType == 2) {
                lightPosition = SPEngine.getSPEngine().getCurrentMusicLightPosition();
            }
            if (mScreenListData != null && lightPosition < mScreenListData.size()) {
                if (!TextUtils.isEmpty(mScreenListData.get(lightPosition).name)) {
                    tv_scene_name.setText(mScreenListData.get(lightPosition).name);
                    tv_current_state.setText(String.format("当前灯光 · %s", mScreenListData.get(lightPosition).name));
                }
            }
            if (entity != null) {
                tv_album_name.setText(entity.res_data.name);
            }
        } else {
            tv_centre_name.setVisibility(View.VISIBLE);
            ll_name_location.setVisibility(View.GONE);
            if (entity != null) {
                tv_centre_name.setText(entity.res_data.name);
            }
        }
    }

    /**
     * 获取蓝牙连接状态
     */
    private void getConnectBt() {
        // Sets the music panel's connection line from the adapter's connection state, which is
        // read by reflection through the hidden getConnectionState method.
        List<BluetoothDevice> deviceList = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
            method.setAccessible(true);
            int state = (int) method.invoke(adapter, (Object[]) null);
            // Connected: a bonded device whose name contains the matched text sets the connected
            // line, for type 2 on the music panel only. Connected bonded devices are also gathered
            // into deviceList.
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                if (devices != null && devices.size() > 0) {
                    for (BluetoothDevice device : devices) {
                        if (device.getName().contains("D.Air Pro"))
                            if (airType == 2) {
                                if (mGuiTagType == GuiTagType.Music) {
                                    tv_connect_state.setText("D.Air Pro音箱已连接");
                                }
                            }
                        Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                        method.setAccessible(true);
                        boolean isConnected = (boolean) isConnectedMethod.invoke(device, (Object[]) null);
                        if (isConnected) {
                            deviceList.add(device);
                        }
                    }
                }
            } else {
                // Not connected: the music panel shows the not-connected line.
                if (airType == 2) {

                }
                if (mGuiTagType == GuiTagType.Music) {
                    tv_connect_state.setText("未与D.Air Pro音箱连接");
                }
            }
        } catch (Exception e) {
            // Any exception, including a reflection failure or a bonded device without a name, is
            // only printed, and the line keeps its old text.
            e.printStackTrace();
        }
    }


    @Override
    public void onSuccess(int reqId, Object data) {
        // Results of the requests started by this screen, keyed by request id.
        switch (reqId) {
            case RequestFactory.REQ_SCREEN_LIST: //场景列表
                ScreenListEntity entity = (ScreenListEntity) data;
                // On success, the list is kept, saved as JSON for returnLastLightState, and shown
                // in a grid with page dots. On failure, the server's message is toasted.
                if (entity.isSuccess()) {
                    mScreenListData = entity.res_data;
                    SPEngine.getSPEngine().setScreenListEntity(MyApplication.getGson().toJson(entity));
                    Log.i(TAG, mScreenListData.size() + "size");
                    // Two rows in horizontal orientation. The snap
                    // helper aligns pages to the start.
                    manager = new GridLayoutManager(this, 2, RecyclerView.HORIZONTAL, false);
                    mRecycleview.setLayoutManager(manager);
                    StartSnapHelper snapHelper = new StartSnapHelper();
                    snapHelper.attachToRecyclerView(mRecycleview);
                    mLightScreenListAdapter = new LightScreenListAdapter(this, mScreenListData);
                    mRecycleview.setAdapter(mLightScreenListAdapter);
                    initIndicator();
                    // Marks the stored scene as selected for the adapter. A stored position
                    // outside the list throws IndexOutOfBoundsException.
                    if (airType == 1) {
                        entity.res_data.get(SPEngine.getSPEngine().getCurrentAirLightPosition()).hasClick = true;
                    } else if (airType == 2) {
                        entity.res_data.get(SPEngine.getSPEngine().getCurrentMusicLightPosition()).hasClick = true;
                    }
                    refreshTopUI(true);
                    // Scene tap: a tap on the position already stored is ignored. Otherwise the
                    // new position is stored and the background switches: 0 starts the
                    // colour-following background, 2 shows the custom colour scaled by brightness,
                    // and any other position stops the background timer and shows the picture
                    // scene. Then exactly one item is marked as selected and the grid is redrawn.
                    mLightScreenListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            //1. 判断是air还是pro
                            if (airType == 1) {
                                if (SPEngine.getSPEngine().getCurrentAirLightPosition() == position) {
                                    return;
                                } else {
                                    SPEngine.getSPEngine().setCurrentAirLightPosition(position);
                                }
                            } else if (airType == 2) {
                                if (SPEngine.getSPEngine().getCurrentMusicLightPosition() == position) {
                                    return;
                                } else {
                                    SPEngine.getSPEngine().setCurrentMusicLightPosition(position);
                                }
                            }
                            if (position == 0) {
                                tv_current_state.setText(String.format("当前灯光 · %s", mScreenListData.get(position).name));
                                showJianBianUI();
                                showJianBianColorChange();
                                tv_adjusebrightness.setVisibility(View.GONE);
                            } else if (position == 2) {
                                if (jianbianTimer != null) {
                                    jianbianTimer.cancel();
                                    jianbianTimer = null;
                                }
                                tv_current_state.setText(String.format("当前灯光 · %s", mScreenListData.get(position).name));
                                iv_qjPic.setVisibility(View.GONE);
                                iv_qjGif.setVisibility(View.GONE);
                                rl_custom.setVisibility(View.VISIBLE);
                                custom_bg.setVisibility(View.VISIBLE);
                                tv_adjusebrightness.setVisibility(View.VISIBLE);
                                double seekbarPoint = SPEngine.getSPEngine().getCurrentSeekbarPoint();
                                int changeLight = ColorUtils.changeLight(customQJColor, seekbarPoint / 100);
                                // A changeLight of -1 paints the brightness-scaled #ff7f00
                                // instead.
                                if (changeLight == -1) {
                                    int mColor = ColorUtils.changeLight(Color.parseColor("#ff7f00"), seekbarPoint / 100);
                                    custom_bg.setBackgroundColor(mColor);
                                } else {
                                    custom_bg.setBackgroundColor(changeLight);
                                }
                                if (airType == 1) {
                                    BluetoothLeService.getInstance().sendAppCMD(mAromaLampData.getRGBCMD(changeLight));
                                } else if (airType == 2) {
                                    MusicBleService.getInstance().sendAppCMD(mMusicDAirData.getRGBCMD(changeLight));
                                }
                            } else {
                                if (jianbianTimer != null) {
                                    jianbianTimer.cancel();
                                    jianbianTimer = null;
                                }
                                tv_adjusebrightness.setVisibility(View.GONE);
                                showBgGifView(mScreenListData);
                            }
                            refreshTopUI(true);
                            for (int i = 0; i < entity.res_data.size(); i++) {
                                if (position == i) {
                                    entity.res_data.get(i).hasClick = true;
                                } else {
                                    entity.res_data.get(i).hasClick = false;
                                }
                            }
                            mLightScreenListAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    ToastUtil.showToastShort(this, entity.msg);
                }
                break;
            // Saves the collection list and opens the bottom dialog. The callback's reqId says
            // which list the tapped item came from.
            case RequestFactory.REQ_COLLECTION_LIST: //获取收藏列表
                final CollectionEntity collectionEntity = (CollectionEntity) data;
                if (collectionEntity.isSuccess()) {
                    SPEngine.getSPEngine().setCollectDataEntity(MyApplication.getGson().toJson(collectionEntity));
                    IDialog.getInstance().showBottomListDialog(this, new OnBottomListCallback() {
                        @Override
                        public void itemClick(int reqId, int position) {
                            switch (reqId) {
                                // Tap in the current track list: plays that position and moves the
                                // pager. isServiceComplete is set before the pager moves, so the
                                // resulting page change does not step the player again.
                                case 10000:
                                    Log.i(TAG, "音乐专辑ITEM-------");
                                    SPEngine.getSPEngine().setCurrentMusicPositon(position);
                                    playService.play(position);
                                    MyApplication.appContext.isServiceComplete = true;
                                    mViewPager.setCurrentItem(position);
                                    if (airType == 1 || airType == 2) {
                                        if (airType == 1) {
                                            if (mAromaLampData.getLampSwitch()) {
                                                refreshTopUI(true);
                                            } else {
                                                refreshTopUI(false);
                                            }
                                        } else if (airType == 2) {
                                            if (mMusicDAirData.getLampSwitch()) {
                                                refreshTopUI(true);
                                            } else {
                                                refreshTopUI(false);
                                            }
                                        }
                                    } else {
                                        refreshTopUI(false);
                                    }
                                    break;
                                // Tap in the collection list: fetches that album's detail, stores
                                // it, rebuilds the pages from it, and plays its first track.
                                case 10001:
                                    Log.i(TAG, "收藏列表ITEM-------");
                                    CollectionEntity.ResDataBean mCollectionItem = collectionEntity.res_data.get(position);
                                    RequestFactory.getAlbumDetailList(mCollectionItem.album_id, String.valueOf(airType), new OnRequestCallback() {
                                        @Override
                                        public void onSuccess(int reqId, Object data) {
                                            AlbumDetailEntity mAlbumDetailEntity = (AlbumDetailEntity) data;
                                            if (mAlbumDetailEntity.isSuccess()) {
                                                SPEngine.getSPEngine().setAlbumDetailEntity(MyApplication.getGson().toJson(mAlbumDetailEntity));
                                                albumDetailEntity = mAlbumDetailEntity;
                                                initMusicViewList(mAlbumDetailEntity);
                                                tv_album_name.setText(mAlbumDetailEntity.res_data.name);
                                                if (playService != null) {
                                                    playService.play(0);
                                                    SPEngine.getSPEngine().setCurrentMusicPositon(0);
                                                    playService.setMusicUpdatrListener(musicUpdatrListener);
                                                    musicUpdatrListener.onChange(0);
                                                    mViewPager.setCurrentItem(0);
                                                    if (airType == 1 || airType == 2) {
                                                        if (airType == 1) {
                                                            if (mAromaLampData.getLampSwitch()) {
                                                                refreshCollectionTopUI(mAlbumDetailEntity, true);
                                                            } else {
                                                                refreshCollectionTopUI(mAlbumDetailEntity, false);
                                                            }
                                                        } else if (airType == 2) {
                                                            if (mMusicDAirData.getLampSwitch()) {
                                                                refreshCollectionTopUI(mAlbumDetailEntity, true);
                                                            } else {
                                                                refreshCollectionTopUI(mAlbumDetailEntity, false);
                                                            }
                                                        }
                                                    } else {
                                                        refreshCollectionTopUI(mAlbumDetailEntity, false);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFail(Throwable throwable) {

                                        }
                                    });
                                    break;
                                // Tap in the download list: builds a track list from every
                                // downloaded row and plays its first track. This album is not
                                // stored in SPEngine.
                                case 10002:
                                    Log.i(TAG, "下载列表ITEM-------");
                                    List<DownInfo> mDownInfos = MyApplication.appContext.getDaoSession().getDownInfoDao().loadAll();
                                    List<AlbumDetailEntity.MusicListBean> mMusicListBeanList = new ArrayList<>();
                                    for (DownInfo mDownInfo : mDownInfos) {
                                        AlbumDetailEntity.MusicListBean musicBean = new AlbumDetailEntity.MusicListBean(mDownInfo);
                                        mMusicListBeanList.add(musicBean);
                                    }
                                    // Local album only; the field with the same name is left
                                    // unchanged.
                                    AlbumDetailEntity.ResDataBean mResDataBean = new AlbumDetailEntity.ResDataBean(mMusicListBeanList);
                                    AlbumDetailEntity albumDetailEntity = new AlbumDetailEntity(mResDataBean);
                                    initMusicViewList(albumDetailEntity);
                                    tv_album_name.setText(albumDetailEntity.res_data.name);
                                    if (playService != null) {
                                        playService.play(0);
                                        SPEngine.getSPEngine().setCurrentMusicPositon(0);
                                        playService.setMusicUpdatrListener(musicUpdatrListener);
                                        musicUpdatrListener.onChange(0);
                                        mViewPager.setCurrentItem(0);
                                    }
                                    break;
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onFail(Throwable throwable) {

    }

    /**
     * One dot per eight scenes, rounded up: 10 scenes give 1 + 1 = 2 dots, 16 give 2, and 0 give
     * none. Dots are 20 px with 10 px side margins, and all start unselected.
     */
    private void initIndicator() {
        int count1;
        count1 = mScreenListData.size() / 8;
        int count2 = mScreenListData.size() % 8;
        if (count2 > 0) {
            count = count1 + 1;
        } else {
            count = count1;
        }
        for (int i = 0; i < count; i++) {
            View view = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            view.setBackgroundResource(R.drawable.indicator_normal);
            params.rightMargin = 10;
            params.leftMargin = 10;
            ll_indicator.setGravity(Gravity.CENTER_HORIZONTAL);
            ll_indicator.addView(view, params);
        }
    }

    /**
     * EventBus delivers this on the main thread, matched by the method name and the EventEntity
     * parameter. The key picks the case, and value carries its data.
     */
    public void onEventMainThread(EventEntity entity) {
        String msg = entity.key;
        switch (msg) {
            // Separation, with a Boolean value. Outside the music and idle panels, a separation
            // forces the idle panel and stores the light as off.
            case "deviceseparation":
                isSeparation = (boolean) entity.value;
                if (mGuiTagType != GuiTagType.Music) {
                    Log.i("MyApplication", "DEVICESEPARATION == " + isSeparation);
                    if (isSeparation) {
                        if (mGuiTagType != GuiTagType.Baijian) {
                            IDialog.getInstance().showTopDialog(NewMainActivity.this, R.mipmap.icon_prompt, "请先组转好设备");
                            showBaiJianUI();
                            clickCloseLight();
                            clickTime = System.currentTimeMillis();
                            SPEngine.getSPEngine().setLightState(false);
                        }
                    }
                }
                break;
            // A download of the track queued from this screen has finished, so its icon is marked
            // done.
            case "download": //下载状态更改
                DownLoadInfo downLoadInfo = (DownLoadInfo) entity.value;
                if (currentMusicList != null && downLoadInfo.getUrl().equals(currentMusicList.url)) {
                    if (downLoadInfo.getCurState().equals(DownLoadState.STATE_DOWNLOADED)) {
                        iv_music_download.setImageResource(R.mipmap.icon_yinyuebofang_xiazaifinish);
                    }
                }
                break;
            // phone_stop pauses only if music is playing; phone_start resumes whenever a player
            // exists.
            case "phone_stop":
                if (playService != null) {
                    if (playService.isPlaying()) {
                        playService.pause();
                        mMusicViewList.get(SPEngine.getSPEngine().getCurrentMusicPositon()).refreshPlayIcon(false);
                    }
                }
                break;
            case "phone_start":
                if (playService != null) {
                    playService.start();
                    mMusicViewList.get(SPEngine.getSPEngine().getCurrentMusicPositon()).refreshPlayIcon(true);
                }
                break;
            // Network change, with an int value: -1 pauses; 1 pauses and asks whether to continue
            // on mobile data; other values are ignored.
            case "net_change":
                int currentNetState = (int) entity.value;
                switch (currentNetState) {
                    case -1:
                        if (playService != null) {
                            if (playService.isPlaying()) {
                                playService.pause();
                                mMusicViewList.get(SPEngine.getSPEngine().getCurrentMusicPositon()).refreshPlayIcon(false);
                            }
                        }
                        break;
                    case 1:
                        if (playService != null) {
                            if (playService.isPlaying()) {
                                playService.pause();
                                mMusicViewList.get(SPEngine.getSPEngine().getCurrentMusicPositon()).refreshPlayIcon(false);
                            }
                        }
                        IDialog.getInstance().showChooseDialog(NewMainActivity.this, null, "当前为移动网络，是否继续播放？", "取消", "确定", new DialogCallBack() {
                            @Override
                            public void onClick(int what) {
                                switch (what) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        if (playService != null) {
                                            playService.start();
                                            mMusicViewList.get(SPEngine.getSPEngine().getCurrentMusicPositon()).refreshPlayIcon(true);
                                        }
                                        break;
                                }
                            }
                        });
                        break;
                }
                break;
            // Reset: shows scene 2's name and 100 % brightness, stores the device colour as the
            // custom colour, and, if water is present, selects mode index 2. It reads
            // mMusicDAirData and index 2 of the scene list, so both must be set.
            case "event_reset":
                Log.i("mScreenListData", mScreenListData.get(2) + "----");
                tv_current_state.setText(String.format("当前灯光 · %s", mScreenListData.get(2).name));
                SPEngine.getSPEngine().setCurrentSeekbarPoint(100.0);
                tv_brigth.setText(String.format("%s%%", 100));
                SPEngine.getSPEngine().setCustomCurrentColor(mMusicDAirData.getRGB());
                if (mMusicDAirData.getHaveWater()) {
                    switchStateView.setIndex(2);
                    tv_current_wuhuastate.setText("当前档位：加湿");
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The request subscription is closed first. Then EventBus, every countdown, the colour
        // animation, each Timer and the GATT receiver are released, so no callback reaches the
        // destroyed views.
        closeDisposable(mDisposable);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (wuhuaCountDownTimer != null) {
            wuhuaCountDownTimer.cancel();
            wuhuaCountDownTimer = null;
        }
        if (mColorAnimation != null) {
            mColorAnimation.cancel();
            mColorAnimation = null;
        }
        if (mMusicCountDownTimer != null) {
            mMusicCountDownTimer.cancel();
            mMusicCountDownTimer = null;
        }
        if (lightTimer != null) {
            lightTimer.cancel();
            lightTimer = null;
        }
        if (jianbianTimer != null) {
            jianbianTimer.cancel();
            jianbianTimer = null;
        }
        if (lessToWuhuaTimer != null) {
            lessToWuhuaTimer.cancel();
            lessToWuhuaTimer = null;
        }
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
            mGattUpdateReceiver = null;
        }
    }

    /**
     * Moves the tapped light button to the centre while fading it out, and places the other two in
     * the left (pointX4) and right (pointX5) slots of the bottom row; locationType records the
     * layout. Which branch runs depends on which buttons are visible and, when only two are
     * visible, on the previous layout.
     */
    private void clickOpenLight() {
        AnimationHelper.showMusicViewAnim(rl_wuhua, 0, 1.0f);
        if (iv_kaideng.getVisibility() == View.VISIBLE && iv_kaiwuhua.getVisibility() == View.VISIBLE && iv_kaimusic.getVisibility() == View.VISIBLE) {
            iv_kaideng.setVisibility(View.VISIBLE);
            iv_kaiwuhua.setVisibility(View.VISIBLE);
            iv_kaimusic.setVisibility(View.VISIBLE);
            iv_kaideng.animate().alpha(0).x(pointCenterWidth).y(pointCenterHeight).setDuration(300).start();
            iv_kaiwuhua.animate().alpha(1).x(pointX4).y(pointY).setDuration(300).start();
            iv_kaimusic.animate().alpha(1).x(pointX5).y(pointY).setDuration(300).start();
            locationType = LocationType.d_g_w_l;
        } else if (iv_kaideng.getVisibility() == View.VISIBLE && iv_kaimusic.getVisibility() == View.VISIBLE && iv_kaiwuhua.getVisibility() != View.VISIBLE) {
            if (locationType.equals(LocationType.m_g_d_l)) {
                iv_kaideng.animate().alpha(0).x(pointCenterWidth).y(pointCenterHeight).setDuration(300).start();
                iv_kaimusic.setVisibility(View.VISIBLE);
                iv_kaimusic.animate().alpha(1).x(pointX4).setDuration(300).start();
                iv_kaiwuhua.setVisibility(View.VISIBLE);
                iv_kaiwuhua.animate().alpha(1).xBy(pointCenterWidth).x(pointX5).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.d_g_m_l;
            } else {
                iv_kaideng.animate().alpha(0).x(pointCenterWidth).y(pointCenterHeight).setDuration(300).start();
                iv_kaimusic.setVisibility(View.VISIBLE);
                iv_kaimusic.animate().alpha(1).x(pointX5).setDuration(300).start();
                iv_kaiwuhua.setVisibility(View.VISIBLE);
                iv_kaiwuhua.animate().alpha(1).xBy(pointCenterWidth).x(pointX4).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.d_g_w_l;
            }

        } else if (iv_kaideng.getVisibility() == View.VISIBLE && iv_kaiwuhua.getVisibility() == View.VISIBLE && iv_kaimusic.getVisibility() != View.VISIBLE) {
            if (locationType.equals(LocationType.m_g_d_l)) {
                iv_kaideng.animate().alpha(0).x(pointCenterWidth).y(pointCenterHeight).setDuration(300).start();
                iv_kaimusic.setVisibility(View.VISIBLE);
                iv_kaimusic.animate().alphaBy(0).alpha(1).xBy(pointCenterWidth).x(pointX5).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                iv_kaiwuhua.setVisibility(View.VISIBLE);
                iv_kaiwuhua.animate().alpha(1).x(pointX4).y(pointY).setDuration(300).start();
                locationType = LocationType.d_g_w_l;
            } else {
                iv_kaideng.animate().alpha(0).x(pointCenterWidth).y(pointCenterHeight).setDuration(300).start();
                iv_kaiwuhua.setVisibility(View.VISIBLE);
                iv_kaiwuhua.animate().alpha(1).x(pointX5).y(pointY).setDuration(300).start();
                iv_kaimusic.setVisibility(View.VISIBLE);
                iv_kaimusic.animate().alphaBy(0).alpha(1).xBy(pointCenterWidth).x(pointX4).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.d_g_m_l;
            }
        }
    }

    /**
     * Names the six layouts that the clickOpen* methods produce. Each method sets one value and
     * compares against the others to choose its next positions.
     */
    private enum LocationType {
        d_g_w_l, d_g_m_l, w_g_d_l, w_g_m_l, m_g_d_l, m_g_w_l
    }

    /**
     * Same moves for the mist button; it also sets the panel type to Wuhua.
     */
    private void clickOpenWuHua() {
        mGuiTagType = GuiTagType.Wuhua;
        if (iv_kaideng.getVisibility() == View.VISIBLE && iv_kaiwuhua.getVisibility() == View.VISIBLE && iv_kaimusic.getVisibility() == View.VISIBLE) {
            iv_kaiwuhua.animate().alpha(0).y(pointCenterHeight).setDuration(300).start();
            iv_kaideng.setVisibility(View.VISIBLE);
            iv_kaideng.animate().alpha(1).x(pointX5).y(pointY).setDuration(300).start();
            iv_kaimusic.setVisibility(View.VISIBLE);
            iv_kaimusic.animate().alpha(1).x(pointX4).y(pointY).setDuration(300).start();
            locationType = LocationType.w_g_d_l;
        } else if (iv_kaiwuhua.getVisibility() == View.VISIBLE && iv_kaimusic.getVisibility() == View.VISIBLE && iv_kaideng.getVisibility() != View.VISIBLE) {
            if (locationType.equals(LocationType.d_g_w_l)) {
                iv_kaiwuhua.animate().alpha(0).x(pointCenterWidth).y(pointCenterHeight).setDuration(300).start();
                iv_kaimusic.animate().alpha(1).x(pointX4).y(pointY).setDuration(300).start();
                iv_kaideng.setVisibility(View.VISIBLE);
                iv_kaideng.animate().alphaBy(0).alpha(1).xBy(pointCenterWidth).x(pointX5).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.w_g_m_l;
            } else {
                iv_kaiwuhua.animate().alpha(0).x(pointCenterWidth).y(pointCenterHeight).setDuration(300).start();
                iv_kaimusic.setVisibility(View.VISIBLE);
                iv_kaimusic.animate().alpha(1).x(pointX5).y(pointY).setDuration(300).start();
                iv_kaideng.setVisibility(View.VISIBLE);
                iv_kaideng.animate().alphaBy(0).alpha(1).xBy(pointCenterWidth).x(pointX4).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.w_g_d_l;
            }
        } else if (iv_kaiwuhua.getVisibility() == View.VISIBLE && iv_kaideng.getVisibility() == View.VISIBLE && iv_kaimusic.getVisibility() != View.VISIBLE) {
            if (locationType.equals(LocationType.m_g_d_l)) {
                iv_kaideng.setVisibility(View.VISIBLE);
                iv_kaideng.animate().alpha(1).x(pointX5).y(pointY).setDuration(300).start();
                iv_kaiwuhua.animate().alpha(0).x(pointCenterWidth).y(pointCenterHeight).setDuration(300).start();
                iv_kaimusic.setVisibility(View.VISIBLE);
                iv_kaimusic.animate().alphaBy(0).alpha(1).xBy(pointCenterWidth).x(pointX4).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.w_g_m_l;
            } else {
                iv_kaideng.setVisibility(View.VISIBLE);
                iv_kaideng.animate().alpha(1).x(pointX4).y(pointY).setDuration(300).start();
                iv_kaiwuhua.animate().alpha(0).x(pointCenterWidth).y(pointCenterHeight).setDuration(300).start();
                iv_kaimusic.setVisibility(View.VISIBLE);
                iv_kaimusic.animate().alphaBy(0).alpha(1).xBy(pointCenterWidth).x(pointX5).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.w_g_d_l;
            }
        }
    }

    /**
     * Same moves for the music button, which fades toward phoneWidth / 2 instead of
     * pointCenterWidth; the music panel also fades in.
     */
    private void clickOpenMusic() {
        AnimationHelper.showMusicViewAnim(rl_music, 0, 1.0f);
        if (iv_kaideng.getVisibility() == View.VISIBLE && iv_kaiwuhua.getVisibility() == View.VISIBLE && iv_kaimusic.getVisibility() == View.VISIBLE) {
            iv_kaimusic.animate().alpha(0).x(phoneWidth / 2).y(pointCenterHeight).setDuration(300).start();
            iv_kaiwuhua.setVisibility(View.VISIBLE);
            iv_kaiwuhua.animate().alpha(1).x(pointX5).y(pointY).setDuration(300).start();
            iv_kaideng.setVisibility(View.VISIBLE);
            iv_kaideng.animate().alpha(1).x(pointX4).y(pointY).setDuration(300).start();
            locationType = LocationType.m_g_d_l;
        } else if (iv_kaiwuhua.getVisibility() == View.VISIBLE && iv_kaimusic.getVisibility() == View.VISIBLE && iv_kaideng.getVisibility() != View.VISIBLE) {
            if (locationType.equals(LocationType.d_g_w_l)) {
                iv_kaimusic.animate().alpha(0).x(phoneWidth / 2).y(pointCenterHeight).setDuration(300).start();
                iv_kaiwuhua.setVisibility(View.VISIBLE);
                iv_kaiwuhua.animate().alpha(1).x(pointX5).setDuration(300).start();
                iv_kaideng.setVisibility(View.VISIBLE);
                iv_kaideng.animate().alphaBy(0).alpha(1).xBy(phoneWidth / 2).x(pointX4).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.m_g_d_l;
            } else {
                iv_kaimusic.animate().alpha(0).x(phoneWidth / 2).y(pointCenterHeight).setDuration(300).start();
                iv_kaiwuhua.setVisibility(View.VISIBLE);
                iv_kaiwuhua.animate().alpha(1).x(pointX4).setDuration(300).start();
                iv_kaideng.setVisibility(View.VISIBLE);
                iv_kaideng.animate().alphaBy(0).alpha(1).xBy(phoneWidth / 2).x(pointX5).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.m_g_w_l;
            }
        } else if (iv_kaideng.getVisibility() == View.VISIBLE && iv_kaimusic.getVisibility() == View.VISIBLE && iv_kaiwuhua.getVisibility() != View.VISIBLE) {
            if (locationType.equals(LocationType.w_g_d_l)) {
                iv_kaimusic.animate().alpha(0).x(phoneWidth / 2).y(pointCenterHeight).setDuration(300).start();
                iv_kaideng.setVisibility(View.VISIBLE);
                iv_kaideng.animate().alpha(1).x(pointX5).setDuration(300).start();
                iv_kaiwuhua.setVisibility(View.VISIBLE);
                iv_kaiwuhua.animate().alphaBy(0).alpha(1).xBy(phoneWidth / 2).x(pointX4).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.m_g_w_l;
            } else {
                iv_kaimusic.animate().alpha(0).x(phoneWidth / 2).y(pointCenterHeight).setDuration(300).start();
                iv_kaideng.setVisibility(View.VISIBLE);
                iv_kaideng.animate().alpha(1).x(pointX4).setDuration(300).start();
                iv_kaiwuhua.setVisibility(View.VISIBLE);
                iv_kaiwuhua.animate().alphaBy(0).alpha(1).xBy(phoneWidth / 2).x(pointX5).yBy(pointCenterHeight).y(pointY).setDuration(300).start();
                locationType = LocationType.m_g_d_l;
            }
        }
    }


    /**
     * Restores the three-button row with all buttons opaque. With the numbers from initView and 3
     * px per dp, the x values are 30 + 120 = 150, 510 - 60 = 450 and 990 - 240 = 750.
     */
    private void clickCloseLight() {
        iv_kaideng.setVisibility(View.VISIBLE);
        iv_kaiwuhua.setVisibility(View.VISIBLE);
        iv_kaimusic.setVisibility(View.VISIBLE);
        iv_kaideng.animate().alpha(1).x(pointX1 + UIUtil.dp2px(this, 40)).y(pointY).setDuration(300).start();
        iv_kaiwuhua.animate().alpha(1).x(pointX2 - UIUtil.dp2px(this, 20)).y(pointY).setDuration(300).start();
        iv_kaimusic.animate().alpha(1).x(pointX3 - UIUtil.dp2px(this, 80)).y(pointY).setDuration(300).start();
    }


    /**
     * Same row positions as clickCloseLight.
     */
    private void clickCloseWuhua() {
        iv_kaideng.setVisibility(View.VISIBLE);
        iv_kaiwuhua.setVisibility(View.VISIBLE);
        iv_kaimusic.setVisibility(View.VISIBLE);
        iv_kaideng.animate().alpha(1).x(pointX1 + UIUtil.dp2px(this, 40)).y(pointY).setDuration(300).start();
        iv_kaiwuhua.animate().alpha(1).x(pointX2 - UIUtil.dp2px(this, 20)).y(pointY).setDuration(300).start();
        iv_kaimusic.animate().alpha(1).x(pointX3 - UIUtil.dp2px(this, 80)).y(pointY).setDuration(300).start();
    }

    private void initMusicViewList(AlbumDetailEntity entity) {
        Log.i("initMusicViewList", "initMusicViewList == " + entity.res_data.music_list.size());
        musicListBeanList = new ArrayList<>();
        // Free or paid albums use the album's whole list (the same list object, not a copy);
        // otherwise only tracks marked audition "1" are kept. 10 tracks with 3 audition tracks
        // give 3 pages.
        if (entity.res_data.is_free.equals("1") || entity.res_data.is_pay.equals("1")) {
            musicListBeanList = entity.res_data.music_list;
        } else {
            for (AlbumDetailEntity.MusicListBean musicListBean : entity.res_data.music_list) {
                if (musicListBean.audition.equals("1")) {
                    musicListBeanList.add(musicListBean);
                }
            }
        }
        // The player gets the list only when it is non-empty, so an empty result leaves the
        // player's previous list in place.
        if (playService != null && musicListBeanList != null && musicListBeanList.size() > 0) {
            playService.setData(musicListBeanList);
        }
        // The pages are rebuilt from scratch with a fresh adapter, and the pager returns to the
        // stored position.
        mMusicViewList.clear();
        Log.i("musicListBeanList", "  " + musicListBeanList.size());
        for (int i = 0; i < musicListBeanList.size(); i++) {
            View newView = LayoutInflater.from(this).inflate(R.layout.vp_music_item, null);
            MusicView musicView = new MusicView(this, newView, musicListBeanList);
            mMusicViewList.add(musicView);
        }
        mMusicPageAdapter = new MusicPageAdapter(mMusicViewList);
        mViewPager.setAdapter(mMusicPageAdapter);
        mViewPager.setCurrentItem(SPEngine.getSPEngine().getCurrentMusicPositon());
    }

    private void aboutService() {
        // Playing or paused: rebuild the pages, then replay the stored position if album_type is
        // TYPE_ALBUM, or else resume. Idle: rebuild the pages and play the stored position. Each
        // path registers musicUpdatrListener and calls onChange to size the seek bar; with no
        // player, nothing happens.
        String album_type = getIntent().getStringExtra("album_type");
        if (playService != null) {
            Log.i("playService", "playService != null");
            if (playService.isPlaying() || playService.isPause()) {
                if (!TextUtils.isEmpty(album_type) && album_type.equals("TYPE_ALBUM")) {
                    Log.i("playService", "正在播放了------- 并且是从专辑详情跳转过来---" + SPEngine.getSPEngine().getCurrentMusicPositon());
                    initMusicViewList(albumDetailEntity);
                    Log.i("setOnClickListener", "== " + SPEngine.getSPEngine().getCurrentMusicPositon());
                    playService.play(SPEngine.getSPEngine().getCurrentMusicPositon());
                    playService.setMusicUpdatrListener(musicUpdatrListener);
                    musicUpdatrListener.onChange(SPEngine.getSPEngine().getCurrentMusicPositon());
                } else {
                    Log.i("playService", "正在播放了-------");
                    initMusicViewList(albumDetailEntity);
                    playService.start();
                    playService.setMusicUpdatrListener(musicUpdatrListener);
                    musicUpdatrListener.onChange(SPEngine.getSPEngine().getCurrentMusicPositon());
                }
            } else {
                Log.i("playService", "playService.isPlaying() || playService.isPause()");
                initMusicViewList(albumDetailEntity);
                playService.setMusicUpdatrListener(musicUpdatrListener);
                musicUpdatrListener.onChange(SPEngine.getSPEngine().getCurrentMusicPositon());
                playService.play(SPEngine.getSPEngine().getCurrentMusicPositon());
                Log.i("mInfoList", "positionsssss == " + SPEngine.getSPEngine().getCurrentMusicPositon());
            }
        } else {
            Log.i("playService", "playService == older---" + playService + "---");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // No enter animation; the screen slides out downwards.
        overridePendingTransition(0, R.anim.slide_out_from_bottom);
    }

    /**
     * Player callbacks: progress and buffer move the seek bar, a track change resets its maximum
     * to the new duration, and completion moves the pager to the finished position.
     */
    private PlayService.MusicUpdatrListener musicUpdatrListener = new PlayService.MusicUpdatrListener() {
        @Override
        public void onPublish(final int progress, int bufferProgress) {
            music_seekbar.setSecondaryProgress(bufferProgress);
            music_seekbar.setProgress(progress);
            // Only the time label is posted to the UI thread; the seek bar is updated on the
            // calling thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_start_time.setText(DateUtil.duration2Time(progress));
                }
            });
            Log.i("SecondActivity", "onPublish -- progress == " + progress);
        }

        @Override
        public void onChange(int progress) {
            Log.i("SecondActivity", "onChange --progress == " + progress);
            //歌曲更换了，需要更改进度条的max
            music_seekbar.setMax(playService.getDuration());
            tv_end_time.setText(DateUtil.duration2Time(playService.getDuration()));
        }

        @Override
        public void onComplete(int currentPosition) {
            // Set before the pager moves, so onPageSelected does not step the player again.
            MyApplication.appContext.isServiceComplete = true;
            Log.i("instantiateItem", "onComplete中" + "currentPosition == " + currentPosition);
            mViewPager.setCurrentItem(currentPosition);
        }
    };


    private void initTimerView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) music_watch_view.getLayoutParams();
        // The square dial's side is the smaller of phoneHeight minus 405 dp and phoneHeight minus
        // 120 dp. For 2160 px at 3 px per dp: 2160 - 390 - 825 = 945 against 2160 - 360 = 1800, so
        // the dial is 945 px, centred horizontally.
        int circleHeight = phoneHeight - UIUtil.dp2px(this, 130) - UIUtil.dp2px(this, 275);
        int circleWidth = phoneHeight - UIUtil.dp2px(this, 60) * 2;
        if (circleHeight < circleWidth) {
            Log.i("circleHeight", "普通常用测试机");
            layoutParams.height = circleHeight;
            layoutParams.width = circleHeight;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            music_watch_view.setLayoutParams(layoutParams);
        } else {
            Log.i("circleHeight", "类似mate8");
            layoutParams.width = circleWidth;
            layoutParams.height = circleWidth;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            music_watch_view.setLayoutParams(layoutParams);
        }
    }

    private void initWuHuaTimerView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) watch_wuhua_timer.getLayoutParams();
        // Same sizing for the mist dial, but with 285 dp instead of 275 dp: 2160 - 390 - 855 = 915
        // px in the same example.
        int circleHeight = phoneHeight - UIUtil.dp2px(this, 130) - UIUtil.dp2px(this, 285);
        int circleWidth = phoneHeight - UIUtil.dp2px(this, 60) * 2;
        if (circleHeight < circleWidth) {
            Log.i("circleHeight", "普通常用测试机");
            layoutParams.height = circleHeight;
            layoutParams.width = circleHeight;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            watch_wuhua_timer.setLayoutParams(layoutParams);
        } else {
            Log.i("circleHeight", "类似mate8");
            layoutParams.width = circleWidth;
            layoutParams.height = circleWidth;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            watch_wuhua_timer.setLayoutParams(layoutParams);
        }
    }

    private void initWuHuaLessWaterTimerView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_water_less.getLayoutParams();
        // Same sizing as the mist dial, applied to the water-less circle.
        int circleHeight = phoneHeight - UIUtil.dp2px(this, 130) - UIUtil.dp2px(this, 285);
        int circleWidth = phoneHeight - UIUtil.dp2px(this, 60) * 2;
        if (circleHeight < circleWidth) {
            Log.i("circleHeight", "普通常用测试机");
            layoutParams.height = circleHeight;
            layoutParams.width = circleHeight;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tv_water_less.setLayoutParams(layoutParams);
        } else {
            Log.i("circleHeight", "类似mate8");
            layoutParams.width = circleWidth;
            layoutParams.height = circleWidth;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tv_water_less.setLayoutParams(layoutParams);
        }
    }

    /**
     * Touch handler on custom_bg: a horizontal drag on scene 2 of the light panel turns the
     * colour-wheel hue; vertical drags are recognised but change nothing. Returning true keeps the
     * move and up events coming to this view.
     */
    class ColorTouchListener implements View.OnTouchListener {
        float downX;
        float downY;
        float lastX;
        float lastY;
        /**
         * 0 until the drag passes touchSlop, then VERTICAL or HORIZONTAL for the rest of the
         * gesture.
         */
        byte direct;
        final byte VERTICAL = 1;
        final byte HORIZONTAL = 2;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each gesture starts undecided.
                    direct = 0;
                    lastX = downX = motionEvent.getX();
                    lastY = downY = motionEvent.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int currentLightPosition = 0;
                    if (airType == 1) {
                        currentLightPosition = SPEngine.getSPEngine().getCurrentAirLightPosition();
                    } else if (airType == 2) {
                        currentLightPosition = SPEngine.getSPEngine().getCurrentMusicLightPosition();
                    }
                    Log.i("mGuiTagType", "currentLightPosition == " + currentLightPosition + "----" + mGuiTagType);
                    if (mGuiTagType == GuiTagType.Light && currentLightPosition == 2) {
                        Log.i("mGuiTagType", "mGuiTagType");
                        float curY = motionEvent.getY();
                        float curX = motionEvent.getX();

                        // 超过触摸阈值后确定滑动方向
                        if (direct == 0) {
                            float totalX = curX - downX;
                            float totalY = curY - downY;

                            float dX = Math.abs(totalX);
                            float dY = Math.abs(totalY);
                            // The larger axis wins: 30 px across and 10 px down, with a slop of
                            // 24, locks HORIZONTAL.
                            if (dX > touchSlop || dY > touchSlop) {
                                if (dX > dY) {
                                    direct = HORIZONTAL;
                                } else {
                                    direct = VERTICAL;
                                }
                            }
                        }

                        // 横向滑动按宽度比例调整色相
                        if (direct == HORIZONTAL) {
                            showCustomUI();
                            color_view.setVisibility(View.VISIBLE);
                            // The full usable width maps to 360 degrees. On a 1080 px view with a
                            // slop of 24, distance = 1032, so an 86 px move turns the hue 30
                            // degrees. One wrap keeps the hue within 0..360, e.g. 350 + 30 = 380
                            // becomes 20.
                            float dx = curX - lastX;
                            float distance = custom_bg.getWidth() - touchSlop * 2;
                            float mult = 360 * dx / distance;
                            mHsv[0] += mult;

                            if (mHsv[0] > 360) {
                                mHsv[0] -= 360;
                            } else if (mHsv[0] < 0) {
                                mHsv[0] += 360;
                            }
                            color_view.updateColorSelection(mHsv[0]);

                        }

                        // Updated on every move, so dx is measured per event rather than from the
                        // start of the gesture.
                        lastX = curX;
                        lastY = curY;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // After a horizontal drag, the custom colour panel returns, which hides the
                    // wheel.
                    if (mGuiTagType == GuiTagType.Light) {
                        if (direct == HORIZONTAL) {
                            showLightCustomColorUI();
                        }
                    }

                    break;
            }

            return true;
        }
    }

    /**
     * Registered for the read, receive and disconnect actions, but only disconnect is acted on.
     * Outside the music panel, it clears the device type and the stored device, opens HomeActivity
     * and finishes; in the music panel, the screen stays.
     */
    class GattUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED":
                    Log.i("MainGattUpdateReceiver", "蓝牙失去连接了");
                    Intent mIntent = new Intent();
                    if (mGuiTagType == GuiTagType.Light || mGuiTagType == GuiTagType.Wuhua || mGuiTagType == GuiTagType.Baijian) {
                        MyApplication.appContext.appType = 0;
                        SPEngine.getSPEngine().setCurrentConnectionDevice(null);
                        //断开蓝牙连接回到首页
                        mIntent.setClass(NewMainActivity.this, HomeActivity.class);
                        startActivity(mIntent);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 界面状态类型
     */
    private enum GuiTagType {
        /**
         * Light covers the light, custom colour and background views; Wuhua covers both the mist
         * and water-less panels; Music covers both the player and timer panels; Baijian is the
         * idle panel.
         */
        Light, Wuhua, Music, Baijian
    }
}
