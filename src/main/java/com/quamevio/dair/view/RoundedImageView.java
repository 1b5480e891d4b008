/*
 * Clips every draw of the image to a rounded rectangle rebuilt from the current size; the radius
 * is fixed at construction.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quamevio.dair.R;

/**
 * ImageView whose content is clipped to a rounded rectangle. The radius is app:riv_radius, 6 dp
 * when not given; half the smaller side gives a circle.
 */
public class RoundedImageView extends ImageView {

    private float mRadius;
    private Path mPath = new Path();
    private RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        // getDimension returns pixels, and the fallback is converted too: 6 dp at density 3 gives
        // 18 px.
        mRadius = a.getDimension(R.styleable.RoundedImageView_riv_radius,
                6 * getResources().getDisplayMetrics().density);
        // The TypedArray must be recycled once it has been read.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        mPath.reset();
        mPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        // Saving first and restoring to that count stops the clip from reaching anything the
        // canvas draws after this view.
        int save = canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
