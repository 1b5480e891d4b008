/*
 * Holds a single boolean, which onDraw turns into the track color and the knob's side. Only a tap
 * reports a change to the listener. The setters just redraw, so setting the state from stored data
 * is not echoed back to the listener.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quamevio.dair.R;

/**
 * On/off toggle: a rounded track with a white knob at the right when on and at the left when off.
 * A tap flips it and tells the listener; setToggleOn and setToggleOff set it without telling.
 */
public class SwitchButton extends View {

    private boolean toggleOn;
    private OnToggleChanged listener;
    private Paint mTrackPaint;
    private Paint mKnobPaint;
    private RectF mTrackRect = new RectF();
    private int onColor;
    private int offColor;
    private float mDensity;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        onColor = ContextCompat.getColor(context, R.color.switchButton);
        offColor = ContextCompat.getColor(context, R.color.seekBarNomal);
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mKnobPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 50 x 28 dp unless the layout gives a size.
        setMeasuredDimension(resolveSize((int) (50 * mDensity), widthMeasureSpec),
                resolveSize((int) (28 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // The radius is half the height, so the track ends are half circles and the knob fits
        // inside them.
        float radius = height / 2;
        mTrackRect.set(0, 0, width, height);
        mTrackPaint.setColor(toggleOn ? onColor : offColor);
        canvas.drawRoundRect(mTrackRect, radius, radius, mTrackPaint);
        // Example at 50 x 28 dp and density 2: 100 x 56 px, radius 28, knob centre at 72 when on
        // or 28 when off, knob radius 24, leaving a 4 px rim.
        float knobX = toggleOn ? width - radius : radius;
        canvas.drawCircle(knobX, radius, radius - 2 * mDensity, mKnobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every ACTION_UP toggles, wherever the finger ends. Returning true for all events keeps
        // every event of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            toggleOn = !toggleOn;
            invalidate();
            if (listener != null) {
                listener.onToggle(toggleOn);
            }
        }
        return true;
    }

    public void setToggleOn() {
        toggleOn = true;
        invalidate();
    }

    public void setToggleOff() {
        toggleOn = false;
        invalidate();
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }
}
