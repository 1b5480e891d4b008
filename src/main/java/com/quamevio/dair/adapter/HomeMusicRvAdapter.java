/*
 * Binds home-page album cards: a cover image loaded with Glide, the price, the titles and a play
 * indicator. A card with a remark shows a title and the remark, while a card without one shows
 * only a centred title. The play indicator becomes an animated background on the card whose name
 * equals the stored current album while IS_PLAYING is set, and a static icon otherwise.
 */
package com.quamevio.dair.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.entity.HomeAlbumEntity;
import com.quamevio.dair.view.RoundedImageView;

import java.util.List;

public class HomeMusicRvAdapter extends BaseQuickAdapter<HomeAlbumEntity.ResDataBean, BaseViewHolder> {
    private Context context;

    public HomeMusicRvAdapter(Context context, @Nullable List<HomeAlbumEntity.ResDataBean> data) {
        super(R.layout.home_page_music_list_item, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeAlbumEntity.ResDataBean item) {
        RoundedImageView iv_bg = helper.getView(R.id.iv_bg);
        TextView tv_price = helper.getView(R.id.tv_price);
        TextView tv_title = helper.getView(R.id.tv_title);
        TextView tv_centre_title = helper.getView(R.id.tv_centre_title);
        TextView tv_remake = helper.getView(R.id.tv_remake);
        ImageView iv_play = helper.getView(R.id.iv_play);
        // If the cover fails to load, Glide shows the fallback image.
        Glide.with(context).load(item.thumb)
                .error(R.mipmap.bg_morenyanse_sekuai)
                .into(iv_bg);
        tv_price.setText(item.price_string);
        // An empty or null remark selects the single centred title. Otherwise the title and the
        // remark each get their own view.
        if (TextUtils.isEmpty(item.remark)) {
            tv_centre_title.setVisibility(View.VISIBLE);
            tv_centre_title.setText(item.name);
            tv_title.setVisibility(View.GONE);
            tv_remake.setVisibility(View.GONE);
        } else {
            tv_centre_title.setVisibility(View.GONE);
            tv_title.setVisibility(View.VISIBLE);
            tv_remake.setVisibility(View.VISIBLE);
            tv_title.setText(item.name);
            tv_remake.setText(item.remark);
        }
        // The stored album is parsed again on every bind, so the indicator follows the stored
        // state without rebuilding the adapter.
        String albumDetailJson = SPEngine.getSPEngine().getAlbumDetailEntity();
        AlbumDetailEntity albumDetailEntity = MyApplication.getGson().fromJson(albumDetailJson, AlbumDetailEntity.class);
        // With no stored album, the play indicator is left as the layout or the previous binding
        // set it.
        if (albumDetailEntity!=null){
            if (item.name.equals(albumDetailEntity.res_data.name)){
                if (MyApplication.appContext.IS_PLAYING) {
                    // The image is cleared so that only the animated background shows.
                    iv_play.setImageResource(0);
                    iv_play.setBackground(context.getResources().getDrawable(R.drawable.album_yinpin));
                    AnimationDrawable anim = (AnimationDrawable) iv_play.getBackground();
                    anim.start();
                } else {

                    // A view with no background keeps its current image untouched. Only a running
                    // animation is stopped and swapped for the static icon.
                    AnimationDrawable anim1 = (AnimationDrawable) iv_play.getBackground();
                    if (anim1!=null){
                        anim1.stop();
                        iv_play.setBackground(null);
                        iv_play.setImageResource(R.mipmap.icon_shouye_guankan);
                    }


                }
            }else {
                // Non-matching cards drop any animated background left on a recycled view and show
                // the static icon.
                iv_play.setBackground(null);
                iv_play.setImageResource(R.mipmap.icon_shouye_guankan);
            }
        }
    }
}
