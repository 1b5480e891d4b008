/*
 * Shows one album's detail screen (cover, price, song count, intro and song list) and lets the
 * user collect, download or play the album or a single song. setAlbumEntity reads the album from
 * the fragment arguments and fills mMusicList, which backs AlbumSongAdapter. checkAllDownload and
 * the row binder ask the download manager for each song's state. Every action is gated in the same
 * order: logged in, then a bound phone number, then payment. When payment is needed, the pending
 * action is parked in mCurAction (and mCurPosition) and replayed by onEventMainThread after a
 * successful payment event; collect requests report back through onSuccess and onFail.
 */
package com.quamevio.dair.ui.collect;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewMainActivity;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.dao.DownInfo;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.DialogCallBack;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.net.download.DownLoadFactory;
import com.quamevio.dair.net.download.DownLoadInfo;
import com.quamevio.dair.net.download.DownLoadState;
import com.quamevio.dair.net.download.FileDownLoad;
import com.quamevio.dair.ui.BaseFragment;
import com.quamevio.dair.ui.login.InputPhoneActivity;
import com.quamevio.dair.utils.DateUtil;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.utils.UIUtil;
import com.quamevio.dair.view.ExpandableTextView;
import com.greendao.gen.DownInfoDao;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the header buttons and as the request callback for the add
 * and delete collect calls. Its rows are handled by the inner AlbumSongAdapter.
 */
public class AlbumDetailFragment extends BaseFragment
        implements View.OnClickListener, OnRequestCallback {
    private RecyclerView mRv_song_list;
    private ExpandableTextView mEtv_album_intro;
    private View mIv_back;
    private ImageView mIv_album_bg, mIv_play_all;
    private TextView mTv_album_name, mTv_album_price, mTv_album_song_num
            , mTv_download, mTv_collect, mTv_title;
    private AppBarLayout mAppbar_layout;
    private ImageView mIv_playing;
    private View mV_back_bg;
    /**
     * Cached login flag, read in initData and read again in onResume, so coming back from the
     * login screen unlocks the actions without rebuilding the fragment.
     */
    private boolean isLogin;
    /**
     * Scroll distance in pixels over which the title fades in. It is set once in initData from the
     * screen width.
     */
    private int mTitleVisibleHeight;

    /**
     * Album taken from the "sign" argument. Its is_collect and is_pay fields are changed in place
     * after collect and payment results, so later clicks see the new state.
     */
    private AlbumDetailEntity mDetailEntity;
    /**
     * Backing list for the adapter, filled once from res_data.music_list. It stays empty when the
     * album has no songs.
     */
    private List<AlbumDetailEntity.MusicListBean> mMusicList;
    private AlbumSongAdapter mAdapter;

    /**
     * True when the album is neither free nor bought. It greys out non-audition rows and sends
     * gated actions to the pay dialog. It is cleared only by a successful payment event.
     */
    private boolean mNeedPay;
    /**
     * Distinct codes for the action waiting on payment. The one stored in mCurAction is replayed
     * in onEventMainThread after the payment succeeds.
     */
    private final int ACTION_COLLECT = 1, ACTION_DOWNLOAD = 2, ACTION_PLAY_ALL = 3
            , ACTION_PLAY_ONE = 4, ACTION_DOWNLOAD_ONE = 5;
    private int mCurAction;

    @Override
    protected int getLayoutId() {
        return R.layout.window_album_detail;
    }

    @Override
    protected void initView(View rootView) {
        mIv_album_bg = rootView.findViewById(R.id.iv_album_bg);
        mTv_album_name = rootView.findViewById(R.id.tv_album_name);
        mTv_album_price = rootView.findViewById(R.id.tv_album_price);
        mTv_album_song_num = rootView.findViewById(R.id.tv_album_song_num);
        mTv_download = rootView.findViewById(R.id.tv_download);
        mTv_collect = rootView.findViewById(R.id.tv_collect);
        mTv_title = rootView.findViewById(R.id.tv_title);
        mAppbar_layout = rootView.findViewById(R.id.appbar_layout);
        mEtv_album_intro = rootView.findViewById(R.id.etv_album_intro);
        mIv_back = rootView.findViewById(R.id.iv_back);
        mIv_play_all = rootView.findViewById(R.id.iv_album_play_all);
        mIv_playing = rootView.findViewById(R.id.iv_album_playing);
        mV_back_bg = rootView.findViewById(R.id.v_back_bg);
        mRv_song_list = rootView.findViewById(R.id.recycleView);
    }

    @Override
    protected void initData() {
        // Created here, before onStart runs setAlbumEntity, because setAlbumEntity adds into it
        // and the adapter reads its size.
        mMusicList = new ArrayList<>();
        isLogin = SPEngine.getSPEngine().getUserInfo().isLogin();
        int width = getResources().getDisplayMetrics().widthPixels;
        // The 9:16 ratio of the screen width plus 40dp makes the fade height. Example: width 1080
        // and dp2px returning 120 gives 1080*9/16 = 607 (integer division), plus 120, so 727 px.
        mTitleVisibleHeight = width * 9 / 16 + UIUtil.dp2px(getContext(), 40);
        mRv_song_list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The title starts fully transparent and only appears as the header collapses.
        mTv_title.setAlpha(0);
    }

    @Override
    protected void initEvent() {
        mTv_download.setOnClickListener(this);
        mTv_collect.setOnClickListener(this);
        mIv_back.setOnClickListener(this);
        mIv_play_all.setOnClickListener(this);
        mAppbar_layout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // The offset is 0 when the bar is fully expanded and grows more negative as it
                // collapses, so negating it gives a 0..1 progress. Example: offset -364 with a
                // height of 727 gives about 0.5, so the title and the back background each sit at
                // half opacity.
                float factor = -offset * 1.0f / mTitleVisibleHeight;
                // Outside the fade range the alphas are left at their last values rather than
                // clamped.
                if (factor < 0 || factor > 1)
                    return;
                mTv_title.setAlpha(factor);
                // The back-button background fades out as the title fades in, so the two alphas
                // always add up to 1.
                mV_back_bg.setAlpha(1.0f - factor);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start builds the adapter before setAlbumEntity, because setAlbumEntity calls
        // mAdapter.notifyDataSetChanged. Later starts, such as returning from the player or
        // another screen, only refresh row icons and the download button.
        if (mAdapter == null) {
            mAdapter = new AlbumSongAdapter();
            mRv_song_list.setAdapter(mAdapter);
            setAlbumEntity();
        } else {
            mAdapter.notifyDataSetChanged();
            checkAllDownload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The album JSON saved in SPEngine is the one written when playback starts from this
        // screen (the play-all, single-song and paid replay paths). Matching its name against this
        // album tells whether this album is the one loaded for playback.
        String albumDetailJson = SPEngine.getSPEngine().getAlbumDetailEntity();
        AlbumDetailEntity albumDetailEntity = MyApplication.getGson().fromJson(albumDetailJson, AlbumDetailEntity.class);
        isLogin = SPEngine.getSPEngine().getUserInfo().isLogin();
        // onResume runs after onStart, so mDetailEntity has already been set by setAlbumEntity
        // when it is compared here.
        if (albumDetailEntity != null && mDetailEntity.res_data.name.equals(albumDetailEntity.res_data.name)) {
            // While this album is playing, the play-all button is hidden and disabled, and an
            // animated indicator takes its place.
            if (MyApplication.appContext.IS_PLAYING) {
                mIv_play_all.setVisibility(View.INVISIBLE);
                mIv_play_all.setEnabled(false);
                mIv_playing.setBackground(getActivity().getResources().getDrawable(R.drawable.album_yinpin));
                // The cast requires the album_yinpin drawable to be an animation drawable.
                AnimationDrawable myAnimationDrawable = (AnimationDrawable) mIv_playing.getBackground();
                if (myAnimationDrawable != null) {
                    myAnimationDrawable.start();
                }
            } else {
                // The background may already be null from an earlier pass. Casting null is
                // allowed, and the null check skips stop().
                AnimationDrawable myAnimationDrawable = (AnimationDrawable) mIv_playing.getBackground();
                if (myAnimationDrawable != null) {
                    myAnimationDrawable.stop();
                }
                mIv_play_all.setVisibility(View.VISIBLE);
                mIv_play_all.setEnabled(true);
                mIv_playing.setBackground(null);
            }
        } else {
            mIv_play_all.setVisibility(View.VISIBLE);
            mIv_play_all.setEnabled(true);
            mIv_playing.setBackground(null);
        }
    }

    /**
     * 设置专辑信息ui
     */
    private void setAlbumEntity() {
        // The album must have been put into the arguments under "sign". If it is missing, the
        // whole header stays unfilled.
        mDetailEntity = (AlbumDetailEntity) getArguments().getSerializable("sign");
        if (mDetailEntity != null) {
            AlbumDetailEntity.ResDataBean res_data = mDetailEntity.res_data;
            Glide.with(getContext()).load(res_data.thumb).dontAnimate().centerCrop().into(mIv_album_bg);
            //是否是免费/付费/收藏
            boolean isFree = "1".equals(res_data.is_free);
            boolean isPay = "1".equals(res_data.is_pay);
            boolean isCollect = "1".equals(res_data.is_collect);
            // Payment is needed only when the album is neither free nor already bought. Example:
            // is_free "0" and is_pay "0" gives mNeedPay true. Either flag set to "1" gives false.
            mNeedPay = !(isFree || isPay);
            //设置音乐列表
            if (res_data.music_list != null) {
                mMusicList.addAll(res_data.music_list);
                // For a locked album the count line shows how many songs have audition set to "1"
                // next to the full count. Example: 10 songs, 3 auditionable, formats free_song_num
                // with 3 and the song_num text for 10.
                if (mNeedPay) {
                    int freeNum = 0;
                    for (AlbumDetailEntity.MusicListBean musicListBean : res_data.music_list) {
                        if ("1".equals(musicListBean.audition))
                            freeNum++;
                    }
                    mTv_album_song_num.setText(getString(R.string.free_song_num,
                            freeNum, getString(R.string.song_num, res_data.music_list.size())));
                } else {
                    mTv_album_song_num.setText(getString(R.string.song_num, res_data.music_list.size()));
                }
            } else {
                mTv_album_song_num.setText(R.string.none_song);
            }
            // The songs are already in mMusicList at this point, so the download check and the row
            // refresh see the full list.
            checkAllDownload();
            mAdapter.notifyDataSetChanged();
            mTv_album_name.setText(res_data.name);
            mTv_title.setText(res_data.name);
            if (isFree) {
                mTv_album_price.setVisibility(View.GONE);
            } else {
                mTv_album_price.setVisibility(View.VISIBLE);
                // A bought album shows the bought label instead of its price. Otherwise the raw
                // price string is shown after a yuan sign.
                mTv_album_price.setText(isPay ? getString(R.string.bought) : String.format("¥%s", res_data.price));
            }
            mTv_collect.setCompoundDrawablesWithIntrinsicBounds(isCollect ? R.mipmap.icon_title_album_collected : R.mipmap.icon_title_album_un_collect,
                    0, 0, 0);
            // With no remark, the expandable intro is hidden entirely.
            if (TextUtils.isEmpty(res_data.remark)) {
                mEtv_album_intro.setVisibility(View.GONE);
            } else {
                mEtv_album_intro.setVisibility(View.VISIBLE);
                mEtv_album_intro.showCollapse = true;
                mEtv_album_intro.setText(res_data.remark);
            }
        }
    }

    /**
     * 检查是否所有的歌曲都已下载
     */
    private void checkAllDownload() {
        // Iterates over a copy so the lookups on the io thread don't walk the live list the main
        // thread may change. Each song becomes a DownLoadInfo keyed by URL and name.
        Observable.fromIterable(new ArrayList<>(mMusicList))
                .map(new Function<AlbumDetailEntity.MusicListBean, DownLoadInfo>() {
                    @Override
                    public DownLoadInfo apply(AlbumDetailEntity.MusicListBean musicListBean) throws Exception {
                        return DownLoadInfo.newBuilder(musicListBean.url).
                                name(musicListBean.name).build();
                    }
                })
                .map(new Function<DownLoadInfo, DownLoadState>() {
                    @Override
                    public DownLoadState apply(DownLoadInfo downLoadInfo) throws Exception {
                        return DownLoadFactory.getDownLoadManager().getDownLoadState(downLoadInfo);
                    }
                })
                .filter(new Predicate<DownLoadState>() {
                    @Override
                    public boolean test(DownLoadState downLoadState) throws Exception {
                        // Only songs not yet fully downloaded pass. Their count decides the button
                        // state.
                        return DownLoadState.STATE_DOWNLOADED != downLoadState;
                    }
                })
                .count()
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(Long aLong) throws Exception {
                        // A count of zero means every song is downloaded. An empty song list also
                        // counts zero, so the button then shows as downloaded and disabled.
                        return aLong == 0;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean allDownLoaded) throws Exception {
                        mTv_download.setText(allDownLoaded ? "已下载" : "下载");
                        mTv_download.setCompoundDrawablesWithIntrinsicBounds(allDownLoaded ?
                                R.mipmap.icon_title_album_downloaded : R.mipmap.icon_title_album_download, 0, 0, 0);
                        // Once everything is downloaded, the button is disabled so downloadAll
                        // can't be triggered again.
                        mTv_download.setEnabled(!allDownLoaded);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On any error the button falls back to the plain, enabled download state.
                        throwable.printStackTrace();
                        mTv_download.setText("下载");
                        mTv_download.setEnabled(true);
                        mTv_download.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_title_album_download, 0, 0, 0);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Clicks assume setAlbumEntity has already filled mDetailEntity.
        AlbumDetailEntity.ResDataBean res_data = mDetailEntity.res_data;
        switch (v.getId()) {
            case R.id.iv_album_play_all:
                // Each action checks login, then a bound phone, then payment, in that order. Each
                // failed check opens its own screen or dialog and stops.
                if (!isLogin) {
                    UIUtil.gotoLogin(getActivity());
                    return;
                }
                String phoneNumber = SPEngine.getSPEngine().getUserInfo().getPhone();
                if (TextUtils.isEmpty(phoneNumber)) {
                    // Only the positive button opens InputPhoneActivity, passing the stored
                    // code_type (default "bind_qq") and intent_type 1. Cancel does nothing.
                    IDialog.getInstance().showChooseDialog(getActivity(), "提示",
                            "去绑定手机号?", "取消", "去绑定", new DialogCallBack() {
                                @Override
                                public void onClick(int what) {
                                    switch (what) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(getActivity(), InputPhoneActivity.class);
                                            intent.putExtra("code_type", SPEngine.getSPEngine().getString("code_type", "bind_qq"));
                                            intent.putExtra("intent_type", 1);
                                            startActivity(intent);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                } else {
                    if (mNeedPay) {
                        // The action is remembered so a successful payment event can start it
                        // without a second tap.
                        mCurAction = ACTION_PLAY_ALL;
                        IDialog.getInstance().showPayDialog(getContext(), res_data.album_id);
                    } else {
                        // An album without songs shows a prompt instead of opening the player.
                        if (mDetailEntity.res_data.music_list == null || mDetailEntity.res_data.music_list.size() == 0) {
                            IDialog.getInstance().showTopDialog(getActivity(), R.mipmap.icon_prompt, "该专辑没有歌曲");
                        } else {
                            // The album and start index 0 are saved before NewMainActivity starts.
                            // onResume later compares against this saved album to show the playing
                            // indicator.
                            SPEngine.getSPEngine().setAlbumDetailEntity(MyApplication.getGson().toJson(mDetailEntity));
                            SPEngine.getSPEngine().setCurrentMusicPositon(0);
                            Intent intent = new Intent(getContext(), NewMainActivity.class);
                            intent.putExtra("intent_type", "type_music");
                            intent.putExtra("album_type", "TYPE_ALBUM");
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_exit_alpha);
                        }
                    }
                }
                break;
            case R.id.iv_back:
                getActivity().onBackPressed();
                break;
            case R.id.tv_collect:
                if (!isLogin) {
                    UIUtil.gotoLogin(getActivity());
                    return;
                }
                String userPhone = SPEngine.getSPEngine().getUserInfo().getPhone();
                if (TextUtils.isEmpty(userPhone)) {
                    IDialog.getInstance().showChooseDialog(getActivity(), "提示",
                            "去绑定手机号?", "取消", "去绑定", new DialogCallBack() {
                                @Override
                                public void onClick(int what) {
                                    switch (what) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(getActivity(), InputPhoneActivity.class);
                                            intent.putExtra("code_type", SPEngine.getSPEngine().getString("code_type", "bind_qq"));
                                            intent.putExtra("intent_type", 1);
                                            startActivity(intent);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                } else {
                    if (mNeedPay) {
                        mCurAction = ACTION_COLLECT;
                        IDialog.getInstance().showPayDialog(getContext(), res_data.album_id);
                    } else {
                        // Whether to delete or add follows the current is_collect flag. onSuccess
                        // then flips the flag and the icon.
                        if ("1".equals(res_data.is_collect)) {
                            RequestFactory.delAlbumCollect(res_data.album_id, this);
                        } else {
                            RequestFactory.addAlbumCollect(res_data.album_id, this);
                        }
                    }
                }
                break;
            case R.id.tv_download:
                if (!isLogin) {
                    UIUtil.gotoLogin(getActivity());
                    return;
                }
                String phone = SPEngine.getSPEngine().getUserInfo().getPhone();
                if (TextUtils.isEmpty(phone)) {
                    IDialog.getInstance().showChooseDialog(getActivity(), "提示",
                            "去绑定手机号?", "取消", "去绑定", new DialogCallBack() {
                                @Override
                                public void onClick(int what) {
                                    switch (what) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(getActivity(), InputPhoneActivity.class);
                                            intent.putExtra("code_type", SPEngine.getSPEngine().getString("code_type", "bind_qq"));
                                            intent.putExtra("intent_type", 1);
                                            startActivity(intent);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                } else {
                    if (mNeedPay) {
                        mCurAction = ACTION_DOWNLOAD;
                        IDialog.getInstance().showPayDialog(getContext(), res_data.album_id);
                    } else {
                        downloadAll(res_data);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a download for every song not yet downloaded and records a DownInfo row for it. fsize
     * is parsed with Long.parseLong, so a non-numeric size throws NumberFormatException before any
     * download starts.
     */
    private void downloadAll(AlbumDetailEntity.ResDataBean res_data) {
        // Stays true only if no song needed starting. That also holds for an empty list, which
        // then shows the all-downloaded prompt.
        boolean allDownloaded = true;
        FileDownLoad downLoadManager = DownLoadFactory.getDownLoadManager();
        for (AlbumDetailEntity.MusicListBean musicListBean : mMusicList) {
            DownLoadInfo downLoadInfo = DownLoadInfo.newBuilder(musicListBean.url)
                    .name(musicListBean.name).maxLength(Long.parseLong(musicListBean.fsize)).build();
            if (downLoadManager.getDownLoadState(downLoadInfo) != DownLoadState.STATE_DOWNLOADED) {
                allDownloaded = false;
                downLoadManager.start(downLoadInfo);
                DownInfoDao downInfoDao = MyApplication.appContext.getDaoSession().getDownInfoDao();
                // Looks for an existing row by music name only, so restarting a song whose row is
                // already stored doesn't insert a second row with that name.
                DownInfo existing = downInfoDao.queryBuilder().where(DownInfoDao.Properties.Music_name.eq(musicListBean.name)).build().unique();
                if (existing == null) {
                    DownInfo downInfo = new DownInfo(res_data.name, musicListBean);
                    downInfoDao.insert(downInfo);
                }
            }
        }
        // A single prompt is shown after the loop, however many songs were started.
        if (allDownloaded) {
            IDialog.getInstance().showTopDialog(getContext(), R.mipmap.icon_prompt, "专辑所有歌曲已下载");
        } else {
            IDialog.getInstance().showTopDialog(getContext(), R.mipmap.icon_prompt, "已添加到下载列表");
        }
    }


    @Override
    public void onSuccess(int reqType, Object result) {
        // Add and delete results are handled alike. The outcome is inferred from the is_collect
        // flag that chose the request. A response that isn't a success leaves the flag and icon
        // unchanged with no message.
        if (RequestFactory.REQ_ADD_COLLECT == reqType || RequestFactory.REQ_DEL_COLLECT == reqType) {
            BaseEntity baseEntity = (BaseEntity) result;
            if (baseEntity.isSuccess()) {
                if ("1".equals(mDetailEntity.res_data.is_collect)) {
                    IDialog.getInstance().showTopDialog(getContext(), R.mipmap.icon_prompt, "已取消收藏");
                    mDetailEntity.res_data.is_collect = "0";
                    mTv_collect.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_title_album_un_collect, 0, 0, 0);
                } else {
                    IDialog.getInstance().showTopDialog(getContext(), R.mipmap.icon_prompt, "收藏专辑成功");
                    mDetailEntity.res_data.is_collect = "1";
                    mTv_collect.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_title_album_collected, 0, 0, 0);
                }
            }
        }
    }

    @Override
    public void onFail(Throwable t) {
        // Every failure, whatever the request, shows the same network-unavailable toast.
        ToastUtil.showToastShort(getContext(), R.string.network_unavailable);
    }

    /**
     * Index of the song whose play or download is waiting on payment. It is set with indexOf,
     * which returns the first matching entry.
     */
    private int mCurPosition;

    @Override
    public void onEventMainThread(EventEntity eventEntity) {
        // Payment results arrive as an "action_wx_pay" event whose value must be an Integer code.
        // Only 0 is handled as success, and other codes are ignored.
        if (eventEntity != null && eventEntity.key.equals("action_wx_pay")) {
            int errorCode = (int) eventEntity.value;
            if (errorCode == 0) {
                AlbumDetailEntity.ResDataBean res_data = mDetailEntity.res_data;
                // Marks the album as bought locally, so rows are no longer greyed and later
                // actions skip the pay dialog.
                mNeedPay = false;
                mDetailEntity.res_data.is_pay = "1";
                mAdapter.notifyDataSetChanged();
                mTv_album_price.setText(R.string.bought);
                // The count line drops the free-song prefix now that the album is unlocked.
                mTv_album_song_num.setText(getString(R.string.song_num, mMusicList.size()));
                // Replays the action that opened the pay dialog. mCurAction is not reset, so a
                // later payment event would replay it again.
                switch (mCurAction) {
                    case ACTION_COLLECT:
                        if ("1".equals(res_data.is_collect)) {
                            RequestFactory.delAlbumCollect(res_data.album_id, this);
                        } else {
                            RequestFactory.addAlbumCollect(res_data.album_id, this);
                        }
                        break;
                    case ACTION_PLAY_ALL:
                        SPEngine.getSPEngine().setAlbumDetailEntity(MyApplication.getGson().toJson(mDetailEntity));
                        SPEngine.getSPEngine().setCurrentMusicPositon(0);
                        Intent intent = new Intent(getContext(), NewMainActivity.class);
                        intent.putExtra("intent_type", "type_music");
                        intent.putExtra("album_type", "TYPE_ALBUM");
                        startActivity(intent);
                        // Unlike play-all from onClick, no transition animation is applied here.
                        break;
                    case ACTION_DOWNLOAD:
                        downloadAll(res_data);
                        break;
                    case ACTION_PLAY_ONE:
                        SPEngine.getSPEngine().setAlbumDetailEntity(MyApplication.getGson().toJson(mDetailEntity));
                        SPEngine.getSPEngine().setCurrentMusicPositon(mCurPosition);
                        Intent intent1 = new Intent(getContext(), NewMainActivity.class);
                        intent1.putExtra("intent_type", "type_music");
                        intent1.putExtra("album_type", "TYPE_ALBUM");
                        startActivity(intent1);
                        break;
                    case ACTION_DOWNLOAD_ONE:
                        // The song comes from the position saved when the pay dialog was opened.
                        AlbumDetailEntity.MusicListBean musicListBean = mMusicList.get(mCurPosition);
                        FileDownLoad downLoadManager = DownLoadFactory.getDownLoadManager();
                        DownLoadInfo downLoadInfo = DownLoadInfo.newBuilder(musicListBean.url).name(musicListBean.name).maxLength(Long.parseLong(musicListBean.fsize)).build();
                        DownLoadState downLoadState = downLoadManager.getDownLoadState(downLoadInfo);
                        // Only a song that was never downloaded is started. Unlike downloadAll, a
                        // DownInfo row is inserted here without checking for an existing one.
                        if (downLoadState == DownLoadState.STATE_UN_DOWNLOAD) {//开始下载
                            DownInfo downInfo = new DownInfo(mDetailEntity.res_data.name, musicListBean.name,
                                    musicListBean.url, musicListBean.music_thumb, musicListBean.singer, musicListBean.fsize, musicListBean.duration);
                            MyApplication.appContext.getDaoSession().getDownInfoDao().insert(downInfo);
                            downLoadManager.start(downLoadInfo);
                            IDialog.getInstance().showTopDialog(getContext(), R.mipmap.icon_prompt, "已添加到下载列表");
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (eventEntity != null && eventEntity.key.equals("download")) {
            DownLoadInfo downLoadInfo = (DownLoadInfo) eventEntity.value;
            if (downLoadInfo.getCurState() == DownLoadState.STATE_DOWNLOADED) {
                for (AlbumDetailEntity.MusicListBean musicListBean : mMusicList) {
                    if (musicListBean.url.equals(downLoadInfo.getUrl())) {
                        checkAllDownload();
                        mAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Binds mMusicList rows. Each row plays its song on tap, and its icon downloads the song, with
     * the same login, phone and payment gates as the header buttons.
     */
    private class AlbumSongAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(getContext()).inflate(R.layout.adapter_album_song, parent, false);
            ViewGroup.LayoutParams layoutParams = inflate.getLayoutParams();
            // Row height is forced to 60dp whatever the inflated layout specifies.
            layoutParams.height = UIUtil.dp2px(getContext(), 60);
            inflate.setLayoutParams(layoutParams);
            return new BaseViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            TextView tv_song_name = holder.getView(R.id.tv_song_name);
            TextView tv_song_author = holder.getView(R.id.tv_song_author);
            ImageView iv_download_state = holder.getView(R.id.iv_download_state);
            final AlbumDetailEntity.MusicListBean musicListBean = mMusicList.get(position);
            tv_song_name.setText(musicListBean.name);
            // Durations may carry a fractional part, which is dropped before converting seconds to
            // milliseconds. Example: "245.6" becomes 245, so duration2Time receives 245000.
            if (musicListBean.duration.contains(".")) {
                tv_song_author.setText("" + DateUtil.duration2Time(Integer.valueOf(musicListBean.duration.substring(0, musicListBean.duration.indexOf("."))) * 1000));
            } else {
                tv_song_author.setText("" + DateUtil.duration2Time(Integer.valueOf(musicListBean.duration) * 1000));
            }

            // Songs locked behind payment (album unpaid and audition not "1") use the hint colour.
            tv_song_name.setTextColor(ContextCompat.getColor(getContext(),
                    mNeedPay && !"1".equals(musicListBean.audition) ? R.color.hint_text_color : R.color.main_text_color));
            // Built once per bind and shared by the icon state check and the icon click below. A
            // non-numeric fsize throws here while binding.
            final DownLoadInfo downLoadInfo = DownLoadInfo.newBuilder(musicListBean.url).name(musicListBean.name).maxLength(Long.parseLong(musicListBean.fsize)).build();
            iv_download_state.setImageResource(DownLoadFactory.getDownLoadManager().getDownLoadState(downLoadInfo)
                    == DownLoadState.STATE_DOWNLOADED ? R.mipmap.icon_music_list_downloaded : R.mipmap.icon_music_list_download);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isLogin) {
                        UIUtil.gotoLogin(getActivity());
                    } else {
                        String userPhone = SPEngine.getSPEngine().getUserInfo().getPhone();
                        if (TextUtils.isEmpty(userPhone)) {
                            IDialog.getInstance().showChooseDialog(getActivity(), "提示",
                                    "去绑定手机号?", "取消", "去绑定", new DialogCallBack() {
                                        @Override
                                        public void onClick(int what) {
                                            switch (what) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    Intent intent = new Intent(getActivity(), InputPhoneActivity.class);
                                                    intent.putExtra("code_type", SPEngine.getSPEngine().getString("code_type", "bind_qq"));
                                                    intent.putExtra("intent_type", 1);
                                                    startActivity(intent);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            // A locked song opens the pay dialog and remembers its index. An
                            // auditionable or paid song saves the album and its index and opens
                            // the player directly.
                            if (mNeedPay && !"1".equals(musicListBean.audition)) {
                                mCurAction = ACTION_PLAY_ONE;
                                mCurPosition = mMusicList.indexOf(musicListBean);
                                IDialog.getInstance().showPayDialog(getContext(), mDetailEntity.res_data.album_id);
                            } else {
                                SPEngine.getSPEngine().setAlbumDetailEntity(MyApplication.getGson().toJson(mDetailEntity));
                                Log.i("zwbposition", "zwbposition = =" + mMusicList.indexOf(musicListBean));
                                // The start position is the song's index in mMusicList, which the
                                // replay after payment also uses.
                                SPEngine.getSPEngine().setCurrentMusicPositon(mMusicList.indexOf(musicListBean));

                                Intent intent = new Intent(getContext(), NewMainActivity.class);
                                intent.putExtra("intent_type", "type_music");
                                intent.putExtra("album_type", "TYPE_ALBUM");
                                startActivity(intent);
                            }

                        }
                    }

                }
            });

            iv_download_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLogin) {
                        UIUtil.gotoLogin(getActivity());
                    } else {
                        String userPhone = SPEngine.getSPEngine().getUserInfo().getPhone();
                        if (TextUtils.isEmpty(userPhone)) {
                            IDialog.getInstance().showChooseDialog(getActivity(), "提示",
                                    "去绑定手机号?", "取消", "去绑定", new DialogCallBack() {
                                        @Override
                                        public void onClick(int what) {
                                            switch (what) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    Intent intent = new Intent(getActivity(), InputPhoneActivity.class);
                                                    intent.putExtra("code_type", SPEngine.getSPEngine().getString("code_type", "bind_qq"));
                                                    intent.putExtra("intent_type", 1);
                                                    startActivity(intent);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            if (mNeedPay && !"1".equals(musicListBean.audition)) {
                                mCurAction = ACTION_DOWNLOAD_ONE;
                                mCurPosition = mMusicList.indexOf(musicListBean);
                                IDialog.getInstance().showPayDialog(getContext(), mDetailEntity.res_data.album_id);
                            } else {
                                FileDownLoad downLoadManager = DownLoadFactory.getDownLoadManager();
                                DownLoadState downLoadState = downLoadManager.getDownLoadState(downLoadInfo);
                                // Only a never-downloaded song is started. Tapping the icon while
                                // a song is downloading or already downloaded does nothing.
                                if (downLoadState == DownLoadState.STATE_UN_DOWNLOAD) {//开始下载
                                    DownInfo downInfo = new DownInfo(mDetailEntity.res_data.name, musicListBean.name,
                                            musicListBean.url, musicListBean.music_thumb, musicListBean.singer, musicListBean.fsize, musicListBean.duration);
                                    MyApplication.appContext.getDaoSession().getDownInfoDao().insert(downInfo);
                                    downLoadManager.start(downLoadInfo);
                                    IDialog.getInstance().showTopDialog(getContext(), R.mipmap.icon_prompt, "已添加到下载列表");
                                }
                            }
                        }
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows mMusicList, which is empty until setAlbumEntity fills it.
            return mMusicList.size();
        }
    }
}
