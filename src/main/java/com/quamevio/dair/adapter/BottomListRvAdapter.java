/*
 * Renders the tracks of an album and marks the current one. In an unpaid album, tracks not open
 * for audition are drawn in the hint colour. The current track is found by matching names against
 * the stored album's track at the stored current index, and its spectrum image animates while
 * IS_PLAYING is set. The stored album is parsed once in the constructor, which is why a new
 * adapter is built to refresh the highlight.
 */
package com.quamevio.dair.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.AlbumDetailEntity;

import java.util.List;

public class BottomListRvAdapter extends BaseQuickAdapter<AlbumDetailEntity.MusicListBean, BaseViewHolder> {
    private String TAG = BottomListRvAdapter.class.getSimpleName();
    private Context context;
    /**
     * Snapshot of the stored album detail; the current-track check compares against this, not
     * against the list passed in.
     */
    private AlbumDetailEntity albumDetailEntity;

    public BottomListRvAdapter(Context context, @Nullable List<AlbumDetailEntity.MusicListBean> data) {
        super(R.layout.item_bottom_list, data);
        this.context = context;
        String mAlbumDetailEntity = SPEngine.getSPEngine().getAlbumDetailEntity();
        albumDetailEntity = MyApplication.getGson().fromJson(mAlbumDetailEntity, AlbumDetailEntity.class);
    }

    @Override
    protected void convert(BaseViewHolder helper, AlbumDetailEntity.MusicListBean item) {
        TextView tv_top = helper.getView(R.id.tv_top);
        TextView tv_bottom = helper.getView(R.id.tv_bottom);
        ImageView iv_pinpu = helper.getView(R.id.iv_pinpu);
        // Only is_pay equal to "0" together with audition equal to "0" gives the hint colour on
        // both lines. Any other combination, including empty values, gives a white title over a
        // hint-coloured subtitle.
        if (!TextUtils.isEmpty(albumDetailEntity.res_data.is_pay) && albumDetailEntity.res_data.is_pay.equals("0")) {
            if (!TextUtils.isEmpty(item.audition) && item.audition.equals("0")) {
                tv_top.setTextColor(context.getResources().getColor(R.color.hint_text_color));
                tv_bottom.setTextColor(context.getResources().getColor(R.color.hint_text_color));
            } else {
                tv_top.setTextColor(context.getResources().getColor(R.color.white));
                tv_bottom.setTextColor(context.getResources().getColor(R.color.hint_text_color));

            }

        } else {
            tv_top.setTextColor(context.getResources().getColor(R.color.white));
            tv_bottom.setTextColor(context.getResources().getColor(R.color.hint_text_color));
        }
        // The cast requires the background of iv_pinpu to be an AnimationDrawable.
        AnimationDrawable anim = (AnimationDrawable) iv_pinpu.getBackground();
        // The stored index must lie within the stored music_list. With index 2, every row whose
        // name equals the third stored track's name is highlighted, whatever its own position.
        if (item.name.equals(albumDetailEntity.res_data.music_list.get(SPEngine.getSPEngine().getCurrentMusicPositon()).name)) {
            iv_pinpu.setVisibility(View.VISIBLE);
            tv_top.setTextColor(context.getResources().getColor(R.color.main_color));
            tv_bottom.setTextColor(context.getResources().getColor(R.color.main_color));
            if (MyApplication.appContext.IS_PLAYING) {
                anim.start();
            } else {
                anim.stop();
            }
        } else {
            // This branch overrides the audition colours set above, so a recycled row loses any
            // earlier highlight.
            iv_pinpu.setVisibility(View.GONE);
            tv_top.setTextColor(context.getResources().getColor(R.color.white));
            tv_bottom.setTextColor(context.getResources().getColor(R.color.hint_text_color));
        }
        tv_top.setText(item.name);
        tv_bottom.setText(item.singer);

    }


}
