/*
 * Binds scene grid cells four to a row, sizing each cell and its square icon from the screen width
 * taken at construction. Each cell shows the scene name and a circle-cropped icon loaded with
 * Glide. The hasClick flag chooses between the selected icon and the normal icon.
 */
package com.quamevio.dair.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quamevio.dair.R;
import com.quamevio.dair.entity.ScreenListEntity;
import com.quamevio.dair.utils.UIUtil;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class LightScreenListAdapter extends BaseQuickAdapter<ScreenListEntity.ResDataBean, BaseViewHolder> {
    private Context context;
    /**
     * Screen width in pixels, read once in the constructor.
     */
    private int phoneWidth;

    public LightScreenListAdapter(Context context, @Nullable List<ScreenListEntity.ResDataBean> data) {
        super(R.layout.gridview_item, data);
        this.context = context;
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        phoneWidth = wm.getDefaultDisplay().getWidth();
    }

    @Override
    protected void convert(BaseViewHolder helper, ScreenListEntity.ResDataBean item) {
        RelativeLayout rl_parent = helper.getView(R.id.rl_parent);
        TextView tv_state = helper.getView(R.id.tv_state);
        ImageView imageView = helper.getView(R.id.imageView);
        // Cell width is (phoneWidth - 44dp) / 4 with integer division. At 1080 px wide and 3x
        // density, 44dp is 132 px, so each cell is (1080 - 132) / 4 = 237 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((phoneWidth - UIUtil.dp2px(context, 44)) / 4, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl_parent.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams paramsImg = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // The image is square and as wide as its cell.
        paramsImg.width = paramsImg.height = (phoneWidth - UIUtil.dp2px(context, 44)) / 4;
        imageView.setLayoutParams(paramsImg);

        tv_state.setText(item.name);
        // The selected state loads click_ico and the normal state loads ico. Both use the same
        // placeholder, error image, circle crop and full disk caching.
        if (item.hasClick) {
            Glide.with(context)
                    .load(item.click_ico)
                    .error(R.mipmap.bg_beijingse)
                    .placeholder(R.mipmap.qingjing_icon_moren)
                    .bitmapTransform(new CropCircleTransformation(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            Glide.with(context)
                    .load(item.ico)
                    .error(R.mipmap.bg_beijingse)
                    .placeholder(R.mipmap.qingjing_icon_moren)
                    .bitmapTransform(new CropCircleTransformation(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        }
    }
}
