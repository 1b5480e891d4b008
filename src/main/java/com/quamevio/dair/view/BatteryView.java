/*
 * Draws a battery icon whose inner fill rises with a 0–100 level and, while charging, overlays a
 * charging icon and makes the fill blink once a second. setCurValue and setCharging are the
 * inputs. A Timer thread flips fillColor between two translucent whites and posts to a main-looper
 * Handler, which copies the colour into the fill paint and redraws. The timer is cancelled when
 * charging stops or the view leaves its window, and restarted on reattach while charging.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.quamevio.dair.R;
import com.quamevio.dair.utils.LogUtil;
import com.quamevio.dair.utils.UIUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BatteryView extends View {

    Bitmap mBitmap;
    private Paint mPaintFill;
    private Paint mPaintBitmap;
    /**
     * Battery level in percent; values of 100 or more draw a full fill.
     */
    int curValue = 70;

    int fillColor = 0xcfffffff;
    Timer timer;
    int myPadding;
    Handler mHandler;
    Rect mChargingRect;
    boolean charging;
    Bitmap mBitmapCharging;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the battery bitmap's pixel size, ignoring the parent's measure
        // specs.
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    private void init(Context context) {
        mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(fillColor);
        mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBitmap.setStyle(Paint.Style.FILL);
        mPaintBitmap.setColor(Color.GREEN);
        Resources res = getResources();
        mBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_battery);
        mBitmapCharging = BitmapFactory.decodeResource(res, R.drawable.icon_charging);
        myPadding = UIUtil.dp2px(context, 1);
        // The Timer runs on its own thread and cannot touch views, so each tick applies the new
        // color and redraws through the main looper. A tick that arrives after charging was
        // switched off leaves the restored default color.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (charging) {
                    mPaintFill.setColor(BatteryView.this.fillColor);
                    invalidate();
                }
            }
        };
    }

    public void setCurValue(int curValue) {
        this.curValue = curValue;
        invalidate();
    }

    public void setCharging(boolean charging) {
        // Repeated calls with the same state do nothing, so a second true never starts a second
        // timer.
        if (charging != this.charging) {
            this.charging = charging;
            if (charging) {
                startChargingTimer();
            } else {
                fillColor = 0xcfffffff;
                mPaintFill.setColor(fillColor);
                stopChargingTimer();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        int realPadding = UIUtil.dp2px(getContext(), 2);
        // Sides and bottom are inset 1dp, the top 2dp. Below 100 the top is pulled down to bottom
        // - height * level/100; e.g. with h = 40 px at 1 px per dp the rect runs 2..39 (height
        // 37), and level 50 gives top = (int) 20.5 = 20.
        Rect r = new Rect(myPadding, realPadding, w - myPadding, h - myPadding);

        if (curValue < 100) {
            float percent = curValue * 1f / 100;
            r.top = (int) (r.bottom - r.height() * percent);
        }
        canvas.drawRect(r, mPaintFill);

        // The charging icon's position is computed on the first draw and then reused: centred
        // horizontally, with its bottom edge two paddings above the view's bottom.
        if (mChargingRect == null) {
            int cw = mBitmapCharging.getWidth();
            int ch = mBitmapCharging.getHeight();
            int cx = (w - cw) / 2;
            int cy = h - myPadding * 2 - ch;
            mChargingRect = new Rect(cx, cy, cx + cw, cy + ch);
        }
        canvas.drawBitmap(mBitmap, 0, 0, mPaintBitmap);
        if (charging) {
            canvas.drawBitmap(mBitmapCharging, mChargingRect.left, mChargingRect.top, mPaintBitmap);
        }
    }

    // The blink runs only while the view is in a window.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (charging && timer == null) {
            startChargingTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopChargingTimer();
    }

    private void startChargingTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Alternates between the two blink colours; the first tick starts from the idle
                // 0xcfffffff, which is neither, so it goes to 0x8fffffff, then 0x1fffffff a second
                // later.
                fillColor = fillColor == 0x8fffffff ? 0x1fffffff : 0x8fffffff;
                LogUtil.writeDebug("fillColor:" + Integer.toHexString(fillColor));
                mHandler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }

    private void stopChargingTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
