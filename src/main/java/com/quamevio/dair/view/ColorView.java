/*
 * Draws a hue ring plus a marker for one selected hue. The only state is mHsv: saturation and
 * value stay 1, and each updateColorSelection call replaces the hue and then redraws.
 * onSizeChanged sets all the geometry and must run before the first draw. onDraw places the marker
 * on the circle using the same angle convention as the gradient. The listener fires on every
 * update, even when the hue is unchanged.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Hue ring. Hue 0 (red) sits at the right and hue grows clockwise through the full circle; a
 * marker shows the selected hue. The host moves the selection with updateColorSelection, usually
 * from a drag on the screen behind the ring, and each update reports the fully saturated, fully
 * bright color of that hue to the listener.
 */
public class ColorView extends View {

    /**
     * Six even steps from red back to red, so the gradient's end meets its start with no seam.
     * With null positions the stops sit at 0, 60, 120 degrees and so on.
     */
    private static final int[] HUE_COLORS = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
            0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private Paint mRingPaint;
    private Paint mMarkerPaint;
    private Paint mMarkerBorderPaint;
    private float mRingWidth;
    private float mMarkerRadius;
    private float mCenterX;
    private float mCenterY;
    private float mRadius;
    private float[] mHsv = {0f, 1f, 1f};
    private OnColorChangedListener mListener;

    public ColorView(Context context) {
        this(context, null);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRingWidth = 12 * density;
        mMarkerRadius = 11 * density;

        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mRingWidth);

        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.FILL);

        mMarkerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerBorderPaint.setStyle(Paint.Style.STROKE);
        mMarkerBorderPaint.setStrokeWidth(3 * density);
        mMarkerBorderPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2f;
        mCenterY = h / 2f;
        // The marker is wider than the ring, so the ring is inset by the marker's radius.
        mRadius = Math.min(w, h) / 2f - mMarkerRadius - mMarkerBorderPaint.getStrokeWidth();
        // The sweep gradient is centred on the view, so it has to be rebuilt whenever the size
        // changes.
        mRingPaint.setShader(new SweepGradient(mCenterX, mCenterY, HUE_COLORS, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mRingPaint);

        // Screen y grows downward, so cos and sin of the hue turn clockwise from the right, as the
        // sweep gradient does. Hue 90 lands straight below the centre, a quarter of the way round,
        // between the yellow and green stops.
        double angle = Math.toRadians(mHsv[0]);
        float x = (float) (mCenterX + mRadius * Math.cos(angle));
        float y = (float) (mCenterY + mRadius * Math.sin(angle));
        mMarkerPaint.setColor(Color.HSVToColor(mHsv));
        // The fill is drawn first and the white border over its edge.
        canvas.drawCircle(x, y, mMarkerRadius, mMarkerPaint);
        canvas.drawCircle(x, y, mMarkerRadius, mMarkerBorderPaint);
    }

    /**
     * Moves the marker to hue (degrees, 0 to 360) and reports that hue's color to the listener.
     */
    public void updateColorSelection(float hue) {
        mHsv[0] = hue;
        invalidate();
        if (mListener != null) {
            mListener.onColorChanged(this, Color.HSVToColor(mHsv));
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public interface OnColorChangedListener {
        void onColorChanged(ColorView view, int color);
    }
}
