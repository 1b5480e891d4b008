/*
 * LinearSnapHelper asks findSnapView which item to settle on when scrolling ends, and
 * calculateDistanceToFinalSnap how far to scroll to it. Both are overridden here to measure
 * against the start edge, while the parent's fling target logic is kept. One OrientationHelper per
 * direction is built on first use and reused.
 */
package com.quamevio.dair.utils;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Snaps a RecyclerView so that the first visible item (for a grid, the first visible column or
 * row) lines up with the start of the list instead of its center. When the last item is fully
 * shown no snap is made, so the end of the list can be reached.
 */
public class StartSnapHelper extends LinearSnapHelper {
    /**
     * Built from the layout manager passed on first use and reused after that.
     */
    private OrientationHelper mHorizontalHelper;
    private OrientationHelper mVerticalHelper;

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            // Distance from the item's decorated start to the padded start of the list: an item
            // starting at 40 px with 16 px of padding scrolls by 24 px.
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Other layout managers keep LinearSnapHelper's centre snapping.
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                return findStartView(layoutManager, getHorizontalHelper(layoutManager));
            } else {
                return findStartView(layoutManager, getVerticalHelper(layoutManager));
            }
        }
        return super.findSnapView(layoutManager);
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    /**
     * The first visible item when at least half of it shows, otherwise the first item of the next
     * column (a grid's span count further on). Null when the last item is fully visible.
     */
    private View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstChild = linearLayoutManager.findFirstVisibleItemPosition();
        // For an empty list both conditions hold, so nothing snaps.
        boolean isLastItem = linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;
        if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
            return null;
        }
        View child = layoutManager.findViewByPosition(firstChild);
        // An item 200 px long whose end sits at 120 px is at least half shown and is returned;
        // with its end at 80 px, the next one is chosen.
        if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2
                && helper.getDecoratedEnd(child) > 0) {
            return child;
        }
        int step = 1;
        if (layoutManager instanceof GridLayoutManager) {
            step = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        // With 3 spans, first visible position 6 steps to 9, the first item of the next column; if
        // that view is not laid out, the result is null and no snap happens.
        return layoutManager.findViewByPosition(firstChild + step);
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }
}
