/*
 * Wraps a ViewPager and a row of dot views, and drives both from one Handler. setPages installs a
 * new adapter and rebuilds the dots. The page listener moves the dot marker, and mLoopRunnable
 * advances the pager and reposts itself. start and pause own mIsRunning, which setPages and the
 * touch handler read to decide whether to restart. removeCallbacks before each post keeps at most
 * one turn pending.
 */
package com.quamevio.dair.view.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quamevio.dair.utils.ThreeDTransformer;

import java.util.List;

/**
 * Banner of pages over a ViewPager. The neighbours of the current page peek in at the sides,
 * shrunk and faded by ThreeDTransformer, and a row of dots at the bottom marks the current page.
 * Between start() and pause() it moves on one page every DELAY ms, from the last page back to the
 * first; a touch holds it while the finger is down.
 */
public class MZBannerView<T> extends RelativeLayout {

    private static final int DELAY = 3000;

    private ViewPager mViewPager;
    private LinearLayout mIndicatorContainer;
    private List<T> mDatas;
    private MZHolderCreator mCreator;
    private boolean mIsRunning;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the view.
     */
    private Handler mHandler = new Handler();

    private final Runnable mLoopRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = mViewPager.getAdapter();
            // With no adapter or with one page nothing moves, but the runnable still reposts, so
            // the loop lasts until pause. Example: 4 pages at page 3 give (3 + 1) % 4 = 0, a
            // smooth scroll back to the first page.
            if (adapter != null && adapter.getCount() > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % adapter.getCount(), true);
            }
            mHandler.postDelayed(this, DELAY);
        }
    };

    public MZBannerView(Context context) {
        this(context, null);
    }

    public MZBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        mViewPager = new ViewPager(context);
        int padding = (int) (30 * density);
        // Side padding with clipToPadding off leaves room where the neighbouring pages show.
        mViewPager.setPadding(padding, 0, padding, 0);
        mViewPager.setClipToPadding(false);
        mViewPager.setPageTransformer(false, new ThreeDTransformer());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }
        });
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIndicatorContainer = new LinearLayout(context);
        mIndicatorContainer.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = (int) (8 * density);
        addView(mIndicatorContainer, indicatorParams);
    }

    public void setIndicatorVisible(boolean visible) {
        mIndicatorContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Shows one page per item, each built by a new holder from creator, and goes to the first page.
     */
    public void setPages(List<T> datas, MZHolderCreator creator) {
        mDatas = datas;
        mCreator = creator;
        mViewPager.setAdapter(new BannerPagerAdapter());

        mIndicatorContainer.removeAllViews();
        // Each dot is 6 dp square with half that as margin on each side, so neighbouring dots are
        // 6 dp apart.
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < datas.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setLayoutParams(params);
            mIndicatorContainer.addView(dot);
        }
        // The dots were just rebuilt, so page 0 is marked here directly instead of waiting for a
        // page-selected event.
        updateIndicator(0);

        // Restarting resets the delay, so the first turn of the new pages comes a full DELAY after
        // they are set.
        if (mIsRunning) {
            start();
        }
    }

    /**
     * Starts, or restarts, turning the pages.
     */
    public void start() {
        mIsRunning = true;
        // Dropping any pending turn first keeps repeated start calls from stacking several loops.
        mHandler.removeCallbacks(mLoopRunnable);
        mHandler.postDelayed(mLoopRunnable, DELAY);
    }

    public void pause() {
        mIsRunning = false;
        mHandler.removeCallbacks(mLoopRunnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A finger down cancels the pending turn but leaves mIsRunning alone, so the up or
                // cancel can tell whether to restart, and a full DELAY then passes before the next
                // turn.
                mHandler.removeCallbacks(mLoopRunnable);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsRunning) {
                    start();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void updateIndicator(int position) {
        for (int i = 0; i < mIndicatorContainer.getChildCount(); i++) {
            // Each page change gives every dot a new oval drawable: opaque white for the current
            // page, half-transparent white for the others.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : 0x80FFFFFF);
            mIndicatorContainer.getChildAt(i).setBackground(dot);
        }
    }

    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so comparing identity is
            // enough.
            return view == object;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page the pager builds gets a new holder. Holders and views are never reused, so
            // a page removed by destroyItem is rebuilt from scratch when it comes back.
            MZViewHolder<T> holder = mCreator.createViewHolder();
            View view = holder.createView(container.getContext());
            holder.onBind(container.getContext(), position, mDatas.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
