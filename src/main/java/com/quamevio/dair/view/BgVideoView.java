/*
 * Resizes a VideoView so the video keeps its aspect ratio while covering a given window area on
 * both axes. Callers supply the window size and the video size in either order. Once all four are
 * nonzero, updateLayout computes the cover size and stores it in the layout params and in
 * mViewWidth/mViewHeight, and onMeasure then reports that size.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.quamevio.dair.utils.LogUtil;

public class BgVideoView extends VideoView {

    public void setWindowWidthAndHeight(int windowWidth, int windowHeight) {
        this.mWindowWidth = windowWidth;
        this.mWindowHeight = windowHeight;
        updateLayout();
    }

    public void setVideoWidthAndHeight(int videoWidth, int videoHeight) {
        this.mVideoWidth = videoWidth;
        this.mVideoHeight = videoHeight;
        updateLayout();
    }

    int mWindowWidth, mWindowHeight;
    int mVideoWidth, mVideoHeight;
    int mViewWidth, mViewHeight;

    public BgVideoView(Context context) {
        super(context);
    }

    public BgVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until a cover size is known, the view falls back to the size the specs offer (zero for
        // an unspecified spec) instead of VideoView's video-based measure.
        if(mViewWidth>0&&mViewHeight>0){
            setMeasuredDimension(mViewWidth,mViewHeight);
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getDefaultSize(0, widthMeasureSpec);
            int height = getDefaultSize(0, heightMeasureSpec);
            LogUtil.writeDebug("onMeasure width:" + width + ",height:" + height + ",mViewWidth:" + mViewWidth + ",mViewHeight:" + mViewHeight);
            setMeasuredDimension(width, height);
        }
    }

    private void updateLayout() {
        if (mVideoHeight == 0 || mVideoWidth == 0 || mWindowHeight == 0 || mWindowWidth == 0)
            return;
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Without layout params, which is the case before the view has a parent, nothing is
        // stored, so onMeasure keeps its fallback until a setter runs again.
        if (lp != null) {
            float rate = (float) (mVideoWidth) / mVideoHeight;
            float rate2 = (float) (mWindowWidth) / mWindowHeight;
            // The axis with the smaller ratio is fitted and the other overflows; e.g. a 1920x1080
            // video in a 1080x1920 window has 1.78 > 0.5625, so the height becomes 1920 and the
            // width 1920 / 1080 * 1920 = 3413.
            if (rate == rate2) {
                lp.width = mWindowWidth;
                lp.height = mWindowHeight;
            } else if (rate < rate2) {
                lp.width = mWindowWidth;
                lp.height = (int) ((float) (mWindowWidth) / mVideoWidth * mVideoHeight);
            } else {
                lp.height = mWindowHeight;
                lp.width = (int) ((float) (mWindowHeight) / mVideoHeight * mVideoWidth);
            }
            LogUtil.writeDebug("updateLayout lp.width：" + lp.width + ",lp.height:" + lp.height);
            mViewWidth = lp.width;
            mViewHeight = lp.height;
            setLayoutParams(lp);
        }
    }
}
