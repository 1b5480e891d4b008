/*
 * Renders collection rows and highlights the row whose name equals the stored current album's
 * name. The highlighted row also gets an animated spectrum image that runs only while the
 * application flag IS_PLAYING is set. The stored album is parsed once in the constructor, so a
 * change of current album shows only after a new adapter is built.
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
import com.quamevio.dair.entity.CollectionEntity;

import java.util.List;

public class BottomListCollectionAdapter extends BaseQuickAdapter<CollectionEntity.ResDataBean, BaseViewHolder> {
    private Context context;
    /**
     * Snapshot of the stored album detail, taken when the adapter is built.
     */
    private AlbumDetailEntity albumDetailEntity;

    public BottomListCollectionAdapter(Context context, @Nullable List<CollectionEntity.ResDataBean> data) {
        super(R.layout.item_bottom_list, data);
        this.context = context;
        String mAlbumDetailEntity = SPEngine.getSPEngine().getAlbumDetailEntity();
        albumDetailEntity = MyApplication.getGson().fromJson(mAlbumDetailEntity, AlbumDetailEntity.class);
    }

    @Override
    protected void convert(BaseViewHolder helper, CollectionEntity.ResDataBean item) {
        TextView tv_top = helper.getView(R.id.tv_top);
        TextView tv_bottom = helper.getView(R.id.tv_bottom);
        ImageView iv_pinpu = helper.getView(R.id.iv_pinpu);
        // The cast requires the background of iv_pinpu in item_bottom_list to be an
        // AnimationDrawable.
        AnimationDrawable anim = (AnimationDrawable) iv_pinpu.getBackground();
        // A row with an empty or null name never counts as the current album.
        if (!TextUtils.isEmpty(item.name) && item.name.equals(albumDetailEntity.res_data.name)) {
            tv_top.setTextColor(context.getResources().getColor(R.color.main_color));
            tv_bottom.setTextColor(context.getResources().getColor(R.color.main_color));
            iv_pinpu.setVisibility(View.VISIBLE);
            if (MyApplication.appContext.IS_PLAYING) {
                anim.start();
            } else {
                anim.stop();

            }
        } else {
            // Rows are recycled, so a non-matching row must reset its colours and hide the
            // spectrum image left by an earlier binding.
            tv_top.setTextColor(context.getResources().getColor(R.color.white));
            tv_bottom.setTextColor(context.getResources().getColor(R.color.hint_text_color));
            iv_pinpu.setVisibility(View.GONE);
        }
        tv_top.setText(item.name);
        tv_bottom.setText(item.music_num);
    }
}
