/*
 * Lists the user's collected albums, fetched ten at a time from RequestFactory.getCollectionList.
 * The next page is requested when a downward scroll nears the end of the list. onSuccess appends
 * each page, advances the page counter and switches LoadPageView between loading, empty, success
 * and error. Each row can toggle its collected flag, queue every track of its album for download,
 * or open the album in NewMainActivity after storing it in SPEngine. Every request is added to
 * mDisposable, which onDestroy disposes.
 */
package com.quamevio.dair.ui.collect;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewMainActivity;
import com.quamevio.dair.callBack.OnRequestCallback;
import com.quamevio.dair.dao.DownInfo;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.entity.BaseEntity;
import com.quamevio.dair.entity.CollectionEntity;
import com.quamevio.dair.net.RequestFactory;
import com.quamevio.dair.net.download.DownLoadFactory;
import com.quamevio.dair.net.download.DownLoadInfo;
import com.quamevio.dair.net.download.DownLoadState;
import com.quamevio.dair.net.download.FileDownLoad;
import com.quamevio.dair.ui.BaseFragment;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.utils.UIUtil;
import com.quamevio.dair.view.LoadPageView;
import com.greendao.gen.DownInfoDao;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class CollectFragment extends BaseFragment implements OnRequestCallback {
    /**
     * Set when a load-more request is fired and cleared in onSuccess and onFail, so scroll events
     * during a request do not fire again. If it is set while mHasMore is false, no request is made
     * and it stays set, which ends further paging checks.
     */
    private boolean isLastShow;
    private MyAdapter mAdapter;
    private List<CollectionEntity.ResDataBean> mList;
    /**
     * Next page number to request, starting at 1. It advances only after a successful response, so
     * a failed page is asked for again on the next trigger.
     */
    private int page = 1;
    /**
     * False once a page returns fewer than ten items.
     */
    private boolean mHasMore = true;
    private CompositeDisposable mDisposable = new CompositeDisposable();
    private RecyclerView mRecyclerView;
    private LoadPageView mLoadPageView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recycler;
    }

    @Override
    protected void initView(View view) {
        mRecyclerView = $(view, R.id.recycleView);
        // Wraps fl_container. Its EMPTY state shows the no-collection image and text configured
        // here.
        mLoadPageView = new LoadPageView.Build($(view, R.id.fl_container)).build()
                .setEmptyViewImg(R.mipmap.icon_none_collect)
                .setEmptyViewText("你暂时还没有收藏");
    }

    @Override
    protected void initData() {
        mList = new ArrayList<>();
        mAdapter = new MyAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = manager.findLastVisibleItemPosition();//最后一个可见的条目
                int totalItemCount = manager.getItemCount();//获取条目总数
                // Uses a four-item lookahead. For example, with 20 rows loaded (indices 0–19), the
                // threshold is 16, so the next page is requested once row 16 or beyond is the last
                // visible row.
                if (!isLastShow && lastVisibleItemPosition >= totalItemCount - 4) {
                    //判断是否是向上滚动
                    if (dy > 0) {
                        isLastShow = true;
                        if (mHasMore) {
                            mDisposable.add(RequestFactory.getCollectionList(String.valueOf(page), "10", CollectFragment.this));
                        }
                    }
                }
            }
        });
        mLoadPageView.setLoadState(LoadPageView.LoadState.LOADING);
        // Initial request for page 1; LOADING stays visible until onSuccess or onFail replaces it.
        mDisposable.add(RequestFactory.getCollectionList(String.valueOf(page), "10", this));
    }

    @Override
    public void onSuccess(int reqId, Object data) {
        // Reopens the scroll trigger for the next page, whatever the result.
        isLastShow = false;
        CollectionEntity collectionEntity = (CollectionEntity) data;
        if (collectionEntity.isSuccess() && collectionEntity.res_data != null) {
            List<CollectionEntity.ResDataBean> collectionResData = collectionEntity.res_data;
            mList.addAll(collectionResData);
            // A full page of ten means more may exist, while a short page means the end. For
            // example, 10 items gives true and 7 gives false. When the total is an exact multiple
            // of ten, one more request returns an empty page before paging stops.
            mHasMore = collectionResData.size() == Integer.parseInt("10");
            mAdapter.notifyDataSetChanged();
            page++;
            // EMPTY is shown only when no rows have been loaded at all, so a short final page
            // keeps the list visible.
            if (mList.size() == 0) {
                mLoadPageView.setLoadState(LoadPageView.LoadState.EMPTY);
            } else {
                mLoadPageView.setLoadState(LoadPageView.LoadState.SUCCESS);
            }
        } else {
            // A server-side failure shows the returned message but keeps already loaded rows. The
            // page counter is not advanced.
            ToastUtil.showToastShort(getContext(), collectionEntity.msg);
            if (mList.size() == 0) {
                mLoadPageView.setLoadState(LoadPageView.LoadState.EMPTY);
            } else {
                mLoadPageView.setLoadState(LoadPageView.LoadState.SUCCESS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Every request of this page, still pending or not, is disposed here.
        closeDisposable(mDisposable);
        super.onDestroy();
    }

    @Override
    public void onFail(Throwable throwable) {
        isLastShow = false;
        // Switches the whole container to the error state, even if earlier pages were loaded.
        mLoadPageView.setLoadState(LoadPageView.LoadState.ERROR);
    }

    /**
     * Rows are bound straight from mList. The click listeners are recreated on every bind, so each
     * acts on the item currently bound to that holder.
     */
    private class MyAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_collect_list, null);
            // Inflating with a null parent drops the XML root's layout params, so a full-width,
            // 86dp-high size is set here explicitly.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtil.dp2px(getContext(), 86)));
            return new BaseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            TextView tv_name = holder.getView(R.id.tv_album_name);
            TextView tv_num = holder.getView(R.id.tv_album_song_num);
            ImageView iv_download = holder.getView(R.id.tv_download);
            ImageView iv_collect = holder.getView(R.id.tv_collect);

            CollectionEntity.ResDataBean resDataBean = mList.get(position);
            tv_name.setText(resDataBean.name);
            tv_num.setText(String.format("%s首", resDataBean.music_num));
            iv_collect.setImageResource(resDataBean.isCollect ? R.mipmap.icon_collect_list_collected : R.mipmap.icon_collect_list_un_collect);

            iv_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fetches the album's track list and passes it to downloadAll. A failed
                    // request or an unsuccessful response does nothing.
                    mDisposable.add(RequestFactory.getAlbumDetailList(resDataBean.album_id, String.valueOf(MyApplication.appContext.appType), new OnRequestCallback() {
                        @Override
                        public void onSuccess(int reqId, Object data) {
                            AlbumDetailEntity entity = (AlbumDetailEntity) data;
                            if (entity.isSuccess() && entity.res_data != null) {
                                downloadAll(entity.res_data);
                            }
                        }

                        @Override
                        public void onFail(Throwable throwable) {

                        }
                    }));
                }
            });

            // Shared by add and delete. After the server confirms, it flips the local flag and
            // redraws, so the icon changes without reloading the list.
            final OnRequestCallback callback = new OnRequestCallback() {
                @Override
                public void onSuccess(int reqId, Object data) {
                    BaseEntity entity = (BaseEntity) data;
                    if (entity.isSuccess()) {
                        resDataBean.isCollect = !resDataBean.isCollect;
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onFail(Throwable throwable) {
                    ToastUtil.showToastShort(getContext(), R.string.network_unavailable);
                }
            };

            iv_collect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The local flag decides the request: a collected album is removed, otherwise
                    // it is added.
                    if (resDataBean.isCollect) {
                        mDisposable.add(RequestFactory.delAlbumCollect(resDataBean.album_id, callback));
                    } else {
                        mDisposable.add(RequestFactory.addAlbumCollect(resDataBean.album_id, callback));
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDisposable.add(RequestFactory.getAlbumDetailList(resDataBean.album_id, String.valueOf(MyApplication.appContext.appType), new OnRequestCallback() {
                        @Override
                        public void onSuccess(int reqId, Object data) {
                            AlbumDetailEntity albumDetailEntity = (AlbumDetailEntity) data;
                            if (albumDetailEntity.isSuccess() && albumDetailEntity.res_data != null) {
                                if (albumDetailEntity.res_data.music_list != null && albumDetailEntity.res_data.music_list.size() > 0) {
                                    // Stores the whole album as JSON and resets the current track
                                    // to 0, so playback starts from the first song. The extras
                                    // then tell NewMainActivity to open in album-music mode.
                                    SPEngine.getSPEngine().setAlbumDetailEntity(MyApplication.getGson().toJson(albumDetailEntity));
                                    SPEngine.getSPEngine().setCurrentMusicPositon(0);
                                    Intent intent = new Intent(getContext(), NewMainActivity.class);
                                    intent.putExtra("intent_type", "type_music");
                                    intent.putExtra("album_type", "TYPE_ALBUM");  // 区分专辑 与 音频
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_exit_alpha);
                                } else { // 专辑内容为空
                                    // An album with a null or empty track list opens nothing and
                                    // only shows a prompt.
                                    IDialog.getInstance().showTopDialog(getActivity(), R.mipmap.icon_prompt, "该专辑没有歌曲");
                                }
                            }

                        }

                        @Override
                        public void onFail(Throwable throwable) {

                        }
                    }));

                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }

    /**
     * For each track, builds a DownLoadInfo from its url, name and size and asks the download
     * manager for its state. Any state other than STATE_DOWNLOADED starts the download and records
     * a DownInfo row for the track. The dialog then reports either that everything was already
     * downloaded or that tracks were queued.
     */
    private void downloadAll(AlbumDetailEntity.ResDataBean res_data) {

        boolean isAllDownload = true; // 是否全部下载
        FileDownLoad fileDownLoad = DownLoadFactory.getDownLoadManager();
        for (AlbumDetailEntity.MusicListBean musicListBean : res_data.music_list) {
            DownLoadInfo downLoadInfo = DownLoadInfo.newBuilder(musicListBean.url)
                    .name(musicListBean.name)
                    .maxLength(Long.parseLong(musicListBean.fsize))
                    .build();
            DownLoadState downState = fileDownLoad.getDownLoadState(downLoadInfo);
            // Any state other than STATE_DOWNLOADED counts as not downloaded, and start is called
            // for that track.
            if (downState != DownLoadState.STATE_DOWNLOADED) {
                isAllDownload = false;
                fileDownLoad.start(downLoadInfo);
                // 数据表里没有同名歌曲时才添加
                DownInfo download = MyApplication.appContext.getDaoSession().getDownInfoDao().queryBuilder().where(DownInfoDao.Properties.Music_name.eq(musicListBean.name)).build().unique();
                if (download == null) {
                    DownInfo downInfo = new DownInfo(res_data.name, musicListBean);
                    MyApplication.appContext.getDaoSession().getDownInfoDao().insert(downInfo);
                }
            }
        }
        // Stays true when no track needed starting, which includes an empty track list, since the
        // loop body never runs.
        if (isAllDownload) {
            IDialog.getInstance().showTopDialog(getContext(), R.mipmap.icon_prompt, "专辑所有歌曲已下载");
        } else {
            IDialog.getInstance().showTopDialog(getContext(), R.mipmap.icon_prompt, "已添加到下载列表");
        }

    }
}
