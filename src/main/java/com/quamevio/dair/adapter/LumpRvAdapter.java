/*
 * Binds home scene entries to rows of adapter_lump in a BaseQuickAdapter list. Each row loads the
 * entry's icon with Glide and colors its name according to the entry's hasClick flag.
 */
package com.quamevio.dair.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quamevio.dair.R;
import com.quamevio.dair.entity.HomeScreenEntity;
import com.quamevio.dair.view.RoundedImageView;

import java.util.List;

/**
 * Horizontal row of home scene tags: the scene icon with its name on top. The tag whose hasClick
 * is set is the selected one and shows its name in the selected color; the caller keeps exactly
 * one tag selected and calls notifyDataSetChanged.
 */
public class LumpRvAdapter extends BaseQuickAdapter<HomeScreenEntity.ResDataBean, BaseViewHolder> {
    private Context context;

    public LumpRvAdapter(Context context, @Nullable List<HomeScreenEntity.ResDataBean> data) {
        super(R.layout.adapter_lump, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeScreenEntity.ResDataBean item) {
        RoundedImageView iv_lump = helper.getView(R.id.iv_lump);
        TextView tv_lump = helper.getView(R.id.tv_lump);
        // The error drawable bg_morenyanse_sekuai is shown when the icon cannot be loaded.
        Glide.with(context).load(item.ico)
                .error(R.mipmap.bg_morenyanse_sekuai)
                .into(iv_lump);
        tv_lump.setText(item.name);
        // Both branches set a color because rows are recycled; a row last used for the selected
        // tag would otherwise keep the selected color.
        if (item.hasClick) {
            tv_lump.setTextColor(ContextCompat.getColor(context, R.color.views_lump_text_selected));
        } else {
            tv_lump.setTextColor(ContextCompat.getColor(context, R.color.views_lump_text_normal));
        }
    }
}
