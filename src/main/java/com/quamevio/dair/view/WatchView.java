/*
 * A round dial view that shows a duration and lets the user set it by dragging a finger around the
 * ring. setSeconds splits a seconds total into hour, minute and second fields and a minute sweep
 * angle. onDraw paints two rings, a filled wedge for the minutes, the hour and minute or second
 * text, and a marker bitmap placed on the outer ring by the seconds value. onTouchEvent turns the
 * finger angle into minutes, counts crossings past the top as hours, and on lift reports the old
 * and new totals in minutes to the listener. The flags processMove and adjusting make setSeconds
 * ignore outside values during a drag and for 500 ms after it.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quamevio.dair.R;
import com.quamevio.dair.utils.UIUtil;

public class WatchView extends View {

    /**
     * Set on touch-down and cleared only by the delayed handler message, so it stays true until
     * 500 ms after the finger lifts.
     */
    private boolean adjusting;
    /**
     * True only between touch-down and lift or cancel.
     */
    private boolean processMove;
    Handler mHandler;
    int centerX;
    int centerY;
    int outRadius;
    int inRadius;
    RectF oval;
    private Bitmap mBitmapMiaoZhen;
    private int bmRadius;
    private Paint mPaintInCircle;
    private Paint mPaintOutCircle;
    private Paint mPaintTextMiddle;
    private Paint mPaintText;
    private Paint mPaintArc;
    /**
     * Last total passed to setSeconds; minutes is that total divided by 60, hours included, and on
     * lift it serves as the old value.
     */
    private int seconds;
    private int minutes;
    /**
     * Displayed parts of the duration; touch handling rewrites hour and minute directly, while
     * second changes only through setSeconds.
     */
    int hour;
    int minute;
    int second;
    int myPadding;
    float downX;
    float downY;
    float lastX;
    float lastY;
    private final int TOP_LEFT = 1;
    private final int TOP_RIGHT = 2;
    private final int BOTTOM_LEFT = 3;
    private final int BOTTOM_RIGHT = 4;
    /**
     * Upper bound on hour while dragging; crossings past the top beyond it are ignored.
     */
    private final int MAX_HOUR = 3;
    int circleMargin;
    int middleTextHeight;
    int otherTextHeight;
    /**
     * Wedge sweep in degrees, measured clockwise from the top, in the range 0 to below 360.
     */
    double minuteAngle;
    private static final String RELEASE_DESC = "松手即可完成设置";
    private static final String ROTATE_DESC = "旋转调节雾化时间";
    private TextView descTextView;
    OnTimeChangedListener onTimeChangedListener;

    public WatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mPaintArc = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintArc.setStyle(Paint.Style.FILL);
        mPaintArc.setColor(0x40FFFFFF);
        int strokeWidth = UIUtil.dp2px(context, 2f);
        mPaintOutCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintOutCircle.setStyle(Paint.Style.STROKE);
        mPaintOutCircle.setColor(0x80FFFFFF);
        mPaintOutCircle.setStrokeWidth(strokeWidth);

        strokeWidth = UIUtil.dp2px(context, 1f);
        mPaintInCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintInCircle.setStyle(Paint.Style.STROKE);
        mPaintInCircle.setColor(0x50FFFFFF);
        mPaintInCircle.setStrokeWidth(strokeWidth);

        mPaintTextMiddle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintTextMiddle.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTextMiddle.setColor(0xFFFFFFFF);
        mPaintTextMiddle.setTextSize(UIUtil.sp2px(context, 50));
        mPaintTextMiddle.setTextAlign(Paint.Align.CENTER);
        Rect tmpRect = new Rect();
        mPaintTextMiddle.getTextBounds("99", 0, "99".length(), tmpRect);
        // Height of two large digits plus a 15dp gap; the small labels sit half of this plus one
        // label height above or below the center.
        middleTextHeight = tmpRect.height() + UIUtil.dp2px(context, 15f);

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setColor(getResources().getColor(R.color.background));
        mPaintText.setTextSize(UIUtil.sp2px(context, 14));
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.getTextBounds("分钟", 0, "分钟".length(), tmpRect);
        otherTextHeight = tmpRect.height();
        circleMargin = UIUtil.dp2px(context, 15f);
        myPadding = UIUtil.dp2px(context, 1);
        mBitmapMiaoZhen = BitmapFactory.decodeResource(getResources(), R.drawable.icon_miaozhen);
        // Half the marker width; onDraw shrinks the outer ring by the full width so a marker
        // centered on the ring stays inside the view.
        bmRadius = mBitmapMiaoZhen.getWidth() / 2;
        // The handler is not told what a message holds; any message clears adjusting, and touch
        // handling sends message 1 after the finger lifts.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                adjusting = false;
            }
        };
    }

    public void setDescTextView(TextView descTextView) {
        this.descTextView = descTextView;
    }


    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener;
    }

    public int getSeconds() {
        return seconds;
    }

    /**
     * Example: 3725 gives second 5, minutes 62, minute 2, hour 1 and minuteAngle 2/60 of 360,
     * which is 12 degrees. postInvalidate lets this be called off the UI thread.
     */
    public void setSeconds(int seconds) {
        if (processMove || adjusting) return;
        this.seconds = seconds;
        second = seconds % 60;
        minutes = seconds / 60;
        minute = minutes % 60;
        hour = seconds / 3600;
        minuteAngle = minute * 1.0f % 60f / 60f * 360f;
        postInvalidate();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // 取宽和高中的较短者
        int size = (width < height ? width : height);
        // Center and radii are worked out only on the first draw; later size changes keep the
        // first values.
        if (centerX <= 0) {
            centerX = width / 2;
            centerY = height / 2;
            // 外圈半径
            outRadius = (size - bmRadius * 2) / 2 - myPadding;
            // 转盘半径
            inRadius = outRadius - circleMargin;
        }
        // 画外圈
        canvas.drawCircle(width / 2, height / 2, outRadius, mPaintOutCircle);
        // 画内圈
        canvas.drawCircle(width / 2, height / 2, inRadius, mPaintInCircle);
        if (oval == null) {
            oval = new RectF(centerX - inRadius, centerY - inRadius, centerX + inRadius, centerY + inRadius);
        }
        // 画弧
        if (minute > 0 && minuteAngle != 0) {
            canvas.drawArc(oval, -90, (float) minuteAngle, true, mPaintArc);
        }
        // Putting the baseline at centerY - (ascent + descent) / 2 centers the digits vertically.
        Paint.FontMetrics fm = mPaintTextMiddle.getFontMetrics();

        // 文字
        if (hour > 0) {
            canvas.drawText((hour) + "小时", centerX, centerY - middleTextHeight / 2 - otherTextHeight, mPaintText);
        }
        // When minute is 0 the seconds are shown even if hour is above 0.
        if (minute > 0) {
            canvas.drawText(minute + "", centerX, centerY - (fm.ascent + fm.descent) / 2, mPaintTextMiddle);
            canvas.drawText("分钟", centerX, centerY + middleTextHeight / 2 + otherTextHeight, mPaintText);
        } else {
            canvas.drawText(second + "", centerX, centerY - (fm.ascent + fm.descent) / 2, mPaintTextMiddle);
            canvas.drawText("秒", centerX, centerY + middleTextHeight / 2 + otherTextHeight, mPaintText);
        }

        canvas.save();
        // 画秒钟
        int secondsAngle = (60 - seconds % 60) * 6;
        int x1 = (int) (centerX + (double) outRadius * Math.cos(secondsAngle * Math.PI / 180) + 0.5);
        int y1 = (int) (centerY + (double) outRadius * Math.sin(secondsAngle * Math.PI / 180) + 0.5);
        int bmLeft = x1 - bmRadius;
        int bmTop = y1 - bmRadius;
        // The rotation turns the marker image too; save and restore keep it from affecting later
        // draws.
        canvas.rotate(-90, centerX, centerY);
        canvas.drawBitmap(mBitmapMiaoZhen, bmLeft, bmTop, mPaintOutCircle);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both flags block setSeconds from here on, so incoming values cannot overwrite
                // the dial while it is being dragged.
                processMove = true;
                adjusting = true;
                float curX = event.getX();
                float curY = event.getY();
                lastX = downX = curX;
                lastY = downY = curY;
                // 当前的角度
                double degree = getDegree(curX - centerX, curY - centerY);

                // This maps atan2 angles to clockwise degrees from the top: up -90 becomes 0,
                // right 0 becomes 90, down 90 becomes 180, left 180 becomes 270.
                if (degree >= 0) {
                    minuteAngle = 90 + degree;
                } else {
                    minuteAngle = 360 + degree + 90;
                }
                minuteAngle = minuteAngle % 360;
                // Rounds to the nearest minute; 90 degrees gives 15.
                minute = (int) (minuteAngle / 360f * 60f + 0.5);
                if (descTextView != null) {
                    descTextView.setText(RELEASE_DESC);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                curY = event.getY();
                curX = event.getX();
                float dx = curX - lastX;
                float dy = curY - lastY;
                float absDX = Math.abs(dx);
                float absDY = Math.abs(dy);
                boolean needInvalidate = false;

                if (absDX > 0 || absDY > 0) {
                    // 当前的角度
                    double curDegree = getDegree(curX - centerX, curY - centerY);

                    if (curDegree >= 0) {
                        minuteAngle = 90 + curDegree;
                    } else {
                        minuteAngle = 360 + curDegree + 90;
                    }
                    minuteAngle = minuteAngle % 360;
                    // Hours change only when the finger crosses the vertical center line in the
                    // upper half: left to right adds one, up to MAX_HOUR, and right to left
                    // removes one, down to 0.
                    if (curY <= centerY) {
                        if (curX >= centerX && lastX <= centerX) {
                            if (hour < MAX_HOUR) {
                                hour++;
                            }
                        } else if (curX < centerX && lastX >= centerX) {
                            if (hour > 0) {
                                hour--;
                            }
                        }
                    }
                    minute = (int) (minuteAngle / 360f * 60f + 0.5);

                    // With no hours a drag never yields zero minutes; minute 0 becomes 1.
                    if (hour == 0) {
                        if (minute <= 0) {
                            minute = 1;
                        }
                    }
                    needInvalidate = true;

                }
                // The previous point must be kept after each move so the next event can detect a
                // crossing over the top.
                lastX = curX;
                lastY = curY;
                if (needInvalidate) {
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (descTextView != null) {
                    descTextView.setText(ROTATE_DESC);
                }
                processMove = false;
                // A message still queued from an earlier lift is dropped, so the 500 ms run from
                // this one.
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 500);
                // Total in minutes, for example hour 1 and minute 20 give 80; the listener is
                // called only when this differs from the minutes value from the last setSeconds.
                int newMinute = hour * 60 + minute;
                if (newMinute != minutes && onTimeChangedListener != null) {
                    onTimeChangedListener.onTimeChanged(this, minutes, newMinute);
                }
                invalidate();
                break;
            default:
                break;
        }
        // Returning true for every event, including down, keeps the following move and up events
        // coming to this view.
        return true;
    }

    /**
     * @param x 相对圆心的x偏移
     * @param y 相对圆心的y偏移
     * @return 点(x, y)与x轴正方向的夹角，单位为度
     */
    private double getDegree(float x, float y) {
        // Screen y grows downward, so points below the center give positive angles and points
        // above give negative ones, in the range -180 to 180.
        return Math.toDegrees(Math.atan2(y, x));
    }

    private int getPosition(int x, int y) {
        if (y >= centerY) {
            if (x >= centerX) {
                return BOTTOM_RIGHT;
            } else {
                return BOTTOM_LEFT;
            }
        } else {
            if (x >= centerX) {
                return TOP_RIGHT;
            } else {
                return TOP_LEFT;
            }
        }
    }

    /**
     * Both times are totals in minutes; it is called only on lift or cancel, and only when they
     * differ.
     */
    public interface OnTimeChangedListener {
        void onTimeChanged(WatchView watchView, int oldTime, int newTime);
    }

}
