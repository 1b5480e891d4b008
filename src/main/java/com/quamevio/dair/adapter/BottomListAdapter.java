/*
 * A two-page ViewPager adapter for a bottom dialog: one mode lists the tracks of the album stored
 * in SPEngine, the other lists stored collections under a header that counts downloaded items. The
 * constructor reads the stored album detail JSON, the collection JSON and every DownInfo row once.
 * Each instantiateItem call inflates the same layout, whatever the position, and registers its own
 * page-change listener on the dialog's static BottomListDialog.mBottomVp, so that field must
 * already hold the pager. On each selection every registered listener swaps its RecyclerView
 * adapter and title views to match. Clicks dismiss the dialog and report to the callback with code
 * 10000 for a track, 10001 for a collection and 10002 for the downloads header.
 */
package com.quamevio.dair.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.callBack.OnBottomListCallback;
import com.quamevio.dair.dao.DownInfo;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.BottomListDialog;
import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.entity.CollectionEntity;
import com.greendao.gen.DownInfoDao;

import java.util.ArrayList;
import java.util.List;

public class BottomListAdapter extends PagerAdapter {

    private Context context;
    private List<AlbumDetailEntity> mAlbumDataList;
    /**
     * Replaced on every instantiateItem and again on each selection of page 0; only the newest
     * instance is the one the selection handler reads its click listener from.
     */
    private BottomListRvAdapter albumAdapter;
    /**
     * Backing list shared by every track adapter this class creates; it is refilled from
     * mMusicListBeanList whenever a page is instantiated.
     */
    private List<AlbumDetailEntity.MusicListBean> mAlbumBean;
    private List<AlbumDetailEntity.MusicListBean> mMusicListBeanList;
    private BottomListDialog mDialog;
    private BottomListCollectionAdapter mBottomListCollectionAdapter;
    private List<CollectionEntity.ResDataBean> mCollectionEntityList;
    private OnBottomListCallback callback;
    private DownInfoDao mDownInfoDao;
    /**
     * Snapshot of the download table taken at construction; rows added later do not change the
     * header count.
     */
    private final List<DownInfo> mDownInfoEntities;

    // 定义构造函数
    public BottomListAdapter(Context context, BottomListDialog dialog, OnBottomListCallback callback) {
        this.context = context;
        this.mDialog = dialog;
        this.callback = callback;
        this.mAlbumDataList = new ArrayList<>();
        this.mAlbumBean = new ArrayList<>();
        // The stored album detail must parse to an object whose res_data holds a music_list; that
        // list object is kept as the source for mAlbumBean.
        String mAlbumDetailEntity = SPEngine.getSPEngine().getAlbumDetailEntity();
        AlbumDetailEntity albumDetailEntity = MyApplication.getGson().fromJson(mAlbumDetailEntity, AlbumDetailEntity.class);
        mMusicListBeanList = albumDetailEntity.res_data.music_list;
        String mCollectionData = SPEngine.getSPEngine().getCollectDataEntity();
        CollectionEntity mCollectionEntity = MyApplication.getGson().fromJson(mCollectionData, CollectionEntity.class);
        mCollectionEntityList = mCollectionEntity.res_data;
        // The DAO comes from the application's DAO session, and all rows are read once here.
        mDownInfoDao = MyApplication.appContext.getDaoSession().getDownInfoDao();
        mDownInfoEntities = mDownInfoDao.loadAll();
    }

    @Override
    public int getCount() {
        // The count is fixed at two, but instantiateItem ignores the position, so both pages start
        // as track lists. The collection content only appears once onPageSelected reports position
        // 1.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the inflated view itself, so identity
        // comparison is enough here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The layout is inflated without a parent and then added by hand, so it receives no parent
        // layout params while inflating.
        View view = LayoutInflater.from(context).inflate(R.layout.bottom_dialog, null);
        container.addView(view);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // Clearing before the copy keeps the second instantiation from doubling the track list
        // that both pages share.
        mAlbumBean.clear();
        mAlbumBean.addAll(mMusicListBeanList);
        albumAdapter = new BottomListRvAdapter(context, mAlbumBean);
        recyclerView.setAdapter(albumAdapter);
        // The detail is read again here only for the album name, and only this use is
        // null-checked.
        String mAlbumDetailEntity = SPEngine.getSPEngine().getAlbumDetailEntity();
        AlbumDetailEntity albumDetailEntity = MyApplication.getGson().fromJson(mAlbumDetailEntity, AlbumDetailEntity.class);
        RelativeLayout rl_parent = view.findViewById(R.id.rl_parent);
        ImageView iv_back = view.findViewById(R.id.iv_back);
        TextView tv_centre_title = view.findViewById(R.id.tv_centre_title);
        TextView tv_top_title = view.findViewById(R.id.tv_top_title);
        TextView tv_bottom_title = view.findViewById(R.id.tv_bottom_title);
        TextView tv_collection = view.findViewById(R.id.tv_collection);
        TextView tv_close = view.findViewById(R.id.tv_close);
        if (albumDetailEntity != null) {
            tv_bottom_title.setText(albumDetailEntity.res_data.name);
        }
        // The entry that opens the collections page is shown only when at least one collection is
        // stored.
        if (mCollectionEntityList != null && mCollectionEntityList.size() > 0) {
            tv_collection.setVisibility(View.VISIBLE);
        } else {
            tv_collection.setVisibility(View.GONE);
        }
        // A tap on the outer layout or on the close label dismisses the whole dialog.
        rl_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        // Both page switches go through the static pager field, with smooth scrolling.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomListDialog.mBottomVp.setCurrentItem(0, true);

            }
        });
        tv_collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomListDialog.mBottomVp.setCurrentItem(1, true);
            }
        });
        // Each instantiated page view adds one listener here, so a selection reconfigures every
        // such view to the selected page's mode.
        BottomListDialog.mBottomVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i("position", "position == " + position);
                // Track mode shows the album titles and shows the collection entry under the same
                // non-empty rule as above.
                if (position == 0) {
                    iv_back.setVisibility(View.GONE);
                    tv_centre_title.setVisibility(View.GONE);
                    tv_top_title.setVisibility(View.VISIBLE);
                    tv_bottom_title.setVisibility(View.VISIBLE);
                    if (mCollectionEntityList != null && mCollectionEntityList.size() > 0) {
                        tv_collection.setVisibility(View.VISIBLE);
                    } else {
                        tv_collection.setVisibility(View.GONE);
                    }
                    // A new adapter re-reads the stored album detail in its constructor, so the
                    // playing highlight matches the current stored state. It takes over the track
                    // row listener (code 10000) of the one it replaces.
                    BaseQuickAdapter.OnItemClickListener trackClick = albumAdapter.getOnItemClickListener();
                    albumAdapter = new BottomListRvAdapter(context, mAlbumBean);
                    albumAdapter.setOnItemClickListener(trackClick);
                    recyclerView.setAdapter(albumAdapter);
                } else {
                    iv_back.setVisibility(View.VISIBLE);
                    tv_centre_title.setVisibility(View.VISIBLE);
                    tv_top_title.setVisibility(View.GONE);
                    tv_bottom_title.setVisibility(View.GONE);
                    tv_collection.setVisibility(View.GONE);
                    // A fresh adapter and header are built on each selection of page 1, so headers
                    // do not pile up on one adapter.
                    mBottomListCollectionAdapter = new BottomListCollectionAdapter(context, mCollectionEntityList);
                    View head_view = LayoutInflater.from(context).inflate(R.layout.download_top_view, null);
                    mBottomListCollectionAdapter.addHeaderView(head_view);
                    recyclerView.setAdapter(mBottomListCollectionAdapter);
                    // A collection row tap dismisses the dialog and reports code 10001 with the
                    // click position. The album id is written only after the callback returns.
                    mBottomListCollectionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            Log.i("newPosition", "head_view == " + mBottomListCollectionAdapter.getHeaderLayoutCount() + "-----" + position);
                            mDialog.dismiss();
                            callback.itemClick(10001, position);
                            SPEngine.getSPEngine().getUserInfo().setAlbum_id(mCollectionEntityList.get(position).album_id);

                        }
                    });
                    // The header is hidden when no downloads exist; with 3 stored rows it shows
                    // "3".
                    if (mDownInfoEntities.size() == 0) {
                        head_view.setVisibility(View.GONE);
                    } else {
                        head_view.setVisibility(View.VISIBLE);
                        TextView tv_counts = head_view.findViewById(R.id.tv_bottom);
                        tv_counts.setText(String.valueOf(mDownInfoEntities.size()));
                    }
                    // A header tap reports code 10002 with position 0.
                    head_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDialog.dismiss();
                            callback.itemClick(10002, 0);
                        }
                    });
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // This is the first track listener. Selecting page 0 later copies it onto each replacement
        // adapter.
        albumAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                mDialog.dismiss();
                callback.itemClick(10000, position);
            }
        });
        return view;
    }

    // 把ViewPager当前页的子view移除掉
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added for this page.
        container.removeView((View) object);
    }
}
