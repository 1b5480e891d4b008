/*
 * Keeps one index, 0 to 2. onDraw turns it into a knob position, and a touch sets it from where
 * the finger lifts. Only a touch that picks a different part tells the listener. setIndex redraws
 * without a callback, so restoring a stored value raises no event.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quamevio.dair.R;

/**
 * Three-position switch: a track split in three equal parts with the knob on the selected one.
 * A tap on another part moves the knob there and tells the listener; setIndex moves it without
 * telling.
 */
public class SwitchView extends View {

    private static final int COUNT = 3;

    private int mIndex;
    private OnIndexChangedListener mListener;
    private Paint mTrackPaint;
    private Paint mThumbPaint;
    private RectF mTrackRect = new RectF();
    private float mDensity;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.views_switch_track));
        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setColor(ContextCompat.getColor(context, R.color.views_switch_thumb));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 150 x 36 dp unless the layout gives a size.
        setMeasuredDimension(resolveSize((int) (150 * mDensity), widthMeasureSpec),
                resolveSize((int) (36 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2;
        mTrackRect.set(0, 0, width, height);
        canvas.drawRoundRect(mTrackRect, radius, radius, mTrackPaint);

        // Each part is a third of the width, and its centre is at part times index plus half a
        // part.
        float part = width / COUNT;
        // A small dot marks each free position, the knob covers the selected one.
        for (int i = 0; i < COUNT; i++) {
            canvas.drawCircle(part * i + part / 2, radius, 3 * mDensity, mThumbPaint);
        }
        // The knob radius is the track's half-height less 3 dp, leaving a rim of track around it.
        canvas.drawCircle(part * mIndex + part / 2, radius, radius - 3 * mDensity, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Scales x to a part: at width 300, x 150 gives 450 / 300 = 1.5, cut to 1. Lifting at
            // or past the right edge gives 3 or more, and lifting left of the view can give a
            // negative value; the next line clamps both into 0 to 2.
            int index = (int) (event.getX() * COUNT / getWidth());
            index = Math.max(0, Math.min(COUNT - 1, index));
            // A tap on the current part changes nothing and calls no listener.
            if (index != mIndex) {
                mIndex = index;
                invalidate();
                if (mListener != null) {
                    mListener.onChanged(this, index);
                }
            }
        }
        // Returning true keeps the whole gesture coming here, so the up event arrives.
        return true;
    }

    /**
     * Moves the knob to index (0, 1 or 2) without calling the listener.
     */
    public void setIndex(int index) {
        mIndex = index;
        invalidate();
    }

    public void setOnIndexChangedListener(OnIndexChangedListener listener) {
        mListener = listener;
    }

    public interface OnIndexChangedListener {
        void onChanged(SwitchView view, int index);
    }
}
