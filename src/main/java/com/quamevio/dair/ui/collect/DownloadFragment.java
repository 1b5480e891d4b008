/*
 * Lists the audio downloads stored in the greenDAO table and lets the user start, pause, play or
 * delete each one. Each time the fragment starts, it loads every stored record on an IO thread,
 * attaches a DownLoadInfo built from the record's URL, name and size, and then swaps the whole
 * list into the adapter on the main thread. Download events posted to onEventMainThread replace a
 * row's info and redraw only that row's status views. refreshItem reads the shared mDownInfo field
 * for the finished-download text, so each caller sets that field to the row's record first.
 */
package com.quamevio.dair.ui.collect;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewMainActivity;
import com.quamevio.dair.dao.DownInfo;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.DialogCallBack;
import com.quamevio.dair.dialog.IDialog;
import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.net.download.DownLoadFactory;
import com.quamevio.dair.net.download.DownLoadInfo;
import com.quamevio.dair.net.download.DownLoadState;
import com.quamevio.dair.net.download.FileDownLoad;
import com.quamevio.dair.ui.BaseFragment;
import com.quamevio.dair.utils.DateUtil;
import com.quamevio.dair.utils.ToastUtil;
import com.quamevio.dair.view.LoadPageView;
import com.greendao.gen.DownInfoDao;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    private List<DownInfo> mInfoList;
    private LoadPageView mLoadPageView;

    /**
     * The record whose row refreshItem is drawing; onBindViewHolder and onEventMainThread
     * overwrite it before each refresh, and refreshItem reads its duration in the finished state.
     */
    private DownInfo mDownInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recycler;
    }

    @Override
    protected void initView(View rootView) {
        mRecyclerView = $(rootView, R.id.recycleView);
        // The page view wraps the list container and shows a download-empty image and the text
        // "you have no downloads yet" when set to EMPTY.
        mLoadPageView = new LoadPageView.Build($(rootView, R.id.fl_container))
                .build().setEmptyViewImg(R.mipmap.icon_none_download).setEmptyViewText("你暂时还没有下载");


    }

    @Override
    protected void initData() {
        // The list and adapter are created here, and getItemCount reads mInfoList, so this must
        // run before the RecyclerView asks for a count.
        mInfoList = new ArrayList<>();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Stays LOADING until the load in onStart ends with SUCCESS, EMPTY or ERROR.
        mLoadPageView.setLoadState(LoadPageView.LoadState.LOADING);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded on every start, so records added or removed elsewhere show up when
        // the fragment is shown again. Only the DAO read runs on the IO thread; observeOn is
        // placed before flatMap, so the flatMap, map, toList and subscriber steps all run on the
        // main thread.
        Observable.create(new ObservableOnSubscribe<List<DownInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<DownInfo>> e) throws Exception {
                DownInfoDao downInfoDao = MyApplication.appContext.getDaoSession().getDownInfoDao();
                List<DownInfo> downInfoList = downInfoDao.loadAll();
                // A null result becomes an empty list, so the chain still emits once and the page
                // ends in EMPTY instead of never leaving LOADING.
                if (downInfoList == null) {
                    downInfoList = new ArrayList<>();
                }
                // Skipping the emit after disposal avoids delivering to a subscriber that is gone.
                if (!e.isDisposed()) {
                    e.onNext(downInfoList);
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

                .flatMap(new Function<List<DownInfo>, ObservableSource<DownInfo>>() {
                    @Override
                    public ObservableSource<DownInfo> apply(List<DownInfo> downInfos) throws Exception {
                        return Observable.fromIterable(downInfos);
                    }
                })
                .map(new Function<DownInfo, DownInfo>() {
                    @Override
                    public DownInfo apply(DownInfo downInfo) throws Exception {
                        //同步当前下载状态
                        DownLoadInfo downLoadInfo = DownLoadInfo.newBuilder(downInfo.getMusic_url())
                                .name(downInfo.getMusic_name()).maxLength(Long.parseLong(downInfo.getFsize())).build();
                        // The builder above parses fsize with Long.parseLong, so a blank or
                        // non-numeric size throws, ends the whole chain in the error consumer, and
                        // shows the ERROR page for all rows. The state lookup's return value is
                        // not used here.
                        DownLoadFactory.getDownLoadManager().getDownLoadState(downLoadInfo);
                        // Every row gets its own DownLoadInfo here; the adapter, click handler and
                        // event handler all read it back from this field.
                        downInfo.downloadInfo = downLoadInfo;
                        return downInfo;
                    }
                })
                .toList()
                .subscribe(new Consumer<List<DownInfo>>() {
                    @Override
                    public void accept(List<DownInfo> downInfos) throws Exception {
                        // Clearing and refilling keeps the same list object the adapter reads,
                        // instead of replacing the reference.
                        mInfoList.clear();
                        mInfoList.addAll(downInfos);
                        mAdapter.notifyDataSetChanged();

                        // An empty table (zero records after toList) gives EMPTY; one or more
                        // records give SUCCESS.
                        if (mInfoList.size() > 0) {
                            mLoadPageView.setLoadState(LoadPageView.LoadState.SUCCESS);
                        } else {
                            mLoadPageView.setLoadState(LoadPageView.LoadState.EMPTY);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        // Any exception from the DAO read, the size parse or the state lookup
                        // lands here.
                        mLoadPageView.setLoadState(LoadPageView.LoadState.ERROR);
                    }
                });
    }


    /**
     * Only events keyed "download" are handled, and only once the RecyclerView has child views;
     * before that no row can be redrawn. The event value is cast to DownLoadInfo, so a different
     * value type under this key throws.
     */
    @Override
    public void onEventMainThread(EventEntity event) {
        // 下载状态
        if (event.key.equals("download") && mRecyclerView.getChildCount() > 0) {

            DownLoadInfo downLoadInfo = (DownLoadInfo) event.value;
            for (int i = 0; i < mInfoList.size(); i++) {
                DownInfo downInfo = mInfoList.get(i);
                // Rows are matched through DownLoadInfo.equals against the info attached in
                // onStart. Only the first match is updated, and it keeps the event's info.
                if (downLoadInfo.equals(downInfo.downloadInfo)) {
                    downInfo.downloadInfo = downLoadInfo;
                    // Returns null for a row that is not currently laid out; that row still keeps
                    // the new info and shows it the next time it is bound.
                    RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForLayoutPosition(i);
                    if (viewHolder != null) {
                        View view = viewHolder.itemView;
                        TextView tv_download_state = view.findViewById(R.id.tv_download_state);
                        TextView tv_download_progress = view.findViewById(R.id.tv_download_progress);
                        ProgressBar pb_download_progress = view.findViewById(R.id.pb_download_progress);
                        // Set before refreshItem so the finished-state text uses this row's
                        // duration rather than the last bound row's.
                        mDownInfo = downInfo;
                        refreshItem(tv_download_state, tv_download_progress, pb_download_progress, downLoadInfo);
                    }

                    // The loop stops at the first match whether or not its view was found.
                    break;
                }
            }
        }
    }

    /**
     * Sets a row's visibility, progress and texts from the info's current state. A state not
     * listed in the switch leaves the views unchanged. The finished case reads mDownInfo, so a
     * caller must set it to this row's record first.
     */
    private void refreshItem(TextView tv_download_state, TextView tv_download_progress
            , ProgressBar pb_download_progress, DownLoadInfo downLoadInfo) {
        switch (downLoadInfo.getCurState()) {
            case STATE_UN_DOWNLOAD:
                //未下载
                pb_download_progress.setVisibility(View.GONE);
                tv_download_progress.setVisibility(View.GONE);
                tv_download_state.setText("未下载");
                break;
            case STATE_DOWNLOAD_FAILED:
                //失败
                pb_download_progress.setVisibility(View.GONE);
                tv_download_progress.setVisibility(View.GONE);
                tv_download_state.setText("下载失败");
                break;
            case STATE_PAUSE_DOWNLOAD:
                //已暂停
                pb_download_progress.setVisibility(View.VISIBLE);
                tv_download_progress.setVisibility(View.VISIBLE);
                pb_download_progress.setProgress(downLoadInfo.getProgress());
                // Progress text is current size over total size, both passed through
                // Formatter.formatFileSize with the fragment's context.
                String text = String.format("%1$s/%2$s"
                        , Formatter.formatFileSize(getContext(), downLoadInfo.getCurLength()), Formatter.formatFileSize(getContext(), downLoadInfo.getMaxLength()));
                tv_download_progress.setText(text);
                tv_download_state.setText("已暂停");
                break;
            // Waiting shows the bar only when earlier data exists: a current length of 0 hides it,
            // while any positive length shows progress as in the paused state.
            case STATE_WAITING_DOWNLOAD:
                //等待
                if (downLoadInfo.getCurLength() > 0) {
                    //之前下载有资源
                    pb_download_progress.setVisibility(View.VISIBLE);
                    tv_download_progress.setVisibility(View.VISIBLE);
                    pb_download_progress.setProgress(downLoadInfo.getProgress());
                    String progressText = String.format("%1$s/%2$s"
                            , Formatter.formatFileSize(getContext(), downLoadInfo.getCurLength()), Formatter.formatFileSize(getContext(), downLoadInfo.getMaxLength()));
                    tv_download_progress.setText(progressText);
                } else {
                    //之前下载没资源
                    pb_download_progress.setVisibility(View.GONE);
                    tv_download_progress.setVisibility(View.GONE);
                }
                tv_download_state.setText("等待中");
                break;
            case STATE_DOWNLOADING:
                //下载中
                pb_download_progress.setVisibility(View.VISIBLE);
                tv_download_progress.setVisibility(View.VISIBLE);

                pb_download_progress.setProgress(downLoadInfo.getProgress());
                String progressText = String.format("%1$s/%2$s"
                        , Formatter.formatFileSize(getContext(), downLoadInfo.getCurLength()), Formatter.formatFileSize(getContext(), downLoadInfo.getMaxLength()));
                tv_download_progress.setText(progressText);

                // The state label includes the speed, formatted as a size followed by "/s".
                String statusText = String.format("下载中 %s/s", Formatter.formatFileSize(getContext(), downLoadInfo.getSpeed()));
                tv_download_state.setText(statusText);
                break;
            case STATE_DOWNLOADED:
                //下载完成
                pb_download_progress.setVisibility(View.GONE);
                tv_download_progress.setVisibility(View.GONE);
                String duration;
                // Only the whole-second part of the duration string is used. For example "245.7"
                // is cut at the dot to "245", becomes 245 * 1000 = 245000 ms, and goes to
                // DateUtil.duration2Time; "245" without a dot gives the same value. A non-numeric
                // part makes Integer.valueOf throw.
                if (mDownInfo.getDuration().contains(".")){
                    duration = DateUtil.duration2Time(Integer.valueOf(mDownInfo.getDuration().substring(0,mDownInfo.getDuration().indexOf(".")))*1000);
                }else {
                    duration = DateUtil.duration2Time(Integer.valueOf(mDownInfo.getDuration())*1000);
                }
                // The finished label is the total size, two spaces, then the formatted duration.
                tv_download_state.setText(Formatter.formatFileSize(getContext(), downLoadInfo.getMaxLength()) +"  "+ duration);
                break;
        }
    }

    /**
     * Inner adapter over mInfoList; it shares the fragment's list, mDownInfo and refreshItem.
     */
    private class MyAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent drops the root layout params from the XML, so width and
            // height are set explicitly to make each row fill the list width.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_audio_download, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT));
            return new BaseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, final int position) {
            TextView tv_song_name = holder.getView(R.id.tv_song_name);
            final TextView tv_download_state = holder.getView(R.id.tv_download_state);
            final TextView tv_download_progress = holder.getView(R.id.tv_download_progress);
            final ProgressBar pb_download_progress = holder.getView(R.id.pb_download_progress);

            // mDownInfo is set to this row before refreshItem, which needs it for the finished
            // state. itemInfo pins this row's record for the listeners, because mDownInfo changes
            // with every later bind or event.
            mDownInfo = mInfoList.get(position);
            // item bound to this row, used by its listeners
            final DownInfo itemInfo = mDownInfo;
            tv_song_name.setText(mDownInfo.getMusic_name());
            refreshItem(tv_download_state, tv_download_progress, pb_download_progress, mDownInfo.downloadInfo);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownLoadInfo downLoadInfo = itemInfo.downloadInfo;
                    FileDownLoad fileDownLoad = DownLoadFactory.getDownLoadManager();
                    // Clicking starts a download that is not yet started, failed or paused, pauses
                    // one that is running or waiting, and plays one that is finished. The state is
                    // read at click time, so it reflects events received since binding.
                    switch (downLoadInfo.getCurState()) {
                        case STATE_UN_DOWNLOAD:
                        case STATE_DOWNLOAD_FAILED:
                        case STATE_PAUSE_DOWNLOAD:
                            fileDownLoad.start(downLoadInfo);
                            break;
                        case STATE_DOWNLOADING:
                        case STATE_WAITING_DOWNLOAD:
                            fileDownLoad.pause(downLoadInfo);
                            break;
                        case STATE_DOWNLOADED:
                            // A finished row is checked again with the manager before playing; if
                            // the manager reports any other state, the file is treated as damaged.
                            if (fileDownLoad.getDownLoadState(downLoadInfo) == DownLoadState.STATE_DOWNLOADED) {
                                // The index is looked up at click time rather than taken from the
                                // bind position, so it stays correct after rows were removed.
                                int position = mInfoList.indexOf(itemInfo);
                                Log.i("mInfoList","position == " + position);
                                List<AlbumDetailEntity.MusicListBean> mMusicListBeanList = new ArrayList<>();
                                // The playlist holds every row in list order, including rows that
                                // are not finished, so the saved position lines up with mInfoList.
                                for (DownInfo downInfo : mInfoList) {
                                    AlbumDetailEntity.MusicListBean musicBean = new AlbumDetailEntity.MusicListBean(downInfo);
                                    mMusicListBeanList.add(musicBean);
                                }
                                AlbumDetailEntity.ResDataBean  mResDataBean = new AlbumDetailEntity.ResDataBean(mMusicListBeanList);
                                AlbumDetailEntity albumDetailEntity = new AlbumDetailEntity(mResDataBean);
                                // The playlist is stored as JSON together with the start position,
                                // and the main activity is then opened in music mode with album
                                // type TYPE_ALBUM.
                                SPEngine.getSPEngine().setAlbumDetailEntity(MyApplication.getGson().toJson(albumDetailEntity));
                                SPEngine.getSPEngine().setCurrentMusicPositon(position);
                                Intent intent = new Intent(getContext(), NewMainActivity.class);
                                intent.putExtra("intent_type","type_music");
                                intent.putExtra("album_type","TYPE_ALBUM");
                                getContext().startActivity(intent);

                            }else {
                                ToastUtil.showToastShort(getContext(),"文件已损坏，请重新下载");
                                // The toast asks the user to download again; all rows are then
                                // rebound from their attached infos.
                                notifyDataSetChanged();
                            }
                            break;
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    IDialog.getInstance().showChooseDialog(getContext(), "","确定删除？","取消","确定", new DialogCallBack() {
                        @Override
                        public void onClick(int what) {
                            // Only a callback value of -1 deletes; any other value closes the
                            // dialog with no change.
                            if (-1 == what) {
                                DownLoadFactory.getDownLoadManager().cancel(itemInfo.downloadInfo);
                                File file = new File(itemInfo.downloadInfo.getSavePath());
                                if (file.exists()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    file.delete();
                                }
                                // The index must be taken before remove, because after removal
                                // indexOf returns -1 and notifyItemRemoved would get a wrong
                                // position.
                                int i = mInfoList.indexOf(itemInfo);
                                mInfoList.remove(itemInfo);
                                mAdapter.notifyItemRemoved(i);
                                // The database row is deleted too, so the next onStart reload does
                                // not bring the item back.
                                MyApplication.appContext.getDaoSession().getDownInfoDao().delete(itemInfo);
                                ToastUtil.showToastShort(getContext(),"已删除");

                                if (mInfoList.size() == 0){
                                    mLoadPageView.setLoadState(LoadPageView.LoadState.EMPTY);
                                }
                            }
                        }
                    });
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count always comes from the shared list, so each change to it must be followed
            // by a notify call, as onStart and the delete handler do.
            return mInfoList.size();
        }
    }

}
