// Stand-in for SimpleRefreshLayout of the SimpleRefreshLayout library (com.dengzq.simplerefreshlayout),
// which no registry here serves. Written from the app's callers; the layout behaviour is plain: the
// views follow the finger and snap into place on release, without animation.
package com.dengzq.simplerefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Wraps one content view (its child in the layout file). Pulling the content down when it is at
 * its top shows the header; letting go once the whole header shows starts a refresh. Pulling the
 * content up when it cannot scroll further shows the footer; letting go once the whole footer shows
 * starts loading more. After showNoMore(true) pulling up shows the bottom view instead and loads
 * nothing, until the next refresh starts. The header and footer stay in view until
 * onRefreshComplete / onLoadMoreComplete.
 */
public class SimpleRefreshLayout extends ViewGroup {

    /**
     * Hears the refresh and load-more the user starts.
     */
    public interface OnSimpleRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int DRAG_NONE = 0;
    private static final int DRAG_DOWN = 1;
    private static final int DRAG_UP = 2;

    /**
     * The content moves by half the distance the finger moves.
     */
    private static final float DRAG_RATE = 0.5f;

    private IHeaderWrapper mHeader;
    private IFooterWrapper mFooter;
    private IBottomWrapper mBottom;
    private OnSimpleRefreshListener mListener;

    private boolean mScrollEnable = true;
    private boolean mPullDownEnable = true;
    private boolean mPullUpEnable = true;
    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mNoMore;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mDragStartY;
    private int mDrag = DRAG_NONE;
    /**
     * Whether the pull has gone far enough that letting go starts a refresh or a load.
     */
    private boolean mReleasable;

    public SimpleRefreshLayout(Context context) {
        this(context, null);
    }

    public SimpleRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSimpleRefreshListener(OnSimpleRefreshListener listener) {
        this.mListener = listener;
    }

    /**
     * Whether the content can be pulled at all.
     */
    public void setScrollEnable(boolean enable) {
        this.mScrollEnable = enable;
    }

    /**
     * Whether pulling down refreshes.
     */
    public void setPullDownEnable(boolean enable) {
        this.mPullDownEnable = enable;
    }

    /**
     * Whether pulling up at the end loads more.
     */
    public void setPullUpEnable(boolean enable) {
        this.mPullUpEnable = enable;
    }

    public void setHeaderView(IHeaderWrapper header) {
        if (mHeader != null) {
            removeView(mHeader.getHeaderView());
        }
        mHeader = header;
        addView(header.getHeaderView());
    }

    public void setFooterView(IFooterWrapper footer) {
        if (mFooter != null) {
            removeView(mFooter.getFooterView());
        }
        mFooter = footer;
        addView(footer.getFooterView());
        updateBottomVisibility();
    }

    public void setBottomView(IBottomWrapper bottom) {
        if (mBottom != null) {
            removeView(mBottom.getBottomView());
        }
        mBottom = bottom;
        addView(bottom.getBottomView());
        updateBottomVisibility();
    }

    /**
     * Ends a refresh: the header goes out of view.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
        scrollTo(0, 0);
    }

    /**
     * Ends a load-more: the footer goes out of view.
     */
    public void onLoadMoreComplete() {
        mLoading = false;
        scrollTo(0, 0);
    }

    /**
     * True: there is nothing more to load; pulling up shows the bottom view and loads nothing.
     * False: pulling up loads more again.
     */
    public void showNoMore(boolean show) {
        mNoMore = show;
        updateBottomVisibility();
    }

    private void updateBottomVisibility() {
        if (mFooter != null) {
            mFooter.getFooterView().setVisibility(mNoMore ? View.INVISIBLE : View.VISIBLE);
        }
        if (mBottom != null) {
            mBottom.getBottomView().setVisibility(mNoMore ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The child from the layout file: the one that is none of header, footer and bottom.
     */
    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((mHeader == null || child != mHeader.getHeaderView())
                    && (mFooter == null || child != mFooter.getFooterView())
                    && (mBottom == null || child != mBottom.getBottomView())) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getContentView();
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            width += content.getMeasuredWidth();
            height += content.getMeasuredHeight();
        }
        int measuredWidth = resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec);
        int measuredHeight = resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

        int innerWidth = Math.max(0, measuredWidth - getPaddingLeft() - getPaddingRight());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != content) {
                LayoutParams lp = child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        int left = getPaddingLeft();
        View content = getContentView();
        if (content != null) {
            int top = getPaddingTop();
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
        // The header lies just above the layout's top edge and the footer and bottom view just
        // below its bottom edge; scrolling the layout brings them into view.
        if (mHeader != null) {
            View header = mHeader.getHeaderView();
            header.layout(left, -header.getMeasuredHeight(), left + header.getMeasuredWidth(), 0);
        }
        if (mFooter != null) {
            View footer = mFooter.getFooterView();
            footer.layout(left, height, left + footer.getMeasuredWidth(), height + footer.getMeasuredHeight());
        }
        if (mBottom != null) {
            View bottom = mBottom.getBottomView();
            bottom.layout(left, height, left + bottom.getMeasuredWidth(), height + bottom.getMeasuredHeight());
        }
    }

    /**
     * Whether view, or any shown view inside it, can still scroll in direction (negative: up
     * towards its top, positive: down towards its end).
     */
    private static boolean canScroll(View view, int direction) {
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && canScroll(child, direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean canPullDown() {
        View content = getContentView();
        return mPullDownEnable && mHeader != null && content != null && !canScroll(content, -1);
    }

    private boolean canPullUp() {
        View content = getContentView();
        return mPullUpEnable && (mNoMore ? mBottom != null : mFooter != null)
                && content != null && !canScroll(content, 1);
    }

    /**
     * Starts a drag when the finger has moved far enough, mostly vertically, in a direction that
     * can be pulled. Returns whether a drag started.
     */
    private boolean startDrag(MotionEvent ev) {
        if (!mScrollEnable || mRefreshing || mLoading) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return false;
        }
        if (dy > 0 && canPullDown()) {
            mDrag = DRAG_DOWN;
        } else if (dy < 0 && canPullUp()) {
            mDrag = DRAG_UP;
        } else {
            return false;
        }
        mDragStartY = ev.getY();
        mReleasable = false;
        if (mDrag == DRAG_DOWN) {
            mHeader.pullDown();
        } else if (!mNoMore) {
            mFooter.pullUp();
        }
        return true;
    }

    private void drag(MotionEvent ev) {
        float distance = (ev.getY() - mDragStartY) * DRAG_RATE;
        if (mDrag == DRAG_DOWN) {
            int offset = (int) Math.max(0, distance);
            scrollTo(0, -offset);
            boolean releasable = offset >= mHeader.getHeaderView().getMeasuredHeight();
            if (releasable != mReleasable) {
                mReleasable = releasable;
                if (releasable) {
                    mHeader.pullDownReleasable();
                } else {
                    mHeader.pullDown();
                }
            }
        } else {
            int offset = (int) Math.max(0, -distance);
            scrollTo(0, offset);
            if (!mNoMore) {
                boolean releasable = offset >= mFooter.getFooterView().getMeasuredHeight();
                if (releasable != mReleasable) {
                    mReleasable = releasable;
                    if (releasable) {
                        mFooter.pullUpReleasable();
                    } else {
                        mFooter.pullUp();
                    }
                }
            }
        }
    }

    private void release() {
        int drag = mDrag;
        mDrag = DRAG_NONE;
        if (drag == DRAG_DOWN && mReleasable) {
            mRefreshing = true;
            scrollTo(0, -mHeader.getHeaderView().getMeasuredHeight());
            mHeader.pullDownRelease();
            if (mListener != null) {
                mListener.onRefresh();
            }
            showNoMore(false);
        } else if (drag == DRAG_UP && mReleasable && !mNoMore) {
            mLoading = true;
            scrollTo(0, mFooter.getFooterView().getMeasuredHeight());
            mFooter.pullUpRelease();
            if (mListener != null) {
                mListener.onLoadMore();
            }
        } else {
            scrollTo(0, 0);
        }
        mReleasable = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDrag = DRAG_NONE;
                return false;
            case MotionEvent.ACTION_MOVE:
                return mDrag != DRAG_NONE || startDrag(ev);
            default:
                return mDrag != DRAG_NONE;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing inside took the touch: keep it, so a pull can start from here.
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDrag = DRAG_NONE;
                return mScrollEnable;
            case MotionEvent.ACTION_MOVE:
                if (mDrag == DRAG_NONE && !startDrag(ev)) {
                    return true;
                }
                drag(ev);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDrag != DRAG_NONE) {
                    release();
                }
                return true;
            default:
                return true;
        }
    }
}
