/*
 * Drives the home screen: it loads banners, scene tags and album pages from the network, shows
 * whether an aroma device is connected over BLE, and routes taps to the device control, music,
 * collection and settings screens. Most network results come back through onSuccess, keyed by
 * request id. The scene-tag result selects the first tag and requests album page 1 for it. Album
 * pages fill mAlbumEntityLists, which the music RecyclerView adapter shows. The global
 * MyApplication.appContext.appType (0 when no device is connected, 1 or 2 by device kind) is
 * shared state. initConnectImgState turns it into the header image and the airType string, and
 * onResume uses that string to decide whether to scan for the saved device and start the matching
 * BLE service.
 */
package com.quamevio.dair.ui.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.activity.NewMainActivity;
import com.quamevio.dair.activity.NewScanDeviceActivity;
import com.quamevio.dair.adapter.HomeMusicRvAdapter;
import com.quamevio.dair.adapter.LumpRvAdapter;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.data.AromaLampData;
import com.quamevio.dair.data.MusicDAirData;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.DialogCallBack;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.entity.BannerEntity;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.entity.HomeAlbumEntity;
import com.quamevio.dair.entity.HomeScreenEntity;
import com.quamevio.dair.entity.VersionEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.service.MusicBleService;
import com.quamevio.dair.ui.collect.AlbumDetailFragment;
import com.quamevio.dair.ui.collect.CollectActivity;
import com.quamevio.dair.ui.login.LoginActivity;
import com.quamevio.dair.ui.setting.SettingFragment;
import com.quamevio.dair.utils.ApplicationUtil;
import com.quamevio.dair.utils.MyItemDecoration;
import com.quamevio.dair.utils.NetworkUtil;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.utils.UIUtil;
import com.quamevio.dair.view.RoundedImageView;
import com.quamevio.dair.view.banner.MZBannerView;
import com.quamevio.dair.view.banner.MZHolderCreator;
import com.quamevio.dair.view.banner.MZViewHolder;
import com.quamevio.dair.view.refresh.SimpleBottomView;
import com.quamevio.dair.view.refresh.SimpleLoadView;
import com.quamevio.dair.view.refresh.SimpleRefreshView;
import com.dengzq.simplerefreshlayout.SimpleRefreshLayout;
import com.umeng.socialize.UMShareAPI;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class HomeActivity extends BaseActivity implements View.OnClickListener,
        OnRequestCallback, BaseQuickAdapter.OnItemClickListener {
    private final String TAG = HomeActivity.class.getSimpleName();
    private ImageView iv_kaideng, iv_kaiwuhua, iv_kaimusic;
    private MZBannerView mViewPager;
    private ImageView tv_name;
    private TextView tv_connect;
    private RelativeLayout rl_state;
    private RecyclerView screenRecyclerView, musicRecycleView;
    /**
     * Scene tags from the REQ_HOME_SCREEN result. This is null until that result arrives. The
     * hasClick flag of each entry records which tag is selected.
     */
    private List<HomeScreenEntity.ResDataBean> mScreenData;
    /**
     * The one list instance backing mHomeMusicRvAdapter. It is cleared and refilled in place and
     * never reassigned, so the adapter always sees the current rows.
     */
    private List<HomeAlbumEntity.ResDataBean> mAlbumEntityLists;
    private LumpRvAdapter mLumpRvAdapter;
    private HomeMusicRvAdapter mHomeMusicRvAdapter;
    /**
     * Scene of the album pages being shown. It is set to the first tag on load and to a tapped tag
     * later, and it is reused by refresh, load-more and the pay event.
     */
    private String mScene_id;
    private String deviceAddress;
    /**
     * Time of the last back press that showed the exit prompt. It starts at 0, so the first press
     * in a session always prompts.
     */
    private long firstTime;
    /**
     * Static so that the static BannerViewHolder can add fragments through it. initData assigns
     * it.
     */
    private static FragmentManager mFragmentManager;
    private String deviceName;
    private ImageView iv_set;
    private SimpleRefreshLayout mSimpleRefreshLayout;
    /**
     * The what value of the delayed scan-stop messages, so that onDestroy can remove all of them
     * at once.
     */
    private final int NO_DEVICE = 10000;
    private RelativeLayout rl_bottom;
    private ImageView iv_music;
    /**
     * Holds only the request handle assigned to it last, which onDestroy hands to closeDisposable.
     */
    private Disposable mDisposable;
    private BluetoothAdapter mBluetoothAdapter;
    private GattUpdateReceiver mGattUpdateReceiver;
    /**
     * Either "0", "1" or "2", written only by initConnectImgState from appType. It is sent as the
     * device type in music requests and tested in onResume before an auto-connect scan.
     */
    private String airType;
    private LinearLayout ll_parent;
    /**
     * Spin animation on iv_kaimusic while music plays. Once it is non-null, onResume clears the
     * animation whenever nothing is playing.
     */
    private Animation mCircle_anim;

    /**
     * Set from the "deviceseparation" event. While it is true, the lamp and mist buttons only show
     * a prompt and return.
     */
    private boolean isSeparation;
    /**
     * 1-based page index for album paging, reset to 1 on refresh and on a scene change.
     */
    private int currentPage = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The GATT broadcast receiver is registered only when the device reports a Bluetooth
        // adapter. onDestroy unregisters it only when mGattUpdateReceiver is non-null, so
        // registration and removal stay paired.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_READ");
            intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED");
            intentFilter.addAction("com.quamevio.aromalamp.ble.ACTION_DATA_RECEIVE");
            mGattUpdateReceiver = new GattUpdateReceiver();
            registerReceiver(mGattUpdateReceiver, intentFilter);
        }
        // Registration comes before super.onCreate, so the receiver is already listening when the
        // base class runs its creation steps.
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void initView() {
        setContentView(R.layout.activity_home);
        // Paired with the unregister in onDestroy. onEventMainThread is the handler EventBus finds
        // on this class.
        EventBus.getDefault().register(this);
        iv_kaideng = $(R.id.iv_kaideng);
        iv_kaiwuhua = $(R.id.iv_kaiwuhua);
        iv_kaimusic = $(R.id.iv_kaimusic);
        mViewPager = $(R.id.mViewPager);
        tv_name = $(R.id.tv_name);
        rl_state = $(R.id.rl_state);
        tv_connect = $(R.id.tv_connect);
        screenRecyclerView = $(R.id.mRecyclerView);
        musicRecycleView = $(R.id.musicRecycleView);
        iv_set = $(R.id.iv_set);
        rl_bottom = $(R.id.rl_bottom);
        iv_music = $(R.id.iv_music);
        ll_parent = $(R.id.ll_parent);

        mSimpleRefreshLayout = $(R.id.mSimpleRefreshLayout);
        // Pull-down runs onRefresh and pull-up runs onLoadMore, both set in bindEvent. The header,
        // footer and bottom views come from the app's own refresh view classes.
        mSimpleRefreshLayout.setScrollEnable(true);
        mSimpleRefreshLayout.setPullUpEnable(true);
        mSimpleRefreshLayout.setPullDownEnable(true);
        mSimpleRefreshLayout.setHeaderView(new SimpleRefreshView(this));
        mSimpleRefreshLayout.setFooterView(new SimpleLoadView(this));
        mSimpleRefreshLayout.setBottomView(new SimpleBottomView(this));

        // Created before the adapter so that the adapter and the paging callbacks share this same
        // instance.
        mAlbumEntityLists = new ArrayList<>();
        mLumpRvAdapter = new LumpRvAdapter(this, mScreenData);
        mHomeMusicRvAdapter = new HomeMusicRvAdapter(this, mAlbumEntityLists);
        musicRecycleView.setAdapter(mHomeMusicRvAdapter);
        // Passes 10 dp, converted to pixels, as the last of MyItemDecoration's four values; the
        // other three are 0.
        musicRecycleView.addItemDecoration(new MyItemDecoration(0, 0, 0, UIUtil.dp2px(this, 10)));

        // Without a network connection only ll_parent is shown, and no version, banner or tag
        // request is sent, so the lists stay empty.
        if (!NetworkUtil.isNetworkAvailable()) {
            ll_parent.setVisibility(View.VISIBLE);
        } else {
            ll_parent.setVisibility(View.GONE);
            checkVersion();
            // Banner and tag results come back to onSuccess as REQ_BANNER and REQ_HOME_SCREEN. The
            // tag result then starts the first album page request.
            mDisposable = RequestFactory.getBannerList(this);
            mDisposable = RequestFactory.getHomeScreen(this);

        }
    }

    @Override
    protected void initData() {
        // Name and address come from the launching intent and may be null. A non-empty name is
        // saved as the current connection device, which the auto-connect scan in onResume looks
        // for.
        deviceName = getIntent().getStringExtra("com.quamevio.aromalamp.EXTRA_NAME");
        deviceAddress = getIntent().getStringExtra(
                "com.quamevio.aromalamp.EXTRA_ADDRESS");
        // Stored in the static field so that BannerViewHolder can reach it.
        mFragmentManager = getSupportFragmentManager();
        if (!TextUtils.isEmpty(deviceName)) {
            SPEngine.getSPEngine().setCurrentConnectionDevice(deviceName);
        }
        // Sets airType before it is sent as the device type in the free-music request below.
        initConnectImgState();
        String albumDetailJson = SPEngine.getSPEngine().getAlbumDetailEntity();
        // Gson gives null for a null or empty JSON string. So when no album detail has been saved,
        // the free music list is requested, and the REQ_FREE_MUSIC case of onSuccess saves it.
        AlbumDetailEntity albumDetailEntity = MyApplication.getGson().fromJson(albumDetailJson, AlbumDetailEntity.class);
        if (albumDetailEntity == null) {
            mDisposable = RequestFactory.getFreeMusicList(airType, this);
        }

        // Scene tags scroll horizontally and albums scroll vertically.
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        screenRecyclerView.setLayoutManager(manager);
        LinearLayoutManager musicManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        musicRecycleView.setLayoutManager(musicManager);

    }

    @Override
    protected void bindEvent() {
        // Each of these clicks goes to onClick below. rl_state gets its listener from
        // initConnectImgState instead, and only while no device is connected.
        iv_kaideng.setOnClickListener(this);
        iv_kaiwuhua.setOnClickListener(this);
        iv_kaimusic.setOnClickListener(this);
        iv_set.setOnClickListener(this);
        iv_music.setOnClickListener(this);

        // Saves the tapped album's id in the user info, then loads its detail with the current
        // airType. On success the detail is passed as the Serializable "sign" argument to an
        // AlbumDetailFragment, which is added over fl_container on the back stack.
        mHomeMusicRvAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (!NetworkUtil.isNetworkAvailable()) {
                    IDialog.getInstance().showTopDialog(HomeActivity.this, R.mipmap.icon_prompt, "请检查您的网络");
                } else {
                    // The progress dialog is dismissed in both onSuccess and onFail of the request
                    // below.
                    showProgressDialog(getString(R.string.waitting));
                    SPEngine.getSPEngine().getUserInfo().setAlbum_id(mAlbumEntityLists.get(position).album_id);
                    Log.i(TAG, "保存的专辑id  album_id == " + mAlbumEntityLists.get(position).album_id);
                    RequestFactory.getAlbumDetailList(mAlbumEntityLists.get(position).album_id, airType, new OnRequestCallback() {
                        @Override
                        public void onSuccess(int reqId, Object data) {
                            dismissProgressDialog();
                            AlbumDetailEntity albumDetailEntity = (AlbumDetailEntity) data;
                            if (albumDetailEntity.isSuccess()) {
                                AlbumDetailFragment fragment = new AlbumDetailFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("sign", albumDetailEntity);
                                fragment.setArguments(bundle);
                                // commitAllowingStateLoss lets the transaction run even if the
                                // response arrives after the activity has saved its state.
                                mFragmentManager.beginTransaction()
                                        .setCustomAnimations(R.anim.in_rigth, R.anim.out_rigth, R.anim.in_rigth, R.anim.out_rigth)
                                        .add(R.id.fl_container, fragment).addToBackStack(null).commitAllowingStateLoss();
                             } else if (albumDetailEntity.isLoginTimeOut()) {
                                ToastUtil.showToastShort(HomeActivity.this, albumDetailEntity.msg);
                                // A timed-out login clears the user and returns to the login
                                // screen.
                                logTimeOut();
                            } else {
                                ToastUtil.showToastShort(HomeActivity.this, albumDetailEntity.msg);
                            }
                        }

                        @Override
                        public void onFail(Throwable throwable) {
                            dismissProgressDialog();
                            ToastUtil.showToastShort(HomeActivity.this, R.string.network_unavailable);
                        }
                    });

                }
            }
        });

        /**
         * 专辑分页加载
         */
        mSimpleRefreshLayout.setOnSimpleRefreshListener(new SimpleRefreshLayout.OnSimpleRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging and reloads page 1 of mScene_id with a page size of 10, replacing
                // the rows.
                currentPage = 1;
                RequestFactory.getHomeAlbumList(mScene_id, "1", "10", new OnRequestCallback() {
                    @Override
                    public void onSuccess(int reqId, Object data) {
                        HomeAlbumEntity homeAlbumEntity = (HomeAlbumEntity) data;
                        if (homeAlbumEntity.isSuccess()) {
                            // The list is cleared only on a successful reply, so a failed or
                            // timed-out refresh keeps the old rows.
                            mAlbumEntityLists.clear();
                            List<HomeAlbumEntity.ResDataBean> mRes_data = homeAlbumEntity.res_data;
                            if (mRes_data != null && mRes_data.size() > 0) {
                                mAlbumEntityLists.addAll(mRes_data);
                            }
                            mHomeMusicRvAdapter.notifyDataSetChanged();
                            mSimpleRefreshLayout.onRefreshComplete();
                        } else if (homeAlbumEntity.isLoginTimeOut()) {
                            //token过期重新登录
                            ToastUtil.showToastShort(HomeActivity.this, homeAlbumEntity.msg);
                            logTimeOut();
                        }
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        // Ends the pull-down indicator when the request fails.
                        mSimpleRefreshLayout.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onLoadMore() {
                // The page number goes up before the request is sent. onFail leaves it as it is.
                currentPage++;
                Log.i("currentPage", "currentPage == " + currentPage);

                RequestFactory.getHomeAlbumList(mScene_id, String.valueOf(currentPage), "10", new OnRequestCallback() {
                    @Override
                    public void onSuccess(int reqId, Object data) {
                        HomeAlbumEntity homeAlbumEntity = (HomeAlbumEntity) data;
                        if (homeAlbumEntity.isSuccess()) {
                            // An empty or missing page ends paging and shows the no-more footer.
                            if (homeAlbumEntity.res_data == null || homeAlbumEntity.res_data.size() <= 0) {
                                mSimpleRefreshLayout.onLoadMoreComplete();
                                mSimpleRefreshLayout.showNoMore(true);
                            } else {
                                mAlbumEntityLists.addAll(homeAlbumEntity.res_data);
                                mHomeMusicRvAdapter.notifyDataSetChanged();
                                // 不足一页说明没有更多数据
                                if (homeAlbumEntity.res_data.size() < Integer.valueOf("10")) {
                                    mSimpleRefreshLayout.onLoadMoreComplete();
                                    mSimpleRefreshLayout.showNoMore(true);
                                } else {
                                    mSimpleRefreshLayout.onLoadMoreComplete();
                                }
                            }
                        }
                    }
                    @Override
                    public void onFail(Throwable throwable) {
                        mSimpleRefreshLayout.onLoadMoreComplete();
                    }
                });
            }
        });

    }

    /**
     * 点击banner条漏斗的标签事件
     * position 点击位置的索引
     * @param adapter adapter
     * @param view    view
     * @param position position
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Without a network connection only a prompt is shown, and the selection and list stay
        // unchanged.
        if (!NetworkUtil.isNetworkAvailable()) {
            IDialog.getInstance().showTopDialog(this, R.mipmap.icon_prompt, "请检查您的网络");
        } else {
            // Paging restarts at page 1 for the newly chosen scene.
            currentPage = 1;
            // The list is cleared now and the adapter told; case 102 of onSuccess fills the list
            // for the new scene.
            mAlbumEntityLists.clear();
            mHomeMusicRvAdapter.notifyDataSetChanged();
            // mScreenData is the list the tag adapter was built from in onSuccess, so position
            // indexes it directly.
            mScene_id = mScreenData.get(position).scene_id;
            // The reply comes back as REQ_HOME_ALBUM to onSuccess, which replaces the rows.
            RequestFactory.getHomeAlbumList(mScene_id, "1", "10", this);
            // Turns the tapped tag's text white straight away. The loop below records the choice
            // in every entry's hasClick before the tag adapter is notified.
            TextView textView = (TextView) adapter.getViewByPosition(screenRecyclerView, position, R.id.tv_lump);
            textView.setTextColor(getResources().getColor(R.color.white));

            //state点击状态
            for (int i = 0; i < mScreenData.size(); i++) {
                if (i == position) {
                    mScreenData.get(i).hasClick = true;
                } else {
                    mScreenData.get(i).hasClick = false;
                }
            }
            mLumpRvAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Banner auto-scroll pauses and any running LE scan stops. onResume starts the banner
        // again and may start a new scan.
        mViewPager.pause();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows and the connection header are redrawn each time the activity returns to the front.
        if (mHomeMusicRvAdapter != null) {
            mHomeMusicRvAdapter.notifyDataSetChanged();
        }
        initConnectImgState();
        mViewPager.start();
        // While music plays, the cover of the saved track position in the saved album detail is
        // loaded into iv_kaimusic, cropped to a circle, and spun with a linear animation that
        // keeps its end state. Otherwise any earlier spin is cleared.
        if (MyApplication.appContext.IS_PLAYING) {
            String albumDetailJson = SPEngine.getSPEngine().getAlbumDetailEntity();
            AlbumDetailEntity albumDetailEntity = MyApplication.getGson().fromJson(albumDetailJson, AlbumDetailEntity.class);
            Log.i(TAG, "onResume == musicPosition  == " + SPEngine.getSPEngine().getCurrentMusicPositon());

            if (albumDetailEntity.res_data.music_list != null && albumDetailEntity.res_data.music_list.size() > 0) {
                // The saved music position indexes music_list. Example: position 2 in a five-track
                // list loads the thumb of the third track.
                Glide.with(this).load(albumDetailEntity.res_data.music_list.get(SPEngine.getSPEngine().getCurrentMusicPositon()).music_thumb)
                        .placeholder(R.mipmap.icon_yinyue).error(R.mipmap.icon_yinyue)
                        .bitmapTransform(new CropCircleTransformation(this))
                        .into(iv_kaimusic);
                mCircle_anim = AnimationUtils.loadAnimation(this, R.anim.music_loading);
                LinearInterpolator interpolator = new LinearInterpolator();
                mCircle_anim.setInterpolator(interpolator);
                mCircle_anim.setFillAfter(true);
                iv_kaimusic.startAnimation(mCircle_anim);

            }
        } else if (mCircle_anim != null) {
            iv_kaimusic.clearAnimation();
        }

        //扫描本地保存的设备进行连接
        String currentDevice = SPEngine.getSPEngine().getCurrentConnectionDevice();
        boolean isDefault = SPEngine.getSPEngine().isDefaultConnection();
        // Auto-connect runs only when no device is connected (airType "0"), a device name has been
        // saved and default connection is enabled.
        if (airType.equals("0") && !TextUtils.isEmpty(currentDevice)
                && isDefault) {
            if (mBluetoothAdapter==null){
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
            // The delayed NO_DEVICE message stops this scan after SCAN_PERIOD (8000 ms). The scan
            // ends sooner if onLeScan finds the saved device or onPause runs.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mHandler.sendEmptyMessageDelayed(NO_DEVICE, SCAN_PERIOD);
        }
    }


    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Lamp and mist need a connected device, music needs saved album detail, collection and
        // settings open at once, and rl_state leads to device scanning.
        switch (v.getId()) {
            case R.id.iv_kaideng:
                /**
                 * 点灯
                 * s1:判断是否有连接过设备，指令控制灯
                 * s2："没有连接蓝牙，不允许跳转页面"
                 */
                if (MyApplication.appContext.appType == 1||MyApplication.appContext.appType == 2) {
                    // Device separation blocks control and returns before any command is sent or
                    // any screen opens.
                    if (isSeparation){
                        IDialog.getInstance().showTopDialog(HomeActivity.this,R.mipmap.icon_prompt,"请先组装好设备");
                        return;
                    }
                    //1代香薰机发点灯
                       //2代香薰机发送点灯
                    if (MyApplication.appContext.appType == 1){
                        if (!AromaLampData.getInstance().getLampSwitch()) {
                            BluetoothLeService.getInstance().sendAppCMD(AromaLampData.getInstance().getLampSwitchCMD());
                        }
                    } else if (MyApplication.appContext.appType == 2){
                            MusicBleService.getInstance().sendAppCMD(MusicDAirData.getInstance().getLampSwitchCMD(true));
                    }

                    // The light state is saved as on before NewMainActivity opens with intent_type
                    // "type_light", the device name and the device address.
                    SPEngine.getSPEngine().setLightState(true);
                    Intent intent = new Intent(this, NewMainActivity.class);
                    intent.putExtra("com.quamevio.aromalamp.EXTRA_NAME", deviceName);
                    intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", deviceAddress);
                    intent.putExtra("intent_type", "type_light");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_exit_alpha);
                } else {
                    IDialog.getInstance().showTopDialog(HomeActivity.this, R.mipmap.icon_prompt,
                            getResources().getString(R.string.go_connect_device));
                }
                break;
            case R.id.iv_kaiwuhua:
                /**
                 * 雾化
                 */
                if (MyApplication.appContext.appType == 1 || MyApplication.appContext.appType == 2) {
                    if (isSeparation){
                        IDialog.getInstance().showTopDialog(HomeActivity.this,R.mipmap.icon_prompt,"请先组装好设备");
                        return;
                    }
                    // The mist state is saved as on, then NewMainActivity opens with intent_type
                    // "type_mist", the name and the address.
                    SPEngine.getSPEngine().setOpenWuHua(true);
                    Intent intent = new Intent(this, NewMainActivity.class);
                    intent.putExtra("intent_type", "type_wuhua");
                    intent.putExtra("com.quamevio.aromalamp.EXTRA_NAME", deviceName);
                    intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", deviceAddress);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_exit_alpha);
                } else {
                    IDialog.getInstance().showTopDialog(HomeActivity.this, R.mipmap.icon_prompt,
                            getResources().getString(R.string.go_connect_device));
                }
                break;
            case R.id.iv_kaimusic:
                /**
                 * 音乐
                 * 已有保存的专辑信息时跳转播放页面
                 */
                if (!NetworkUtil.isNetworkAvailable()) {
                    IDialog.getInstance().showTopDialog(this, R.mipmap.icon_prompt, "请检查您的网络");
                } else {
                    // Music needs the album detail that initData's free-music request saves. Until
                    // that detail exists, a wait prompt is shown instead.
                    String albumDetailJson = SPEngine.getSPEngine().getAlbumDetailEntity();
                    AlbumDetailEntity albumDetailEntity = MyApplication.getGson().fromJson(albumDetailJson, AlbumDetailEntity.class);
                    if (albumDetailEntity == null) {
                        IDialog.getInstance().showTopDialog(this, R.mipmap.icon_prompt, "请等待加载歌曲信息");
                    } else {
                        Intent intent = new Intent(this, NewMainActivity.class);
                        intent.putExtra("com.quamevio.aromalamp.EXTRA_NAME", deviceName);
                        intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", deviceAddress);
                        intent.putExtra("intent_type", "type_music");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_exit_alpha);
                    }

                }

                break;
            case R.id.iv_music: {
                /**
                 * 收藏
                 */
                Intent intent = new Intent(this, CollectActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_exit_alpha);
                break;
            }
            case R.id.iv_set:
                /**
                 * 设置
                 */
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.in_rigth, R.anim.out_rigth, R.anim.in_rigth, R.anim.out_rigth)
                        .add(R.id.fl_container, new SettingFragment()).addToBackStack(null).commit();

                break;
            case R.id.rl_state:
                /**
                 * 请选择你需要连接的灯
                 */
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (!bluetoothAdapter.isEnabled()) {
                    Intent i = new Intent();
                    i.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    return;
                }
                Intent mIntent = new Intent();
                mIntent.setClass(HomeActivity.this,
                        NewScanDeviceActivity.class);
                startActivity(mIntent);
                finish();

                break;
            default:
        }
    }

    @Override
    public void onSuccess(int reqId, Object data) {

        // Handles the replies to requests started with this activity as the callback, told apart
        // by reqId.
        switch (reqId) {
            case RequestFactory.REQ_BANNER://banner
                BannerEntity entity = (BannerEntity) data;
                if (entity.isSuccess()) {
                    List<BannerEntity.ResDataBean> resDataBeanList = entity.res_data;
                    // With no banners the banner view is hidden. Otherwise the view shows the
                    // pages without an indicator.
                    if (resDataBeanList != null && resDataBeanList.size() > 0) {
                        mViewPager.setVisibility(View.VISIBLE);
                        mViewPager.setIndicatorVisible(false);
                        mViewPager.setPages(resDataBeanList, new MZHolderCreator<BannerViewHolder>() {
                            @Override
                            public BannerViewHolder createViewHolder() {
                                // Each banner page is drawn by a new BannerViewHolder.
                                return new BannerViewHolder();
                            }
                        });
                    } else {
                        mViewPager.setVisibility(View.GONE);
                    }
                } else if (entity.isLoginTimeOut()) {
                    //token过期重新登录
                    ToastUtil.showToastShort(this, entity.msg);
                    logTimeOut();
                } else {
                    ToastUtil.showToastShort(this, entity.msg);
                }
                break;

            case RequestFactory.REQ_HOME_SCREEN://筛选标签
                HomeScreenEntity homeScreenEntity = (HomeScreenEntity) data;
                if (homeScreenEntity.isSuccess()) {
                    // The reply list replaces mScreenData, and a new LumpRvAdapter is built on it,
                    // so the click handler and the adapter work on the same entries.
                    mScreenData = homeScreenEntity.res_data;
                    if (mScreenData != null && mScreenData.size() > 0) {
                        mLumpRvAdapter = new LumpRvAdapter(this, mScreenData);
                        // Marks the first tag as selected and loads album page 1 for its scene.
                        mScreenData.get(0).hasClick = true;
                        screenRecyclerView.setAdapter(mLumpRvAdapter);
                        mLumpRvAdapter.setOnItemClickListener(this);
                        mScene_id = mScreenData.get(0).scene_id;
                        RequestFactory.getHomeAlbumList(mScene_id, "1", "10", this);
                    }
                } else if (homeScreenEntity.isLoginTimeOut()) {
                    //token过期重新登录
                    ToastUtil.showToastShort(this, homeScreenEntity.msg);
                    logTimeOut();
                }
                break;

            case RequestFactory.REQ_HOME_ALBUM://专辑分页
                HomeAlbumEntity homeAlbumEntity = (HomeAlbumEntity) data;
                if (homeAlbumEntity.isSuccess()) {
                    // This case always replaces the rows. It serves only page-1 requests, from the
                    // first tag load and from tag taps, while paging uses its own callbacks.
                    mAlbumEntityLists.clear();
                    List<HomeAlbumEntity.ResDataBean> mRes_data = homeAlbumEntity.res_data;
                    if (mRes_data != null && mRes_data.size() > 0) {
                        mAlbumEntityLists.addAll(mRes_data);
                    }
                    mHomeMusicRvAdapter.notifyDataSetChanged();
                } else if (homeAlbumEntity.isLoginTimeOut()) {
                    //token过期重新登录
                    ToastUtil.showToastShort(this, homeAlbumEntity.msg);
                    logTimeOut();
                }
                break;

            case RequestFactory.REQ_FREE_MUSIC://获取专辑详情
                AlbumDetailEntity albumDetailEntity = (AlbumDetailEntity) data;
                // The album detail is saved as JSON only when it has at least one track. The music
                // button and onResume read it back.
                if (albumDetailEntity.isSuccess() && albumDetailEntity.res_data.music_list.size() > 0) {
                    SPEngine.getSPEngine().setAlbumDetailEntity(MyApplication.getGson().toJson(albumDetailEntity));
                } else if (albumDetailEntity.isLoginTimeOut()) {
                    //token过期重新登录
                    ToastUtil.showToastShort(this, albumDetailEntity.msg);
                    logTimeOut();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Failures of these requests are ignored, and the screen keeps what it already shows.
     */
    @Override
    public void onFail(Throwable throwable) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also passed to UMShareAPI.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 有返回栈时出栈，否则两次返回退出应用
     */
    @Override
    public void onBackPressed() {
        // Fragments added over fl_container are popped before the exit check runs.
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        } else {
            long secondTime = System.currentTimeMillis();
            // Example: presses at 0 ms and 1500 ms exit the app. Presses at 0 ms and 2500 ms only
            // show the prompt again and move firstTime to the second press.
            if (secondTime - firstTime > 2000) {
                ToastUtil.showToastShort(this, "再按一次退出");
                firstTime = secondTime;
            } else {
                MyApplication.appContext.exitApp(0);
            }
        }
    }

    public static class BannerViewHolder implements MZViewHolder<BannerEntity.ResDataBean> {
        /**
         * Image view of the page last created. onBind loads into it and sets its click listener.
         */
        private RoundedImageView mImageView;

        @Override
        public View createView(Context context) {
            // 返回页面布局
            View view = LayoutInflater.from(context).inflate(R.layout.item_banner_viewpage, null);
            // The rounded image inside the inflated banner item.
            mImageView = view.findViewById(R.id.iv_img);
            return view;
        }

        @Override
        public void onBind(Context context, int position, final BannerEntity.ResDataBean data) {
            // Uses rounded corners of radius 25 with no margin on all corners and caches the
            // source image on disk. One placeholder serves for both loading and error.
            Glide.with(context).load(data.thumb)
                    .placeholder(R.mipmap.bg_morenyanse_sekuai)
                    .bitmapTransform(new RoundedCornersTransformation(context, 25, 0, RoundedCornersTransformation.CornerType.ALL))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .error(R.mipmap.bg_morenyanse_sekuai).into(mImageView);

            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type "0" opens album detail, and type "1" opens data.url through
                    // ACTION_VIEW. An empty or unknown type does nothing.
                    if (!TextUtils.isEmpty(data.type)) {
                        switch (data.type) {
                            case "0":
                                SPEngine.getSPEngine().getUserInfo().setAlbum_id(data.album_id);
                                // Here the device type sent is appType itself rather than airType.
                                // On success the same AlbumDetailFragment transaction as the album
                                // list runs, and failures or non-success replies are ignored.
                                RequestFactory.getAlbumDetailList(data.album_id, String.valueOf(MyApplication.appContext.appType),
                                        new OnRequestCallback() {
                                            @Override
                                            public void onSuccess(int reqId, Object data) {
                                                AlbumDetailEntity albumDetailEntity = (AlbumDetailEntity) data;
                                                if (albumDetailEntity.isSuccess()) {
                                                    AlbumDetailFragment fragment = new AlbumDetailFragment();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("sign", albumDetailEntity);
                                                    fragment.setArguments(bundle);
                                                    mFragmentManager.beginTransaction()
                                                            .setCustomAnimations(R.anim.in_rigth, R.anim.out_rigth, R.anim.in_rigth, R.anim.out_rigth)
                                                            .add(R.id.fl_container, fragment).addToBackStack(null).commitAllowingStateLoss();
                                                }
                                            }

                                            @Override
                                            public void onFail(Throwable throwable) {

                                            }
                                        });
                                break;
                            case "1": // 表示url跳转
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(data.url);
                                intent.setData(content_url);
                                context.startActivity(intent);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * EventBus 事件处理
     *
     * @param entity
     */
    public void onEventMainThread(EventEntity entity) {
        String msg = entity.key;
        // Dispatches on the event key. "net_change" and unknown keys do nothing.
        switch (msg) {
            case "disconnect": //断开连接改且图片
                initConnectImgState();
                break;
            case "event_reset": //重置
                // For the second device type only, the saved light position, seekbar point and
                // mist mode are set to 5, 100 and "4".
                if (MyApplication.appContext.appType ==2) {
                    SPEngine.getSPEngine().setCurrentMusicLightPosition(5);
                    SPEngine.getSPEngine().setCurrentSeekbarPoint(100);
                    SPEngine.getSPEngine().setCurrentWuhauMode("4");
                }
                break;
            case "net_change":
                break;
            case "action_wx_pay":
                // After a pay event, page 1 of the current scene is reloaded. Unlike refresh, the
                // rows are replaced only when that page is non-empty, and currentPage is not
                // reset.
                RequestFactory.getHomeAlbumList(mScene_id, "1", "10", new OnRequestCallback() {
                    @Override
                    public void onSuccess(int reqId, Object data) {
                        HomeAlbumEntity homeAlbumEntity = (HomeAlbumEntity) data;
                        if (homeAlbumEntity.isSuccess()) {
                            List<HomeAlbumEntity.ResDataBean> mRes_data = homeAlbumEntity.res_data;
                            if (mRes_data != null && mRes_data.size() > 0) {
                                mAlbumEntityLists.clear();
                                mAlbumEntityLists.addAll(mRes_data);
                                mHomeMusicRvAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onFail(Throwable throwable) {

                    }
                });
                break;
            case "deviceseparation":
                // The event value is cast to boolean, so the poster must send a Boolean.
                isSeparation= (boolean) entity.value;
                break;
            default:
                break;
        }
    }

    /**
     * logTimeOut
     */
    private void logTimeOut() {
        // Clears the saved user info, finishes every activity tracked by ActivityTack, then opens
        // login. Each timed-out reply on this screen ends here.
        SPEngine.getSPEngine().getUserInfo().clear();
        ActivityTack.getInstanse().finishAll();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 扫描本地存储设备的连接设备，进行连接
     */
    private final static long SCAN_PERIOD = 8000;
    /**
     * Any message, whatever its what value, stops the LE scan. Returning false lets the Handler's
     * own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            return false;
        }
    });

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        private String currentDevice;

        {
            // Read once, when the activity instance creates this callback. A device saved later is
            // not seen by this callback.
            currentDevice = SPEngine.getSPEngine()
                    .getCurrentConnectionDevice();
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            // Only devices whose name contains "air", in any case, are considered. One whose name
            // equals the saved name exactly stops the scan and starts a service.
            if (!TextUtils.isEmpty(device.getName())) {
                if (device.getName().toLowerCase().contains("air")) {
                    Log.i(TAG, "currentDevice == " + currentDevice + "----deviceName" + device.getName());
                    if (!TextUtils.isEmpty(currentDevice)
                            && currentDevice.equals(device.getName())) {
                        deviceName = device.getName();
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        deviceAddress = device.getAddress();
                        // A name containing "pro", in any case, selects type 2 and
                        // MusicBleService. Any other name selects type 1 and BluetoothLeService.
                        // Either way the address goes in as an extra and the header is refreshed.
                        if (deviceName.toLowerCase().contains("pro")){
                            Log.i(TAG, "MusicBleService启动-------deviceAddress == " + deviceAddress);
                            MyApplication.appContext.appType = 2;
                            Intent intent = new Intent(HomeActivity.this, MusicBleService.class);
                            intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", deviceAddress);
                            startService(intent);
                            initConnectImgState();
                        }else {
                            Log.i(TAG, "BluetoothLeService启动-------deviceAddress == " + deviceAddress);
                            MyApplication.appContext.appType = 1;
                            Intent intent = new Intent(HomeActivity.this, BluetoothLeService.class);
                            intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", deviceAddress);
                            startService(intent);
                            initConnectImgState();
                        }
                    } else {
                        // Every non-matching result posts another stop message; the one posted
                        // when the scan started stops it 8 s later in any case.
                        mHandler.sendEmptyMessageDelayed(NO_DEVICE,
                                SCAN_PERIOD);
                        // appType returns to 0 on each result that does not match.
                        MyApplication.appContext.appType = 0;
                    }
                }
            } else {
                // Devices with no name also post a stop message and set appType to 0.
                mHandler.sendEmptyMessageDelayed(NO_DEVICE,
                        SCAN_PERIOD);
                MyApplication.appContext.appType = 0;
            }
        }
    };

    /**
     * 监听蓝牙的变化
     */
    class GattUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the disconnect action changes state. It shows a prompt, sets appType to 0 and
            // refreshes the header, so rl_state becomes clickable again. The two data actions only
            // log.
            final String action = intent.getAction();
            switch (action) {
                case "com.quamevio.aromalamp.ble.ACTION_DATA_RECEIVE":
                    Log.i(TAG, "第二代香薰机");
                    break;
                case "com.quamevio.aromalamp.ble.ACTION_DATA_READ":
                    Log.i(TAG, "第一代香薰机");
                    break;
                case "com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED":
                    Log.i("MainGattUpdateReceiver", "蓝牙失去连接了");
                    IDialog.getInstance().showTopDialog(HomeActivity.this, R.mipmap.icon_prompt, "与设备失去连接");
                    MyApplication.appContext.appType = 0;
                    initConnectImgState();
                    break;

                default:
                    break;
            }
        }
    }

    private void initConnectImgState() {
        // Types 1 and 2 each show their own header image, hide the not-connected text, remove the
        // rl_state click and mark first connection as done. Any other value shows the text and
        // makes rl_state start the connect flow.
        if (MyApplication.appContext.appType == 1) {
            SPEngine.getSPEngine().setFirstConnection(false);
            tv_name.setImageResource(R.mipmap.image_ziti_d_air);
            airType = "1";
            tv_connect.setVisibility(View.GONE);
            rl_state.setOnClickListener(null);
        } else if (MyApplication.appContext.appType == 2) {
            // On a second-generation connection, the version command is sent each time the header
            // is refreshed, but only when MusicDAirData supplies one and the service already runs.
            if (MusicDAirData.getInstance().musicVersion()!=null && MusicBleService.getInstance() != null){
                MusicBleService.getInstance().sendAppCMD(MusicDAirData.getInstance().musicVersion());
            }
            SPEngine.getSPEngine().setFirstConnection(false);
            tv_name.setImageResource(R.mipmap.image_ziti_d_air_pro);
            airType = "2";
            tv_connect.setVisibility(View.GONE);
            rl_state.setOnClickListener(null);
        } else {
            tv_name.setImageResource(R.mipmap.image_ziti_d_air);
            airType = "0";
            tv_connect.setVisibility(View.VISIBLE);
            tv_connect.setText("设备尚未连接");
            rl_state.setOnClickListener(this);
        }


    }

    /**
     * 版本更新回调
     */
    private void checkVersion() {
        // Requests version info with "1" and compares the installed version string with the
        // server's. Equal strings end the check with no dialog.
        RequestFactory.getVersion("1", new OnRequestCallback() {
            @Override
            public void onSuccess(int reqId, Object data) {
                final VersionEntity versionEntity = (VersionEntity) data;
                if (!ApplicationUtil.getVersion(HomeActivity.this).equals(versionEntity.res_data.version)) {
                    //强制更新
                    if (versionEntity.res_data.is_update.equals("1")) {
                        Dialog mDialog = IDialog.getInstance().showMessageDialog(HomeActivity.this, "更新提示",
                                versionEntity.res_data.version_remark,
                                new DialogCallBack() {
                                    @Override
                                    public void onClick(int what) {
                                        if (what == DialogInterface.BUTTON_POSITIVE) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            Uri content_url = Uri.parse(versionEntity.res_data.url);
                                            intent.setData(content_url);
                                            startActivity(intent);
                                        }
                                    }
                                });
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.setCancelable(false);
                    } else {
                        // In all other cases a cancellable choice dialog appears only when
                        // compareVersions returns true for the server version and the installed
                        // version, in that order.
                        boolean compareVersions = ApplicationUtil.compareVersions(versionEntity.res_data.version, ApplicationUtil.getVersion(HomeActivity.this));
                        if (compareVersions) {
                            IDialog.getInstance().showChooseDialog(HomeActivity.this, "更新提示", versionEntity.res_data.version_remark,
                                    "取消","确定",
                                    new DialogCallBack() {
                                        @Override
                                        public void onClick(int what) {
                                            if (what == DialogInterface.BUTTON_POSITIVE) {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                Uri content_url = Uri.parse(versionEntity.res_data.url);
                                                intent.setData(content_url);
                                                startActivity(intent);
                                            }
                                        }
                                    });

                        }
                    }
                }
            }

            @Override
            public void onFail(Throwable throwable) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disposes of the last request handle, drops the EventBus registration and the receiver,
        // and removes any pending scan-stop messages.
        closeDisposable(mDisposable);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
            mGattUpdateReceiver = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(NO_DEVICE);
        }
    }


}
