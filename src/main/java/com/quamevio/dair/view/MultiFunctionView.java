/*
 * Draws a round status badge in one of three modes chosen by setStyle. Two modes show an icon with
 * a caption inside a circle. The third shows a countdown: an arc whose length is the share of time
 * left, with two lines of text at the centre. setStyle decodes the needed icon once and requests a
 * redraw, and onDraw then branches on the stored style to drawOther or drawTime.
 * setLeftAndTotalSeconds only stores the counts, so new values show at the next redraw.
 */
package com.quamevio.dair.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quamevio.dair.R;
import com.quamevio.dair.utils.DateUtil;
import com.quamevio.dair.utils.UIUtil;

/**
 * 圆形功能视图：显示“缺水”、“开雾化”图标及文字，或显示剩余时间圆弧及时间文字
 */
public class MultiFunctionView extends View {
    public static final int STYLE_QUESHUI = 1 ;			//缺水
    public static final int STYLE_TIME_SHOW = 2;
    public static final int STYLE_OPEN_AROMA = 3 ;		//开雾化

    /**
     * Zero until setStyle is called; onDraw has no branch for zero or for any value other than the
     * three constants, so in that case nothing is drawn.
     */
    private int style ;
    /**
     * Both counts start at zero; drawTime draws the arc only when 0 < leftSeconds <= totalSeconds.
     */
    private int totalSeconds ;
    private int leftSeconds ;

    private Paint mPaintArc ;				//画圆用
    private Paint mPaintText ;				//写字
    private Paint mPaintHint ;				//提示

    private Bitmap bitmapQueShui ,bitmapAroma ;
    /**
     * Taken from whichever icon is decoded first and then kept, so both icons are laid out with
     * that one size.
     */
    private int bmWidth , bmHeight ;
    /**
     * Gap unit in pixels (1 dp): twice this separates icon and caption, and once this separates
     * each time-mode text line from the vertical centre.
     */
    private int marginText ;

    public MultiFunctionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init() ;
    }
    private void init() {
        // The stroke style makes the circle and arc 2 dp wide outlines rather than filled shapes.
        mPaintArc = new Paint(Paint.ANTI_ALIAS_FLAG) ;
        mPaintArc.setStyle(Paint.Style.STROKE);
        mPaintArc.setColor(Color.WHITE);
        Context context = getContext() ;
        int strokeWidth = UIUtil.dp2px(context , 2) ;
        mPaintArc.setStrokeWidth(strokeWidth) ;

        //计算文字大小
        int textSize = UIUtil.sp2px(context , 10) ;
        marginText = UIUtil.dp2px(context , 1) ;
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG) ;
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextSize(textSize);

        // The hint paint (8 sp) is smaller than the time paint (10 sp) and draws the captions.
        textSize = UIUtil.sp2px(context , 8) ;
        mPaintHint = new Paint(Paint.ANTI_ALIAS_FLAG) ;
        mPaintHint.setColor(0xb0ffffff);
        mPaintHint.setTextSize(textSize);
    }

    /**
     * The view is not invalidated here, so the caller must trigger a redraw, for example through
     * setStyle, before the new counts appear.
     */
    public void setLeftAndTotalSeconds(int left , int total) {
        this.leftSeconds = left ;
        this.totalSeconds = total ;
    }

    public void setStyle(int style) {
        this.style = style;

        //获取缺水 or 开雾化 bitmap
        switch (style) {
            case STYLE_QUESHUI :
                // Each icon is decoded at most once per view and reused on every later draw.
                if(bitmapQueShui == null ) {
                    bitmapQueShui = BitmapFactory.decodeResource(getResources() ,R.drawable.icon_function_queshui);
                    if (bmWidth <= 0 ) {
                        bmWidth = bitmapQueShui.getWidth() ;
                        bmHeight = bitmapQueShui.getHeight() ;
                    }
                }
                break ;
            case STYLE_OPEN_AROMA :
                if(bitmapAroma == null ) {
                    bitmapAroma = BitmapFactory.decodeResource(getResources() ,R.drawable.icon_function_kaiwuhua);
                    if (bmWidth <= 0 ) {
                        bmWidth = bitmapAroma.getWidth() ;
                        bmHeight = bitmapAroma.getHeight() ;
                    }
                }
                break ;
        }
        // postInvalidate schedules the redraw on the UI thread, so setStyle may also be called
        // from another thread.
        postInvalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (style) {
            case STYLE_QUESHUI :
            case STYLE_OPEN_AROMA :
                drawOther(canvas) ;
                break ;
            case STYLE_TIME_SHOW :
                drawTime(canvas) ;
                break ;
        }
    }

    //缺水、开雾化功能的draw
    private void drawOther(Canvas canvas){
        int width = getWidth() ;
        int height = getHeight() ;
        // The circle is centred in the view and sized to the shorter side, less a 5 px inset.
        int size = width < height ? width : height ;
        int circleX = width / 2 ;
        int circleY = height / 2 ;
        int radius = size / 2 - 5 ;
        canvas.drawCircle(circleX , circleY , radius , mPaintArc);

        int imgLeft = circleX - bmWidth / 2 ;
        Paint.FontMetrics fm  = mPaintHint.getFontMetrics() ;
        Rect tmpRect = new Rect() ;
        // The caption box height is measured on the three-character label for both styles, so both
        // captions get the same layout.
        mPaintHint.getTextBounds("开雾化" , 0 ,3 , tmpRect);
        mPaintHint.setTextAlign(Paint.Align.CENTER);

        //计算出图案、文字的topmargin
        int validHeight = bmHeight + marginText * 2 + tmpRect.height() ;
        int imgTop = (height - validHeight) / 2 ;
        int rectTop = imgTop  + bmHeight + marginText * 2;
        RectF rectFBottom = new RectF(0 , rectTop , width , rectTop + tmpRect.height() ) ;
        switch (style) {

            case STYLE_QUESHUI :
                canvas.drawBitmap(bitmapQueShui , imgLeft , imgTop , mPaintArc);
                // Subtracting half of ascent plus descent from the box centre places the baseline
                // so that the glyphs are centred vertically in the box.
                canvas.drawText("缺水" , rectFBottom.centerX()  ,
                        rectFBottom.centerY() - (fm.ascent + fm.descent) / 2 , mPaintHint);
                break ;
            case STYLE_OPEN_AROMA :
                canvas.drawBitmap(bitmapAroma ,  imgLeft , imgTop , mPaintArc);
                canvas.drawText("开雾化"  , rectFBottom.centerX() ,
                        rectFBottom.centerY() - (fm.ascent + fm.descent) / 2 , mPaintHint);
                break ;
        }
    }

    //显示时间的draw
    private void drawTime(Canvas canvas) {
        int width = getWidth() ;
        int height = getHeight() ;

        // The arc is skipped when there is no total, nothing left, or more left than total; the
        // time text below is still drawn.
        if (totalSeconds > 0  && leftSeconds > 0 && leftSeconds <= totalSeconds) {
            //画圆弧
            float sweepAngle = (leftSeconds * 1.f / totalSeconds) * 360 ;
            // The same circle as drawOther (the smaller side, 5 px inset), so the arc lines up
            // with the circle of the other styles.
            int radius = (width < height ? width : height) / 2 - 5 ;
            RectF rect = new RectF(width / 2 - radius , height / 2 - radius , width / 2 + radius , height / 2 + radius) ;
            canvas.drawArc( rect , -90  , sweepAngle , false , mPaintArc);
        }


        //写字(时间)
        Rect tmpRect = new Rect() ;
        String timeText = DateUtil.getHms(leftSeconds) ;
        mPaintText.getTextBounds(timeText , 0 , timeText.length() , tmpRect);
        int textHeight = tmpRect.height() ;
        // This is the view's vertical centre. The time sits in a box ending marginText above it,
        // and the caption in a box starting marginText below it.
        int midRadius = height / 2 ;
        Paint.FontMetrics fm  = mPaintText.getFontMetrics() ;
        RectF rectFTop = new RectF(0 ,midRadius -textHeight - marginText , width ,
                midRadius - marginText);

        mPaintText.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(timeText , rectFTop.centerX()  ,
                rectFTop.centerY() - (fm.ascent + fm.descent) / 2 , mPaintText);

        //写字（“剩余时间”）
        fm  = mPaintHint.getFontMetrics() ;
        mPaintHint.getTextBounds("剩余时间" , 0 , 4 , tmpRect);
        mPaintHint.setTextAlign(Paint.Align.CENTER);
        RectF rectFBottom = new RectF(0 , midRadius + marginText , width ,
                midRadius + marginText + tmpRect.height());
        canvas.drawText("剩余时间" , rectFBottom.centerX() , rectFBottom.centerY() -
                (fm.ascent + fm.descent) / 2 , mPaintHint);

    }
}
