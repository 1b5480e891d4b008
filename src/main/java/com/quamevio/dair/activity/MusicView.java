/*
 * Drives the spinning album-cover disc on a music screen and shows a song's title, singer and
 * round cover. The constructor looks up the views, takes the play service from the hosting
 * NewMainActivity, sizes the background disc, the cover and the mask to the screen, and prepares
 * an endless rotation without starting it. refresh(pos) then shows the song at pos, starts the
 * spin and wires the play/pause image so a tap drives both the service and the spin.
 * refreshPlayIcon lets outside code bring the icon and the spin back in line with playback it
 * changed itself. The play/pause image shows icon_zanting while playing and icon_bofang while
 * paused.
 */
package com.quamevio.dair.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quamevio.dair.R;
import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.utils.UIUtil;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class MusicView {

    public View rootView;
    private ImageView iv_music_bg;//旋转的专辑封面圆图
    private ImageView iv_music_play;//暂停播放图片
    private ImageView iv_music_mengban_bg;//蒙版圆
    private TextView tv_music_name;
    private TextView tv_music_author;
    private TextView tv_music_bg;//圆盘背景
    private Context context;

    /**
     * Screen size in pixels from the default display, read once in the constructor.
     */
    private int phoneWidth, phoneHeight;//手机宽高;
    /**
     * Held by reference, so refresh reads whatever the list contains at call time, and pos must be
     * a valid index into it then.
     */
    private List<AlbumDetailEntity.MusicListBean> mMusicListBeanList;

    private PlayService mPlayService;//音乐播放服务
    /**
     * Set by refresh to the index it last showed.
     */
    private int position;
    /**
     * Turns the cover from 0 to 360 degrees; refresh starts it, and the play image and
     * refreshPlayIcon pause or resume it.
     */
    ObjectAnimator mCircleAnimator;


    /**
     * The context must be a NewMainActivity, or the cast in the body throws ClassCastException.
     * Its playService is read once, here, so it must already be set when this runs for the
     * play/pause tap to work.
     */
    public MusicView(Context context, View contentView, List<AlbumDetailEntity.MusicListBean> musicListBeanList) {
        this.context = context;
        rootView = contentView;
        mMusicListBeanList = musicListBeanList;

        tv_music_bg = contentView.findViewById(R.id.tv_music_bg);//圆盘背景
        iv_music_bg = contentView.findViewById(R.id.iv_music_bg);//旋转的专辑封面圆图
        iv_music_play = contentView.findViewById(R.id.iv_music_play);//暂停播放图片
        tv_music_author = contentView.findViewById(R.id.tv_music_author);
        tv_music_name = contentView.findViewById(R.id.tv_music_name);
        iv_music_mengban_bg = contentView.findViewById(R.id.iv_music_mengban_bg);//蒙版圆

        // 获得 PlayService
        mPlayService = ((NewMainActivity) context).playService;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        phoneHeight = wm.getDefaultDisplay().getHeight();
        phoneWidth = wm.getDefaultDisplay().getWidth();

        // Whichever of the two sizes wins becomes the background disc's side, and the cover and
        // mask are 16dp smaller so a ring of background shows around them. For example, at 3px per
        // dp on a 1080x1920 screen, circleHeight = 1920 - 390 - 825 = 705 and circlePicHeight =
        // 1080 - 360 = 720. The first branch is taken, giving a 705px background and a 657px
        // cover.
        int circleHeight = 0;
        int circlePicHeight = 0;

        //圆盘尺寸取可用高度（减去上下占用部分）与可用宽度（减去左右边距）中较小者
        circleHeight = phoneHeight - UIUtil.dp2px(context, 130) - UIUtil.dp2px(context, 275);
        circlePicHeight = phoneWidth - UIUtil.dp2px(context, 60) * 2;

        RelativeLayout.LayoutParams textBglayoutParams = (RelativeLayout.LayoutParams) tv_music_bg.getLayoutParams();
        if (circleHeight < circlePicHeight) {
            Log.i("circleHeight", "普通常用测试机");
            circlePicHeight = circleHeight - UIUtil.dp2px(context, 16);
            textBglayoutParams.height = circleHeight;
            textBglayoutParams.width = circleHeight;
            textBglayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tv_music_bg.setLayoutParams(textBglayoutParams);
        } else {
            Log.i("circleHeight", "类似mate8");
            // The 16dp is taken off the cover and added back for the background, so the background
            // keeps the full width-based size and stays 16dp wider than the cover, as in the other
            // branch.
            circlePicHeight = circlePicHeight - UIUtil.dp2px(context, 16);
            textBglayoutParams.width = circlePicHeight + UIUtil.dp2px(context, 16);
            textBglayoutParams.height = circlePicHeight + UIUtil.dp2px(context, 16);
            textBglayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tv_music_bg.setLayoutParams(textBglayoutParams);
        }

        // The cover and the mask get the same square size and are both centred horizontally, so
        // the mask lies exactly over the spinning cover.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv_music_bg.getLayoutParams();
        layoutParams.height = circlePicHeight;
        layoutParams.width = circlePicHeight;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iv_music_bg.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams mengbanlayoutParams = (RelativeLayout.LayoutParams) iv_music_mengban_bg.getLayoutParams();
        mengbanlayoutParams.height = circlePicHeight;
        mengbanlayoutParams.width = circlePicHeight;
        mengbanlayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iv_music_mengban_bg.setLayoutParams(mengbanlayoutParams);

        iv_music_play.setImageResource(R.mipmap.icon_zanting);

        // Objectanimator 操作的方式通过属性的set和get方法改变值（反射），
        // 如果设置的属性没有 set 和 get方法，会出现动画失效的情况
        mCircleAnimator = ObjectAnimator.ofFloat(iv_music_bg, "rotation", 0, 360);
        // 25000 ms per turn, linear and repeating without end, gives a steady spin of one turn
        // every 25 seconds until it is paused or cancelled.
        mCircleAnimator.setDuration(25000);
        mCircleAnimator.setInterpolator(new LinearInterpolator());  //匀速旋转
        mCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mCircleAnimator.setRepeatMode(ValueAnimator.RESTART);

    }

    /**
     * pos must be a valid index, or get throws IndexOutOfBoundsException. The play image is set to
     * the playing state without asking the service what it is doing.
     */
    public void refresh(int pos) {
        position = pos;
        mCircleAnimator.start();

        iv_music_play.setImageResource(R.mipmap.icon_zanting);

        tv_music_name.setText(mMusicListBeanList.get(pos).name);
        tv_music_author.setText(mMusicListBeanList.get(pos).singer);
        // The thumb is loaded from music_thumb and cropped to a circle; if the load fails,
        // bg_beijingse is shown in its place.
        Glide.with(context)
                .load(mMusicListBeanList.get(pos).music_thumb)
                .error(R.mipmap.bg_beijingse)
                .bitmapTransform(new CropCircleTransformation(context))
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override//Glide 图片获取失败的回调方法
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // The spin restarts when the load ends, whether it succeeds or fails, so
                        // it begins with the new image, unless a pause tap has paused it. Returning
                        // false lets Glide go on to show the error image or the loaded one.
                        if (!mCircleAnimator.isPaused())
                            mCircleAnimator.start();
                        return false;
                    }

                    @Override//Glide 图片获取成功的回调方法
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (!mCircleAnimator.isPaused())
                            mCircleAnimator.start();
                        return false;
                    }
                })
                .into(iv_music_bg);

        // Each refresh sets a new listener, which replaces the earlier one. At tap time the branch
        // is chosen from the service's own isPlaying, not from the icon on screen, so the icon and
        // the spin follow the real playback state.
        iv_music_play.setOnClickListener(new View.OnClickListener() {
            // NewApi is suppressed because Animator pause and resume require API level 19.
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                if (mPlayService.isPlaying()) {
                    iv_music_play.setImageResource(R.mipmap.icon_bofang);
                    mPlayService.pause();
                    if (mCircleAnimator != null)
                        mCircleAnimator.pause();
                } else {
                    iv_music_play.setImageResource(R.mipmap.icon_zanting);
                    mPlayService.start();
                    if (mCircleAnimator != null)
                        mCircleAnimator.resume();
                }
            }
        });
    }

    @SuppressLint("NewApi")
    public void refreshPlayIcon(boolean isPlay) {
        if (isPlay) {
            iv_music_play.setImageResource(R.mipmap.icon_zanting);
            if (mCircleAnimator != null)
                mCircleAnimator.resume();
        } else {
            iv_music_play.setImageResource(R.mipmap.icon_bofang);
            if (mCircleAnimator != null)
                mCircleAnimator.pause();
        }
    }

}
