/*
 * A horizontal range bar with two thumbs whose centres are held as pixel offsets. A thumb's
 * percentage is (offset − mThumbWidth/2) × 100 / mDistance, so 0 is the left end of travel and 100
 * the right. onMeasure turns the stored percentages into offsets for the current width.
 * onTouchEvent moves the offsets, classifying the press once with getAreaFlag on ACTION_DOWN and
 * reusing that class during moves. onDraw paints the tracks, thumbs and rounded percentage labels,
 * then reports both percentages to the listener.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quamevio.dair.R;

import java.math.BigDecimal;

/**
 * 自定义拖动条,左右两个滑块，在滑块下方绘制百分比进度
 */
public class SeekBarPressure extends View {
    private static final String TAG = "SeekBarPressure";
    /**
     * Static, so all instances share it; each constructor overwrites it with its thumb's intrinsic
     * height, which is also the y of the thumbs' top edge.
     */
    private static int mThumbMarginTop;
    private static final int[] STATE_NORMAL = {};
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed,
            android.R.attr.state_window_focused};

    /**
     * Thumb centre x in pixels; the reachable range is mThumbWidth/2 to mThumbWidth/2 + mDistance.
     */
    private double mOffsetLow = 0;
    private double mOffsetHigh = 0;
    private int mScollBarHeight, mThumbWidth;
    /**
     * Travel length in pixels, the width minus one thumb width; zero until the first measure.
     */
    private int mDistance;
    private int mScollBarWidth;

    /**
     * Set on ACTION_DOWN and read on ACTION_MOVE; only CLICK_ON_LOW and CLICK_ON_HIGH let a move
     * drag a thumb.
     */
    private int mFlag = 0;
    private static final int CLICK_INVAILD = 0;
    private static final int CLICK_ON_LOW = 1;
    private static final int CLICK_ON_HIGH = 2;
    private static final int CLICK_IN_LOW_AREA = 3;
    private static final int CLICK_IN_HIGH_AREA = 4;
    private static final int CLICK_OUT_AREA = 5;

    /**
     * Percentages kept so that a new width can place the thumbs at the same relative spots.
     */
    private double defaultScreenLow = 0;
    private double defaultScreenHigh = 100;

    /**
     * Field initialisers run after the View super constructor, so getResources is usable here; the
     * two color resources become the plain and highlighted track drawables.
     */
    private Drawable notScrollBarBg = getResources().getDrawable(
            R.color.seekBarNomal);
    private Drawable hasScrollBarBg = getResources().getDrawable(
            R.color.switchButton);
    private Drawable mThumbLow = getResources().getDrawable(
            R.mipmap.icon_yuan);
    private Drawable mThumbHigh = getResources().getDrawable(
            R.mipmap.icon_yuan);
    private OnSeekBarChangeListener mBarChangeListener;

    public SeekBarPressure(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mThumbLow.setState(STATE_NORMAL);
        mThumbHigh.setState(STATE_NORMAL);
        // Track thickness is a fixed 6 px, independent of screen density.
        mScollBarHeight = 6;
        // Thumbs are laid out as squares of the intrinsic width; the intrinsic height is used only
        // as the top margin.
        mThumbWidth = mThumbLow.getIntrinsicWidth();
        mThumbMarginTop = mThumbLow.getIntrinsicHeight();
    }

    public SeekBarPressure(Context context) {
        this(context, null);
    }

    public SeekBarPressure(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // After an earlier measure, the thumbs' current places (set or dragged) are kept as the
        // percentages that are mapped again below.
        if (mDistance > 0) {
            defaultScreenLow = (mOffsetLow - mThumbWidth / 2) * 100 / mDistance;
            defaultScreenHigh = (mOffsetHigh - mThumbWidth / 2) * 100 / mDistance;
        }
        mScollBarWidth = width;
        mOffsetLow = (mThumbWidth / 2);
        mOffsetHigh = width - (mThumbWidth / 2);
        mDistance = width - mThumbWidth;

        // For example, width 1000 and thumb 40 give mDistance 960 and a travel range of 20 to 980,
        // and a stored 25% becomes round(0.25 × 960) + 20 = 260.
        if (defaultScreenLow != 0) {
            mOffsetLow = formatInt((defaultScreenLow / 100) * mDistance)
                    + mThumbWidth / 2;
        }
        if (defaultScreenHigh != 100) {
            mOffsetHigh = formatInt((defaultScreenHigh / 100) * mDistance)
                    + mThumbWidth / 2;
        }

        // Only the width from the spec is used. The height is the thumb plus its top margin plus
        // 130 px, which leaves room for the labels drawn 100 px below the track.
        setMeasuredDimension(width, mThumbWidth + mThumbMarginTop + 130);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint text_Paint = new Paint();
        text_Paint.setTextAlign(Paint.Align.CENTER);
        text_Paint.setTextSize(40);

        // Despite its name this is the track's left edge; the track spans the travel range and is
        // centred on the thumbs' vertical middle.
        int width = mThumbWidth / 2;
        int top = mThumbMarginTop + mThumbWidth / 2 - mScollBarHeight / 2;
        int bottom = top + mScollBarHeight;
        notScrollBarBg.setBounds(width, top, mScollBarWidth - mThumbWidth / 2,
                bottom);
        notScrollBarBg.draw(canvas);
        // The second track is drawn over the first and covers only the span between the two thumb
        // centres.
        hasScrollBarBg.setBounds((int) mOffsetLow, top, (int) mOffsetHigh,
                bottom);
        hasScrollBarBg.draw(canvas);

        // left
        mThumbLow.setBounds((int) (mOffsetLow - mThumbWidth / 2),
                mThumbMarginTop, (int) (mOffsetLow + mThumbWidth / 2),
                mThumbWidth + mThumbMarginTop);
        mThumbLow.draw(canvas);

        // right
        mThumbHigh.setBounds((int) (mOffsetHigh - mThumbWidth / 2),
                mThumbMarginTop, (int) (mOffsetHigh + mThumbWidth / 2),
                mThumbWidth + mThumbMarginTop);
        mThumbHigh.draw(canvas);

        // For example, offset 260 with thumb 40 and mDistance 960 gives 240 × 100 / 960 = 25.
        double progressLow = (formatInt(((mOffsetLow - mThumbWidth / 2) * 100)
                / mDistance));
        double progressHigh = (formatInt(((mOffsetHigh - mThumbWidth / 2) * 100)
                / mDistance));

        text_Paint.setColor(getResources().getColor(R.color.switchButton));
        // Each label is centred under its thumb, with its baseline 100 px below the track, in the
        // highlight colour.
        canvas.drawText((int) progressLow + "%", (int) mOffsetLow - 2 - 2,
                bottom + 100, text_Paint);
        canvas.drawText((int) progressHigh + "%", (int) mOffsetHigh - 2,
                bottom + 100, text_Paint);

        // Runs on every draw, so the listener receives the current range after any invalidate, not
        // only after touches, and may get the same values repeatedly.
        if (mBarChangeListener != null) {
            mBarChangeListener
                    .onProgressChanged(this, progressLow, progressHigh);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // A press on a thumb marks it pressed for dragging. A press elsewhere on the track
            // moves the thumb owning that region straight to the touch x, clamped to the travel
            // ends; later moves in the same gesture do not drag it.
            mFlag = getAreaFlag(e);
            if (mFlag == CLICK_ON_LOW) {
                mThumbLow.setState(STATE_PRESSED);
            } else if (mFlag == CLICK_ON_HIGH) {
                mThumbHigh.setState(STATE_PRESSED);
            } else if (mFlag == CLICK_IN_LOW_AREA) {
                mThumbLow.setState(STATE_PRESSED);
                mThumbHigh.setState(STATE_NORMAL);
                if (e.getX() < 0 || e.getX() <= mThumbWidth / 2) {
                    mOffsetLow = mThumbWidth / 2;
                } else if (e.getX() > mScollBarWidth - mThumbWidth / 2) {
                    mOffsetLow = mThumbWidth / 2 + mDistance;
                } else {
                    mOffsetLow = formatInt(e.getX());
                }
            } else if (mFlag == CLICK_IN_HIGH_AREA) {
                mThumbHigh.setState(STATE_PRESSED);
                mThumbLow.setState(STATE_NORMAL);
                if (e.getX() >= mScollBarWidth - mThumbWidth / 2) {
                    mOffsetHigh = mDistance + mThumbWidth / 2;
                } else {
                    mOffsetHigh = formatInt(e.getX());
                }
            }
            refresh();
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            if (mFlag == CLICK_ON_LOW) {
                if (e.getX() < 0 || e.getX() <= mThumbWidth / 2) {
                    mOffsetLow = mThumbWidth / 2;
                } else if (e.getX() >= mScollBarWidth - mThumbWidth / 2) {
                    mOffsetLow = mThumbWidth / 2 + mDistance;
                    mOffsetHigh = mOffsetLow;
                } else {
                    mOffsetLow = formatInt(e.getX());
                    if ((mOffsetHigh - mOffsetLow) <= 0) {
                        mOffsetHigh = mOffsetLow <= (mDistance + mThumbWidth / 2) ? mOffsetLow
                                : (mDistance + mThumbWidth / 2);
                    }
                }
            } else if (mFlag == CLICK_ON_HIGH) {
                if (e.getX() < mThumbWidth / 2) {
                    mOffsetHigh = mThumbWidth / 2;
                    mOffsetLow = mThumbWidth / 2;
                } else if (e.getX() > mScollBarWidth - mThumbWidth / 2) {
                    mOffsetHigh = mThumbWidth / 2 + mDistance;
                } else {
                    mOffsetHigh = formatInt(e.getX());
                    if ((mOffsetHigh - mOffsetLow) <= 0) {
                        mOffsetLow = mOffsetHigh >= mThumbWidth / 2 ? mOffsetHigh
                                : mThumbWidth / 2;
                    }
                }
            }
            refresh();
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            mThumbLow.setState(STATE_NORMAL);
            mThumbHigh.setState(STATE_NORMAL);
        }
        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Tests run in order, so where the thumbs overlap the low thumb wins. In-bar cases need y
     * within the thumbs' band, and the track is split at the midpoint of the two centres. For
     * example, centres 260 and 740 split at 500, so x = 400 gives CLICK_IN_LOW_AREA and x = 600
     * gives CLICK_IN_HIGH_AREA. Points in the band matching no case give CLICK_INVAILD; points
     * outside the bar give CLICK_OUT_AREA.
     */
    public int getAreaFlag(MotionEvent e) {
        int top = mThumbMarginTop;
        int bottom = mThumbWidth + mThumbMarginTop;
        if (e.getY() >= top
                && e.getY() <= bottom
                && e.getX() >= mOffsetLow - mThumbWidth / 2
                && e.getX() <= mOffsetLow + mThumbWidth / 2) {
            return CLICK_ON_LOW;
        } else if (e.getY() >= top
                && e.getY() <= bottom
                && e.getX() >= mOffsetHigh - mThumbWidth / 2
                && e.getX() <= mOffsetHigh + mThumbWidth / 2) {
            return CLICK_ON_HIGH;
        } else if (e.getY() >= top
                && e.getY() <= bottom
                && ((e.getX() >= 0 && e.getX() < mOffsetLow - mThumbWidth / 2) || (e
                .getX() > mOffsetLow + mThumbWidth / 2 && e.getX() <= (mOffsetHigh + mOffsetLow) / 2))) {
            return CLICK_IN_LOW_AREA;
        } else if (e.getY() >= top
                && e.getY() <= bottom
                && ((e.getX() > (mOffsetHigh + mOffsetLow) / 2 && e.getX() < mOffsetHigh
                - mThumbWidth / 2) || (e.getX() > mOffsetHigh + mThumbWidth / 2 && e
                .getX() <= mScollBarWidth))) {
            return CLICK_IN_HIGH_AREA;
        } else if (!(e.getX() >= 0 && e.getX() <= mScollBarWidth
                && e.getY() >= top && e.getY() <= bottom)) {
            return CLICK_OUT_AREA;
        } else {
            return CLICK_INVAILD;
        }
    }

    private void refresh() {
        this.invalidate();
    }

    /**
     * Before the first measure mDistance is 0, so the thumb sits at the start until onMeasure maps
     * the stored percentage; after that, the offset changes at once.
     */
    public void setProgressLow(double progressLow) {
        defaultScreenLow = progressLow;
        mOffsetLow = formatInt((progressLow / 100) * mDistance) + mThumbWidth
                / 2;
        refresh();
    }

    public void setProgressHigh(double progressHigh) {
        defaultScreenHigh = progressHigh;
        mOffsetHigh = formatInt((progressHigh / 100) * mDistance) + mThumbWidth
                / 2;
        refresh();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener mListener) {
        mBarChangeListener = mListener;
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekBarPressure seekBar, double progressLow,
                               double progressHigh);
    }

    /**
     * 处理四舍五入
     */
    private int formatInt(double d) {
        // Rounds half up, so 12.5 becomes 13 and −12.5 becomes −13; intValue then drops the
        // fraction, which is now zero.
        BigDecimal bd1 = new BigDecimal(d);
        bd1 = bd1.setScale(0, BigDecimal.ROUND_HALF_UP);
        return bd1.intValue();
    }
}
